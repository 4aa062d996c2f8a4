package com.elrerel.schoolblogger;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The start without the server: the retry popup, retry once it is back, and a later start with stored texts. Stops the shared stand-in, so it has its own class. */
public class StartOfflineTest extends SessionSteps {

    @Test
    public void unreachableServerOffersRetry() {
        int port = server.getPort();
        server.stop();
        boolean restarted = false;
        try {
            Activity start = Robolectric.buildActivity(StartActivity.class).setup().get(); // no texts stored yet
            pushService(TOKEN);
            waitFor("the retry popup", () -> shows(start, "Geen internet") && shows(start, string(R.string.opnieuw)));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

            server = StandInServer.start("127.0.0.1", port);
            restarted = true;
            tapText(start, string(R.string.opnieuw));
            Activity main = follow();
            expectScreen(main, MainActivity.class);
            waitForTekst(main, 1);

            // With the texts stored, a start without the server goes on to the login screen.
            closeTheApp();
            server.stop();
            restarted = false;
            Activity again = launch(TOKEN).get();
            expectScreen(again, MainActivity.class);
            waitForTekst(again, 1);
        } finally {
            if (!restarted) server = StandInServer.start("127.0.0.1", port); // the later test classes share it
        }
    }
}
