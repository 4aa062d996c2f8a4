package com.elrerel.schoolblogger;

import static com.elrerel.schoolblogger.PushSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** A push message to several groups, from the Pushbericht tile to the devices in the stand-in's outbox. */
public class PushVersturenTest extends AppTest {

    @Test
    public void sendsAPushToTheDevicesOfTheChosenGroups() {
        Activity home = logIn(JAN, JAN_PW, PIN);
        openPushScreen(home, "Onderbouw - Groep 1-2", "Middenbouw - Groep 3-4");
        // The screen lists each chosen group on its own line that starts with "- ".
        assertTrue(screenText(home).contains("- Onderbouw - Groep 1-2\n- Middenbouw - Groep 3-4\n"));

        // The nanoTime suffix makes the text unique, so the record lookup and the outbox checks
        // below match only this run's message.
        String text = "Morgen studiedag " + System.nanoTime();
        type(home, R.id.fragmentPushVersturenText, text);
        // The counter shows 100 minus the text length; for example, a 30-character text reads "Nog
        // 70 karakters over".
        assertEquals("Nog " + (100 - text.length()) + " karakters over", counter(home));
        click(home, R.id.fragmentPushVersturenKnop);
        awaitAlert(home, 10);

        waitFor("the module menu", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        // If no record carries this exact text, get() throws NoSuchElementException and the test
        // fails there.
        JSONObject sent = server.list("pushberichten").stream().filter(p -> p.optString("bericht").equals(text)).findFirst().get();
        // The chosen groups are stored as their ids joined by a comma.
        assertEquals("11,12", sent.optString("groepen"));
        assertTrue(outboxHas("fcm-account-502", text)); // group 11
        assertTrue(outboxHas("fcm-account-504", text)); // group 12
        // The device in the unchosen group must get nothing, so the push went only to the chosen
        // groups.
        assertFalse(outboxHas("fcm-account-505", text)); // group 13, not chosen
    }

    @Test
    public void countsDownToTheLimitAndAlertsOnAnEmptyOrRefusedText() {
        Activity home = logIn(JAN, JAN_PW, PIN);
        openPushScreen(home, "Onderbouw - Groep 1-2");
        assertEquals("Nog 100 karakters over", counter(home));
        type(home, R.id.fragmentPushVersturenText, "a");
        assertEquals("Nog 99 karakters over", counter(home));
        type(home, R.id.fragmentPushVersturenText, "a".repeat(99));
        // type replaces the field's content: 99 characters leave 1, which takes the singular
        // "karakter".
        assertEquals("Nog 1 karakter over", counter(home));
        type(home, R.id.fragmentPushVersturenText, "b".repeat(130));
        // The 130 typed characters are cut to 100, so the field holds no more than the limit.
        assertEquals(100, ((TextView) home.findViewById(R.id.fragmentPushVersturenText)).getText().length());
        // At the limit, the label shows this message instead of "Nog 0 karakters over".
        assertEquals("Maximale berichtlengte bereikt", counter(home));

        // The record count is taken before the refused sends, so the assertion further on proves
        // they stored nothing.
        int before = server.list("pushberichten").size();
        type(home, R.id.fragmentPushVersturenText, "");
        click(home, R.id.fragmentPushVersturenKnop);
        assertTrue(screenText(home).contains("- Pushbericht"));
        awaitAlert(home, 8);

        // A text of only spaces is refused as well, with an alert of its own.
        type(home, R.id.fragmentPushVersturenText, "   ");
        click(home, R.id.fragmentPushVersturenKnop);
        awaitAlert(home, 11);
        assertEquals(before, server.list("pushberichten").size());
        // After both refusals, the user is still on the push screen.
        assertTrue(home.findViewById(R.id.fragmentPushVersturenText) != null);
    }

    private static String counter(Activity home) {
        return ((TextView) home.findViewById(R.id.fragmentPushVersturenPushKataktersOver)).getText().toString();
    }

    private static boolean outboxHas(String token, String text) {
        List<Map<String, String>> messages = server.takeOutbox(token);
        // A message counts only if its text matches exactly and its extraData marks a push sent
        // from this screen; a chat push with the same text would not count.
        return messages.stream().anyMatch(m -> text.equals(m.get("message")) && m.get("extraData").contains("blog_push_versturen"));
    }
}
