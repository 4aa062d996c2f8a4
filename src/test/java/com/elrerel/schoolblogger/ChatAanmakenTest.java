/*
 * Drives the chat creation screens as a logged-in teacher and checks both the screen and the
 * server fixture's records. The group case checks the kind of the new conversation, its group and
 * sub-selection, its participants and its first message. The validation case checks that a missing
 * group, a group with no sub-selection and a missing message are each refused. The individual case
 * checks that only the chosen group's people are listed, that a search narrows them, and that only
 * the tapped person joins. Subjects end in System.nanoTime() so that a lookup by subject finds
 * only this run's conversation.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrerel.schoolblogger.fragments.chat.AanmakenOnderwerpEnBericht;
import com.elrerel.schoolblogger.fragments.chat.AanmakenPersoonSelectie;
import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;
import com.elrerel.schoolblogger.fragments.standaard.GroepsKeuze;

import org.json.JSONObject;
import org.junit.Test;

/** Starting a group chat and an individual chat. */
public class ChatAanmakenTest extends ChatScreens {

    @Test
    public void groupChatReachesThePupilsAndParentsOfTheGroupAndShowsInTheList() {
        String onderwerp = "Schoolreis " + System.nanoTime();
        Activity home = logInJan();
        JSONObject gesprek = newGroupChat(home, onderwerp, "Neem morgen een lunchpakket mee.");

        // veldid is the conversation's id, and the participant and message lookups below are keyed
        // by it.
        int id = gesprek.optInt("veldid");
        assertEquals("Groep", gesprek.optString("soort"));
        assertEquals(11, gesprek.optInt("groep_id"));
        assertEquals("alles", gesprek.optString("sub_selectie"));
        // Each lookup names the account and the role together, so it also proves the role each
        // account was given.
        assertNotNull(deelnemer(id, JAN, "Docent"));
        assertNotNull(deelnemer(id, DAAN, "Deelnemer"));
        assertNotNull(deelnemer(id, PETRA, "Deelnemer"));
        assertNotNull(chatbericht(id, "Neem morgen een lunchpakket mee."));
        awaitRow(home, R.id.fragmentChatGesprekkenOverzichtListView, onderwerp);
    }

    @Test
    public void groupChatNeedsAGroupAndAMessage() {
        Activity home = logInJan();
        // Passing null starts the flow without picking a group, so alert 21 must show and the
        // group choice screen must stay.
        startGroupChat(home, null);
        awaitAlert(home, 21);
        assertTrue(fragment(home) instanceof GroepsKeuze);

        tapRow(home, R.id.fragmentStandaardGroepskeuzeListView, "Groep 1-2");
        click(home, R.id.fragmentGroepsKeuzeVerwerkSelectie);
        awaitAlert(home, 21); // a group without pupils or parents chosen reaches nobody

        // Tapping the parents' sub-selection icon on the row gives the group someone to reach, so
        // the flow moves on to subject and message.
        awaitRow(home, R.id.fragmentStandaardGroepskeuzeListView, "Groep 1-2").findViewById(R.id.listviewGroepskeuzeItemSubSelectieOuders).performClick();
        click(home, R.id.fragmentGroepsKeuzeVerwerkSelectie);
        await(home, AanmakenOnderwerpEnBericht.class);
        String onderwerp = "Zonder bericht " + System.nanoTime();
        type(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerp, onderwerp);
        click(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtVerstuurChat);
        // The validation message joins AppTekst 8 with a line for each empty field, here "- "
        // followed by the message label.
        waitFor("AppTekst 8 naming the message", () -> screenText(home).contains(tekst(8).optString("tekst")) && screenText(home).contains("- " + home.getString(R.string.bericht)));
        // The refused conversation must not exist on the server.
        assertNull(gesprek(onderwerp));
    }

    @Test
    public void individualChatWithTheChosenPeopleOfOneGroup() {
        Activity home = logInJan();
        startChat(home, R.id.fragmentChatAanmakenSoortKeuzeButtonIndividueel, "Groep 5-6");
        await(home, AanmakenPersoonSelectie.class);
        awaitRow(home, R.id.fragmentChatAanmakenPersoonSelectieListView, "Sem de Boer");
        awaitRow(home, R.id.fragmentChatAanmakenPersoonSelectieListView, "Ouder van Sem de Boer");
        awaitRow(home, R.id.fragmentChatAanmakenPersoonSelectieListView, "Noor Visser");
        // row checks only once, without waiting, so it is called after the other rows have
        // appeared and the list is filled.
        assertNull("only the chosen group", row(home.findViewById(R.id.fragmentChatAanmakenPersoonSelectieListView), "Daan Bakker"));

        click(home, R.id.fragmentChatAanmakenPersoonSelectieButtonGaVerder);
        // Going on with nobody picked raises alert 22.
        awaitAlert(home, 22);

        type(home, R.id.fragmentChatAanmakenPersoonSelectieEditTextZoeken, "viss");
        // Waiting for the other pupil's row to disappear confirms the filter has run before the
        // remaining row is tapped.
        waitFor("the search", () -> row(home.findViewById(R.id.fragmentChatAanmakenPersoonSelectieListView), "Sem de Boer") == null);
        tapRow(home, R.id.fragmentChatAanmakenPersoonSelectieListView, "Noor Visser");
        click(home, R.id.fragmentChatAanmakenPersoonSelectieButtonGaVerder);
        await(home, AanmakenOnderwerpEnBericht.class);
        assertShows(home, "Noor Visser");

        String onderwerp = "Rapportgesprek " + System.nanoTime();
        type(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerp, onderwerp);
        type(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtBericht, "Hoi Noor, heb je even tijd?");
        click(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtVerstuurChat);
        await(home, OverzichtGesprekken.class);
        waitFor("the conversation on the stand-in", () -> gesprek(onderwerp) != null);
        JSONObject gesprek = gesprek(onderwerp);
        int id = gesprek.optInt("veldid");
        assertEquals("Individueel", gesprek.optString("soort"));
        assertEquals(13, gesprek.optInt("groep_id"));
        assertNotNull(deelnemer(id, 507, "Deelnemer"));
        assertNull(deelnemer(id, 505, "Deelnemer"));
        awaitRow(home, R.id.fragmentChatGesprekkenOverzichtListView, onderwerp);
    }
}
