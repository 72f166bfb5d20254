/*
 * On each broadcast it clears the app's shown notifications. If the intent carries extras, it then
 * copies selected payload values into a new Bundle and starts EzPushService with that bundle under
 * one extra key. The "message" entry takes the "message" value, or the "ezdata" value when
 * "message" is absent. The context from the latest broadcast is kept in a field, which
 * sendNotification uses to build a notification that opens AuthorizationActivity with the static
 * push message attached.
 */
package com.telrinia.ooredoo.android.eztoken.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.AuthorizationActivity;

import java.util.Iterator;
import java.util.Set;

public class EzTokenGCMReceiver extends BroadcastReceiver {

    private static final String TAG = "EzTokenGCMReceiver";
    /**
     * Overwritten on every onReceive and read by sendNotification. It stays null until the first
     * broadcast arrives.
     */
    private Context ctx;
    private static final String PUSH_MESSAGE_TAG = "data";
    public static final int PUSH_NOTIFICATION_ID = 123;
    /**
     * Static, so it is shared by every receiver instance. sendNotification hands it to the
     * activity under "com.parse.Data", and it starts out null.
     */
    public static String pushMsg = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        ctx = context;
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs before the intent checks, so even a null intent or one without extras clears
        // the notifications, including the one sendNotification posts.
        mNotificationManager.cancelAll();
        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                Iterator<String> it = keys.iterator();
                String key = null;
                while (it.hasNext()) {
                    key = it.next();
                }

                // Payload values are copied into one bundle under fixed names. A missing key is
                // stored as null.
                String pushMessage = extras.getString(PUSH_MESSAGE_TAG);
                Intent pushServiceIntent = new Intent(context, EzPushService.class);

                Bundle pushData = new Bundle();
                pushData.putString("pushMessage", pushMessage);
                pushData.putString("registration_id", extras.getString("registration_id"));
                // The action is written as a fixed string, whatever action the received intent
                // actually had.
                pushData.putString("intentAction", "com.google.android.c2dm.intent.REGISTRATION");
                String msg = extras.getString("message");
                // For example, a payload with only "ezdata" set to "abc" stores "abc" as the
                // message. With neither key present, the message is stored as null.
                if (msg == null)
                    msg = extras.getString("ezdata");
                pushData.putString("message", msg);
                pushData.putString("error", extras.getString("error"));
                // EzPushService reads everything through this one extra key, so the key must match
                // what the service looks up.
                pushServiceIntent.putExtra("com.telrinia.eztoken.pushdata", pushData);
                context.startService(pushServiceIntent);
                if(pushMsg != null) {
                }
            }
        }
    }

    /**
     * Relies on ctx having been set by an earlier onReceive. The notification is ongoing, so the
     * user cannot swipe it away, and auto-cancel removes it once tapped.
     */
    private void sendNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setAutoCancel(true);
        builder.setContentTitle(ctx.getString(R.string.app_name));

        builder.setContentText(ctx.getString(R.string.notification_msg));
        builder.setDefaults(8);
        builder.setOngoing(true);

        Intent actIntent = new Intent(ctx, AuthorizationActivity.class);
        // NEW_TASK is needed because the activity is started from a notification rather than from
        // an activity. CLEAR_TOP reuses an existing AuthorizationActivity, removing the activities
        // above it.
        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle msgBundle = new Bundle();
        msgBundle.putString("com.parse.Data", pushMsg);
        actIntent.putExtras(msgBundle);

        // Request code 101 with FLAG_UPDATE_CURRENT makes a repeat call replace the extras of the
        // matching pending intent instead of adding another. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, 101, actIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // apply intent
        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.drawable.ezm_96);
        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // issue notification
        mNotificationManager.notify(PUSH_NOTIFICATION_ID, builder.build());

    }
}
