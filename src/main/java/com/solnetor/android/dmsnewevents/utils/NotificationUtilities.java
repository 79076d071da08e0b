package com.solnetor.android.dmsnewevents.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.solnetor.android.dmsnewevents.R;
import com.solnetor.android.dmsnewevents.ui.MainActivity;

/**
 * Builds and posts the single new-events notification, and clears all of this app's notifications.
 */
public class NotificationUtilities {

    /**
     * A fixed ID means each new post replaces the earlier new-events notification instead of
     * stacking a second one.
     */
    private static final int NEWEVENTS_REMINDER_NOTIFICATION_ID = 1100;

    /**
     * Request code for the content PendingIntent; together with the intent it decides which
     * existing PendingIntent is reused.
     */
    private static final int NEWEVENTS_REMINDER_PENDING_INTENT_ID = 1200;

    private static final String MAIN_NOTIFICATION_CHANNEL_NAME = "newevents_channel";

    private static final String NEWEVENTS_REMINDER_NOTIFICATION_CHANNEL_ID = "reminder_notification_channel";

    /**
     * These two action request codes are not used by any method in this class.
     */
    private static final int ACTION_IGNORE_PENDING_INTENT_ID = 14;

    private static final int ACTION_DRINK_PENDING_INTENT_ID = 1;

    /**
     * Cancels every notification shown by this app.
     *
     * @param context The context.
     */
    public static void clearAllNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Posts the new-events notification; on API 26+ it first registers the channel the builder
     * names.
     */
    public static void notifyUserNewEvents(Context context) {
        /* This notification manager is used to notify the user and let the user know if they should
        **    be looking at the newly added events in the app.
         */
        NotificationManager newEventsNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel (default importance) for devices running Android 8.0+ (API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so this can run on every call;
            // its importance is fixed the first time the user sees it.
            NotificationChannel newEventsNotificationChannel = new NotificationChannel(
                    NEWEVENTS_REMINDER_NOTIFICATION_CHANNEL_ID,
                    MAIN_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);

            newEventsNotificationManager.createNotificationChannel(newEventsNotificationChannel);
        }

        // On API 26+ the channel ID must match the channel created above, or the notification is
        // not shown.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NEWEVENTS_REMINDER_NOTIFICATION_CHANNEL_ID)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setSmallIcon(R.drawable.dmslogonotext)
                        .setLargeIcon(largeIcon(context))
                        .setContentTitle("DMS New Event Tracker")
                        .setContentText("There are new events with your keywords")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("There are new events with your keywords"))
                        .setContentIntent(contentIntent(context))
                        .setAutoCancel(true);

        /* If the build version is at least JELLY_BEAN and lower than OREO, set the notification's priority to PRIORITY_HIGH */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Oreo, priority sets how intrusive the notification is; from Oreo the
            // channel's importance decides instead, so priority is only set below API 26.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        /* Trigger the notification by calling notify on the NotificationManager. Pass in a unique ID of the notification
            and the notification object itself.
         */
        newEventsNotificationManager.notify(NEWEVENTS_REMINDER_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT makes a matching
     * PendingIntent take the extras of this new intent.
     */
    private static PendingIntent contentIntent(Context context) {
        Intent startActivityIntent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(
                context,
                NEWEVENTS_REMINDER_PENDING_INTENT_ID,
                startActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Decodes the same drawable used as the small icon on every call; it is not cached.
     */
    private static Bitmap largeIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.dmslogonotext);
    }
}
