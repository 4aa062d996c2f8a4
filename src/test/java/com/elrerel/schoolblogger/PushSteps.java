package com.elrerel.schoolblogger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elrerel.defaultClasses.fcm.FrisbeeFcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** Steps the push tests share: a device with a token of its own, taps on list rows and alerts, and Firebase's delivery. */
final class PushSteps {

    static final String JAN = "j.devries@regenboog.example", JAN_PW = "Welkom-123";
    static final String MARIEKE = "m.jansen@regenboog.example", MARIEKE_PW = "Geheim-456";
    static final String PIN = "13579";

    private PushSteps() {
    }

    /** AppTest.logIn on a device whose push service hands out this token. */
    static Activity logIn(String token, String email, String password) {
        Robolectric.buildActivity(StartActivity.class).setup();
        AppTest.pushService(token);
        return logInOn(AppTest.follow(), email, password);
    }

    /** The login screen, then the PIN set twice: the activity with the module menu. */
    static Activity logInOn(Activity main, String email, String password) {
        AppTest.type(main, R.id.fragmentStandaardInloggenEmail, email);
        AppTest.type(main, R.id.fragmentStandaardInloggenWachtwoord, password);
        AppTest.click(main, R.id.fragmentStandaardInloggenKnop);
        Activity pincode = AppTest.follow();
        AppTest.enterPin(pincode, PIN);
        AppTest.enterPin(pincode, PIN);
        Activity home = AppTest.follow();
        AppTest.waitFor("the module menu", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        return home;
    }

    /** What Firebase does with the stand-in's outbox of a device: each data message to onMessageReceived. */
    static List<Map<String, String>> deliver(String token) {
        List<Map<String, String>> messages = AppTest.server.takeOutbox(token);
        for (Map<String, String> message : messages) receive(message);
        return messages;
    }

    static void receive(Map<String, String> data) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        FrisbeeFcmListenerService service = AppTest.pushService(null);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** Taps the row of an adapter view that shows the text, as a finger on the list does. */
    static void tapItem(Activity activity, int listId, String text) {
        View[] row = new View[1];
        AppTest.waitFor(text, () -> {
            AdapterView<?> list = activity.findViewById(listId);
            for (int i = 0; list != null && i < list.getChildCount() && row[0] == null; i++) {
                if (AppTest.findByText(list.getChildAt(i), text) != null) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        AdapterView<?> list = activity.findViewById(listId);
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        AppTest.waitFor("idle", () -> true);
    }

    /** The Pushbericht tile, the groups and Verder: the push screen. */
    static void openPushScreen(Activity home, String... groups) {
        tapItem(home, R.id.fragmentStandaardModuleKeuzeGridView, "Pushbericht");
        AppTest.pickGroups(home, groups);
        AppTest.click(home, R.id.fragmentGroepsKeuzeVerwerkSelectie);
        AppTest.waitFor("the push screen", () -> home.findViewById(R.id.fragmentPushVersturenText) != null);
    }
}
