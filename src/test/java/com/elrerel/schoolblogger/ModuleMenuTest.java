package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The module menu, the header links and logging out. */
public class ModuleMenuTest extends SessionSteps {

    private static final String[] TILES = {"Berichten", "Nieuwsbericht", "Pushbericht", "Chatbericht", "Instellingen"};

    /** The menu shows the tiles of the user's scopes and the version, and fetches user, groups, levels and conversations. */
    @Test
    public void moduleMenuShowsTilesAndFetchesTheUsersData() {
        Activity home = signIn(JAN, JAN_PW, PIN).get();
        waitFor("all tiles", () -> java.util.Arrays.stream(TILES).allMatch(t -> shows(home, t)));
        assertTrue(shows(home, "versie: 1.0 (build: 1)"));
        waitFor("user, push settings, groups, levels and conversations", () ->
                Factory.getPushInstellingenHandler(101).getNumberOfObject() == count("pushinstellingen", 101)
                        && Factory.getGroepHandler(1).getNumberOfObject() == count("groepen", 1)
                        && Factory.getGroepNiveauHandler(1).getNumberOfObject() == count("groepen_niveaus", 1)
                        && Factory.getChatGesprekHandler(1).getNumberOfObject() > 0);
        assertEquals("Jan de Vries", ((BlogBeheerder) Factory.getBlogBeheerderHandler().getObjectByID(101)).getNaam());
    }

    /** Scope gating: a user without blog_push_versturen sees every tile but Pushbericht. */
    @Test
    public void fewerScopesShowFewerTiles() {
        Activity home = signIn(MARIEKE, MARIEKE_PW, "86420").get();
        waitFor("the tiles", () -> shows(home, "Berichten") && shows(home, "Instellingen"));
        assertTrue(shows(home, "Nieuwsbericht") && shows(home, "Chatbericht"));
        assertFalse(shows(home, "Pushbericht"));
    }

    /** Front office asks the browser to open the stand-in's URL; helpdesk asks a mail app to write to the helpdesk. */
    @Test
    public void headerLinksOpenBrowserAndMail() {
        Activity home = signIn(JAN, JAN_PW, PIN).get();
        // No mail app on the device: nothing is started.
        tapText(home, "Helpdesk");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        tapText(home, "Frontoffice");
        Intent browser = nextIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://regenboog.school.example/?gebruiker=101", browser.getDataString()); // seed.json school.frontoffice_url
        assertFalse(home.isFinishing());

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, mailto);
        tapText(home, "Helpdesk");
        Intent mail = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:helpdesk@support.example", mail.getDataString());
        assertFalse(home.isFinishing());
    }

    /** The logout icon asks (AppTekst 20); logging out clears tokens and PIN, returns to the login, and the stand-in stops pushing to the device. */
    @Test
    public void logOutFromTheMenu() {
        Activity home = signIn(JAN, JAN_PW, PIN).get();
        assertEquals("j", device().optString("actief"));
        click(home, R.id.defaultTopRight);
        waitForTekst(home, 20);
        tapText(home, string(R.string.annuleren));
        assertFalse(shows(home, tekst(20).optString("titel")));
        click(home, R.id.defaultTopRight);
        tapText(home, string(R.string.uitloggen));
        Activity start = follow();
        expectScreen(start, StartActivity.class);
        assertEquals(0, Factory.getoAuthHandler().getAccessTokenUserId());
        assertEquals("", prefs().getString("oauth_request_access_token", "x"));
        assertEquals("", ((BlogBeheerder) Factory.getBlogBeheerderHandler().getObjectByID(101)).getPincode());
        assertEquals("n", device().optString("actief"));
        Activity main = follow();
        expectScreen(main, MainActivity.class);
        waitForTekst(main, 1);

        // The next login in the same run asks for a new PIN.
        type(main, R.id.fragmentStandaardInloggenEmail, JAN);
        type(main, R.id.fragmentStandaardInloggenWachtwoord, JAN_PW);
        click(main, R.id.fragmentStandaardInloggenKnop);
        expectScreen(follow(), PincodeInstellenActivity.class);
    }

    private static long count(String table, int kindid) {
        return server.list(table).stream().filter(r -> r.optInt("kindid") == kindid).count();
    }

    private static Intent nextIntent() {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return next[0];
    }
}
