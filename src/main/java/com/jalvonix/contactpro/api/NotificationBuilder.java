/*
 * Builds and posts one status-bar notification whose tap opens a given activity on top of that
 * activity's declared parent back stack, and cancels it by the same id. The six-argument
 * constructor supplies everything showNotification reads. The two-argument constructor sets only
 * the context and id, which is all clearNotification uses.
 */
package com.jalvonix.contactpro.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class NotificationBuilder {

    /**
     * These ids are passed to notify and cancel, so each new notification of a kind replaces the
     * previous one of that kind.
     */
    public static int SMS_ID = 1111;
    public static int CALL_ID = 2222;
    public static int BIRTHDAY_ID = 3333;
    public static int IMPORT_ID = 4444;

    NotificationManager mNotificationManager;

    private Context startContext;
    private Class<?> targetActivity;
    private int notiIcon;
    private String notiTitle;
    private String notiMessage;
    private int notiID;

    public NotificationBuilder(Context startContext,Class<?> targetActivity,int notiIcon,String notiTitle,String notiMessage, int id) {
        this.startContext = startContext;
        this.targetActivity = targetActivity;
        this.notiIcon = notiIcon;
        this.notiTitle = notiTitle;
        this.notiMessage = notiMessage;
        this.notiID = id;
        this.mNotificationManager = (NotificationManager) startContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationBuilder(Context startContext, int id) {
        this.startContext = startContext;
        this.notiID = id;
        this.mNotificationManager = (NotificationManager) startContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(){

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(startContext)
                        .setSmallIcon(notiIcon)
                        .setContentTitle(notiTitle)
                        .setContentText(notiMessage);

        Intent resultIntent = new Intent(startContext, targetActivity);

        // Only these three titles, compared ignoring case, add the extra. Any other title opens
        // the activity without it.
        if(notiTitle.equalsIgnoreCase("Blocked call") || notiTitle.equalsIgnoreCase("Birthday Notification") || notiTitle.equalsIgnoreCase("Blocked SMS")){
            resultIntent.putExtra("showNotificationFragment",true);
        }

// The stack builder object will contain an artificial back stack for the
// started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(startContext);

// Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(targetActivity);

// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Extras are not part of PendingIntent matching. Because request code 0 is shared, a later
        // notification for the same target activity rewrites the extras of an earlier one's
        // pending intent.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        // Only import notifications play the default sound.
        if(notiID == IMPORT_ID){
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }

        mNotificationManager.notify(
                notiID,
                mBuilder.build());

    }

    public void clearNotification(){
        mNotificationManager.cancel(notiID);
    }
}
