/*
 * Handles Firebase Cloud Messaging callbacks for the app. onMessageReceived reads the data payload
 * and shows a notification with the message text that opens StartActivity, passing the message and
 * its "extraData" value as extras. It then sets the launcher badge count from "badge" and sends a
 * local "PUSH_NOTIFICATION_RECEIVED" broadcast. onNewToken stores the new registration token in
 * default shared preferences and announces it with a local
 * "PUSH_NOTIFICATION_REGISTRATION_COMPLETE" broadcast, while a counter in the "BASEPROJECT"
 * preferences gives each shown notification its own id.
 */
package com.elrerel.defaultClasses.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.StartActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FrisbeeFcmListenerService extends FirebaseMessagingService
{
    /**
     * Only the data payload is read. The text comes from "message", or from "alertBody" when that
     * is empty, and no notification is shown when both are empty.
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Check if the message is not null.
        if(message != null)
        {
            Map<String, String> data = message.getData();

            if(data != null)
            {
                String receivedMessage = data.get("message");
                if(receivedMessage == null || receivedMessage.length() == 0)
                    receivedMessage = data.get("alertBody");

                String receivedBadge = data.get("badge");
                if(receivedBadge == null || receivedBadge.length() == 0)
                    receivedBadge = data.get("badge");

                String receivedSound = data.get("sound");
                // A name such as "push.mp3" becomes "push", which is then looked up by name among
                // the raw resources.
                if(receivedSound != null && !receivedSound.isEmpty())
                {
                    // Strip the file extension from the sound name, if there is one
                    int soundIdentifierIndex = receivedSound.lastIndexOf(".");
                    if(soundIdentifierIndex >= 0)
                        receivedSound = receivedSound.substring(0, soundIdentifierIndex);
                }

                Context context = getApplicationContext();

                if(receivedMessage != null && receivedMessage.length() > 0)
                {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("BASEPROJECT", Context.MODE_PRIVATE);
                    int soundIdentifier = 0;
                    if(receivedSound != null && !receivedSound.isEmpty())
                    {
                        // getIdentifier returns 0 when no raw resource has that name, which
                        // selects the fixed channel below.
                        soundIdentifier = getResources().getIdentifier(receivedSound, "raw", getPackageName());
                    }

                    Notification.Builder notificationBuilder;
                    // From Android O on, a notification needs a channel id. The chat sound selects
                    // "SchoolBlogger_CHAT", and any other sound or none selects
                    // "SchoolBlogger_fixed"; the sound id is used here only for this choice.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Log.i("BASEPROJECT", "soundIdentifier: " + soundIdentifier + " pushSound: " + R.raw.push + " chat: " + R.raw.chat);

                        if(soundIdentifier == R.raw.chat)
                        {
                            notificationBuilder = new Notification.Builder(context, "SchoolBlogger_CHAT");
                        }
                        else
                            notificationBuilder = new Notification.Builder(context, "SchoolBlogger_fixed");
                    }
                    else
                        notificationBuilder = new Notification.Builder(context);

                    //icon appears in device notification bar and right hand corner of notification
                    notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                    notificationBuilder.setContentText(receivedMessage);

                    notificationBuilder.setSmallIcon(getNotificationIcon());
                    notificationBuilder.setColor(context.getResources().getColor(R.color.pushMeldingKleur));

                    // The back stack built from this intent opens StartActivity; a message without
                    // "extraData" gives a null extra.
                    Intent startUpIntent = new Intent(context, StartActivity.class);
                    startUpIntent.putExtra("PUSH_NOTIFICATION_RECEIVED_MESSAGE", receivedMessage);
                    startUpIntent.putExtra("PUSH_NOTIFICATION_RECEIVED_DATA", data.get("extraData"));
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(startUpIntent);

                    int notificationId = 5;
                    // The counter starts at 0 when it was never saved, and the same value is used
                    // as both the PendingIntent request code and the notify id.
                    if(sharedPreferences != null)
                        notificationId = sharedPreferences.getInt("notificationId", 0);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // The notification's own id is the request code, so each notification
                        // keeps its own PendingIntent with its own message's extras.
                        // FLAG_IMMUTABLE exists from M on.
                        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                    else
                    {
                        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
                    }

                    // Values are in milliseconds: wait 0, vibrate 250, pause 375, vibrate 250.
                    notificationBuilder.setVibrate(new long[] { 0, 250, 375, 250 });
                    Notification notification = notificationBuilder.build();

                    //notification manager handles the notification actions from your app
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if(notificationManager != null)
                    {
                        try
                        {
                            notification = notificationBuilder.build();
                        }
                        catch(Resources.NotFoundException exception)
                        {

                        }

                        // Assignment replaces any flags set by build, leaving only auto cancel so
                        // a tap dismisses the notification.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(notificationId, notification);


                        if(sharedPreferences != null)
                        {
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            // The counter advances only after a notification is posted, so
                            // successive messages get ids 0, 1, 2 and each stays on screen instead
                            // of replacing the previous one.
                            sharedPreferencesEditor.putInt("notificationId", (notificationId + 1));
                            sharedPreferencesEditor.apply();
                        }
                    }
                }

                // Integer.valueOf throws NumberFormatException for a non-numeric badge, which
                // would end the method before the broadcast below.
                if(receivedBadge != null && receivedBadge.length() > 0)
                    ShortcutBadger.applyCount(context, Integer.valueOf(receivedBadge));


                // The broadcast carries no extras; local receivers learn only that a push arrived.
                Intent intent = new Intent("PUSH_NOTIFICATION_RECEIVED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    private int getNotificationIcon()
    {
        return R.drawable.icon_push;
    }

    @Override
    public void onNewToken(String token)
    {
        // The token goes to the default preferences file, not to the "BASEPROJECT" file that holds
        // the notification counter, so readers must look there.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", true);
            sharedPreferencesEditor.putString("PUSH_NOTIFICATION_REGISTRATION_ID", token);
            sharedPreferencesEditor.apply();
        }

        Intent brdIntent = new Intent("PUSH_NOTIFICATION_REGISTRATION_COMPLETE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(brdIntent);
    }
}
