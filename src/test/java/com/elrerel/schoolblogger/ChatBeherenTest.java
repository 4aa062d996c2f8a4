/*
 * Exercises the conversation management screen: searching participants, muting and unmuting one,
 * removing one, closing the conversation, deleting it and changing its subject. The helpers open
 * the screen from the top-right button and find participant rows in its list. Each tap is followed
 * by a wait on the server fixture's record and another on the redrawn row, since both update
 * asynchronously.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elrerel.schoolblogger.fragments.chat.GesprekBeheren;
import com.elrerel.schoolblogger.fragments.chat.GesprekOnderwerpAanpassen;
import com.elrerel.schoolblogger.fragments.chat.OverzichtBerichten;
import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;

import org.junit.Test;

/** Managing a conversation and changing its subject. */
public class ChatBeherenTest extends ChatScreens {

    /**
     * Id of the participant list; every row lookup in this class goes through it.
     */
    static final int DEELNEMERS = R.id.fragmentChatGesprekBeherenListViewDeelnemers;

    static void openBeheren(Activity home) {
        click(home, R.id.defaultTopRight);
        await(home, GesprekBeheren.class);
    }

    /**
     * Waits for the row first, since the list may still be loading, then idles the main looper so
     * the work started by the click runs.
     */
    static void tapIcon(Activity home, String naam, int icon) {
        View row = awaitRow(home, DEELNEMERS, naam);
        row.findViewById(icon).performClick();
        idle();
    }

    /**
     * Robolectric's drawable shadow records the resource an image was created from, so comparing
     * that id tells the mute state without reading pixels.
     */
    static int muteIcon(Activity home, String naam) {
        ImageView icon = awaitRow(home, DEELNEMERS, naam).findViewById(R.id.listViewChatGesprekBeherenDeelnemerItemImageViewMute);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void managesParticipantsThenClosesAndDeletesTheConversation() {
        String onderwerp = "Ouderavond " + System.nanoTime();
        Activity home = logInJan();
        int id = newGroupChat(home, onderwerp, "Wie komt er naar de ouderavond?").optInt("veldid");
        openConversation(home, onderwerp);
        openBeheren(home);
        awaitRow(home, DEELNEMERS, "Ouder van Daan Bakker");
        awaitRow(home, DEELNEMERS, "Daan Bakker");

        type(home, R.id.fragmentChatGesprekBeherenEditTextZoeken, "ouder");
        // The search "ouder" keeps the parent's row, whose text also contains the pupil's name,
        // and must drop the pupil's own row: once the parent's full name is cut from the list
        // text, no other match may remain.
        waitFor("the search", () -> row(home.findViewById(DEELNEMERS), "Daan Bakker") != null
                && texts(home.findViewById(DEELNEMERS)).replace("Ouder van Daan Bakker", "").indexOf("Daan Bakker") < 0);
        // Clearing the search brings the full list back before the icon taps.
        type(home, R.id.fragmentChatGesprekBeherenEditTextZoeken, "");

        tapIcon(home, "Ouder van Daan Bakker", R.id.listViewChatGesprekBeherenDeelnemerItemImageViewMute);
        awaitAlert(home, 26);
        // The server stores a mute as "j", and unmuting clears it to an empty string, as the later
        // wait checks.
        waitFor("muted on the stand-in", () -> deelnemer(id, PETRA, "Deelnemer").optString("muted").equals("j"));
        waitFor("the muted icon", () -> muteIcon(home, "Ouder van Daan Bakker") == R.drawable.icon_sound_off);
        tapIcon(home, "Ouder van Daan Bakker", R.id.listViewChatGesprekBeherenDeelnemerItemImageViewMute);
        waitFor("unmuted on the stand-in", () -> deelnemer(id, PETRA, "Deelnemer").optString("muted").isEmpty());
        waitFor("the sound icon", () -> muteIcon(home, "Ouder van Daan Bakker") == R.drawable.icon_sound_on);

        tapIcon(home, "Ouder van Daan Bakker", R.id.listViewChatGesprekBeherenDeelnemerItemImageViewVerwijder);
        waitFor("AppTekst 27", () -> screenText(home).contains(tekst(27).optString("tekst")));
        // The participant is removed only after the dialog with AppTekst 27 is confirmed.
        tapText(home, home.getString(R.string.verwijder));
        waitFor("removed on the stand-in", () -> deelnemer(id, PETRA, "Deelnemer").optString("actief").isEmpty());
        waitFor("gone from the list", () -> row(home.findViewById(DEELNEMERS), "Ouder van Daan Bakker") == null);
        // Removing one participant must leave the other active.
        assertEquals("j", deelnemer(id, DAAN, "Deelnemer").optString("actief"));

        tapText(home, "Gesprek afsluiten");
        waitFor("AppTekst 28", () -> screenText(home).contains(tekst(28).optString("tekst")));
        tapText(home, home.getString(R.string.afsluiten));
        // Closing returns to the message screen, which then hides its input area.
        await(home, OverzichtBerichten.class);
        assertEquals("j", gesprek(onderwerp).optString("afgesloten"));
        assertEquals("no input in a closed conversation", View.GONE, home.findViewById(R.id.fragmentChatOverzichtBerichtenRelativeLayoutBottom).getVisibility());

        openBeheren(home);
        tapText(home, "Gesprek verwijderen");
        waitFor("AppTekst 29", () -> screenText(home).contains(tekst(29).optString("tekst")));
        tapText(home, home.getString(R.string.verwijder));
        await(home, OverzichtGesprekken.class);
        assertNull(gesprek(onderwerp));
        waitFor("gone from the list", () -> row(home.findViewById(R.id.fragmentChatGesprekkenOverzichtListView), onderwerp) == null);
    }

    @Test
    public void changesTheSubject() {
        String onderwerp = "Oud onderwerp " + System.nanoTime();
        String nieuw = "Nieuw onderwerp " + System.nanoTime();
        Activity home = logInJan();
        int id = newGroupChat(home, onderwerp, "Over het onderwerp.").optInt("veldid");
        openConversation(home, onderwerp);
        openBeheren(home);
        tapText(home, "Onderwerp bijwerken");
        await(home, GesprekOnderwerpAanpassen.class);
        type(home, R.id.fragmentChatGesprekOnderwerpAanpassenOnderwerp, nieuw);
        click(home, R.id.fragmentChatGesprekOnderwerpAanpassenOnderwerpBijwerken);
        await(home, GesprekBeheren.class);
        // The renamed conversation keeps its veldid, so the subject was updated on the same
        // conversation rather than a new one made.
        assertEquals(id, gesprek(nieuw).optInt("veldid"));

        // Two back presses lead through the message screen to the overview, which must list the
        // new subject.
        home.onBackPressed();
        await(home, OverzichtBerichten.class);
        home.onBackPressed();
        await(home, OverzichtGesprekken.class);
        awaitRow(home, R.id.fragmentChatGesprekkenOverzichtListView, nieuw);
    }
}
