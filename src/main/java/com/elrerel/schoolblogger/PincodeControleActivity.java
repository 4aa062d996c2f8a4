/*
 * Gates the app behind a five-digit PIN or a fingerprint for the blog manager tied to the current
 * OAuth user, then finishes with RESULT_OK on success or RESULT_CANCELED after a logout. Digit
 * taps append to a shared StringBuilder, setBollenGoed redraws the five dots from its length, and
 * at five digits it disables the keypad and calls controleerCode. A wrong PIN raises the stored
 * attempt count, which leads to a timed lockout run by SecondenRunnable or, at the maximum, a
 * forced logout. The boolean knoppenZijnActief is the single gate all keypad listeners check, and
 * wisselKnoppenStatus is the only place that flips it. Fingerprint retries and countdown ticks are
 * posted one second apart through SchoolpraatBloggerModel and removed again in onDestroy.
 */
package com.elrerel.schoolblogger;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrerel.defaultClasses.AppTekst;
import com.elrerel.defaultClasses.AppTekstenHandler;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.handlers.BlogBeheerderHandler;
import com.elrerel.schoolblogger.mainClasses.FingerprintHelper;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class PincodeControleActivity extends SchoolpraatBloggerActivity {

    // Members
    private
    AppTekstenHandler appTekstenHandler;

    /**
     * pincodeGelukt is set only by gaVerder and stops onPause from calling
     * setTimeActivityPaused(0L) once the PIN or fingerprint succeeded.
     */
    private
    boolean
            fingerprintErrorOccured,
            knoppenZijnActief,
            pincodeGelukt;

    /**
     * aantalPogingenFingerprint counts scan attempts for the overlay text and starts at 1 on each
     * fingerprint tap; breedteKnop and hoogteKnop hold the measured size of the back-step button,
     * which every digit key copies.
     */
    private
    int
            aantalPogingenFingerprint,
            breedteKnop,
            hoogteKnop;

    /**
     * Holds the digits typed so far; setBollenGoed treats its length as the number of filled dots.
     */
    private
    StringBuilder
            code;

    private
    TextView
            wachtTekst;

    /**
     * bol1 to bol5 are the five PIN dots, filled left to right as digits are entered.
     */
    private
    ImageView
            bol1,
            bol2,
            bol3,
            bol4,
            bol5,
            fingerprint,
            rightIcon,
            stapTerug;

    private
    LinearLayout
            bollenLayout,
            knoppenLayoutRij1,
            knoppenLayoutRij2,
            knoppenLayoutRij3,
            knoppenLayoutRij4;

    private
    ProgressBar
            laadIndicator;

    private
    BlogBeheerder
            blogBeheerder;

    private
    SecondenRunnable
            secondenRunnable;

    /**
     * fingerprintKnoppenOverlay exists only when the device has fingerprint support; uitloggen is
     * the logout confirmation overlay built in setData.
     */
    private
    KnoppenOverlay
            fingerprintKnoppenOverlay,
            uitloggen;

    private
    FingerprintHelper
            fingerprintHelper;

    /**
     * Tag given to the logout button so uitlogClickListener can tell it apart from the cancel
     * button, whose tag is the cancel text.
     */
    private final String UITLOGGEN_TAG = "Uitloggen";

    // HandlerListener
    private

    HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(final String actionName, String serverMessage, boolean success, Object extraInfo) {
            // Only logout results are handled; a successful logout closes this screen with
            // RESULT_CANCELED, which callers can tell apart from the RESULT_OK set by gaVerder.
            // Both the user's logout and loguitGeforceerd end up here.
            if (actionName.equals("OAUTH_LOGOUT")) {
                if (success) {
                    // The listener may be called off the main thread, so setResult and finish are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                } else {
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(serverMessage);
                }
            }
        }

        @Override
        public void noInternetConnection(String actionName) {
            if (actionName.equals("OAUTH_LOGOUT"))
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
        }
    };

    // OnClickListeners
    private

    View.OnClickListener knoppenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (knoppenZijnActief) {
                // Only views whose class is exactly TextView count as digit keys; subclasses are
                // ignored, and the key's visible text is what gets appended.
                if (v != null && v.getClass().equals(TextView.class)) {
                    addToCode(((TextView) v).getText());
                }
            }
        }
    };

    private

    View.OnClickListener stapTerugClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (knoppenZijnActief)
                removeFromCode();
        }
    };

    private

    View.OnClickListener uitlogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reacts only to the button tagged UITLOGGEN_TAG; the cancel button has a different
            // tag and does nothing here.
            if (v.getTag() != null && v.getTag().getClass().equals(String.class) && v.getTag().equals(UITLOGGEN_TAG)) {
                if (uitloggen != null)
                    uitloggen.setBlokkeerSluitenNaKnopDruk(true);

                if (oAuthHandler != null)
                    oAuthHandler.logOut();
            }
        }
    };

    private

    View.OnClickListener fingerprintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Start de fingerprint tocht
            if (fingerprintHelper != null) {
                // Resets the counter so the overlay numbers attempts from 1 again on each manual
                // or automatic start.
                aantalPogingenFingerprint = 1;
                fingerprintHelper.authenticateWithFingerprint();
            }

            if (fingerprintKnoppenOverlay != null) {
                // Shows app text 44 in the overlay, then calls onOpenSluitActie, the same call
                // backActionWantsToCloseTheApp uses to close the overlay when it is open.
                AppTekst appTekst = (AppTekst) Factory.getAppTekstenHandler().getObjectByID(44);

                if (appTekst != null)
                    fingerprintKnoppenOverlay.setTekst(appTekst.getTekst());

                fingerprintKnoppenOverlay.onOpenSluitActie();
            }
        }
    };

    private

    FingerprintHelper.Callback callback = new FingerprintHelper.Callback() {

        @Override
        public void onAuthenticated() {
            // A matching fingerprint skips the PIN entirely and goes through the same success path
            // as a correct PIN.
            gaVerder();
        }

        @Override
        public void onAuthenticationFailed() {
            if (fingerprintKnoppenOverlay != null) {
                // The counter is raised before it is shown, so the first failure after a tap shows
                // attempt 2.
                aantalPogingenFingerprint++;
                fingerprintKnoppenOverlay.setTekst(SchoolpraatBloggerModel.getStringFromResources(R.string.helaas_mislukt_probeer_nogmaals) + SchoolpraatBloggerModel.getStringFromResources(R.string._poging_) + aantalPogingenFingerprint);

                // Removing any pending retry before posting a new one keeps at most one
                // heractiverenRunnable queued.
                SchoolpraatBloggerModel.removeCallbacks(heractiverenRunnable);

                // A new scan is scheduled one second later only while getActivityStatus() is at
                // most 4; above that, only fingerprintErrorOccured is set and no new scan is
                // started.
                if (getActivityStatus() <= 4)
                    SchoolpraatBloggerModel.postDelayed(heractiverenRunnable, 1000);
                else
                    fingerprintErrorOccured = true;
            }
        }

        @Override
        public void onError(CharSequence errString, int errorCode) {
            if (fingerprintKnoppenOverlay != null) {
                aantalPogingenFingerprint++;
                // The system error text is shown with the attempt number, and a lockout error or
                // an activity status above 4 stops automatic retries.
                fingerprintKnoppenOverlay.setTekst(errString.toString() + SchoolpraatBloggerModel.getStringFromResources(R.string._poging_) + aantalPogingenFingerprint);

                SchoolpraatBloggerModel.removeCallbacks(heractiverenRunnable);

                // Foutcode 7: te veel pogingen, niet opnieuw proberen
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ||
                        getActivityStatus() > 4)
                    fingerprintErrorOccured = true;
                else
                    SchoolpraatBloggerModel.postDelayed(heractiverenRunnable, 1000);
            }
        }

        @Override
        public void onHelp(CharSequence helpString) {
            if (fingerprintKnoppenOverlay != null) {
                aantalPogingenFingerprint++;
                fingerprintKnoppenOverlay.setTekst(helpString.toString() + SchoolpraatBloggerModel.getStringFromResources(R.string._poging_) + aantalPogingenFingerprint);

                SchoolpraatBloggerModel.removeCallbacks(heractiverenRunnable);
                // Help messages, such as a partial scan, always schedule a new scan one second
                // later, regardless of the activity status.
                SchoolpraatBloggerModel.postDelayed(heractiverenRunnable, 1000);
            }
        }
    };

    private

    Runnable heractiverenRunnable = new Runnable() {
        @Override
        public void run() {
            // Restarts scanning; posted with a one-second delay by the callback and cancelled by
            // the overlay's close listener and by onDestroy.
            if (fingerprintHelper != null)
                fingerprintHelper.authenticateWithFingerprint();
        }
    };

    private

    View.OnClickListener rightIconClickListener = v -> {

        if(uitloggen!=null)
            uitloggen.onOpenSluitActie();
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DefaultValues.REQUEST_CODE_SAMSUNG_FINGERPRINT) {
            // Only the first grant result is checked; on approval the fingerprint support check
            // runs again so the button and overlay can be set up.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAndSetFingerPrint();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once after onCreate, when views have been laid out and getWidth and getHeight
        // return real sizes. Digit keys only get their size and click listener here, so they do
        // not react to taps before this point.
        if (hasFocus && isFromOnCreate) {
            if (stapTerug != null) {
                breedteKnop = stapTerug.getWidth();
                hoogteKnop = stapTerug.getHeight();

                setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij1);
                setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij2);
                setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij3);
                setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij4);
            }

            if (SchoolpraatBloggerModel.getSharedPreferences() != null) {
                // Starts fingerprint authentication right away by simulating a tap on the
                // fingerprint button, but only when shared preferences are available.
                if (fingerprint != null)
                    fingerprint.performClick();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void backActionWantsToCloseTheApp() {
        // Back first closes an open fingerprint overlay, otherwise opens the logout overlay;
        // finish is reached only when uitloggen is null.
        if (fingerprintKnoppenOverlay != null && fingerprintKnoppenOverlay.isViewOpen()) {
            fingerprintKnoppenOverlay.onOpenSluitActie();
        } else if(uitloggen!=null){
            uitloggen.onOpenSluitActie();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        setIgnorePincodeControle(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pincode_controle);
        // Uses app text 33 for the screen title and body text.
        setTitelEnText(33, R.id.ActivityPincodeControleTitel,R.id.ActivityPincodeControleTekst);

        // Haal alles op
        bol1 = findViewById(R.id.ActivityPincodeControleBol1);
        bol2 = findViewById(R.id.ActivityPincodeControleBol2);
        bol3 = findViewById(R.id.ActivityPincodeControleBol3);
        bol4 = findViewById(R.id.ActivityPincodeControleBol4);
        bol5 = findViewById(R.id.ActivityPincodeControleBol5);
        stapTerug = findViewById(R.id.ActivityPincodeControleKnopStapTerug);
        fingerprint = findViewById(R.id.ActivityPincodeControleKnopVingerafdruk);
        rightIcon = findViewById(R.id.defaultTopRight);
        bollenLayout = findViewById(R.id.ActivityPincodeControleBollenContainer);
        knoppenLayoutRij1 = findViewById(R.id.ActivityPincodeControleKnoppenRij1);
        knoppenLayoutRij2 = findViewById(R.id.ActivityPincodeControleKnoppenRij2);
        knoppenLayoutRij3 = findViewById(R.id.ActivityPincodeControleKnoppenRij3);
        knoppenLayoutRij4 = findViewById(R.id.ActivityPincodeControleKnoppenRij4);
        laadIndicator = findViewById(R.id.ActivityPincodeControleProgressBar);
        wachtTekst = findViewById(R.id.ActivityPincodeControleWachtTekst);

        // Data initialiseren
        setData();
        setListeners();

        BaseModel.setViewInvisibleWithGone(R.id.defaultTopConstraintLayoutHeaderContainer);
        BaseModel.setViewInvisibleWithGone(R.id.defaultTopVersionAndBuild);
    }

    @Override
    protected void onDestroy() {
        if (oAuthHandler != null)
            oAuthHandler.removeHandlerListener(handlerListener);

        // Pending countdown and fingerprint retries are removed before the references are dropped,
        // so no posted runnable fires after the activity is gone.
        if (secondenRunnable != null) {
            SchoolpraatBloggerModel.removeCallbacks(secondenRunnable);
            secondenRunnable = null;
        }

        if (heractiverenRunnable != null) {
            SchoolpraatBloggerModel.removeCallbacks(heractiverenRunnable);
            heractiverenRunnable = null;
        }

        if (uitloggen != null) {
            uitloggen.instanceWillBeDestroyed();
            uitloggen = null;
        }

        if (fingerprintKnoppenOverlay != null) {
            fingerprintKnoppenOverlay.instanceWillBeDestroyed();
            fingerprintKnoppenOverlay = null;
        }

        if(fingerprintHelper!=null){
            fingerprintHelper.onDestroy();
            fingerprintHelper = null;
        }

        appTekstenHandler = null;
        code = null;
        bol1 = null;
        bol2 = null;
        bol3 = null;
        bol4 = null;
        bol5 = null;
        stapTerug = null;
        fingerprint = null;
        bollenLayout = null;
        knoppenLayoutRij1 = null;
        knoppenLayoutRij2 = null;
        knoppenLayoutRij3 = null;
        knoppenLayoutRij4 = null;
        laadIndicator = null;
        blogBeheerder = null;
        wachtTekst = null;
        callback = null;
        rightIcon = null;
        handlerListener = null;
        knoppenClickListener = null;
        stapTerugClickListener = null;
        uitlogClickListener = null;
        fingerprintClickListener = null;
        rightIconClickListener = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passes 0L to setTimeActivityPaused only while the PIN has not been accepted; the
        // fingerprint helper is paused in both cases.
        if(!pincodeGelukt)
            setTimeActivityPaused(0L);

        if(fingerprintHelper!=null)
            fingerprintHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(fingerprintHelper!=null)
            fingerprintHelper.onResume();
    }

    // Voeg aan de code de volgende character toe
    private void addToCode(CharSequence in) {
        // Appending triggers setBollenGoed, which redraws the dots and, at the fifth digit, checks
        // the code.
        if(code!=null)
            code.append(in);
        setBollenGoed();
    }

    private void checkAndSetFingerPrint() {
        // Kijk of het toestel een vingerafdruk kan gebruiken
        if (fingerprint != null && fingerprintHelper != null && blogBeheerder != null) {
            if (!fingerprintHelper.hasFingerprintCapabilities()) {
                // Hide de fingerprint button
                SchoolpraatBloggerModel.setViewInvisible(fingerprint);
            }else{
                // Builds the fingerprint overlay with app text 78 and a single red cancel button.
                fingerprintKnoppenOverlay = new KnoppenOverlay(getLayoutInflater(), 78);
                fingerprintKnoppenOverlay.addButtonRood(SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren), null);
                fingerprintKnoppenOverlay.setSluitListener(sluitActie -> {
                    // A retry still pending from a failed scan would start listening again.
                    SchoolpraatBloggerModel.removeCallbacks(heractiverenRunnable);
                    if (fingerprintHelper != null)
                        fingerprintHelper.stopauthenticateWithFingerprint();
                });
            }
        }
    }

    // Controleer de code en kijk of hij klopt
    private void controleerCode() {
        // Shows the progress bar; on a wrong code resetCode empties the code and setBollenGoed
        // case 0 hides it again.
        setLaderGoed(true);

        if (blogBeheerder != null) {
            // Compares the stored PIN with exactly the five typed characters. If blogBeheerder is
            // null, neither branch runs.
            if (blogBeheerder.getPincode().equals(code.toString()))
                gaVerder();
            else
                resetCode();
        }
    }

    private void gaVerder() {
        if (blogBeheerder != null) {
            // A success resets the stored failure count to 0 and saves it, so the next check
            // starts with all attempts available.
            blogBeheerder.setAantalPogingen(0);
            blogBeheerder.saveDataToDatabase();
        }

        pincodeGelukt = true;

        setResult(RESULT_OK);
        finish();
    }

    private void loguitGeforceerd() {
        if (oAuthHandler != null)
            oAuthHandler.logOut();
    }

    private void removeFromCode() {
        // Deleting on an empty code is ignored; the dots are redrawn either way.
        if (code != null && code.length() > 0)
            code.deleteCharAt(code.length() - 1);

        // When four digits remain and the keypad is disabled, the input frame is refreshed and the
        // keypad is enabled again.
        if (code != null && code.length() == 4 && !knoppenZijnActief) {
            setBollenLayoutGoed();
            wisselKnoppenStatus();
        }

        setBollenGoed();
    }

    private void resetCode() {
        // The code is cleared and the dots redrawn before the attempt count is raised, so case 0
        // of setBollenGoed hides the progress bar.
        if (code != null)
            code.delete(0, code.length());
        setBollenGoed();

        if (blogBeheerder != null)
            blogBeheerder.verhoogAantalPogingen();

        // After raising the stored count, exactly one branch applies: the maximum forces a logout;
        // from 2 attempts up a lockout of attempts times 5 seconds starts, for example 3 attempts
        // giving 15 seconds; otherwise the keypad, disabled at the fifth digit, is enabled again.
        if (blogBeheerder != null && blogBeheerder.getAantalPogingen() >= DefaultValues.MAX_AANTAL_PINCODE_POGINGEN)
            loguitGeforceerd();
        else if (blogBeheerder != null && blogBeheerder.getAantalPogingen() >= 2)
            secondenRunnable.setup(blogBeheerder.getAantalPogingen() * 5);
        else if (blogBeheerder != null && !knoppenZijnActief)
            wisselKnoppenStatus();

        // Below the maximum, an alert with app text 35 also tells how many attempts remain: the
        // singular text when one is left, otherwise the plural text with %d replaced by the
        // maximum minus the attempts used.
        if (blogBeheerder != null && blogBeheerder.getAantalPogingen() < DefaultValues.MAX_AANTAL_PINCODE_POGINGEN) {
            if (appTekstenHandler != null) {
                AppTekst appTekst = (AppTekst) appTekstenHandler.getObjectByID(35);
                if (appTekst != null) {
                    StringBuilder tekst = new StringBuilder().append(appTekst.getTekst()).append("\n");
                    if (blogBeheerder != null)
                        if (DefaultValues.MAX_AANTAL_PINCODE_POGINGEN - blogBeheerder.getAantalPogingen() == 1)
                            tekst.append(SchoolpraatBloggerModel.getStringFromResources(R.string.aantal_pogingen_1));
                        else
                            tekst.append(SchoolpraatBloggerModel.getStringFromResources(R.string.aantal_pogingen_X).replace("%d", String.valueOf(DefaultValues.MAX_AANTAL_PINCODE_POGINGEN - blogBeheerder.getAantalPogingen())));
                    makeAlertViewWithOnlyAnOKButton(appTekst.getTitel(), tekst.toString(), null, null);
                }
            }
        }
    }

    private void setData() {
        appTekstenHandler = Factory.getAppTekstenHandler();
        // Capacity 5 matches the PIN length at which setBollenGoed starts the check.
        code = new StringBuilder(5);
        knoppenZijnActief = true;
        // Must exist before any wrong PIN, because resetCode calls setup on it without a null
        // check.
        secondenRunnable = new SecondenRunnable();
        // The logout overlay is built with app text 20, a blue logout button tagged UITLOGGEN_TAG
        // and a red cancel button.
        uitloggen = new KnoppenOverlay(getLayoutInflater(), 20);
        BlogBeheerderHandler blogBeheerderHandler = Factory.getBlogBeheerderHandler();

        fingerprintHelper = new FingerprintHelper(this,callback);

        // Maak het uitloggen-scherm
        uitloggen.setButtonClickListener(uitlogClickListener);
        uitloggen.addButtonBlauw(SchoolpraatBloggerModel.getStringFromResources(R.string.uitloggen), UITLOGGEN_TAG);
        uitloggen.addButtonRood(SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren), SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren));

        if (rightIcon != null)
            rightIcon.setImageResource(R.drawable.icon_loguit);

        // Haal de blogbeheerder op
        if (oAuthHandler != null)
            blogBeheerder = (BlogBeheerder) blogBeheerderHandler.getObjectByID(oAuthHandler.getAccessTokenUserId());

        // Na te veel mislukte pogingen wordt de blogbeheerder uitgelogd
        if (blogBeheerder != null && blogBeheerder.getAantalPogingen() >= DefaultValues.MAX_AANTAL_PINCODE_POGINGEN) {
            loguitGeforceerd();
        }

        SchoolpraatBloggerModel.setMyriadPro(wachtTekst);

        // Kijk of het zinvol is om op de vinger te proberen
        checkAndSetFingerPrint();
    }

    private void setBolActief(ImageView bol) {
        if (bol != null)
            bol.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.pincode_ingevuld));
    }

    private void setBolInactief(ImageView bol) {
        if (bol != null)
            bol.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.pincode_leeg));
    }

    private void setBollenGoed() {
        if (code != null) {
            // The number of typed digits picks the dot pattern; the default label shares case 0,
            // so a length outside 0 to 5 shows all dots empty.
            switch (code.length()) {
                default:
                case 0:
                    setBolInactief(bol1);
                    setBolInactief(bol2);
                    setBolInactief(bol3);
                    setBolInactief(bol4);
                    setBolInactief(bol5);
                    // Only at 0 or 1 digits does the input frame change, switching between its
                    // normal and active backgrounds.
                    setBollenLayoutGoed();
                    setLaderGoed(false);
                    break;
                case 1:
                    setBolActief(bol1);
                    setBolInactief(bol2);
                    setBolInactief(bol3);
                    setBolInactief(bol4);
                    setBolInactief(bol5);
                    setBollenLayoutGoed();
                    break;
                case 2:
                    setBolActief(bol1);
                    setBolActief(bol2);
                    setBolInactief(bol3);
                    setBolInactief(bol4);
                    setBolInactief(bol5);
                    break;
                case 3:
                    setBolActief(bol1);
                    setBolActief(bol2);
                    setBolActief(bol3);
                    setBolInactief(bol4);
                    setBolInactief(bol5);
                    break;
                case 4:
                    setBolActief(bol1);
                    setBolActief(bol2);
                    setBolActief(bol3);
                    setBolActief(bol4);
                    setBolInactief(bol5);
                    // Four digits are reached here again after deleting the fifth, so the progress
                    // bar is hidden.
                    setLaderGoed(false);
                    break;
                case 5:
                    setBolActief(bol1);
                    setBolActief(bol2);
                    setBolActief(bol3);
                    setBolActief(bol4);
                    setBolActief(bol5);
                    // With five digits the keypad is disabled before the check, so no sixth digit
                    // can be added while controleerCode runs.
                    wisselKnoppenStatus();
                    controleerCode();
                    break;
            }
        }
    }

    private void setBollenLayoutGoed() {
        if (bollenLayout != null && code != null) {
            // The frame looks normal when empty and active once at least one digit is typed.
            if (code.length() == 0)
                bollenLayout.setBackground(ImageManager.fetchDrawableResource(R.drawable.invoer_normaal));
            else
                bollenLayout.setBackground(ImageManager.fetchDrawableResource(R.drawable.invoer_actief_donker));
        }
    }

    /**
     * True shows the progress bar; false removes it from the layout with GONE.
     */
    private void setLaderGoed(boolean laderLaten) {
        if (laadIndicator != null)
            if (laderLaten)
                SchoolpraatBloggerModel.setViewVisible(laadIndicator);
            else
                SchoolpraatBloggerModel.setViewInvisibleWithGone(laadIndicator);
    }

    /**
     * Gives each digit key the size measured from the back-step button, for example 120 by 120
     * pixels, applies the font and attaches the digit listener. Only children whose class is
     * exactly TextView are changed.
     */
    private void setKnoppenJuisteFormaatInContainerEnZetListeners(LinearLayout container) {
        if (container != null) {
            int numberOfChildren = container.getChildCount();
            View child;
            TextView knop;
            for (int childIndex = 0; childIndex < numberOfChildren; childIndex++) {
                child = container.getChildAt(childIndex);

                if (child.getClass().equals(TextView.class)) {
                    knop = (TextView) child;
                    knop.setWidth(breedteKnop);
                    knop.setHeight(hoogteKnop);
                    SchoolpraatBloggerModel.setMyriadPro(knop);
                    child.setOnClickListener(knoppenClickListener);
                }
            }
        }
    }

    /**
     * Dims keys to 5% opacity when inactive; this is only visual, input is blocked by the
     * knoppenZijnActief checks in the click listeners.
     */
    private void setKnoppenJuisteStatus(LinearLayout container) {
        if (container != null) {
            int numberOfChildren = container.getChildCount();
            View child;
            for (int childIndex = 0; childIndex < numberOfChildren; childIndex++) {
                child = container.getChildAt(childIndex);

                if (child != null) {
                    if (knoppenZijnActief)
                        child.setAlpha(1f);
                    else
                        child.setAlpha(0.05f);
                }
            }
        }
    }

    private void setListeners() {
        if (stapTerug != null)
            stapTerug.setOnClickListener(stapTerugClickListener);

        if(fingerprint!=null)
            fingerprint.setOnClickListener(fingerprintClickListener);

        // Registers for logout results, which are unregistered again in onDestroy.
        if (oAuthHandler != null)
            oAuthHandler.setHandlerListener(handlerListener);

        setOnClickListener(rightIcon, rightIconClickListener);
    }

    /**
     * Flips the keypad state and redraws all four rows, so callers check the current state first
     * to avoid enabling it by mistake.
     */
    private void wisselKnoppenStatus() {
        knoppenZijnActief = !knoppenZijnActief;
        setKnoppenJuisteStatus(knoppenLayoutRij1);
        setKnoppenJuisteStatus(knoppenLayoutRij2);
        setKnoppenJuisteStatus(knoppenLayoutRij3);
        setKnoppenJuisteStatus(knoppenLayoutRij4);
    }

    // Subclasses
    private class SecondenRunnable implements Runnable {
        private
        int
                numberOfSecondsLeft;

        @Override
        public void run() {
            // Decrements before testing; for setup(15) the texts show 15 down to 1, and the
            // fifteenth run hides the text and enables the keypad.
            numberOfSecondsLeft--;
            if (numberOfSecondsLeft > 0) {
                setWachtenTekst();
                postRunnable();
            } else {
                SchoolpraatBloggerModel.setViewInvisibleWithGone(wachtTekst);
                if (!knoppenZijnActief)
                    wisselKnoppenStatus();
            }
        }

        public void setup(int numberOfSeconds) {
            // Disables the keypad only if it is enabled, so a lockout always leaves it disabled
            // until the countdown ends.
            if (knoppenZijnActief)
                wisselKnoppenStatus();

            numberOfSecondsLeft = numberOfSeconds;
            setWachtenTekst();
            postRunnable();
        }

        private void postRunnable() {
            SchoolpraatBloggerModel.postDelayed(this, 1000);
        }

        private void setWachtenTekst() {
            if (wachtTekst != null) {
                SchoolpraatBloggerModel.setViewVisible(wachtTekst);

                // One second left uses the singular text; any other count is built as prefix,
                // number and the word for seconds.
                if (numberOfSecondsLeft == 1)
                    wachtTekst.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.volgende_invoer_1_seconden));
                else
                    wachtTekst.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.volgende_invoer_over) + " " + numberOfSecondsLeft + " " + SchoolpraatBloggerModel.getStringFromResources(R.string.seconden));
            }
        }
    }
}
