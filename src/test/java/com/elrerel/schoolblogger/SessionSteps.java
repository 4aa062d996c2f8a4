package com.elrerel.schoolblogger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps shared by the start, login and lock tests (not a test itself). */
public abstract class SessionSteps extends AppTest {

    protected static final String JAN = "j.devries@regenboog.example", JAN_PW = "Welkom-123";
    protected static final String MARIEKE = "m.jansen@regenboog.example", MARIEKE_PW = "Geheim-456";
    protected static final String PIN = "13579";

    protected static boolean shows(Activity activity, String text) {
        return screenText(activity).contains(text);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The stand-in's record of this device's push registration. */
    protected static JSONObject device() {
        for (JSONObject d : server.list("devices")) if (TOKEN.equals(d.optString("token"))) return d;
        return null;
    }

    /**
     * Like follow(), but keeps the controller: Android destroys an activity that finished, which
     * takes its listeners away, and {@link #destroyIfFinished} does that here.
     */
    protected static ActivityController<? extends Activity> next() {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next[0]).setup().windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void destroyIfFinished(ActivityController<?> controller) {
        if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Starts the app from the launcher with this push token (null: none); returns the first screen's controller. */
    protected static ActivityController<? extends Activity> launch(String pushToken) {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        pushService(pushToken);
        ActivityController<? extends Activity> first = next();
        destroyIfFinished(start);
        return first;
    }

    /** logIn(...) with every finished screen destroyed on the way; returns MainActivity's controller, on the module menu. */
    protected static ActivityController<? extends Activity> signIn(String email, String password, String pin) {
        ActivityController<? extends Activity> main = launch(TOKEN);
        type(main.get(), R.id.fragmentStandaardInloggenEmail, email);
        type(main.get(), R.id.fragmentStandaardInloggenWachtwoord, password);
        click(main.get(), R.id.fragmentStandaardInloggenKnop);
        ActivityController<? extends Activity> pincode = next();
        destroyIfFinished(main);
        enterPin(pincode.get(), pin);
        enterPin(pincode.get(), pin);
        ActivityController<? extends Activity> home = next();
        destroyIfFinished(pincode);
        waitFor("the module menu", () -> home.get().findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        return home;
    }

    /**
     * The app closed and started again from the launcher (a new process: no pause time yet). The push token
     * comes while the app is closed, so StartActivity goes on when its calls answer and no broadcast starts
     * MainActivity a second time.
     */
    protected ActivityController<? extends Activity> coldStart(String pushToken) {
        closeTheApp();
        SchoolpraatBloggerActivity.setTimeActivityPaused(0);
        pushService(pushToken);
        return launch(null);
    }

    protected static void expectScreen(Activity activity, Class<? extends Activity> type) {
        if (!type.isInstance(activity)) fail("expected " + type.getSimpleName() + " but got " + activity.getClass().getSimpleName());
    }
}
