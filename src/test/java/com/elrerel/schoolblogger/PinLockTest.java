package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyStore;
import java.time.Duration;

/** Setting a PIN, the PIN lock, fingerprint unlock, and the rules they rest on. */
public class PinLockTest extends SessionSteps {

    private static String pincode() {
        return ((BlogBeheerder) Factory.getBlogBeheerderHandler().getObjectByID(101)).getPincode();
    }

    /** Logs in up to the PIN setup screen. */
    private static Activity pinSetup() {
        ActivityController<? extends Activity> main = launch(TOKEN);
        type(main.get(), R.id.fragmentStandaardInloggenEmail, JAN);
        type(main.get(), R.id.fragmentStandaardInloggenWachtwoord, JAN_PW);
        click(main.get(), R.id.fragmentStandaardInloggenKnop);
        ActivityController<? extends Activity> pincode = next();
        destroyIfFinished(main);
        expectScreen(pincode.get(), PincodeInstellenActivity.class);
        return pincode.get();
    }

    /** Away for more than 30 s: the resumed screen asks for the PIN; returns PincodeControleActivity. */
    private static Activity awayAndBack(ActivityController<? extends Activity> home) {
        home.pause().stop();
        SchoolpraatBloggerActivity.setTimeActivityPaused(System.currentTimeMillis() - 31_000);
        home.restart().resume();
        Activity controle = follow();
        expectScreen(controle, PincodeControleActivity.class);
        waitForTekst(controle, 33);
        return controle;
    }

    /** A trivial code is refused (36), the confirmation is asked (32), a mismatch starts over (34), a match is stored. */
    @Test
    public void setAPin() {
        Activity pincode = pinSetup();
        waitForTekst(pincode, 31);
        enterPin(pincode, "11111");
        waitForTekst(pincode, 36);
        tapText(pincode, string(R.string.ok));
        enterPin(pincode, "24680");
        waitForTekst(pincode, 32);
        tapText(pincode, string(R.string.ok));
        enterPin(pincode, "24681");
        waitForTekst(pincode, 34);
        tapText(pincode, string(R.string.ok));
        enterPin(pincode, "24680");
        enterPin(pincode, "24680");
        Activity home = follow();
        expectScreen(home, MainActivity.class);
        waitFor("the module menu", () -> home.findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
        assertEquals("24680", pincode());
    }

    /** The trivial-code list: each listed code is refused and the entry starts over; step back removes a digit. */
    @Test
    public void trivialCodesAreRefused() {
        Activity pincode = pinSetup();
        for (String code : new String[]{"12345", "23456", "00000", "99999", "09876", "98765"}) {
            enterPin(pincode, code);
            waitForTekst(pincode, 36);
            tapText(pincode, string(R.string.ok));
        }
        assertFalse(shows(pincode, tekst(32).optString("titel")));
        enterPin(pincode, "1234");
        click(pincode, R.id.ActivityPincodeInstellenKnopStapTerug);
        enterPin(pincode, "66"); // 12366: not trivial
        waitForTekst(pincode, 32);
        tapText(pincode, string(R.string.ok));
        enterPin(pincode, "12366");
        expectScreen(follow(), MainActivity.class);
        assertEquals("12366", pincode());
    }

    /** After more than 30 s away the PIN is asked; a wrong one shows AppTekst 35 with the tries left, the right one goes on. */
    @Test
    public void pinLockAfterBeingAway() {
        ActivityController<? extends Activity> home = signIn(JAN, JAN_PW, PIN);
        // Back within 30 s: no PIN.
        home.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        Activity controle = awayAndBack(home);
        enterPin(controle, "97531");
        waitForTekst(controle, 35);
        assertTrue(shows(controle, "Nog 4 pogingen over."));
        tapText(controle, string(R.string.ok));
        enterPin(controle, PIN);
        assertTrue(controle.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controle).getResultCode());
        assertEquals(0, ((BlogBeheerder) Factory.getBlogBeheerderHandler().getObjectByID(101)).getAantalPogingen());
        shadowOf(home.get()).receiveResult(controle.getIntent(), Activity.RESULT_OK, null);
        assertTrue(home.get().findViewById(R.id.fragmentStandaardModuleKeuzeGridView) != null);
    }

    /** Lockout: from the second wrong try the keypad is locked for tries × 5 s; the fifth wrong try logs out. */
    @Test
    public void wrongPinsLockTheKeypadThenLogOut() {
        ActivityController<? extends Activity> home = signIn(JAN, JAN_PW, PIN);
        Activity controle = awayAndBack(home);
        enterPin(controle, "97531");
        tapText(controle, string(R.string.ok));
        for (int tries = 2; tries <= 4; tries++) {
            enterPin(controle, "97531");
            waitForTekst(controle, 35);
            assertTrue(shows(controle, tries == 4 ? "Nog 1 poging over." : "Nog " + (5 - tries) + " pogingen over."));
            tapText(controle, string(R.string.ok));
            assertTrue(shows(controle, "Volgende invoer over " + tries * 5 + " seconden"));
            enterPin(controle, PIN); // locked: ignored
            assertFalse(controle.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(tries * 5L - 1));
            assertTrue(shows(controle, "Volgende invoer over 1 seconde"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(shows(controle, "Volgende invoer over"));
        }
        enterPin(controle, "97531");
        waitFor("the logout", () -> controle.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controle).getResultCode());
        assertEquals("", pincode());
        assertEquals("n", device().optString("actief"));
        shadowOf(home.get()).receiveResult(controle.getIntent(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
    }

    /**
     * With an enrolled finger the PIN screen offers it; a failed finger shows the retry text, a recognised one goes on.
     * With its key gone (as after a new finger is enrolled) the overlay says it failed instead of waiting for nothing.
     */
    @Test
    public void fingerprintUnlocks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ActivityController<? extends Activity> home = signIn(JAN, JAN_PW, PIN);
        Activity controle = awayAndBack(home);
        waitForTekst(controle, 78);
        fingerprints.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenText(controle), shows(controle, string(R.string.helaas_mislukt_probeer_nogmaals) + " Poging 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the retry listens again
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controle.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controle).getResultCode());

        shadowOf(home.get()).receiveResult(controle.getIntent(), Activity.RESULT_OK, null);
        Activity again = awayAndBack(home);
        waitForTekst(again, 78);
        tapText(again, string(R.string.annuleren));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("IcarusPro");
        click(again, R.id.ActivityPincodeControleKnopVingerafdruk);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screenText(again), shows(again, string(R.string.helaas_mislukt_probeer_nogmaals) + " Poging 3"));
    }
}
