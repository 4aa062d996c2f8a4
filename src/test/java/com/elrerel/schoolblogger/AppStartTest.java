/*
 * Two start-up checks: launching StartActivity on its own must show the data-loading fragment and
 * register both notification channels. A full start with a push token must end on the login screen
 * with AppTekst 1, and the server must list this device as a client.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.fragments.standaard.Inloggen;
import com.elrerel.schoolblogger.fragments.standaard.StandaardDataLaden;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTest {

    @Test
    public void startActivityLoadsTheDataScreenAndCreatesTheNotificationChannels() {
        // setup() takes the activity through create, start and resume before the fragment manager
        // is read.
        FragmentActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // waitFor idles the main looper until at least one fragment is present, which get(0) below
        // relies on.
        waitFor("the loading fragment", () -> !start.getSupportFragmentManager().getFragments().isEmpty());

        assertTrue(start.getSupportFragmentManager().getFragments().get(0) instanceof StandaardDataLaden);
        NotificationManager notifications = (NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("SchoolBlogger_fixed"));
        assertNotNull(notifications.getNotificationChannel("SchoolBlogger_CHAT"));
    }

    @Test
    public void startGetsTextsAndCredentialsFromTheStandInAndShowsTheLoginScreen() throws Exception {
        Activity main = startApp();

        waitFor("the login screen", () -> ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof Inloggen));
        // The expected title and text come from the server's teksten row with veldid 1; get()
        // throws if there is no such row.
        JSONObject tekst1 = server.list("teksten").stream().filter(t -> t.optInt("veldid") == 1).findFirst().get();
        waitFor("AppTekst 1", () -> screenText(main).contains(tekst1.optString("titel")));
        assertTrue(screenText(main).contains(tekst1.getString("tekst")));
        // The client row is matched on the device id the app reports through
        // BaseModel.getUniqueAppDeviceId().
        assertTrue(server.list("clients").stream().anyMatch(c -> c.optString("deviceid").equals(BaseModel.getUniqueAppDeviceId())));
    }
}
