/*
 * Lets a signed-in blog manager choose a five-character PIN by typing it twice on an on-screen
 * keypad of TextView keys. Key text is appended to whichever StringBuilder actieveCode points at,
 * first code and then code2. After every change setBollenGoed redraws five dot images, and at five
 * characters it hands off to setCode, which refuses codes listed in ongeldigeCodes, moves on to
 * the confirmation entry, or compares both entries. A match stores the PIN on the BlogBeheerder
 * and opens MainActivity, while a refused or mismatched code clears both entries. The
 * knoppenZijnActief flag gates key and backspace clicks, and a logout overlay plus the OAuth
 * handler listener lead back to StartActivity after a successful logout.
 */
package com.elrerel.schoolblogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.handlers.BlogBeheerderHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class PincodeInstellenActivity extends SchoolpraatBloggerActivity {

    /**
     * The five dots show how many characters the active entry holds; stapTerug is the backspace
     * key, and its measured size is copied onto every keypad key.
     */
    private ImageView bol1, bol2, bol3, bol4, bol5, stapTerug, rightIcon;
    /**
     * bollenLayout's background tells an empty entry from a started one; the four row containers
     * hold the keypad keys.
     */
    private LinearLayout bollenLayout, knoppenLayoutRij1, knoppenLayoutRij2, knoppenLayoutRij3, knoppenLayoutRij4;
    /**
     * When false, key and backspace clicks are ignored and the keys are drawn at 5% alpha; setData
     * starts it as true and wisselKnoppenStatus flips it.
     */
    private boolean knoppenZijnActief;
    /**
     * code holds the first entry and code2 the confirmation; actieveCode aliases one of them, and
     * setCode tells the phase apart by the reference test actieveCode == code.
     */
    private StringBuilder code, code2, actieveCode;
    private KnoppenOverlay uitloggen;
    private final String UITLOGGEN_TAG = "Uitloggen";
    /**
     * Only exact whole-string matches are refused, and only in the first phase.
     */
    private String[] ongeldigeCodes = {"12345", "23456", "00000", "11111", "22222", "33333", "44444", "55555", "66666", "77777", "88888", "99999", "09876", "98765"};
    private int breedteKnop, hoogteKnop;

    private BlogBeheerder blogBeheerder;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Keys are sized and given their click listener only here, because view sizes are known
        // only after layout; if this block never runs, the keys react to nothing.
        if (hasFocus && isFromOnCreate && stapTerug != null) {
            breedteKnop = stapTerug.getWidth();
            hoogteKnop = stapTerug.getHeight();

            setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij1);
            setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij2);
            setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij3);
            setKnoppenJuisteFormaatInContainerEnZetListeners(knoppenLayoutRij4);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void backActionWantsToCloseTheApp() {
        if (uitloggen != null) {
            uitloggen.onOpenSluitActie();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        setIgnorePincodeControle(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pincode_instellen);

        setTitelEnText(31,
                R.id.ActivityPincodeInstellenTitel,
                R.id.ActivityPincodeInstellenTekst);

        bol1 = findViewById(R.id.ActivityPincodeInstellenBol1);
        bol2 = findViewById(R.id.ActivityPincodeInstellenBol2);
        bol3 = findViewById(R.id.ActivityPincodeInstellenBol3);
        bol4 = findViewById(R.id.ActivityPincodeInstellenBol4);
        bol5 = findViewById(R.id.ActivityPincodeInstellenBol5);

        stapTerug = findViewById(R.id.ActivityPincodeInstellenKnopStapTerug);


        rightIcon = findViewById(R.id.defaultTopRight);

        bollenLayout = findViewById(R.id.ActivityPincodeInstellenBollenContainer);

        knoppenLayoutRij1 = findViewById(R.id.ActivityPincodeInstellenKnoppenRij1);
        knoppenLayoutRij2 = findViewById(R.id.ActivityPincodeInstellenKnoppenRij2);
        knoppenLayoutRij3 = findViewById(R.id.ActivityPincodeInstellenKnoppenRij3);
        knoppenLayoutRij4 = findViewById(R.id.ActivityPincodeInstellenKnoppenRij4);

        // setData needs rightIcon already looked up, because it sets that icon's image; it may
        // also send the user to StartActivity when no BlogBeheerder is found.
        setData();
        setListeners();

        BaseModel.setViewInvisibleWithGone(R.id.defaultTopConstraintLayoutHeaderContainer);
        BaseModel.setViewInvisibleWithGone(R.id.defaultTopVersionAndBuild);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same listener that setListeners registered.
        if (oAuthHandler != null) {
            oAuthHandler.removeHandlerListener(handlerListener);
        }

        if (uitloggen != null) {
            uitloggen.instanceWillBeDestroyed();
            uitloggen = null;
        }

        // After this the helpers' null checks turn any late callback into a no-op.
        actieveCode = null;
        code = null;
        code2 = null;
        bol1 = null;
        bol2 = null;
        bol3 = null;
        bol4 = null;
        bol5 = null;
        stapTerug = null;
        bollenLayout = null;
        knoppenLayoutRij1 = null;
        knoppenLayoutRij2 = null;
        knoppenLayoutRij3 = null;
        knoppenLayoutRij4 = null;
        ongeldigeCodes = null;
        blogBeheerder = null;
        rightIcon = null;

        handlerListener = null;
        knoppenClickListener = null;
        stapTerugClickListener = null;
        uitlogClickListener = null;
        rightIconClickListener = null;

        super.onDestroy();
    }

    /**
     * Reaching five characters here sets off the whole check, because setBollenGoed calls setCode
     * at length 5.
     */
    private void addToCode(CharSequence charSequence) {
        if (actieveCode != null) {
            actieveCode.append(charSequence);
        }

        setBollenGoed();
    }

    /**
     * Reached only after both entries matched and the PIN was saved.
     */
    private void gaVerder() {
        // Na controle juistheid pincode
        setTimeActivityPaused(System.currentTimeMillis());

        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * The outcome comes back through handlerListener under the action OAUTH_LOGOUT.
     */
    private void loguitGeforceerd() {
        if (oAuthHandler != null) {
            oAuthHandler.logOut();
        }
    }

    private void removeFromCode() {
        if (actieveCode != null && actieveCode.length() > 0) {
            actieveCode.deleteCharAt(actieveCode.length() - 1);
        }

        // If a backspace takes a full entry from 5 to 4 while the keys are disabled, the keys are
        // enabled again and the container background is refreshed.
        if (actieveCode != null
                && actieveCode.length() == 4
                && !knoppenZijnActief) {

            setBollenLayoutGoed();

            wisselKnoppenStatus();
        }

        setBollenGoed();
    }

    /**
     * Used after a refused or mismatched code: both entries are emptied, input goes back to the
     * first entry, and disabled keys are enabled again so the user can start over.
     */
    private void resetCode() {
        if (code != null) {
            code.delete(0, code.length());
        }
        if (code2 != null) {
            code2.delete(0, code2.length());
        }

        actieveCode = code;

        setBollenGoed();

        if (!knoppenZijnActief) {
            wisselKnoppenStatus();
        }
    }

    private void setData() {
        // A capacity of 5 matches the length at which setBollenGoed triggers the check.
        code = new StringBuilder(5);
        code2 = new StringBuilder(5);
        actieveCode = code;

        knoppenZijnActief = true;

        uitloggen = new KnoppenOverlay(getLayoutInflater(), 20);

        BlogBeheerderHandler blogBeheerderHandler = Factory.getBlogBeheerderHandler();

        if (rightIcon != null) {
            rightIcon.setImageResource(R.drawable.icon_loguit);
        }

        // uitlogClickListener reacts only to a view whose tag equals UITLOGGEN_TAG, which is
        // passed with the blue button here; the cancel button gets its own label.
        uitloggen.setButtonClickListener(uitlogClickListener);

        uitloggen.addButtonBlauw(SchoolpraatBloggerModel.getStringFromResources(R.string.uitloggen), UITLOGGEN_TAG);
        uitloggen.addButtonRood(SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren), SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren));


        if (oAuthHandler != null) {
            // The manager is looked up by the user id of the current access token.
            blogBeheerder = (BlogBeheerder) blogBeheerderHandler.getObjectByID(oAuthHandler.getAccessTokenUserId());
        }

        if (blogBeheerder != null) {
            // Once the stored attempt count reaches the maximum, the user is logged out straight
            // away instead of being asked for a PIN.
            if (blogBeheerder.getAantalPogingen() >= DefaultValues.MAX_AANTAL_PINCODE_POGINGEN) {
                loguitGeforceerd();
            }
        } else {
            // Ga terug naar start
            Factory.AppIsClosed();
            startActivityOnMainThread(new Intent(this, StartActivity.class));
        }
    }

    private void setBolActief(ImageView bol) {
        if (bol != null) {
            bol.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.pincode_ingevuld));
        }
    }

    private void setBolInactief(ImageView bol) {
        if (bol != null) {
            bol.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.pincode_leeg));
        }
    }

    /**
     * For length n, the first n dots are filled and the rest are emptied. The container background
     * is refreshed only at lengths 0 and 1 and in the default case, because the dark background
     * set at length 1 still holds for lengths 2 to 4.
     */
    private void setBollenGoed() {
        if (actieveCode != null) {
            switch (actieveCode.length()) {
                case 0:
                    setBolInactief(bol1);
                    setBolInactief(bol2);
                    setBolInactief(bol3);
                    setBolInactief(bol4);
                    setBolInactief(bol5);

                    setBollenLayoutGoed();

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
                    break;
                case 5:
                    setBolActief(bol1);
                    setBolActief(bol2);
                    setBolActief(bol3);
                    setBolActief(bol4);
                    setBolActief(bol5);

                    // Keys are disabled before setCode runs, and its paths enable them again: the
                    // confirmation step toggles them back, and resetCode enables them when they
                    // are off. After a match they stay disabled while MainActivity starts.
                    wisselKnoppenStatus();
                    setCode();

                    break;
                default:
                    setBolInactief(bol1);
                    setBolInactief(bol2);
                    setBolInactief(bol3);
                    setBolInactief(bol4);
                    setBolInactief(bol5);

                    setBollenLayoutGoed();

                    break;
            }
        }
    }

    /**
     * An empty entry shows the normal background, and any other length shows the dark active one.
     */
    private void setBollenLayoutGoed() {
        if (bollenLayout != null && actieveCode != null) {
            if (actieveCode.length() == 0) {
                bollenLayout.setBackground(ImageManager.fetchDrawableResource(R.drawable.invoer_normaal));
            } else {
                bollenLayout.setBackground(ImageManager.fetchDrawableResource(R.drawable.invoer_actief_donker));
            }
        }
    }

    /**
     * Phase one checks the first entry against the refused list; phase two compares both entries
     * as strings.
     */
    private void setCode() {
        if (actieveCode == code) {
            String pincode = code.toString();

            boolean isUniek = true;

            for (String ongeldigePincode : ongeldigeCodes) {
                if (ongeldigePincode.equals(pincode)) {
                    isUniek = false;
                    break;
                }
            }

            if (isUniek) {
                // Switching to code2, which is still empty, and redrawing leaves all five dots
                // empty, ready for the confirmation.
                actieveCode = code2;

                wisselKnoppenStatus();

                setBollenGoed();

                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(32);
            } else {
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(36);

                resetCode();
            }
        } else if (code.toString().equals(code2.toString())) {
            // Code opslaan in database
            if (blogBeheerder != null) {
                blogBeheerder.setPincode(code.toString());
                blogBeheerder.saveDataToDatabase();

                gaVerder();
            }
        } else {
            // Jammer, die codes komen niet overeen
            SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(34);
            resetCode();
        }
    }

    /**
     * Only children whose class is exactly TextView are sized and wired; subclasses and other
     * views are skipped.
     */
    private void setKnoppenJuisteFormaatInContainerEnZetListeners(LinearLayout layout) {
        if (layout != null) {
            final int KINDEREN_AANTAL = layout.getChildCount();

            View kind;
            TextView knop;

            for (int i = 0; i < KINDEREN_AANTAL; i++) {
                kind = layout.getChildAt(i);

                if (kind.getClass().equals(TextView.class)) {
                    knop = (TextView) kind;
                    knop.setWidth(breedteKnop);
                    knop.setHeight(hoogteKnop);

                    SchoolpraatBloggerModel.setMyriadPro(knop);

                    // zet de click listener
                    kind.setOnClickListener(knoppenClickListener);
                }
            }
        }
    }

    private void setKnoppenJuisteStatus(LinearLayout layout) {
        if (layout != null) {
            final int KINDEREN_AANTAL = layout.getChildCount();

            View kind;

            for (int i = 0; i < KINDEREN_AANTAL; i++) {
                kind = layout.getChildAt(i);

                if (kind != null) {

                    if (knoppenZijnActief) {
                        kind.setAlpha(1f);
                    } else {
                        // At alpha 0.05 the keys are nearly invisible, which shows that input is
                        // locked.
                        kind.setAlpha(0.05f);
                    }
                }
            }
        }
    }

    private void setListeners() {
        if (stapTerug != null) {
            stapTerug.setOnClickListener(stapTerugClickListener);
        }

        if (oAuthHandler != null) {
            oAuthHandler.setHandlerListener(handlerListener);
        }

        setOnClickListener(rightIcon, rightIconClickListener);
    }

    /**
     * Every call flips the flag and repaints all four rows, so calls must come in pairs to return
     * to the enabled state.
     */
    private void wisselKnoppenStatus() {
        knoppenZijnActief = !knoppenZijnActief;

        setKnoppenJuisteStatus(knoppenLayoutRij1);
        setKnoppenJuisteStatus(knoppenLayoutRij2);
        setKnoppenJuisteStatus(knoppenLayoutRij3);
        setKnoppenJuisteStatus(knoppenLayoutRij4);
    }

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String resultMessage, boolean success, Object customObject) {
            // Only the OAUTH_LOGOUT result is handled; a failure shows the server's message and
            // the user stays on this screen.
            if (action.equals("OAUTH_LOGOUT")) {
                if (success) {
                    Factory.AppIsClosed();

                    // Ga terug naar start
                    startActivityOnMainThread(new Intent(PincodeInstellenActivity.this, StartActivity.class));
                } else {
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(resultMessage);
                }
            }
        }

        @Override
        public void noInternetConnection(String action) {
            if (action.equals("OAUTH_LOGOUT")) {
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
            }
        }
    };

    /**
     * The character appended is the key's own text, so the digits come from the layout.
     */
    private View.OnClickListener knoppenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (knoppenZijnActief) {
                if (v != null) {
                    if (v.getClass().equals(TextView.class)) {
                        TextView knop = (TextView) v;

                        addToCode(knop.getText());
                    }
                }
            }
        }
    };

    private View.OnClickListener stapTerugClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (knoppenZijnActief) {
                removeFromCode();
            }
        }
    };

    private View.OnClickListener uitlogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the logout button acts here; a press on the cancel button is ignored by this
            // listener.
            if (v.getTag() != null && v.getTag().getClass().equals(String.class) && v.getTag().equals(UITLOGGEN_TAG)) {
                if (uitloggen != null) {
                    uitloggen.setBlokkeerSluitenNaKnopDruk(true);
                }

                loguitGeforceerd();
            }
        }
    };

    /**
     * Tapping the top-right logout icon toggles the same overlay as the back action.
     */
    private View.OnClickListener rightIconClickListener = v -> {
        if (uitloggen != null) {
            uitloggen.onOpenSluitActie();
        }
    };
}
