package com.elrerel.schoolblogger;

import static com.elrerel.schoolblogger.PushSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.elrerel.defaultClasses.Factory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The push token: onNewToken lets the start go on; login, UPDATE_PUSH and logout tell the stand-in, which pushes only to active devices. */
public class PushTokenTest extends AppTest {

    @Test
    public void theStandInPushesToTheTokenFromLoginOrUpdateUntilLogout() {
        String first = "token-eerste-" + System.nanoTime(), second = "token-tweede-" + System.nanoTime();
        Robolectric.buildActivity(StartActivity.class).setup();
        waitFor("the app texts", () -> Factory.getAppTekstenHandler().getNumberOfObject() > 0);
        assertNull("the start goes on without a token", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pushService(first);
        assertEquals(first, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("PUSH_NOTIFICATION_REGISTRATION_ID", null));
        Activity home = logInOn(follow(), JAN, JAN_PW);
        assertTrue(chatPushReaches(first));

        // Firebase hands out a new token; the next start of the app registers it (UPDATE_PUSH).
        pushService(second);
        assertFalse(chatPushReaches(second));
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity main = follow();
        waitFor("UPDATE_PUSH", () -> device(second, "j"));
        assertTrue(chatPushReaches(second));

        // Logout switches the device off.
        waitFor("the module menu", () -> main.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        click(main, R.id.defaultTopRight);
        tapText(main, "Uitloggen");
        waitFor("OAUTH_LOGOUT", () -> device(second, "n"));
        assertFalse(chatPushReaches(second));
    }

    private static boolean device(String token, String actief) {
        return server.list("devices").stream().anyMatch(d -> d.optString("token").equals(token)
                && d.optInt("user_id") == 101 && d.optString("actief").equals(actief));
    }

    /** A pupil writes in Jan's conversation: does the stand-in queue the push for this device? */
    private static boolean chatPushReaches(String token) {
        String text = "Hallo " + System.nanoTime();
        server.addChatMessageFromAccount(301, 501, text);
        return server.takeOutbox(token).stream().anyMatch(m -> m.get("message").endsWith(text));
    }
}
