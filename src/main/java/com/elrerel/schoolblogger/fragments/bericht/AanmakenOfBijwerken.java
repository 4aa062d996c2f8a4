/*
 * Lets the user create or edit a Bericht: its title, article text, app status, push and sound
 * options, part of day, later sending, date and time, and target groups, with links to separate
 * screens that manage its media and files. onActivityCreated finds the views, loads the Bericht
 * from the arguments or from the handler (or creates one), fills the form and attaches listeners.
 * Saving validates the form, copies it into the Bericht and sends it through BerichtHandler. The
 * result comes back in handlerListener, which then starts the media and file syncs and counts
 * their callbacks before leaving the screen. A back press compares the form with the Bericht and
 * offers a save, cancel or delete overlay when something changed.
 */
package com.elrerel.schoolblogger.fragments.bericht;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.MultipleOptionsListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BerichtBestandItem;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.handlers.BerichtBestandItemHandler;
import com.elrerel.schoolblogger.handlers.BerichtHandler;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.schoolblogger.viewClasses.MultipleOptions;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance edits one Bericht, held in bericht, from onActivityCreated until onDestroyView
 * clears every reference and unregisters the listeners.
 */
public class AanmakenOfBijwerken extends SchoolpraatBloggerFragment {

    // ui 
    private Button afbeeldingenToevoegen, bestandenToevoegen, berichtOpslaanButton, groepenKiezen;
    private EditText berichtInvoer, titel;
    private ImageView hoofdfotoPreview;
    /**
     * The overlay is rebuilt on each use by getOpslaanMelding, which first disposes of the
     * previous instance.
     */
    private KnoppenOverlay opslaanMelding;
    /**
     * The picker is built once in setData and re-seeded with the Bericht's current date each time
     * it is shown.
     */
    private SlideDateTimePicker slideDateTimePicker;
    /**
     * The selected values of these option views are written back by updateBerichtMetData and
     * compared with the Bericht's getters by isBerichtDataGewijzigd.
     */
    private MultipleOptions tonenInApp, pushVersturen, pushGeluidGebruiken, dagdeel, laterVersturen;
    private ProgressBar progressBar;
    private TextView datumEntijdstip, progressBarProgressText, titelKaraktersOver, pushGeluidGebruikenText, dagdeelText, laterVersturenText, datumEntijdstipText;
    private View progressBarContainer;

    // onderdelen
    private BerichtBestandItemHandler berichtBestandItemHandler;
    private BerichtHandler berichtHandler;
    private BerichtMediaItemHandler berichtMediaItemHandler;
    /**
     * berichtOpslaan, annuleren and verwijderen serve both as overlay button labels and as the
     * tags that opslaanMeldingButtenClickListener compares. gekozenGroepen holds group ids
     * separated by commas, for example "3,7". concept is compared with the tonenInApp selection.
     */
    private String berichtOpslaan, annuleren, verwijderen, gekozenGroepen, concept;
    private Bericht bericht;
    private BerichtMediaItem mediaItem;
    /**
     * uploadUitgevoerd is set once all item callbacks have arrived. popupWaarschuwingGoedGekeurd
     * lets the next back press leave without a warning. datumEnTijdstipGewijzigd records a change
     * in the visible date. runnableIsWaitingToRun keeps at most one progress update queued.
     */
    private boolean uploadUitgevoerd, popupWaarschuwingGoedGekeurd, datumEnTijdstipGewijzigd, runnableIsWaitingToRun;
    /**
     * totalProgress is a percentage built up from upload reports. maxProgressPerDownload is the
     * share of 100 that one started upload can add.
     */
    private float totalProgress, maxProgressPerDownload;
    /**
     * The two counters are compared with aantalUploadItems to detect when every item has reported
     * back. The preview size is set in viewWidthAndHeightAreNowAvailable.
     */
    private int totaalAantalCallsUitgevoerd, totaalAantalUploadsUitgevoerd, aantalUploadItems, previewHoogte, previewBreedte;
    /**
     * textWatcher enforces this title limit, and setAantalKarakters counts down from it.
     */
    private final int maxAantalKarakters = 60;


    //================================================================================
    // Override SchoolpraatBloggerFragment -> activity
    //================================================================================

    @Override
    public boolean backButtonPressedActivity() {
        // sluit melding als die open staat.
        if(opslaanMelding != null && opslaanMelding.isViewOpen()) {
            // An open overlay is closed first, and that back press is consumed without leaving the
            // screen.
            opslaanMelding.onOpenSluitActie();
        } else {

            // The picker writes the new date straight into bericht, so the field comparison in
            // isBerichtDataGewijzigd cannot see it. The separate flag is what catches a date
            // change here.
            if(!popupWaarschuwingGoedGekeurd && (datumEnTijdstipGewijzigd || isBerichtDataGewijzigd())) {
                // data is aangepast, laat melding zien

                if(bericht != null) {
                    // A Bericht already on the server gets a save-or-cancel overlay. A Bericht
                    // that exists only locally gets save-or-delete, because leaving would
                    // otherwise keep an unsent draft.
                    if(bericht.isOnServer()) {
                        showMeldingOpslaan();
                    } else {
                        // bericht is nog niet op de server, laat een melding zien om te verwijderen
                        showMeldingVerwijderen();
                    }
                }

            } else {
                // sluit af
                if(berichtHandler != null) berichtHandler.setActiefNieuwBericht(null);
                // Clearing the active new Bericht means the next time this screen opens, it loads
                // or creates a Bericht fresh instead of reusing this one.
                return super.backButtonPressedActivity();
            }
        }

        // Every path that closed or opened an overlay ends here with false instead of the
        // superclass result.
        return false;
    }



    //================================================================================
    // Override Fragment
    //================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The superclass runs first, so rootView and activity are available for the set-up steps
        // below.
        super.onActivityCreated(savedInstanceState);

        // The set-up order matters. setViews must find the views before setData sets the progress
        // maximum and the push label. setListeners runs before setFormulierData, so the title
        // watcher already applies the 60-character limit to a stored title.
        if(rootView != null) {
            // Sets the screen's text and title by passing the fixed value 4 to the superclass
            // helper.
            setTextAndTitle(4);
            setViews();
            setData();
            setFonts();
            setListeners();
            setFormulierData();

            // Refreshes the counter from the title actually in the field, which may be shorter
            // than the stored title after truncation.
            int titelLengte = 0;
            if(titel != null) titelLengte = titel.getText().toString().length();
            setAantalKarakters(titelLengte);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the group selection screen is handled here. With any result code other than
        // RESULT_OK, gekozenGroepen keeps its previous value.
        if (requestCode == DefaultValues.REQUEST_GROEP_SELECTIE) {
            // groepselectie is afgerond
            if (resultCode == Activity.RESULT_OK) {
                // The extra holds a JSON array of objects with a "groepid" field. It is flattened
                // to a comma-separated id list: [{"groepid":3},{"groepid":7}] becomes "3,7".
                String gekozenGroepenString = data.getStringExtra("groep_selectie_geselecteerde_groepen");
                if (gekozenGroepenString != null && !gekozenGroepenString.isEmpty()) {
                    // bouw string op
                    JSONArray gekozenGroepenJSONarray = JSON.getJSONArrayFromString(gekozenGroepenString);
                    if (gekozenGroepenJSONarray != null) {
                        JSONObject groep;
                        int aantalGekozenGroepen = gekozenGroepenJSONarray.length();
                        // The capacity is only a starting size of about 8 characters per group;
                        // the builder grows if ids are longer.
                        StringBuilder stringBuilder = new StringBuilder(aantalGekozenGroepen * 8);

                        for (int i = 0; i < aantalGekozenGroepen; i++) {
                            groep = JSON.getJSONObjectFromJSONArray(gekozenGroepenJSONarray, i);
                            // Null entries are skipped, and a comma is added only before entries
                            // after the first, so there is never a leading or trailing comma.
                            if (groep != null) {
                                if(stringBuilder.length() > 0) stringBuilder.append(",");
                                stringBuilder.append(JSON.getIntFromJSONObject(groep, "groepid"));
                            }
                        }

                        gekozenGroepen = stringBuilder.toString();

                    } else {
                        // A string that does not parse as an array is treated as no choice.
                        // checkFormulier then reports the group as missing.
                        gekozenGroepen = "";
                    }
                } else {
                    // er is gewoon niks gekozen
                    gekozenGroepen = "";
                }
            }
        } else {
            // Every other request code goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout through the superclass helper, which also keeps rootView for the
        // later findViewById calls.
        return createView(R.layout.fragment_bericht_aanmaken_of_bijwerken, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // Drops the Bericht and media references so this fragment no longer keeps them after its
        // view is gone.
        bericht = null;
        mediaItem = null;

        // handlers
        if(berichtHandler != null) { berichtHandler.removeHandlerListener(handlerListener); berichtHandler = null; }
        // Each item handler is detached from handlerListener before its reference is dropped, so
        // late server results do not call into a destroyed view.
        if(berichtMediaItemHandler != null) { berichtMediaItemHandler.removeHandlerListener(handlerListener); berichtMediaItemHandler = null; }
        if(berichtBestandItemHandler != null) { berichtBestandItemHandler.removeHandlerListener(handlerListener); berichtBestandItemHandler = null; }

        // ui
        afbeeldingenToevoegen = null;
        bestandenToevoegen = null;
        berichtOpslaanButton = null;
        groepenKiezen = null;
        berichtInvoer = null;
        // The watcher is removed before the field is cleared, so the EditText no longer points to
        // this fragment.
        if(titel != null) { titel.removeTextChangedListener(textWatcher); titel = null; }
        hoofdfotoPreview = null;
        // The overlay is told it will be destroyed before the reference is dropped, matching what
        // getOpslaanMelding does when it replaces an overlay.
        if(opslaanMelding != null) { opslaanMelding.instanceWillBeDestroyed(); opslaanMelding = null; }
        if(tonenInApp != null) { tonenInApp.setMultipleOptionsListener(null); tonenInApp = null; }
        pushVersturen = null;
        pushGeluidGebruiken = null;
        dagdeel = null;
        laterVersturen = null;
        progressBar = null;
        slideDateTimePicker = null;
        berichtOpslaan = null;
        annuleren = null;
        verwijderen = null;
        gekozenGroepen = null;
        concept = null;
        datumEntijdstip = null;
        progressBarProgressText = null;
        titelKaraktersOver = null;
        pushGeluidGebruikenText = null;
        dagdeelText = null;
        laterVersturenText = null;
        datumEntijdstipText = null;
        progressBarContainer = null;

        // listeners
        afbeeldingToevoegenClickListener = null;
        // Nulling the listener fields releases these anonymous classes, which each hold a
        // reference to the fragment.
        bestandToevoegenClickListener = null;
        berichtOpslaanClickListener = null;
        groepenKiezenClickListener = null;
        datumEnTijdstipClickListener = null;
        handlerListener = null;
        opslaanMeldingButtenClickListener = null;
        slideDateTimeListener = null;
        textWatcher = null;
        berichtInvoerTouchListener = null;
        laterVersturenChangeListener = null;

        // handlers
        if(downloadListener != null) { DownloadHandler.removeDownloadListener(downloadListener); downloadListener = null; }
        // DownloadHandler and UploadHandler are reached statically, so the listeners must be
        // removed there explicitly or those handlers keep calling into this fragment.
        if(uploadListener != null) { UploadHandler.removeUploadListener(uploadListener); uploadListener = null; }

        // runnables
        progressRunnable = null;

        // The superclass runs last, after every field it might touch has already been released
        // here.
        super.onDestroyView();
    }



    //================================================================================
    // Override SchoolpraatBloggerFragment -> rootView
    //================================================================================

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // The preview takes the width of the add-images button, and its height is scaled by the
        // ratio from DefaultValues. Multiplying before dividing keeps integer math from truncating
        // the ratio.
        if(afbeeldingenToevoegen != null) {
            previewBreedte = afbeeldingenToevoegen.getWidth();
            previewHoogte = previewBreedte * DefaultValues.BERICHT_MEDIA_ITEM_HOOGTE / DefaultValues.BERICHT_MEDIA_ITEM_BREEDTE;

            // hoofdfoto instellen
            setHoofdfoto();
        }

        // setHoofdfoto runs only here and in later callbacks, because before this point the
        // preview width and height are still 0.
        super.viewWidthAndHeightAreNowAvailable();
    }



    //================================================================================
    // Private
    //================================================================================

    private void checkFormulier() {
        // isCallActive blocks a second save while one is in progress. It is reset when validation
        // fails or the server refuses the save, so after a successful request the button stays inert.
        if(!isCallActive && bericht != null && titel != null && berichtInvoer != null && tonenInApp != null && berichtHandler != null && pushGeluidGebruiken != null && dagdeel != null && laterVersturen != null) {
            isCallActive = true;
            // Each check appends a message for a missing field. An empty builder therefore means
            // the form is complete.
            StringBuilder stringBuilder = new StringBuilder();

            // The title and the article text are both required, along with at least one group.
            stringBuilder.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(titel, R.string.titel));
            stringBuilder.append(SchoolpraatBloggerModel.checkEditTextIfItHasAValue(berichtInvoer, R.string.bericht));
            // Controleer groep is ingevuld
            if(gekozenGroepen == null || gekozenGroepen.isEmpty()) {
                // A missing group is reported in the same "- label" style as the other fields, so
                // all omissions appear in one alert.
                stringBuilder.append("- "); stringBuilder.append(SchoolpraatBloggerModel.getStringFromResources(R.string.groep));
            }

            if(stringBuilder.length() == 0) {
                // The form is copied into bericht before the request, so the server receives the
                // current inputs. The result arrives in handlerListener as
                // BERICHTEN_BERICHT_OPSLAAN.
                updateBerichtMetData();
                berichtHandler.createOrUpdateBerichtOnServer(bericht);
            } else {
                // Releases the lock so the user can fix the fields and try again.
                isCallActive = false;
                makeAlertViewWithOnlyAnOKButtonForForgottenFields(stringBuilder.toString());
            }
        }
    }

    /**
     * Disposes of any previous overlay and builds a new one of the given type, with a blue save
     * button whose label is also its tag. It returns null when there is no activity, and both
     * callers check for that.
     */
    private KnoppenOverlay getOpslaanMelding(int type) {
        if (opslaanMelding != null) opslaanMelding.instanceWillBeDestroyed();

        if (activity != null) {
            opslaanMelding = new KnoppenOverlay(activity.getLayoutInflater(), type);
            opslaanMelding.setButtonClickListener(opslaanMeldingButtenClickListener);
            opslaanMelding.addButtonBlauw(berichtOpslaan, berichtOpslaan);
            return opslaanMelding;
        }

        return null;
    }

    /**
     * Returns true at the first control whose value differs from the Bericht, then checks pending
     * item syncs, and finally checks a flag stored in the arguments.
     */
    private boolean isBerichtDataGewijzigd() {
        if(bericht != null) {
            if(tonenInApp != null && !tonenInApp.getSelectedValue().equals(bericht.getStatus())) return true;
            if(pushVersturen != null && !pushVersturen.getSelectedValue().equals(bericht.getPushversturen())) return true;
            if(pushGeluidGebruiken != null && !pushGeluidGebruiken.getSelectedValue().equals(bericht.getVerstuur_push_met_geluid())) return true;
            if(dagdeel != null && !dagdeel.getSelectedValue().equals(bericht.getDagdeel())) return true;
            if(laterVersturen != null && !laterVersturen.getSelectedValue().equals(bericht.getLater_versturen())) return true;
            if(titel != null && !titel.getText().toString().equals(bericht.getTitel())) return true;
            if(berichtInvoer != null && !berichtInvoer.getText().toString().equals(bericht.getArtikel())) return true;
            // A null group string is never treated as a change.
            if(gekozenGroepen != null && !gekozenGroepen.equals(bericht.getGroepen())) return true;
        }

        // Media or files waiting for a sync count as a change until all their uploads have
        // reported back.
        if(berichtMediaItemHandler != null && berichtMediaItemHandler.isSyncNeeded() && !uploadUitgevoerd) return true;
        if(berichtBestandItemHandler != null && berichtBestandItemHandler.isSyncNeeded() && !uploadUitgevoerd) return true;

        // The image and file buttons store their result here before updateBerichtMetData makes the
        // form and the Bericht equal. After coming back from those screens, this stored flag still
        // remembers the earlier change.
        Bundle args = getArguments();
        if(args != null && args.containsKey("bericht_bijgewerkt")) {
            return args.getBoolean("bericht_bijgewerkt");
        }

        return false;
    }

    /**
     * Adds this report's share of the file size, scaled to the per-upload share. With two uploads
     * (share 50), a file size of 1000 and a progress value of 250, totalProgress grows by 12.5.
     */
    private void processUploadProgress(Upload upload, int progressWithinDataObject) {
        if(upload != null) {
            totalProgress += (((float)progressWithinDataObject / (float)upload.getFileSize()) * maxProgressPerDownload);
            // Only a UI refresh is queued here; startProgressRunnable merges bursts of reports
            // into one.
            startProgressRunnable();
        }
    }

    /**
     * Synchronized so that increments and the completion check coming from different callbacks do
     * not interleave. A null upload marks a finished server call, and a non-null upload marks a
     * failed file upload.
     */
    private synchronized void processBerichtItemCallback(Upload upload) {
        if(upload != null) {
            totaalAantalUploadsUitgevoerd++;
        } else {
            totaalAantalCallsUitgevoerd++;
        }

        // aantalUploadItems comes from startBerichtItemUploads. With 2 media items and 1 file it
        // is 3, and the screen closes only when the third callback arrives, since the check is for
        // equality.
        if(aantalUploadItems == (totaalAantalUploadsUitgevoerd + totaalAantalCallsUitgevoerd)) {
            // alles uitgevoerd voer de callback uit.
            uploadUitgevoerd = true;
            backActionThreadSafe();
        }
    }

    /**
     * Shows the remaining title length. At 10 characters the remainder is 50, which is formatted
     * into the message. At 59 characters the singular text is shown, and at 60 or more the
     * maximum-length text.
     */
    private void setAantalKarakters(int huidigAantalKarakters) {
        if(titelKaraktersOver != null) {
            int aantalOver = maxAantalKarakters - huidigAantalKarakters;
            if(aantalOver <= 0) {
                titelKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.maximale_lengte));
            } else if(aantalOver == 1) {
                titelKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.een_karakter_over));
            } else {
                titelKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.x_karakters_over, aantalOver));
            }
        }
    }

    private void setData() {
        if(blogBeheerder != null) {
            // The handler comes from the Factory for the kindid of the current blog manager, and
            // this screen listens to its results.
            berichtHandler = Factory.getBerichtHandler(blogBeheerder.getKindid());
            berichtHandler.setHandlerListener(handlerListener);

            // interpreteer en haal bericht op dat geopend moet worden
            Bundle args = getArguments();

            // bericht_id may arrive as a String or as an Integer, and each is looked up its own
            // way. Any other type is ignored, and the code falls back below.
            if(args != null && args.containsKey("bericht_id")) {
                Object berichtId = args.get("bericht_id");
                if(berichtId != null) {
                    if(berichtId.getClass().equals(String.class)) {
                        bericht = (Bericht) berichtHandler.getObjectByObject(berichtId);
                    } else if(berichtId.getClass().equals(Integer.class)) {
                        bericht = (Bericht) berichtHandler.getObjectByID((Integer) berichtId);
                    }
                }
            }

            // The fallback is the handler's active new Bericht, which is kept while the user
            // visits the media and file screens; a new Bericht is created only when none exists.
            if(bericht == null) {
                bericht = berichtHandler.getActiefNieuwBericht();

                if(bericht == null)
                    bericht = berichtHandler.createNewBericht();
            }

            // The picker reports its result through slideDateTimeListener and is opened by
            // datumEnTijdstipClickListener.
            slideDateTimePicker = new SlideDateTimePicker.Builder(getFragmentManager())
                    .setListener(slideDateTimeListener)
                    .setIndicatorColor(SchoolpraatBloggerModel.getColorFromResources(R.color.appBlauw))
                    .setInitialDate(bericht.getDate())
                    .build(); // -> wordt bij onbtnklick aangeroepen

            gekozenGroepen = bericht.getGroepen();
            // Marks this Bericht as active, so reopening this screen after the media or file
            // screens finds the same object.
            berichtHandler.setActiefNieuwBericht(bericht);
            // The item handlers belong to this Bericht. Their lists are fetched only when the
            // Bericht is on the server, and a successful BERICHTEN_MEDIA_GET refreshes the
            // preview.
            berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(bericht);
            berichtBestandItemHandler = Factory.getBerichtBestandItemHandler(bericht);

            if(berichtMediaItemHandler != null) {
                berichtMediaItemHandler.setHandlerListener(handlerListener);
                if(bericht.isOnServer()) berichtMediaItemHandler.getDataFromTheServer(true);
            }

            if(berichtBestandItemHandler != null) {
                berichtBestandItemHandler.setHandlerListener(handlerListener);
                if(bericht.isOnServer()) berichtBestandItemHandler.getDataFromTheServer(true);
            }

            berichtOpslaan = SchoolpraatBloggerModel.getStringFromResources(R.string.berichtOpslaan);
            annuleren = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
            verwijderen = SchoolpraatBloggerModel.getStringFromResources(R.string.verwijderen);

            // The maximum is 100, so totalProgress can be used directly as a percentage.
            if(progressBar != null) progressBar.setMax(100);

            // Pushbericht is al verstuurd, geluid kan niet meer gekozen worden.
            if(bericht.isPushVersturen()) {
                // Once the push has been sent, the sound choice is hidden and its heading explains
                // why.
                if(pushGeluidGebruikenText != null) pushGeluidGebruikenText.setText(R.string.pushbericht_reeds_verstuurd);
                SchoolpraatBloggerModel.setViewInvisibleWithGone(pushGeluidGebruiken);
            }

            // This label is what tonenInAppChangeListener compares with to decide whether the
            // scheduling controls are shown.
            concept = SchoolpraatBloggerModel.getStringFromResources(R.string.concept);
        }

    }

    /**
     * Needs a non-null bericht; both callers check for that first.
     */
    private void setDatumEnTijdstip() {
        if(datumEntijdstip != null) datumEntijdstip.setText(bericht.getDateVisueel());
    }
    
    /**
     * Applies the same font to the fields found in setViews.
     */
    private void setFonts() {
        SchoolpraatBloggerModel.setMyriadPro(afbeeldingenToevoegen);
        SchoolpraatBloggerModel.setMyriadPro(bestandenToevoegen);
        SchoolpraatBloggerModel.setMyriadPro(berichtOpslaanButton);
        SchoolpraatBloggerModel.setMyriadPro(groepenKiezen);
        SchoolpraatBloggerModel.setMyriadPro(berichtInvoer);
        SchoolpraatBloggerModel.setMyriadPro(titel);
        SchoolpraatBloggerModel.setMyriadPro(datumEntijdstip);
        SchoolpraatBloggerModel.setMyriadPro(progressBarProgressText);
        SchoolpraatBloggerModel.setMyriadPro(titelKaraktersOver);
        SchoolpraatBloggerModel.setMyriadPro(pushGeluidGebruikenText);
        SchoolpraatBloggerModel.setMyriadPro(dagdeelText);
        SchoolpraatBloggerModel.setMyriadPro(laterVersturenText);
        SchoolpraatBloggerModel.setMyriadPro(datumEntijdstipText);

        // These headings and option labels are reached only by resource id, because they are never
        // stored in fields.
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstAfbeeldingen);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstBericht);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstDatumEnTijdstip);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstTitel);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstTonenInApp);

        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenTonenInAppOptie1);
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentBerichtAanmakenOfBijwerkenTonenInAppOptie2);
    }

    private void setFormulierData() {
        if(bericht != null) {
            // Loads each control from the Bericht; controls that were not found in the layout are
            // skipped.
            if(tonenInApp != null) tonenInApp.setSelectedValue(bericht.getStatus());
            if(pushVersturen != null) pushVersturen.setSelectedValue(bericht.getPushversturen());
            if(pushGeluidGebruiken != null) pushGeluidGebruiken.setSelectedValue(bericht.getVerstuur_push_met_geluid());
            if(dagdeel != null) dagdeel.setSelectedValue(bericht.getDagdeel());
            if(laterVersturen != null) laterVersturen.setSelectedValue(bericht.getLater_versturen());
            if(titel != null) {
                titel.setText(bericht.getTitel());
                // Counts the text actually in the field, after the watcher has applied any
                // truncation.
                setAantalKarakters(titel.getText().length());
            }
            if(berichtInvoer != null) berichtInvoer.setText(bericht.getArtikel());
            // Shows the Bericht's date even when the date controls are currently hidden.
            setDatumEnTijdstip();
        }
    }

    /**
     * Switches the button labels to "manage" once items exist, asks for the main photo to be
     * downloaded, and shows it once a local image path is known. The download callbacks call this
     * again, so the preview appears when the file arrives.
     */
    private void setHoofdfoto() {
        if(berichtBestandItemHandler != null) {
            if(berichtBestandItemHandler.getNumberOfObject() > 0) {
                if(bestandenToevoegen != null) bestandenToevoegen.setText(R.string.bestand_beheren);
            }
        }

        if(berichtMediaItemHandler != null) {
            if(berichtMediaItemHandler.getNumberOfObject() > 0) {
                if(afbeeldingenToevoegen != null) afbeeldingenToevoegen.setText(R.string.foto_video_beheren);
            }

            mediaItem = berichtMediaItemHandler.getHoofdfoto();

            if (mediaItem != null) {
                // download eventueel afbeelding
                DownloadHandler.downloadFile(mediaItem.getDownloadAfbeelding());

                // kijk of foto beschikbaar is 
                if (mediaItem.getAfbeeldingApp() != null && !mediaItem.getAfbeeldingApp().isEmpty()) {
                    // afbeelding is beschikbaar, laat de afbeelding zien
                    SchoolpraatBloggerModel.setViewVisible(hoofdfotoPreview);
                    // The bitmap is loaded scaled to the preview size off the main thread and
                    // placed into hoofdfotoPreview.
                    ImageManager.fetchBitmapScaledThreaded(mediaItem.getAfbeeldingApp(), previewBreedte, previewHoogte, false, hoofdfotoPreview);
                } else {
                    // Geen afbeelding beschikbaar
                    SchoolpraatBloggerModel.setViewInvisibleWithGone(hoofdfotoPreview);
                }
            } else {
                // With no main photo, the preview is removed from the layout instead of showing an
                // empty frame.
                SchoolpraatBloggerModel.setViewInvisibleWithGone(hoofdfotoPreview);
            }
        }
    }

    private void setListeners() {
        // Clicks on the date text open the picker; the remaining buttons save, choose groups, or
        // go to the media and file screens.
        setOnClickListener(datumEntijdstip, datumEnTijdstipClickListener);
        setOnClickListener(berichtOpslaanButton, berichtOpslaanClickListener);
        setOnClickListener(groepenKiezen, groepenKiezenClickListener);
        setOnClickListener(afbeeldingenToevoegen, afbeeldingToevoegenClickListener);
        setOnClickListener(bestandenToevoegen, bestandToevoegenClickListener);
        if(titel != null) titel.addTextChangedListener(textWatcher);
        if(berichtInvoer != null) berichtInvoer.setOnTouchListener(berichtInvoerTouchListener);
        // The option listeners also show or hide the scheduling controls whenever the status or
        // the later-send choice changes.
        if(tonenInApp != null) tonenInApp.setMultipleOptionsListener(tonenInAppChangeListener);
        if(laterVersturen != null) laterVersturen.setMultipleOptionsListener(laterVersturenChangeListener);

        // These static registrations are undone in onDestroyView.
        DownloadHandler.addDownloadListener(downloadListener);
        UploadHandler.addUploadListener(uploadListener);
    }

    private void setViews() {
        // Each view is looked up once; later code still checks for null, because a view may be
        // missing from the layout.
        afbeeldingenToevoegen = (Button) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenAfbeeldingenToevoegen);
        bestandenToevoegen = (Button) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenBestandenToevoegen);
        berichtOpslaanButton = (Button) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenSlaBerichtOp);
        groepenKiezen = (Button) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenGroepenKiezen);
        berichtInvoer = (EditText) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenBericht);
        titel = (EditText) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenTitel);
        hoofdfotoPreview = (ImageView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenAfbeeldingPreview);
        tonenInApp = (MultipleOptions) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenTonenInApp);
        pushVersturen = (MultipleOptions) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenPushberichtVersturen);
        pushGeluidGebruiken = (MultipleOptions) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenPushGeluidGebruiken);
        dagdeel = (MultipleOptions) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenDagdeel);
        laterVersturen = (MultipleOptions) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenLaterVersturen);
        progressBar = (ProgressBar) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenProgressBar);
        datumEntijdstip = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenDatumEnTijdstip);
        progressBarProgressText = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenProgressBarProgressText);
        titelKaraktersOver = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenTitelKaraktersOver);
        pushGeluidGebruikenText = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstPushGeluidGebruiken);
        dagdeelText = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstDagdeel);
        laterVersturenText = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstLaterVersturen);
        datumEntijdstipText = (TextView) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenKopTekstDatumEnTijdstip);
        // The container wraps both the bar and its percentage text, so both are shown together
        // during uploads.
        progressBarContainer = (View) findViewById(R.id.fragmentBerichtAanmakenOfBijwerkenProgressBarContainer);
    }

    /**
     * The bar stores an int, so fractions are dropped: a totalProgress of 37.8 becomes 37, and the
     * text then shows 37 out of a maximum of 100.
     */
    private void setProgressBarProgress() {
        if(progressBar != null && progressBarProgressText != null) {
            progressBar.setProgress((int) totalProgress);
            progressBarProgressText.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.upload_percentage, Math.round(((float) progressBar.getProgress() / (float) progressBar.getMax()) * 100)));
        }
    }

    /**
     * Overlay of type 14 with save plus a red cancel button, used for a Bericht that is already on
     * the server.
     */
    private void showMeldingOpslaan() {
        opslaanMelding = getOpslaanMelding(14);
        if(opslaanMelding != null) {
            opslaanMelding.addButtonRood(annuleren, annuleren);
            opslaanMelding.onOpenSluitActie();
        }
    }

    /**
     * Overlay of type 13 with save plus a red delete button, used for a Bericht that exists only
     * locally.
     */
    private void showMeldingVerwijderen() {
        opslaanMelding = getOpslaanMelding(13);
        if(opslaanMelding != null) {
            opslaanMelding.addButtonRood(verwijderen, verwijderen);
            opslaanMelding.onOpenSluitActie();
        }
    }

    /**
     * When the user saves, each item that needs a sync is sent to the server; otherwise it is
     * queued for a later sync. It returns true only when callbacks must be awaited before leaving.
     */
    private boolean startBerichtItemUploads(boolean becauseTheUserWantsToSave) {
        int aantalUploadsGestart = 0;
        boolean syncNodig = false;
        BerichtMediaItem mediaObject;
        BerichtBestandItem bestandObject;
        aantalUploadItems = 0;

        if(berichtMediaItemHandler != null && berichtMediaItemHandler.isSyncNeeded()) {
            syncNodig = true;
            // aantalUploadItems counts every item that needs a sync, while aantalUploadsGestart
            // counts only items that also carry a file. Completion uses the first, and the
            // progress share uses the second.
            aantalUploadItems = berichtMediaItemHandler.getNumberOfObjectThatNeedsASync();

            for(BaseObject object : berichtMediaItemHandler.getAllObjectsThatNeedASync()) {
                mediaObject = (BerichtMediaItem) object;
                if(mediaObject.isUploadNodig()) aantalUploadsGestart++;

                if(becauseTheUserWantsToSave) {
                    berichtMediaItemHandler.createOrUpdateBerichtMediaItemOnServer(mediaObject);
                } else {
                    berichtMediaItemHandler.addBerichtMediaItemToSyncNeeded(mediaObject);
                }
            }
        }

        if(berichtBestandItemHandler != null && berichtBestandItemHandler.isSyncNeeded()) {
            syncNodig = true;
            // File items add to the same total, so one completion check covers both media and
            // files.
            aantalUploadItems += berichtBestandItemHandler.getNumberOfObjectThatNeedsASync();

            for(BaseObject object : berichtBestandItemHandler.getAllObjectsThatNeedASync()) {
                bestandObject = (BerichtBestandItem) object;
                if(bestandObject.isUploadNodig()) aantalUploadsGestart++;

                if(becauseTheUserWantsToSave) {
                    berichtBestandItemHandler.createOrUpdateBerichtBestandItemOnServer(bestandObject);
                } else {
                    berichtBestandItemHandler.addBerichtBestandItemToSyncNeeded(bestandObject);
                }
            }
        }

        // Each upload gets an equal share of 100 percent: 4 file uploads make 25 each.
        maxProgressPerDownload = 100 / (float) aantalUploadsGestart;

        // The progress bar appears only when at least one file actually has to be uploaded.
        if(aantalUploadsGestart > 0) {
            // laat progressbar zien
            SchoolpraatBloggerModel.setViewVisible(progressBarContainer);
            setProgressBarProgress();
        }

        // alleen als er items naar de server gaan wordt er op de callbacks gewacht
        return becauseTheUserWantsToSave && syncNodig;
    }

    /**
     * Keeps at most one update queued on the UI thread. Reports that arrive meanwhile only raise
     * totalProgress, and progressRunnable clears the flag after drawing.
     */
    private synchronized void startProgressRunnable() {
        if(!runnableIsWaitingToRun) {
            runnableIsWaitingToRun = true;
            runOnUiThread(progressRunnable);
        }
    }

    private void updateBerichtMetData() {
        // laterVersturen is not part of this null check, although its value is read below.
        if (bericht != null && titel != null && tonenInApp != null && berichtInvoer != null && pushVersturen != null && pushGeluidGebruiken != null && dagdeel != null) {
            bericht.setTitel(titel.getText().toString());
            bericht.setArtikel(berichtInvoer.getText().toString());
            bericht.setStatus( (String) tonenInApp.getSelectedValue() );
            // The "on internet" status always turns the push on. A new Bericht (veldid 0) with any
            // other status gets no push, and an existing one keeps its stored choice.
            String conceptOpInternetVersturen = SchoolpraatBloggerModel.getStringFromResources(R.string.op_internet);

            if(bericht.getStatus().equals(conceptOpInternetVersturen)) {
                bericht.setPushversturen(SchoolpraatBloggerModel.getStringFromResources(R.string.yes));
            } else if(bericht.getVeldid() == 0) {
                // als het nog een nieuw bericht is en het niet naar internet gaat dan wordt pushversturen uitgezet.
                bericht.setPushversturen(SchoolpraatBloggerModel.getStringFromResources(R.string.no));
            }

            // The remaining choices are copied as the option views hold them, together with the
            // current group id list.
            bericht.setVerstuur_push_met_geluid((String) pushGeluidGebruiken.getSelectedValue());
            bericht.setDagdeel((String) dagdeel.getSelectedValue());
            bericht.setLater_versturen((String) laterVersturen.getSelectedValue());
            bericht.setGroepen(gekozenGroepen);
        }
    }

    /**
     * The part-of-day and date controls are shown only when later sending is "j" and the
     * later-send option itself is visible, which is the case only for the concept status.
     */
    private void setDagdeelSelectieGoed() {
        if(laterVersturen == null) return;

        if(laterVersturen.getSelectedValue().equals("j") && laterVersturen.getVisibility() == View.VISIBLE) {
            SchoolpraatBloggerModel.setViewVisible(dagdeel);
            SchoolpraatBloggerModel.setViewVisible(dagdeelText);
            SchoolpraatBloggerModel.setViewVisible(datumEntijdstip);
            SchoolpraatBloggerModel.setViewVisible(datumEntijdstipText);
        } else {
            SchoolpraatBloggerModel.setViewInvisibleWithGone(dagdeel);
            SchoolpraatBloggerModel.setViewInvisibleWithGone(dagdeelText);
            SchoolpraatBloggerModel.setViewInvisibleWithGone(datumEntijdstip);
            SchoolpraatBloggerModel.setViewInvisibleWithGone(datumEntijdstipText);
        }
    }



    //================================================================================
    // Interfaces
    //================================================================================

    // AFBEELDINGEN
    /**
     * Wordt uitgevoerd als er op de afbeelding knop wordt geklikt.
     * Opent een nieuw scherm om de afbeelding(en) of video(s) te beheeren.
     */
    private View.OnClickListener afbeeldingToevoegenClickListener = new View.OnClickListener() {
        // Before leaving for the media screen, the change state is saved into the arguments and
        // the form is copied into the Bericht, so both survive the trip.
        @Override
        public void onClick(View v) {

            // geef weer dat bericht gewijzigd kan zijn
            Bundle bundle = getArguments();
            // The flag must be computed before updateBerichtMetData, which makes the form and the
            // Bericht equal.
            if(bundle != null) {
                bundle.putBoolean("bericht_bijgewerkt", isBerichtDataGewijzigd());
            }

            updateBerichtMetData();
            // The next fragment is the media overview for this Bericht.
            nextFragment(getArgumentsForNextFragment(), com.elrerel.schoolblogger.fragments.berichtMediaItem.Overzicht.class);
        }
    };

    // BESTANDEN
    /**
     * Wordt uitgevoerd als er op de bestanden knop wordt geklikt.
     * Opent een nieuw scherm om de bestanden te beheeren.
     */
    private View.OnClickListener bestandToevoegenClickListener = new View.OnClickListener() {
        // Before leaving for the file screen, the change state is saved into the arguments and the
        // form is copied into the Bericht, as for the media screen.
        @Override
        public void onClick(View v) {

            // geef weer dat bericht gewijzigd kan zijn
            Bundle bundle = getArguments();
            if(bundle != null) {
                bundle.putBoolean("bericht_bijgewerkt", isBerichtDataGewijzigd());
            }

            updateBerichtMetData();
            // The next fragment is the file overview for this Bericht.
            nextFragment(getArgumentsForNextFragment(), com.elrerel.schoolblogger.fragments.berichtBestandItem.Overzicht.class);
        }
    };

    // BERICHT INVOER
    /**
     * Wordt uitgevoerd als er op de bericht invoer tekst wordt geklikt.
     * Dit om te voorkomen dat een ander scroll view het scrollen pakt.
     *
     * Zorgt er voor dat het bericht kan worden gescrolled zonder dat het scherm meescrolled.
     */
    private View.OnTouchListener berichtInvoerTouchListener = new View.OnTouchListener() {
        // While a finger is on the text field, the parent is asked not to take the touch events,
        // so a long text scrolls inside the field instead of the page.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                ViewParent vP = v.getParent();
                if(vP != null) {
                    vP.requestDisallowInterceptTouchEvent(true);

                    // The parent gets its scrolling back when the finger lifts.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        vP.requestDisallowInterceptTouchEvent(false); // stop intercept
                    }
                }
            }
            // Returning false lets the EditText still handle the touch for the cursor and the
            // keyboard.
            return false;
        }
    };

    // BERICHT OPSLAAN
    private View.OnClickListener berichtOpslaanClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // All checks and the request itself live in checkFormulier, which the overlay's save
            // button also uses.
            checkFormulier();
        }
    };

    // GROEPEN KIEZEN
    /**
     * Wordt uitgevoerd als er op de groepen kiezen / bijwerken knop wordt geklikt
     * Opent een nieuw scherm om de groep(en) te kiezen waarvoor het bericht bestemd is.
     */
    private View.OnClickListener groepenKiezenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With no group string, nothing opens.
            if(gekozenGroepen != null) {

                // zet de gekozen groep-ids om naar JSONObjecten.
                String[] gekozenIDs;

                if(!gekozenGroepen.isEmpty()) {
                    // Turns "3,7" back into [{"groepid":"3","sub_selectie":""}, ...] so the
                    // selection screen starts with these groups marked. The ids stay strings here.
                    gekozenIDs = gekozenGroepen.split(",");

                    JSONArray gekozenGroepenJSONArray = new JSONArray();
                    JSONObject groepOBject;

                    for(String id : gekozenIDs) {
                        groepOBject = new JSONObject();

                        try {
                            groepOBject.put("groepid", id);
                            groepOBject.put("sub_selectie", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        gekozenGroepenJSONArray.put(groepOBject);
                    }

                    // The result returns through onActivityResult with REQUEST_GROEP_SELECTIE.
                    startGroepenSelectie(gekozenGroepenJSONArray, true, 2, "blog_berichten");
                } else {
                    // An empty string opens the selection with nothing marked.
                    startGroepenSelectie(new JSONArray(), true, 2, "blog_berichten");
                }
            }
        }
    };

    // OPEN SCHERM OM DATUM EN TIJDSTIP IN TE STELLEN
    private View.OnClickListener datumEnTijdstipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picker is re-seeded on every open, so it starts from the last chosen date.
            if(slideDateTimePicker != null && bericht != null) {
                slideDateTimePicker.setInitialDate(bericht.getDate());
                slideDateTimePicker.show();
            }
        }
    };

    /**
     * Every finished download is treated the same: this listener does not filter by file, and the
     * preview is refreshed on the UI thread.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public boolean fileDownloaded(Download download) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setHoofdfoto();
                }
            });
            return false;
        }

        @Override
        public void fileDownloadedButAlreadyHandled(Download download) {
            // A file that was already downloaded also refreshes the preview, so a cached main
            // photo still appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setHoofdfoto();
                }
            });
        }

        @Override
        public void fileDownloadFailed(Download download) {

        }

        @Override
        public void fileRegisterdToBeDownloaded(Download download) {

        }

        @Override
        public void downloadProgress(Download download, int progress) {

        }
    };

    /**
     * Results come in tagged by a type string. This listener handles the media fetch, the Bericht
     * save, and the media and file saves.
     */
    private HandlerListener handlerListener = new HandlerListener() {

        @Override
        public void onActionCompleted(String type, String errorMessage, boolean success, Object object) {
            // After the media list loads, the main photo may be known, so the preview is rebuilt.
            if(type.equals("BERICHTEN_MEDIA_GET")) {

                if(success) {
                    // haal voorproefje op en laat het zien
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setHoofdfoto();
                        }
                    });
                }

            } else if(type.equals("BERICHTEN_BERICHT_OPSLAAN")) {

                // opslaan klaar
                if(success) {
                    // Set before leaving, so the back press that closes the screen is not blocked
                    // by the change warning.
                    popupWaarschuwingGoedGekeurd = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When nothing needs a sync, the screen closes at once. Otherwise it
                            // stays open until processBerichtItemCallback has counted every item.
                            if(!startBerichtItemUploads(true)) backActionThreadSafe();
                        }
                    });
                } else {
                    // A refused save releases the save lock, so the user can try again after
                    // fixing the problem.
                    isCallActive = false;

                    if(errorMessage.equals("NOTIFICATION_VERPLICHTE_VELDEN_LEEG")) {
                        SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_REQUIRED_FIELDS_NOT_FILLED_IN);
                    } else {
                        SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_DEFAULT_ERROR_MESSAGE);
                    }

                }
            } else if(type.equals("BERICHTEN_MEDIA_OPSLAAN") || type.equals("BERICHTEN_BESTANDEN_OPSLAAN")) {
                // Each finished media or file save counts as one completed call, passed as a null
                // upload.
                processBerichtItemCallback(null);
            }

        }
        @Override
        public void noInternetConnection(String type) {
            // Er is geen internet maar de user wil wel het bericht opslaan, de data wordt later opgestuurd.
            if(type.equals("BERICHTEN_BERICHT_OPSLAAN")) {
                // When offline, alert 16 is shown. After the user confirms, the items are queued
                // for later instead of sent, and the screen closes without waiting.
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(16, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popupWaarschuwingGoedGekeurd = true;
                        if(!startBerichtItemUploads(false)) backAction();
                    }
                });
            } else if(type.equals("BERICHTEN_MEDIA_OPSLAAN") || type.equals("BERICHTEN_BESTANDEN_OPSLAAN")) {
                // An item save that could not reach the server is still counted, so the wait for
                // all items can finish.
                processBerichtItemCallback(null);
            }
        }
    };

    // Knoppen van melding Bericht opslaan
    private View.OnClickListener opslaanMeldingButtenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are identified by their tag, which is the label they were created with.
            if(v != null && v.getTag() != null) {
                if(v.getTag().equals(berichtOpslaan)) {
                    // Save runs the same validation as the main save button, and the overlay stays
                    // in place.
                    checkFormulier();
                } else {

                    if(v.getTag().equals(verwijderen)) {
                        // Only the delete choice marks the Bericht as removed; cancel just
                        // discards the changes.
                        if(bericht != null) bericht.objectIsBeingRemoved(true);
                    }

                    // Approving first makes backAction leave without showing the warning again.
                    popupWaarschuwingGoedGekeurd = true;
                    backAction();
                }
            }
        }
    };

    /**
     * Draws the latest totalProgress and then allows the next update to be queued.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            setProgressBarProgress();
            runnableIsWaitingToRun = false;
        }
    };

    private SlideDateTimeListener slideDateTimeListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            if(bericht != null) {
                // Compares the displayed text before and after, so only a change the user can see
                // counts as an edit.
                String orignalDate = bericht.getDateVisueel();
                bericht.setDate(date);

                // markeer als gewijzigd als de zichtbare datum/tijd anders is geworden
                if(!orignalDate.equals(bericht.getDateVisueel())) datumEnTijdstipGewijzigd = true;
                // The label is refreshed even when the visible text did not change.
                setDatumEnTijdstip();
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Text beyond the limit is deleted, for example after a paste. The delete itself
            // triggers this method again with exactly 60 characters, which ends the loop.
            if(s.length() > maxAantalKarakters) s.delete(maxAantalKarakters, s.length());
            setAantalKarakters(s.length());
        }
    };

    private UploadListener uploadListener = new UploadListener() {

        @Override
        public void uploadAboutToBegin(Upload upload, int fileSize) {

        }

        @Override
        public void uploadFailure(Upload upload, float remainingUploadSize) {
            // A failed upload still counts as done, so the screen can close even when a file did
            // not upload.
            processBerichtItemCallback(upload);
        }

        @Override
        public void uploadProgress(Upload upload, int progressWithinDataObject) {
            // Every progress report feeds the running percentage.
            processUploadProgress(upload, progressWithinDataObject);
        }

        @Override
        public void uploadSuccesful(Upload upload) {

        }

        @Override
        public void fileRegisterdToBeUploaded(Upload upload) {

        }
    };

    /**
     * The concept status shows the later-send option and re-evaluates the dependent controls. Any
     * other status hides all scheduling controls.
     */
    private MultipleOptionsListener tonenInAppChangeListener = object -> {
        // Values that are not strings, or are empty, are ignored and the visibility stays as it
        // was.
        if (concept != null && object instanceof String && !((String) object).isEmpty()) {

            String selectedValue = (String) object;

            if(selectedValue.equals(concept)) {
                SchoolpraatBloggerModel.setViewVisible(laterVersturen);
                SchoolpraatBloggerModel.setViewVisible(laterVersturenText);
                setDagdeelSelectieGoed();
            } else {
                SchoolpraatBloggerModel.setViewInvisibleWithGone(laterVersturen);
                SchoolpraatBloggerModel.setViewInvisibleWithGone(laterVersturenText);
                SchoolpraatBloggerModel.setViewInvisibleWithGone(dagdeel);
                SchoolpraatBloggerModel.setViewInvisibleWithGone(dagdeelText);
                SchoolpraatBloggerModel.setViewInvisibleWithGone(datumEntijdstip);
                SchoolpraatBloggerModel.setViewInvisibleWithGone(datumEntijdstipText);
            }

        }
    };

    /**
     * Any change to the later-send choice re-evaluates whether the part-of-day and date controls
     * are shown.
     */
    private MultipleOptionsListener laterVersturenChangeListener = object -> setDagdeelSelectieGoed();

}
