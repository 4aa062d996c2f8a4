package com.elrerel.schoolblogger;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: Robolectric launches the launcher activity against the server stand-in, the push
 * service hands the app its token, and what each screen shows is printed.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("the loading screen", () -> !screenText(start).isEmpty());
        System.out.println("== " + start.getClass().getSimpleName() + "\n" + screenText(start));
        pushService(TOKEN);
        Activity main = follow();
        waitFor("the first screen", () -> !screenText(main).isEmpty());
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + screenText(main));
    }
}
