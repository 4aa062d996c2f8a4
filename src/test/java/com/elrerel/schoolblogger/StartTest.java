package com.elrerel.schoolblogger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Database;
import com.elrerel.defaultClasses.Factory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The start, the first screen and closing the app. */
public class StartTest extends SessionSteps {

    /** The loading screen fetches client credentials and the app texts, and waits for the push token. */
    @Test
    public void startLoadsTextsAndCredentialsThenWaitsForThePushToken() {
        Robolectric.buildActivity(StartActivity.class).setup();
        String deviceId = prefs().getString("UNIQUE_APP_ID", "");
        waitFor("texts and credentials", () -> Factory.getAppTekstenHandler().getNumberOfObject() == server.list("teksten").size()
                && server.list("clients").stream().anyMatch(c -> c.optString("deviceid").equals(deviceId)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no push token yet", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        pushService(TOKEN);
        Activity main = follow();
        expectScreen(main, MainActivity.class);
        waitForTekst(main, 1); // the login screen, with its text from the stand-in
    }

    /** Logged in without a PIN → PIN setup; with a PIN → the PIN check, then the menu; a logged-in start sends UPDATE_PUSH. */
    @Test
    public void firstScreenFollowsLoginAndPin() {
        Activity main = launch(TOKEN).get();
        type(main, R.id.fragmentStandaardInloggenEmail, JAN);
        type(main, R.id.fragmentStandaardInloggenWachtwoord, JAN_PW);
        click(main, R.id.fragmentStandaardInloggenKnop);
        expectScreen(follow(), PincodeInstellenActivity.class);

        // Closed before a PIN was set: the next start asks for one again.
        expectScreen(coldStart(TOKEN).get(), MainActivity.class);
        ActivityController<? extends Activity> pincode = next();
        expectScreen(pincode.get(), PincodeInstellenActivity.class);
        enterPin(pincode.get(), PIN);
        enterPin(pincode.get(), PIN);
        expectScreen(follow(), MainActivity.class);

        // With a PIN: a cold start (with a new push token) asks for the PIN, then shows the menu.
        Activity home = coldStart("push-token-device-1b").get();
        Activity controle = follow();
        expectScreen(controle, PincodeControleActivity.class);
        enterPin(controle, PIN);
        assertTrue(controle.isFinishing());
        shadowOf(home).receiveResult(controle.getIntent(), Activity.RESULT_OK, null);
        waitFor("the module menu", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        waitFor("UPDATE_PUSH with the new token", () -> server.list("devices").stream().anyMatch(
                d -> d.optString("token").equals("push-token-device-1b") && d.optInt("user_id") == 101 && d.optString("actief").equals("j")));
    }

    /** Back on the root screen goes through DummyActivity, which closes the app. */
    @Test
    public void backOnTheRootScreenClosesTheApp() {
        Activity home = signIn(JAN, JAN_PW, PIN).get();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Activity dummy = follow();
        expectScreen(dummy, DummyActivity.class);
        assertFalse(BaseModel.isAppIsClosed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(BaseModel.isAppIsClosed());
        assertTrue(dummy.isFinishing());
    }

    /** The start upgrades a database of version 1 to the current tables. */
    @Test
    public void aDatabaseOfVersion1IsUpgraded() {
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("BASEPROJECT", 0, null);
        old.execSQL("CREATE TABLE Bericht (appId TEXT)");
        old.execSQL("CREATE TABLE Groep (veldid INT)");
        old.execSQL("CREATE TABLE BlogBeheerder (veldid INT)");
        old.setVersion(1);
        old.close();

        Database database = new Database(RuntimeEnvironment.getApplication());
        assertNotNull(database.query("SELECT verstuur_push_met_geluid, dagdeel, later_versturen FROM Bericht", null));
        database.close();
    }
}
