package com.elrerel.schoolblogger;

import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

/** The list of posts, and deleting one. */
public class BerichtOverzichtTest extends BerichtTestBase {

    static final int LIST = R.id.fragmentBerichtOverzichtListView;
    static final String WELKOM = "Welkom in het nieuwe schooljaar";

    /** Posts of the user's groups, newest first; one deleted on the server disappears on the next visit. */
    @Test
    public void browsePosts() throws Exception {
        String titel = "Sportdag " + System.nanoTime();
        int veldid = postFromOtherDevice(titel, "2025-03-01");
        Activity home = logIn(JAN, JAN_PW, PIN);
        tile(home, "Berichten");
        waitFor("both posts", () -> listed(home, LIST, titel) >= 0 && listed(home, LIST, WELKOM) >= 0);
        assertTrue(listed(home, LIST, titel) < listed(home, LIST, WELKOM));

        otherDevice("BERICHTEN_DELETE", new JSONObject().put("veldid", veldid).put("kindid", 1));
        home.onBackPressed();
        tile(home, "Berichten");
        waitFor("the list again", () -> listed(home, LIST, WELKOM) >= 0);
        waitFor("the deleted post gone", () -> listed(home, LIST, titel) < 0);
    }

    /** The trash icon asks first (AppTekst 12); confirming deletes the post with its media and files from the stand-in. */
    @Test
    public void deleteAPost() throws Exception {
        String titel = "Luizencontrole " + System.nanoTime();
        int veldid = postFromOtherDevice(titel, "2025-04-01");
        assertEquals(1, children("media", veldid).size());
        assertEquals(1, children("bestanden", veldid).size());
        Activity home = logIn(JAN, JAN_PW, PIN);
        tile(home, "Berichten");
        tapInRow(home, R.id.fragmentBerichtOverzichtListView, titel, R.id.listViewBerichtItemVerwijderen);
        waitForTekst(home, 12);
        tapText(home, "Verwijderen");
        waitFor("the post gone from the list", () -> listed(home, LIST, titel) < 0);
        assertNull(post(titel));
        assertTrue(children("media", veldid).isEmpty());
        assertTrue(children("bestanden", veldid).isEmpty());
        assertTrue(listed(home, LIST, WELKOM) >= 0);
    }
}
