/*
 * Covers the message screen of a conversation: messages with day headers and sender names, read
 * reports sent to the server, sending, picking up new messages, long-press moderation, and a
 * conversation closed elsewhere. Messages from other accounts are added through the server
 * fixture; when the fixture cannot send as a given sender, inject writes the message straight into
 * the app's local message handler instead. passTime moves the main looper's clock forward, so
 * timed work such as read reports and refreshes runs without real waiting.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

/** Reading a conversation, reporting what was read, and sending. */
public class ChatBerichtenTest extends ChatScreens {

    /**
     * idleFor runs, in order, every main-looper task that falls due within the given number of
     * seconds.
     */
    static void passTime(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void readsReportsWhatWasReadAndSends() {
        String onderwerp = "Huiswerk " + System.nanoTime();
        Activity home = logInJan();
        JSONObject gesprek = newGroupChat(home, onderwerp, "Wie heeft er vragen over het huiswerk?");
        int id = gesprek.optInt("veldid");
        server.addChatMessageFromAccount(id, DAAN, "Ik snap som 4 niet.");
        // The message from another account counts as unread for the teacher until a read report
        // reaches the server.
        assertEquals(1, unread(gesprek(onderwerp)));

        openConversation(home, onderwerp);
        awaitRow(home, R.id.fragmentChatOverzichtBerichtenListView, "Ik snap som 4 niet.");
        String screen = screenText(home);
        assertContains(screen, home.getString(R.string.vandaag));
        assertContains(screen, "Daan Bakker");
        assertContains(screen, "Wie heeft er vragen over het huiswerk?");

        // Sixteen seconds with the conversation open lets the timed read report go out; the wait
        // confirms it reached the server.
        passTime(16);
        waitFor("the read report on the stand-in", () -> unread(gesprek(onderwerp)) == 0);

        type(home, R.id.fragmentChatOverzichtBerichtenEditTextBericht, "Kijk nog eens naar het voorbeeld op bladzijde 12.");
        click(home, R.id.fragmentChatOverzichtBerichtenButtonStuur);
        awaitRow(home, R.id.fragmentChatOverzichtBerichtenListView, "Kijk nog eens naar het voorbeeld op bladzijde 12.");
        assertNotNull(chatbericht(id, "Kijk nog eens naar het voorbeeld op bladzijde 12."));
        waitFor("the input cleared", () -> ((TextView) home.findViewById(R.id.fragmentChatOverzichtBerichtenEditTextBericht)).getText().length() == 0);

        server.addChatMessageFromAccount(id, DAAN, "Dank u, nu snap ik het!");
        // Thirty-one seconds lets timed refresh work run, so the second message appears without
        // reopening the conversation.
        passTime(31);
        awaitRow(home, R.id.fragmentChatOverzichtBerichtenListView, "Dank u, nu snap ik het!");

        // Leaving the conversation sends a read report too, so the overview must show no badge
        // while showing the latest message with its sender.
        home.onBackPressed();
        await(home, OverzichtGesprekken.class);
        waitFor("the read report when leaving", () -> unread(gesprek(onderwerp)) == 0);
        waitFor("no unread badge", () -> text(awaitRow(home, R.id.fragmentChatGesprekkenOverzichtListView, onderwerp), R.id.listViewChatGesprekItemTextViewBadge).isEmpty()
                && texts(awaitRow(home, R.id.fragmentChatGesprekkenOverzichtListView, onderwerp)).contains("Daan Bakker: Dank u, nu snap ik het!"));
    }

    @Test
    public void aSendRefusedByTheStandInShowsItsStatusAndAClosedConversationHasNoInput() {
        String onderwerp = "Afgesloten " + System.nanoTime();
        Activity home = logInJan();
        int id = newGroupChat(home, onderwerp, "Laatste vraag?").optInt("veldid");
        openConversation(home, onderwerp);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragmentChatOverzichtBerichtenRelativeLayoutBottom).getVisibility());

        OtherDevice tablet = new OtherDevice("j.devries@regenboog.example", "Welkom-123");
        // The conversation is closed from a second session, so this screen still shows the input;
        // the send is then refused, alert 42 shows and no message is stored.
        assertEquals("ok", tablet.call("UPDATE_CHAT_GESPREK", json("gesprek_id", id, "afsluiten", "j")).optString("status"));
        type(home, R.id.fragmentChatOverzichtBerichtenEditTextBericht, "Toch nog iets.");
        click(home, R.id.fragmentChatOverzichtBerichtenButtonStuur);
        awaitAlert(home, 42);
        assertNull(chatbericht(id, "Toch nog iets."));

        home.onBackPressed();
        await(home, OverzichtGesprekken.class);
        openConversation(home, onderwerp);
        // Reopening loads the closed state, which hides the input.
        waitFor("the input hidden", () -> home.findViewById(R.id.fragmentChatOverzichtBerichtenRelativeLayoutBottom).getVisibility() == View.GONE);
    }

    @Test
    public void longPressMutesRemovesAndDeletesAPupilsMessageButOnlyDeletesOnesOwn() {
        String onderwerp = "Gymles " + System.nanoTime();
        Activity home = logInJan();
        int id = newGroupChat(home, onderwerp, "Denk aan jullie gymschoenen.").optInt("veldid");
        server.addChatMessageFromAccount(id, DAAN, "Ik ben ze vergeten.");
        server.addChatMessageFromAccount(id, PETRA, "Ik breng ze straks.");
        openConversation(home, onderwerp);
        int list = R.id.fragmentChatOverzichtBerichtenListView;
        awaitRow(home, list, "Ik breng ze straks.");

        // A pupil's message offers mute, remove and delete; each of the three steps below uses a
        // different option.
        assertTrue(longPressRow(home, list, "Ik ben ze vergeten."));
        assertOptions(home, true);
        tapText(home, home.getString(R.string.chat_persoon_op_stil));
        waitFor("Daan muted on the stand-in", () -> deelnemer(id, DAAN, "Deelnemer").optString("muted").equals("j"));

        assertTrue(longPressRow(home, list, "Ik breng ze straks."));
        tapText(home, home.getString(R.string.chat_persoon_verwijderen));
        // Removing a participant clears its actief field to an empty string.
        waitFor("Petra removed on the stand-in", () -> deelnemer(id, PETRA, "Deelnemer").optString("actief").isEmpty());

        assertTrue(longPressRow(home, list, "Ik ben ze vergeten."));
        tapText(home, home.getString(R.string.chat_bericht_verwijderen));
        waitFor("the message deleted on the stand-in", () -> chatbericht(id, "Ik ben ze vergeten.").optString("verwijderd").equals("j"));
        // A deleted message stays in the list, but its text is replaced by VERWIJDERD.
        waitFor("the message shown as deleted", () -> !screenText(home).contains("Ik ben ze vergeten.") && screenText(home).contains(VERWIJDERD));
        assertFalse("a deleted message offers nothing", longPressRow(home, list, VERWIJDERD));

        // The teacher's own message offers only delete.
        assertTrue(longPressRow(home, list, "Denk aan jullie gymschoenen."));
        assertOptions(home, false);
        tapText(home, home.getString(R.string.chat_bericht_verwijderen));
        waitFor("own message deleted on the stand-in", () -> chatbericht(id, "Denk aan jullie gymschoenen.").optString("verwijderd").equals("j"));
    }

    @Test
    public void theListMarksOwnMessagesByIdAndKindAndHeadsDaysAndSenders() {
        String onderwerp = "Afzenders " + System.nanoTime();
        Activity home = logInJan();
        int id = newGroupChat(home, onderwerp, "Eigen bericht.").optInt("veldid");
        // Seconds since the epoch; the messages go 10 days, 3 days and 1 day back and to now, one
        // for each kind of day header.
        long nu = System.currentTimeMillis() / 1000;
        // These use JAN's account id with the kind "Deelnemer", and the colour checks below expect
        // them in the other-sender layout, so a message counts as one's own only when both id and
        // kind match.
        inject(id, 990001, 50, JAN, "Deelnemer", "Leerling met nummer 101", "Van tien dagen terug.", nu - 10 * 86400);
        inject(id, 990002, 51, JAN, "Deelnemer", "Leerling met nummer 101", "Van drie dagen terug.", nu - 3 * 86400);
        inject(id, 990003, 52, JAN, "Deelnemer", "Leerling met nummer 101", "Van gisteren.", nu - 86400);
        inject(id, 990004, 53, 102, "Docent", "Marieke Jansen", "Bericht van een collega.", nu);
        openConversation(home, onderwerp);
        int list = R.id.fragmentChatOverzichtBerichtenListView;
        awaitRow(home, list, "Bericht van een collega.");

        // Own messages use white text and others do not, so the text colour tells which layout a
        // row uses.
        int wit = home.getColor(R.color.white);
        assertEquals("own message in the own layout", wit, messageColor(home, "Eigen bericht."));
        assertNotEquals(wit, messageColor(home, "Van gisteren."));
        assertNotEquals(wit, messageColor(home, "Bericht van een collega."));

        Locale locale = Locale.getDefault();
        ZonedDateTime tienDagen = Instant.ofEpochSecond(nu - 10 * 86400).atZone(ZoneId.systemDefault());
        // Expected list text: today's header with the own message and no name, a full date header
        // for ten days ago, only the weekday for three days ago, then the yesterday and today
        // headers. The injected sender's name shows once above its run of three messages, even
        // though they fall on different days.
        String expected = String.join("\n", home.getString(R.string.vandaag), "Eigen bericht.",
                capital(DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", locale).format(tienDagen)), "Leerling met nummer 101", "Van tien dagen terug.",
                capital(Instant.ofEpochSecond(nu - 3 * 86400).atZone(ZoneId.systemDefault()).getDayOfWeek().getDisplayName(TextStyle.FULL, locale)), "Van drie dagen terug.",
                home.getString(R.string.gisteren), "Van gisteren.",
                home.getString(R.string.vandaag), "Marieke Jansen", "Bericht van een collega.");
        // Times such as "14:05" on a line of their own are removed, since they depend on the
        // clock.
        String shown = texts(home.findViewById(list)).replaceAll("(?m)^\\d\\d:\\d\\d\n", "").trim();
        assertEquals("no name above one's own message, one above a run of one sender, a header per day", expected, shown);

        // Another teacher's message opens no menu, while an injected message from a participant
        // opens the full one.
        assertFalse("another teacher's message offers nothing", longPressRow(home, list, "Bericht van een collega."));
        assertTrue(longPressRow(home, list, "Van gisteren."));
        assertOptions(home, true);
    }

    /**
     * Capitalises only the first character, since the formatter may return day and month names in
     * lower case; empty text would make substring(0, 1) throw.
     */
    static String capital(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    static final String VERWIJDERD = "Dit bericht is verwijderd";

    /** A message the app holds without the stand-in knowing it (a sender the stand-in cannot play). */
    static void inject(int gesprekId, int veldid, int nummer, int afzender, String soort, String naam, String tekst, long epoch) {
        // Fields follow the server's message record; empty strings mark the message as not deleted
        // and without a file.
        JSONObject m = json("veldid", veldid, "kindid", gesprekId, "doorloopnummer", nummer, "verstuurd_door_id", afzender,
                "verstuurd_door_soort", soort, "verstuurd_door_naam", naam, "bericht", tekst, "aangemaakt_epoch", epoch,
                "verwijderd", "", "bestand", "", "bestand_type", "");
        // The handler is looked up by gesprekId, so the message shows only in that conversation.
        Factory.getChatGesprekBerichtHandler(gesprekId).addObject(new ChatGesprekBericht(m, "veldid"), false);
    }

    static int messageColor(Activity home, String tekst) {
        View row = awaitRow(home, R.id.fragmentChatOverzichtBerichtenListView, tekst);
        // The colour is read from the message's text view, which the own and other layouts colour
        // differently.
        return ((TextView) row.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBericht)).getCurrentTextColor();
    }

    /** The long-press menu is open: all three moderation options for a participant, or only delete. */
    static void assertOptions(Activity home, boolean participant) {
        // The open menu is recognised by the text of AppTekst 30.
        waitFor("the message menu", () -> screenText(home).contains(tekst(30).optString("tekst")));
        String screen = screenText(home);
        assertContains(screen, home.getString(R.string.chat_bericht_verwijderen));
        // Comparing the booleans checks both ways: mute and remove must show for a participant's
        // message and must be absent otherwise.
        assertEquals(participant, screen.contains(home.getString(R.string.chat_persoon_op_stil)));
        assertEquals(participant, screen.contains(home.getString(R.string.chat_persoon_verwijderen)));
    }

    static void assertContains(String text, String part) {
        // Unlike assertTrue, a failure prints the whole screen text.
        if (!text.contains(part)) throw new AssertionError("expected '" + part + "' in:\n" + text);
    }
}
