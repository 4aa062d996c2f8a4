/*
 * Checks that the chat tile and conversations list match the server's records. The test adds a
 * message from Daan to conversation 301 and works out Jan's expected unread total from the server
 * data. It then logs Jan in and waits for the tile badge. Finally it opens the list and checks the
 * new row's position, subject and badge.
 */
package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;

import org.json.JSONObject;
import org.junit.Test;

/** The conversations a user takes part in, newest message first, with unread counts. */
public class ChatGesprekkenTest extends ChatScreens {

    @Test
    public void chatTileListsConversationsNewestFirstWithUnreadCounts() {
        // The nanoTime suffix makes the text unique, so the row found belongs to this message and
        // not an earlier one.
        String vraag = "Mag ik morgen later komen? " + System.nanoTime();
        server.addChatMessageFromAccount(301, DAAN, vraag);
        int total = 0;
        for (JSONObject gesprek : server.list("gesprekken")) {
            // Only conversations where Jan takes part as "Docent" count toward the tile's total.
            if (deelnemer(gesprek.optInt("veldid"), JAN, "Docent") != null) total += unread(gesprek);
        }
        // The lambda needs an effectively final copy, because total is reassigned in the loop.
        int expected = total;

        Activity home = logInJan();
        waitFor("the unread total on the chat tile", () -> row(home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView), "Chatbericht") != null
                && text(row(home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView), "Chatbericht"), R.id.gridViewModuleKeuzeItemBadgeNumber).equals(String.valueOf(expected)));

        tapRow(home, R.id.fragmentStandaardModuleKeuzeGridView, "Chatbericht");
        await(home, OverzichtGesprekken.class);
        View werkstuk = awaitRow(home, R.id.fragmentChatGesprekkenOverzichtListView, "Daan Bakker: " + vraag);
        ListView list = home.findViewById(R.id.fragmentChatGesprekkenOverzichtListView);
        assertEquals("the newest conversation comes first", 0, list.getPositionForView(werkstuk));
        assertTrue(texts(werkstuk).contains("Werkstuk"));
        assertEquals(String.valueOf(unread(gesprekById(301))), text(werkstuk, R.id.listViewChatGesprekItemTextViewBadge));
    }

    static JSONObject gesprekById(int id) {
        // Matches on "veldid" and returns null when no conversation has that id.
        for (JSONObject gesprek : server.list("gesprekken")) if (gesprek.optInt("veldid") == id) return gesprek;
        return null;
    }
}
