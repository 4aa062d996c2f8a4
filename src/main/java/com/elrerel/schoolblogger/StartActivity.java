/*
 * Entry activity that skips the base class's PIN check, shows the StandaardDataLaden fragment in
 * contentFrame and, on Android O and later, sets up notification channels. A shared-preferences
 * flag makes the channel with id "SchoolBlogger" be deleted only once. Two channels, one for
 * general and one for chat pushes, are then created on every start, each with its own raw sound
 * resource. At the end the launcher badge count is cleared.
 */
package com.elrerel.schoolblogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.elrerel.schoolblogger.fragments.standaard.StandaardDataLaden;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import me.leolin.shortcutbadger.ShortcutBadger;

public class StartActivity extends SchoolpraatBloggerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setIgnorePincodeControle(true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        startPushNotificationCheck();

        // The container id is set before loadFragment, so the fragment is placed in contentFrame.
        setContentFrameID(R.id.contentFrame);

        loadFragment(StandaardDataLaden.class);

        // Notification channels exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                SharedPreferences sharedPreferences = SchoolpraatBloggerModel.getSharedPreferences();

                if (sharedPreferences != null) {

                    // The default of true makes the first run delete the channel; storing false
                    // keeps later starts from doing it again.
                    if (sharedPreferences.getBoolean("reset_notification_channels", true)) {
                        sharedPreferences.edit().putBoolean("reset_notification_channels", false).apply();

                        notificationManager.deleteNotificationChannel("SchoolBlogger");
                    }
                }

                // Creating a channel whose id already exists leaves its sound and vibration
                // unchanged, so creating it again on every start keeps the user's settings.
                NotificationChannel channel = new NotificationChannel("SchoolBlogger_fixed", "Push meldingen", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Hier worden alle push meldingen van Schoolpraat naar toe verstuurd");
                channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/push"), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                // The values alternate between pause and vibration in milliseconds: no delay,
                // vibrate 250, pause 375, vibrate 250.
                channel.setVibrationPattern(new long[]{0, 250, 375, 250});
                channel.setShowBadge(true);

                notificationManager.createNotificationChannel(channel);

                channel = new NotificationChannel("SchoolBlogger_CHAT", "Chat push meldingen", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Hier worden alle chat push meldingen van Schoolpraat naar toe verstuurd");
                channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/chat"), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.setVibrationPattern(new long[]{0, 250, 375, 250});
                channel.setShowBadge(true);

                notificationManager.createNotificationChannel(channel);
            }
        }

        // Clears any unread count that ShortcutBadger shows on the launcher icon.
        ShortcutBadger.removeCount(this);
    }
}
