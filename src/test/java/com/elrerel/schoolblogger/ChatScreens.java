package com.elrerel.schoolblogger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrerel.schoolblogger.dataClasses.GroepSelectieItem;
import com.elrerel.schoolblogger.fragments.chat.AanmakenOnderwerpEnBericht;
import com.elrerel.schoolblogger.fragments.chat.AanmakenSoortKeuze;
import com.elrerel.schoolblogger.fragments.chat.OverzichtBerichten;
import com.elrerel.schoolblogger.fragments.chat.OverzichtGesprekken;
import com.elrerel.schoolblogger.fragments.standaard.GroepsKeuze;

import org.json.JSONObject;
import org.robolectric.annotation.Config;

/** What the chat tests share: the screens a user goes through and what the stand-in holds about chats. */
@Config(qualifiers = "w400dp-h1600dp")
abstract class ChatScreens extends AppTest {

    static final int JAN = 101, DAAN = 501, PETRA = 502;

    /** Jan de Vries (all modules) logged in, on the module menu. */
    static Activity logInJan() {
        return logIn("j.devries@regenboog.example", "Welkom-123", "24680");
    }

    static Fragment fragment(Activity activity) {
        Fragment shown = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && !f.isRemoving()) shown = f;
        }
        return shown;
    }

    /** Waits until the screen of the given kind is the one shown. */
    static void await(Activity activity, Class<? extends Fragment> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(fragment(activity)) && fragment(activity).getView() != null);
    }

    /** The visible row of a list that shows the text, or null. */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The visible texts in a view, one per line. */
    static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) builder.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) builder.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    static View awaitRow(Activity activity, int listId, String text) {
        View[] found = new View[1];
        waitFor("a row showing " + text, () -> activity.findViewById(listId) != null
                && (found[0] = row(activity.findViewById(listId), text)) != null);
        return found[0];
    }

    /** A finger tap on the row that shows the text. */
    static void tapRow(Activity activity, int listId, String text) {
        AbsListView list = activity.findViewById(listId);
        View row = awaitRow(activity, listId, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A long press on the row that shows the text; true when the app took it. */
    static boolean longPressRow(Activity activity, int listId, String text) {
        AbsListView list = activity.findViewById(listId);
        View row = awaitRow(activity, listId, text);
        int position = list.getPositionForView(row);
        boolean taken = list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
        return taken;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text == null || text.getVisibility() != View.VISIBLE ? "" : text.getText().toString();
    }

    static JSONObject gesprek(String onderwerp) {
        for (JSONObject gesprek : server.list("gesprekken")) {
            if (gesprek.optString("onderwerp").equals(onderwerp)) return gesprek;
        }
        return null;
    }

    static JSONObject deelnemer(int gesprekId, int id, String soort) {
        for (JSONObject d : server.list("deelnemers")) {
            if (d.optInt("kindid") == gesprekId && d.optInt("deelnemer_id") == id && d.optString("deelnemer_soort").equals(soort)) return d;
        }
        return null;
    }

    static JSONObject chatbericht(int gesprekId, String tekst) {
        for (JSONObject m : server.list("chatberichten")) {
            if (m.optInt("kindid") == gesprekId && m.optString("bericht").equals(tekst)) return m;
        }
        return null;
    }

    /** Unread messages of Jan in a conversation, by the stand-in. */
    static int unread(JSONObject gesprek) {
        JSONObject own = deelnemer(gesprek.optInt("veldid"), JAN, "Docent");
        return Math.max(0, gesprek.optInt("hoogste_doorloopnummer") - own.optInt("hoogste_doorloopnummer_gezien"));
    }

    /** From the module menu: the chat tile, the new-conversation icon, "Groep", the group with pupils and parents. */
    static void startGroupChat(Activity home, String groep) {
        startChat(home, R.id.fragmentChatAanmakenSoortKeuzeButtonGroep, groep);
    }

    /** From the module menu to the group choice of a new chat of the kind of the button; picks the group with pupils and parents. */
    static void startChat(Activity home, int soortButton, String groep) {
        tapRow(home, R.id.fragmentStandaardModuleKeuzeGridView, "Chatbericht");
        await(home, OverzichtGesprekken.class);
        click(home, R.id.defaultTopRight);
        await(home, AanmakenSoortKeuze.class);
        click(home, soortButton);
        await(home, GroepsKeuze.class);
        if (groep != null) chooseWithPupilsAndParents(home, groep);
        home.findViewById(R.id.fragmentGroepsKeuzeVerwerkSelectie).performClick();
        idle();
    }

    /**
     * Picks the group with pupils and parents on GroepsKeuze. The screen rebuilds its list, without the picks,
     * whenever an answer to GROEPEN_GET comes in (its own request, or the module menu's), which can be after the
     * taps; so the picks are made again until they all show, and the caller confirms at once, before the looper
     * can run another rebuild.
     */
    static void chooseWithPupilsAndParents(Activity home, String groep) {
        waitFor(groep + " with pupils and parents", () -> {
            AbsListView list = home.findViewById(R.id.fragmentStandaardGroepskeuzeListView);
            View row = list == null ? null : row(list, groep);
            if (row == null) return false;
            int position = list.getPositionForView(row);
            GroepSelectieItem item = (GroepSelectieItem) list.getItemAtPosition(position);
            View leerlingen = row.findViewById(R.id.listviewGroepskeuzeItemSubSelectieLeerlingen);
            View ouders = row.findViewById(R.id.listviewGroepskeuzeItemSubSelectieOuders);
            if (!item.isGeselecteerd()) list.performItemClick(row, position, list.getItemIdAtPosition(position));
            else if (leerlingen.getTag() == item && ouders.getTag() == item && leerlingen.isShown()) {
                if (!item.isSubSelectieLeerlingen()) leerlingen.performClick();
                if (!item.isSubSelectieOuders()) ouders.performClick();
            }
            return item.isGeselecteerd() && item.isSubSelectieLeerlingen() && item.isSubSelectieOuders();
        });
    }

    /** A new group chat with Groep 1-2 (Daan and his parent), made as a user does; returns the stand-in's record. */
    static JSONObject newGroupChat(Activity home, String onderwerp, String bericht) {
        startGroupChat(home, "Groep 1-2");
        await(home, AanmakenOnderwerpEnBericht.class);
        type(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerp, onderwerp);
        type(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtBericht, bericht);
        click(home, R.id.fragmentChatAanmakenOnderwerpEnBerichtVerstuurChat);
        await(home, OverzichtGesprekken.class);
        JSONObject gesprek = gesprek(onderwerp);
        assertNotNull(gesprek);
        return gesprek;
    }

    /** From the conversations list: opens the conversation with this subject. */
    static void openConversation(Activity home, String onderwerp) {
        tapRow(home, R.id.fragmentChatGesprekkenOverzichtListView, onderwerp);
        await(home, OverzichtBerichten.class);
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Another device of a teacher, talking to the stand-in as the app does (a second phone or tablet). */
    static final class OtherDevice {
        private String token = "";

        OtherDevice(String email, String wachtwoord) {
            token = call("OAUTH_LOGIN", json("email", email, "wachtwoord", wachtwoord)).optJSONObject("oauth").optString("accesstoken");
        }

        /** One action; returns its result, with its status under "status". */
        JSONObject call(String action, JSONObject params) {
            try {
                JSONObject envelope = new JSONObject().put("os", "ANDROID").put("accesstoken", token)
                        .put(action, new org.json.JSONArray().put(params));
                java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/request.php").openConnection();
                http.setDoOutput(true);
                http.getOutputStream().write(envelope.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                JSONObject reply = new JSONObject(new String(http.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                JSONObject result = reply.getJSONArray(action).getJSONObject(0);
                return result.put("status", reply.getJSONObject("notificationsOrErrors").getJSONArray(action).getString(0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends a message with a file to a conversation, as the app uploads one. */
        JSONObject sendFile(int gesprekId, String tekst, String naam, String extensie, String type, byte[] data) {
            try {
                StringBuilder sha1 = new StringBuilder();
                for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) sha1.append(String.format("%02x", b & 0xff));
                return call("CREATE_CHAT_GESPREK_BERICHT", json("gesprek_id", gesprekId, "bericht", tekst, "app_id", "tablet-" + System.nanoTime(),
                        "bestand_naam", naam, "bestand_extensie", extensie, "bestand_type", type,
                        "uploadData", java.util.Base64.getEncoder().encodeToString(data), "uploadDataChecksum", sha1.toString()));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void assertShows(Activity activity, String text) {
        waitFor("the screen to show " + text, () -> screenText(activity).contains(text));
        assertTrue(screenText(activity).contains(text));
    }
}
