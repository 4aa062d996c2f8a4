package com.elrerel.schoolblogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Helpers for the blog post tests: the user, tiles, rows, overlays, the group screen and the stand-in's rows. */
public abstract class BerichtTestBase extends AppTest {

    static final String JAN = "j.devries@regenboog.example", JAN_PW = "Welkom-123", PIN = "24680";

    /**
     * Leaves the post screens for the module menu before the app closes, and drops the download and
     * upload listeners as the last activity's onDestroy does when the app closes, so no screen of
     * this test hears a late reply in the next one.
     */
    @After
    public void leaveToTheMenu() {
        Activity current = com.elrerel.defaultClasses.BaseModel.getActivity();
        for (int i = 0; i < 4 && current != null && current.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) == null; i++) {
            current.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        com.elrerel.download.DownloadHandler.onAppClose();
        com.elrerel.upload.UploadHandler.onAppClose();
    }

    /** Presses back (closing an open overlay first) until the module menu shows again. */
    static void backToTheMenu(Activity activity) {
        waitFor("the module menu", () -> {
            if (activity.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null) return true;
            activity.onBackPressed();
            return false;
        });
    }

    /** Taps the tile with this name on the module menu. */
    static void tile(Activity home, String naam) {
        tapRow(home, R.id.fragmentStandaardModuleKeuzeGridView, naam);
    }

    /** Jan logs in and starts a new post (the Nieuwsbericht tile) with this title, article and groups; returns the home activity. */
    static Activity newPost(String titel, String bericht, String... groups) {
        Activity home = logIn(JAN, JAN_PW, PIN);
        tile(home, "Nieuwsbericht");
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenTitel, titel);
        type(home, R.id.fragmentBerichtAanmakenOfBijwerkenBericht, bericht);
        click(home, R.id.fragmentBerichtAanmakenOfBijwerkenGroepenKiezen);
        chooseGroups(home, groups);
        return home;
    }

    /** Jan logs in and opens this post from the Berichten list; returns the home activity. */
    static Activity openPost(String titel) {
        Activity home = logIn(JAN, JAN_PW, PIN);
        tile(home, "Berichten");
        tapRow(home, R.id.fragmentBerichtOverzichtListView, titel);
        return home;
    }

    /** Position of the first row of a list whose view shows this text, or -1. */
    static int row(AdapterView<?> list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, (ViewGroup) list)).contains(text)) return i;
        }
        return -1;
    }

    /** Position of the row of the list (by id) that shows this text, or -1 (rows off screen included). */
    static int listed(Activity activity, int listId, String text) {
        AdapterView<?> list = activity.findViewById(listId);
        return list == null ? -1 : row(list, text);
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list (by id) that shows this text, once it is there. */
    static void tapRow(Activity activity, int listId, String text) {
        waitFor("a row " + text, () -> activity.findViewById(listId) != null && row(activity.findViewById(listId), text) >= 0);
        AdapterView<?> list = activity.findViewById(listId);
        clickItem(list, row(list, text));
    }

    /** Taps the view with this id inside the row of the list that shows this text (a trash icon). */
    static void tapInRow(Activity activity, int listId, String text, int viewId) {
        waitFor("a row " + text, () -> activity.findViewById(listId) != null && row(activity.findViewById(listId), text) >= 0);
        AdapterView<?> list = activity.findViewById(listId);
        list.getAdapter().getView(row(list, text), null, list).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> (found[0] = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.isResumed()).findFirst().orElse(null)) != null);
        return type.cast(found[0]);
    }

    static JSONObject post(String titel) {
        return server.list("berichten").stream().filter(b -> b.optString("titel").equals(titel)).findFirst().orElse(null);
    }

    static List<JSONObject> children(String table, int kindid) {
        return server.list(table).stream().filter(b -> b.optInt("kindid") == kindid).collect(java.util.stream.Collectors.toList());
    }

    private static ActivityController<GroepSelectieActivity> groepenController;
    private static ShadowActivity.IntentForResult groepenIntent;

    /**
     * Opens the group screen the form started (the form pauses, as on a device), taps these groups and
     * confirms. When the screen finishes, its result goes back to the form, which resumes; returns the
     * group screen.
     */
    static Activity chooseGroups(Activity caller, String... groups) {
        waitFor("the group screen", () -> (groepenIntent = shadowOf(caller).getNextStartedActivityForResult()) != null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        groepenController = Robolectric.buildActivity(GroepSelectieActivity.class, groepenIntent.intent).setup().windowFocusChanged(true);
        Activity groepen = groepenController.get();
        pickGroups(groepen, groups);
        click(groepen, R.id.fragmentGroepsKeuzeVerwerkSelectie);
        if (groepen.isFinishing()) returnFromGroups(caller);
        return groepen;
    }

    /** The group screen has finished: its result goes to the form, which resumes; the group screen is destroyed. */
    static void returnFromGroups(Activity caller) {
        Activity groepen = groepenController.get();
        assertTrue(groepen.isFinishing());
        groepenController.pause();
        shadowOf(caller).receiveResult(groepenIntent.intent, shadowOf(groepen).getResultCode(), shadowOf(groepen).getResultIntent());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        groepenController.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another staff device (the web office) sends one action to the stand-in as Jan; returns its result object. */
    static JSONObject otherDevice(String action, JSONObject params) {
        try {
            JSONObject login = send(new JSONObject().put("OAUTH_LOGIN", new org.json.JSONArray().put(new JSONObject().put("email", JAN).put("wachtwoord", JAN_PW))));
            String token = login.getJSONArray("OAUTH_LOGIN").getJSONObject(0).getJSONObject("oauth").getString("accesstoken");
            JSONObject reply = send(new JSONObject().put("accesstoken", token).put(action, new org.json.JSONArray().put(params)));
            assertEquals("ok", reply.getJSONObject("notificationsOrErrors").getJSONArray(action).getString(0));
            return reply.getJSONArray(action).getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A post of group 13 made on another device, with a video item and a file; returns its veldid. */
    static int postFromOtherDevice(String titel, String datum) throws Exception {
        int veldid = otherDevice("BERICHTEN_BERICHT_OPSLAAN", new JSONObject().put("titel", titel).put("artikel", "Op het veld.")
                .put("groep", "13").put("status", "op_internet").put("datum", datum).put("tijdstip", 600)).getInt("veldid");
        otherDevice("BERICHTEN_MEDIA_OPSLAAN", new JSONObject().put("kindid", veldid).put("soort", "Video").put("volgorde", -1)
                .put("titel", "").put("videourl", "https://video.example/v1"));
        byte[] pdf = "%PDF-1.4 rooster".getBytes("UTF-8");
        otherDevice("BERICHTEN_BESTANDEN_OPSLAAN", new JSONObject().put("kindid", veldid).put("bestand_type", "application/pdf")
                .put("bestand_naam", "rooster.pdf").put("bestand_extensie", "pdf").put("titel", "rooster.pdf").put("volgorde", 1)
                .put("uploadData", java.util.Base64.getEncoder().encodeToString(pdf)).put("uploadDataChecksum", sha1(pdf)));
        return veldid;
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static JSONObject send(JSONObject envelope) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/request.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(envelope.toString().getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
