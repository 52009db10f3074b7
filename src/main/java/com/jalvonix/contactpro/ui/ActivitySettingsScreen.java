/*
 * Shows the app's settings screen and turns taps on its sync, import, export and merge entries
 * into ContactSyncService or ContactManagerService starts. Merge starts at once, while sync,
 * import and export go through ActivitySettingsScreenPermissionsDispatcher using the static
 * instance. The dispatcher calls the annotated action if its permissions are held, or asks the
 * system and later routes the result, through onRequestPermissionsResult, to the action or to a
 * denied or never-ask toast. Each action first checks whether its service is already running and
 * only shows a toast if so. While resumed, the nested fragment also keeps the grid flag matched to
 * the view-by choice.
 */
package com.jalvonix.contactpro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.service.ContactManagerService;
import com.jalvonix.contactpro.service.ContactSyncService;

import java.io.File;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions public class ActivitySettingsScreen extends BaseActivity {

	public static String message = "";
	Context context;
	/**
	 * PrefsFragment is a static nested class with no reference to its host, so it reaches the
	 * permission-gated methods through this field.
	 */
	static ActivitySettingsScreen instance;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the fragment is added below, so any preference click already finds this
		// activity in instance.
		instance = this;
		sendDataToGoogleAnalytics();		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.green)));
		// The fragment replaces the whole content area; no layout is inflated for the activity
		// itself.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
	}

	/**
	 * Reached only once every one of the five permissions is held. If a sync is already running it
	 * just shows a toast, so a second tap does not send the sync action again.
	 */
	@NeedsPermission({
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	}) void syncContacts() {
		if (Config.isMyServiceRunning(ActivitySettingsScreen.this, ContactSyncService.class)) {
			Toast.makeText(ActivitySettingsScreen.this, "Contact sync is going on.", Toast.LENGTH_SHORT).show();
		} else {
			Intent syncIntent = new Intent(ActivitySettingsScreen.this, ContactSyncService.class);
			syncIntent.setAction(Config.STARTFOREGROUND_SYNC_ACTION);
			startService(syncIntent);
		}
	}

	/**
	 * Lists only regular files directly in the external storage root, not in subfolders. When
	 * listFiles returns null the dialog still opens, with no entries.
	 */
	@NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE) void importContacts() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(ActivitySettingsScreen.this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle("Select file to import");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivitySettingsScreen.this, android.R.layout.select_dialog_singlechoice);
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		File[] files = path.listFiles();
		arrayAdapter.clear();
		if (files != null) {
			for (File inFile : files) {
				if (!inFile.isDirectory()) {
					Uri fileUri = Uri.fromFile(inFile);
					// The extension is read from the file URI, so Contacts.VCF gives VCF, which
					// the case-ignoring compare accepts; a name with no dot gives an empty string
					// and is skipped.
					String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
					if (fileExtension.equalsIgnoreCase("vcf")) {
						arrayAdapter.add(inFile.getPath());
						System.out.println(arrayAdapter.toString());
					}
				}
			}
		}
		builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index, in the same order the files were added to the
				// adapter.
				final String vcfFilePath = arrayAdapter.getItem(which);
				Log.e("builderSingle", "VCF FILE:" + vcfFilePath);
				// Checked at tap time rather than when the dialog is built, because an export or
				// merge may have started while the dialog was open.
				if (Config.isMyServiceRunning(ActivitySettingsScreen.this, ContactManagerService.class)) {
					Toast.makeText(ActivitySettingsScreen.this, "Please wait to finish contact manager.", Toast.LENGTH_SHORT).show();
				} else {
					Intent importIntent = new Intent(ActivitySettingsScreen.this, ContactManagerService.class);
					importIntent.setAction(Config.STARTFOREGROUND_IMPORT_ACTION);
					importIntent.putExtra("VcfFilePath", vcfFilePath);
					startService(importIntent);
				}
			}
		});
		builderSingle.show();
	}

	/**
	 * Shares ContactManagerService with import and merge, so it is refused while any of them runs;
	 * the intent carries no file path.
	 */
	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) void exportContacts() {
		if (Config.isMyServiceRunning(ActivitySettingsScreen.this, ContactManagerService.class)) {
			Toast.makeText(ActivitySettingsScreen.this, "Please wait to finish contact manager.", Toast.LENGTH_SHORT).show();
		} else {
			Intent exportIntent = new Intent(ActivitySettingsScreen.this, ContactManagerService.class);
			exportIntent.setAction(Config.STARTFOREGROUND_EXPORT_ACTION);
			startService(exportIntent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dispatcher matches the request code to sync, import or export and calls that action
		// or one of the handlers below.
		ActivitySettingsScreenPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	//permission denied.
	@OnPermissionDenied({
			// Used for the sync request, which asks for all five permissions at once; the
			// single-permission handlers below serve import and export.
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	}) void onPermissionDenied() {
		Toast.makeText(this, getString(R.string.permission_sync_contacts_denied), Toast.LENGTH_LONG).show();
	}

	@OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE) void onStorageReadPermissionDenied() {
		Toast.makeText(this, getString(R.string.permission_read_storage_denied), Toast.LENGTH_LONG).show();
	}

	@OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE) void onStorageWritePermissionDenied() {
		Toast.makeText(this, getString(R.string.permission_write_storage_denied), Toast.LENGTH_LONG).show();
	}

	//permission never given.
	@OnNeverAskAgain({
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	}) void onNeverAskAgain() {
		// Shown when the system no longer shows the request dialog for the sync permissions, so
		// only the system settings can grant them.
		Toast.makeText(this, getString(R.string.permission_sync_contacts_never_ask), Toast.LENGTH_LONG).show();
	}

	@OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE) void onStorageReadPermissionNeverAskAgain() {
		Toast.makeText(this, getString(R.string.permission_read_storage_never_ask), Toast.LENGTH_LONG).show();
	}

	@OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE) void onStorageWritePermissionNeverAskAgain() {
		Toast.makeText(this, getString(R.string.permission_write_storage_never_ask), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow just closes this screen.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Holds the settings preferences, starts actions from taps and reacts to preference changes.
	 * Its editor writes to the SharedPreferences from Preferences, while the change listener is
	 * registered on the PreferenceManager's preferences only between onResume and onPause.
	 */
	@SuppressLint("ValidFragment") public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		Context mContext;
		SharedPreferences.Editor editor;
		Preferences prefs;
		JSONObject data;
		String uri;

		@Override public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);
			mContext = getActivity();
			data = new JSONObject();
			prefs = new Preferences(mContext);
			// One editor is kept for the fragment's life and committed after each view-by change.
			editor = prefs.getSharedPreferences().edit();
		}
		@Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// Merge is started straight from the fragment's context; unlike the other three
			// actions it has no runtime permission check.
			if (preference.getKey().equalsIgnoreCase("pref_merge_duplicate")) {
				if (Config.isMyServiceRunning(mContext, ContactManagerService.class)) {
					Toast.makeText(mContext, "Please wait to finish contact manager.", Toast.LENGTH_SHORT).show();
				} else {
					Intent mergeIntent = new Intent(mContext, ContactManagerService.class);
					mergeIntent.setAction(Config.STARTFOREGROUND_MERGE_ACTION);
					mContext.startService(mergeIntent);
				}

			}else if (preference.getKey().equalsIgnoreCase(Preferences.CONTACT_EXPORT)) {
				// Goes through the activity so that the permission request and its result are
				// handled by the activity's onRequestPermissionsResult.
				ActivitySettingsScreenPermissionsDispatcher.exportContactsWithCheck(instance);
			} else if (preference.getKey().equalsIgnoreCase(Preferences.CONTACT_IMPORT)) {
				ActivitySettingsScreenPermissionsDispatcher.importContactsWithCheck(instance);
			} else if (preference.getKey().equalsIgnoreCase(Preferences.CONTACT_SYNC)) {
				ActivitySettingsScreenPermissionsDispatcher.syncContactsWithCheck(instance);
			}
			// super runs for every key, so the framework's normal handling of the tapped
			// preference still happens after the action is started.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Changes made while the fragment is paused are never seen by the handler below.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override public void onPause() {
			super.onPause();
			// Registered again by onResume.
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
			if (key.equalsIgnoreCase(Preferences.CONTACT_VIEW_BY)) {
				// Any view-by value containing "1" stores false; for example "1" or "10" gives
				// false and "2" gives true.
				if(prefs.getViewBy().contains("1")){
					editor.putBoolean(Preferences.CONTACT_VIEW_BY_GRID, false);
				}else{
					editor.putBoolean(Preferences.CONTACT_VIEW_BY_GRID, true);
				}
				// commit writes synchronously, so the grid flag is stored before this callback
				// returns.
				editor.commit();
			}else if (key.equalsIgnoreCase(Preferences.BLOCKING_RULES)) {
					Log.e(Preferences.BLOCKING_RULES,"BEFORE:"+prefs.getBlockingRule());
			}
		}
	}
}
