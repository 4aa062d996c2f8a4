package com.elrerel.schoolblogger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Database;
import com.elrerel.defaultClasses.fcm.FrisbeeFcmListenerService;
import com.elrerel.schoolblogger.dataClasses.GroepSelectieItem;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import standin.keystore.AndroidKeyStoreProvider;
import standin.server.StandInServer;

/**
 * Runs the app as its host does: Robolectric plays the device, the server stand-in answers on
 * 127.0.0.1, and the push service's part is played by handing FrisbeeFcmListenerService a token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String TOKEN = "push-token-device-1";

    protected static StandInServer server;

    @BeforeClass
    public static void startStandIn() {
        if (server == null) {
            server = StandInServer.start("127.0.0.1", 0);
            System.setProperty("schoolblogger.baseUrl", server.baseUrl());
        }
        AndroidKeyStoreProvider.install();
    }

    /** What closing the app does (BaseActivity.closeTheApp), so the next test starts it anew in this process. */
    @After
    public void closeTheApp() {
        BaseModel.onAppClose();
        Database.onAppClose();
        CallCollector.onAppClose();
        BaseModel.releaseAll();
    }

    /** Starts the app from its launcher, hands it the push token and waits for the first screen. */
    protected static Activity startApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        pushService(TOKEN);
        return follow();
    }

    /** Logs in through the login screen, sets the PIN and returns the activity that shows the module menu. */
    protected static Activity logIn(String email, String password, String pin) {
        Activity main = startApp();
        type(main, R.id.fragmentStandaardInloggenEmail, email);
        type(main, R.id.fragmentStandaardInloggenWachtwoord, password);
        click(main, R.id.fragmentStandaardInloggenKnop);
        Activity pincode = follow();
        enterPin(pincode, pin);
        enterPin(pincode, pin);
        Activity home = follow();
        waitFor("the module menu", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        return home;
    }

    /** Taps the digits on the PIN keypad, as a user does. */
    protected static void enterPin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            View key = findByText(activity.getWindow().getDecorView(), String.valueOf(digit));
            if (key == null) fail("no key " + digit);
            key.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void type(Activity activity, int id, String text) {
        waitFor("view " + id, () -> activity.findViewById(id) != null);
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        waitFor("view " + id, () -> activity.findViewById(id) != null);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Idles the main looper while background threads and the stand-in work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Steps that may throw, for withServerInsteadOfTheStandIn. */
    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with a plain server on the stand-in's port that answers with the handler, then starts the stand-in again. */
    protected static void withServerInsteadOfTheStandIn(HttpHandler handler, Steps steps) throws Exception {
        int port = server.getPort();
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", handler);
        other.start();
        try {
            steps.run();
        } finally {
            other.stop(0);
            server = StandInServer.start("127.0.0.1", port);
        }
    }

    /** The AppTekst with this id from the stand-in. */
    protected static JSONObject tekst(int id) {
        return server.list("teksten").stream().filter(t -> t.optInt("veldid") == id).findFirst().get();
    }

    /** Waits until the alert or overlay with AppTekst id shows on the activity. */
    protected static void waitForTekst(Activity activity, int id) {
        String titel = tekst(id).optString("titel");
        waitFor("AppTekst " + id, () -> screenText(activity).contains(titel));
    }

    /** Waits until the alert with AppTekst id is on the screen, then closes it with OK. */
    protected static void awaitAlert(Activity activity, int id) {
        waitFor("AppTekst " + id, () -> screenText(activity).contains(tekst(id).optString("tekst")));
        tapText(activity, "OK");
    }

    /** Taps the button that shows the text, once it is there, as a user does (an overlay's title may show the same text). */
    protected static void tapText(Activity activity, String text) {
        View[] found = new View[1];
        waitFor("'" + text + "'", () -> (found[0] = button(activity.getWindow().getDecorView(), text)) != null);
        found[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The deepest view with a click listener that shows the text. */
    private static View button(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return view.hasOnClickListeners() && findByText(view, text) != null ? view : null;
    }

    /**
     * Picks these groups on GroepsKeuze until all show as picked: the screen rebuilds its list, without the picks,
     * whenever an answer to GROEPEN_GET comes in, which can be after the taps. The caller confirms at once.
     */
    protected static void pickGroups(Activity activity, String... groups) {
        waitFor("the groups picked", () -> {
            AdapterView<?> list = activity.findViewById(R.id.fragmentStandaardGroepskeuzeListView);
            int picked = 0;
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                StringBuilder text = new StringBuilder();
                collect(row, text);
                GroepSelectieItem item = (GroepSelectieItem) list.getAdapter().getItem(i);
                for (String groep : groups) {
                    if (!text.toString().contains(groep)) continue;
                    if (!item.isGeselecteerd()) list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    if (item.isGeselecteerd()) picked++;
                }
            }
            return picked == groups.length;
        });
    }

    /** The push service hands the app its token, as Firebase does. */
    protected static FrisbeeFcmListenerService pushService(String token) {
        FrisbeeFcmListenerService service = Robolectric.buildService(FrisbeeFcmListenerService.class).create().get();
        if (token != null) service.onNewToken(token);
        return service;
    }

    /** Waits until the app starts an activity, then launches it as Android would. */
    protected static Activity follow() {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next[0]).setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every text shown on the screen, one per line. */
    protected static String screenText(Activity activity) {
        StringBuilder builder = new StringBuilder();
        collect(activity.getWindow().getDecorView(), builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = ((EditText) view).getHint();
            if (text != null && text.length() > 0) builder.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), builder);
        }
    }
}
