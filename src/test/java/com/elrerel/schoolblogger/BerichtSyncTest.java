/*
 * Makes the server unreachable after a new post for Groep 7-8 has a PDF attached, saves it
 * offline, and checks that the app keeps it in its own list. Once the server is back, it waits
 * until the post and the same PDF bytes arrive. The server flag is shared with later tests, so an
 * @After method always clears it.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** A post saved without a connection is kept and sent, with its attachment, once the module menu opens with the server back. */
public class BerichtSyncTest extends BerichtTestBase {

    /**
     * This runs even when the test fails halfway, so a server left unreachable cannot break the
     * tests that follow.
     */
    @After
    public void serverBack() {
        server.setUnreachable(false);
    }

    @Test
    public void savedOfflineAndSentLater() throws Exception {
        String titel = "Studiedag " + System.nanoTime();
        Activity home = newPost(titel, "De school is dicht.", "Groep 7-8");
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenBestandenToevoegen);
        // The title in the PDF bytes makes the attachment's content unique to this run.
        byte[] pdf = ("%PDF-1.4 " + titel).getBytes("UTF-8");
        BerichtBestandTest.pickDocument(home, "brief.pdf", pdf);
        waitFor("the attachment in the list", () -> listed(home, R.id.fragmentBerichtBestandItemOverzichtListView, "brief.pdf") >= 0);
        tapText(home, "Terug naar bericht");

        // The connection is cut only now, so choosing the attachment above still works normally.
        server.setUnreachable(true);
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        waitForTekst(home, 16);
        tapText(home, "OK");
        waitFor("the module menu again", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        // Nothing reached the server, yet the post still shows in the list below.
        assertNull(post(titel));
        tile(home, "Berichten");
        waitFor("the unsent post in the list", () -> listed(home, R.id.fragmentBerichtOverzichtListView, titel) >= 0);
        server.setUnreachable(false);
        backToTheMenu(home);
        waitFor("the post sent on the stand-in", () -> post(titel) != null);
        // The veldid links the post to its attachment rows, which carry it as kindid.
        int veldid = post(titel).optInt("veldid");
        assertEquals("14", post(titel).optString("groepen"));
        // The wait needs exactly one row with a filled-in file name before it checks any content.
        waitFor("its attachment sent", () -> children("bestanden", veldid).size() == 1
                && !children("bestanden", veldid).get(0).optString("bestand").isEmpty());
        JSONObject bestand = children("bestanden", veldid).get(0);
        // The stored file must match the picked bytes exactly.
        assertArrayEquals(pdf, server.file(bestand.optString("bestand_map"), bestand.optString("bestand")));
    }
}
