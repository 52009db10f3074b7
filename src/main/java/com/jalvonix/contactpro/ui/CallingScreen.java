/*
 * Shows a full-screen caller card over the lock screen for the number passed in the
 * "incomingNumber" extra. It looks up the caller's name and contact id from the stored, encrypted
 * phone numbers, then shows a circular contact picture or a default icon. A receiver for the
 * "finish_activity" broadcast closes the screen. onPause sends that broadcast itself, so the
 * screen finishes as soon as it leaves the foreground. The receiver is unregistered in onDestroy.
 */
package com.jalvonix.contactpro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.GraphicsUtil;
import com.jalvonix.contactpro.model.Phones;

import java.util.ArrayList;

public class CallingScreen extends BaseActivity {

	/**
	 * Set to this activity in onCreate before getNameFromNumber uses it to open the database.
	 */
	static Context mContext;
	Window window;
	BroadcastReceiver receiver;
	IntentFilter intentFilter;
	PowerManager.WakeLock wakeLock;
	/**
	 * Filled only by getNameFromNumber when the number matches a stored phone, and used to build
	 * the picture file name.
	 */
	private String contactId;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calling_screen);

		window = getWindow();
		// Touches pass through to whatever is underneath, and the remaining flags wake the screen
		// and show the card over the keyguard.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		mContext = this;
		sendDataToGoogleAnalytics();

		GraphicsUtil graphicUtil = new GraphicsUtil(mContext);

		TextView caller_id = (TextView) findViewById(R.id.callerID);

		Intent intent = getIntent();
		if (intent != null) {
			String phonenNumber = intent.getStringExtra("incomingNumber");
			// Must run before the picture block, because it sets contactId.
			name = getNameFromNumber(mContext, phonenNumber);

			caller_id.setText(name);

			try {
				ImageView profile_pic = (ImageView) findViewById(R.id.callerPic);
				if (Config.isFileExists(mContext, contactId + ".png")) {
					profile_pic.setImageBitmap(graphicUtil.getCircleBitmap(
							graphicUtil.drawableToBitmap(
									Drawable.createFromPath(Config.getFilePath(mContext,
											contactId + ".png"))), 16));
				} else {
					profile_pic.setImageResource(R.drawable.ic_home);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		intentFilter = new IntentFilter();
		intentFilter.addAction("finish_activity");
		// Finishes on any "finish_activity" broadcast, including the one onPause sends.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();

			}
		};
		registerReceiver(receiver, intentFilter);

	}

	public String getNameFromNumber(Context ctx, String number) {
		String callerName = number;

		try {
			DatabaseHandler mDatabaseHandler = new DatabaseHandler(mContext);

			// Compares only the last ten digits, so "+919876543210" becomes "9876543210"; shorter
			// numbers are compared whole.
			if (number != null && number.length() >= 10) {
				number = number.substring(number.length() - 10);
			}

			Log.e("Contact Pro", "number:" + number);
			ArrayList<String> phoneNumberList = new ArrayList<String>();
			ArrayList<Phones> phoneList = mDatabaseHandler.getAllPhone();

			for(Phones data:phoneList){
				// Each stored number is decrypted with a key derived from the MD5 of its own
				// creation field, then trimmed the same way. Because of this, phoneNumberList
				// lines up index for index with phoneList.
				String phone = AESCryptography.decrypt(AESCryptography
						.getMd5(data.getIsCreated()), data.getNumber());
				if(phone.length() >= 10){
					phone = phone.substring(phone.length() - 10);
				}
				phoneNumberList.add(phone);
			}

			callerName = mDatabaseHandler.getNameFromNumber(number,phoneNumberList,phoneList);
			// indexOf picks the first matching phone, and the same index in phoneList gives its
			// contact id.
			if (phoneNumberList.contains(number)) {
				contactId = phoneList.get(phoneNumberList.indexOf(number)).getContact_id();

			}
		} catch (Exception e) {
			// On any failure the method returns the number as passed in, untrimmed.
			e.printStackTrace();
		}

		return callerName;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasting here reaches this activity's own receiver, so leaving the foreground ends
		// the screen.
		sendBroadcast(new Intent("finish_activity"));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
	}
}
