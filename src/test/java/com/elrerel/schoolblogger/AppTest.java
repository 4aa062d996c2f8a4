package com.elrerel.schoolblogger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrerel.defaultClasses.fcm.FrisbeeFcmListenerService;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** Idles the main looper while background threads and the stand-in work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
            return Robolectric.buildActivity(type, next[0]).setup().get();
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
