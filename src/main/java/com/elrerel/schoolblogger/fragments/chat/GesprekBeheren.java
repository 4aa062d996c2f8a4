/*
 * Runs the screen that manages one chat conversation: it reads the conversation id from the
 * fragment arguments, loads the conversation from a ChatGesprekHandler and fills the header views.
 * It then creates a participant handler on a background thread and asks the server for the
 * participant list. The search field filters that list through the participant handler and pushes
 * the result into GesprekBeherenAdapter. Muting or removing a participant, and closing or deleting
 * the conversation, go through a confirmation overlay whose button tags are compared with the
 * loaded strings. Both handlers report back to one shared handlerListener, which refreshes the
 * list, shows errors or navigates back. onDestroyView unregisters that listener and clears every
 * reference.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekDeelnemer;
import com.elrerel.schoolblogger.handlers.ChatGesprekDeelnemerHandler;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class GesprekBeheren extends SchoolpraatBloggerFragment {
/*-------------------------------------------------------------------------------------------------
private-vars
-----------------------------------------------------------------------------------------------*/
    private ChatGesprek chatGesprek;
    private ChatGesprekDeelnemer actiefChatGesprekDeelnemer;
    private ChatGesprekDeelnemerHandler chatGesprekDeelnemerHandler;
    private ChatGesprekHandler chatGesprekHandler;
    private EditText zoeken;
    private Button afsluiten;
    private Button verwijder;
    private Button onderwerpBijwerken;
    private ListView listView;
    private TextView groepEnSubSelectie;
    private TextView onderwerp;
    private GesprekBeherenAdapter adapter;
    private String annulerenString;
    private String okString;
    private String afsluitenString;
    private String verwijderString;
/*-------------------------------------------------------------------------------------------------
lifeCycle-methoden
-----------------------------------------------------------------------------------------------*/
@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Without a root view nothing is looked up or wired, so the fragment stays inert.
    if (rootView != null) {
        afsluiten = (Button) findViewById(R.id.fragmentChatGesprekBeherenButtonAfsluiten);
        onderwerpBijwerken = (Button) findViewById(R.id.fragmentChatGesprekBeherenButtonOndewerpBijwerken);
        verwijder = (Button) findViewById(R.id.fragmentChatGesprekBeherenButtonVerwijder);
        zoeken = (EditText) findViewById(R.id.fragmentChatGesprekBeherenEditTextZoeken);
        listView = (ListView) findViewById(R.id.fragmentChatGesprekBeherenListViewDeelnemers);
        groepEnSubSelectie = (TextView) findViewById(R.id.fragmentChatGesprekBeherenTextViewGroepEnSubSelectie);
        onderwerp = (TextView) findViewById(R.id.fragmentChatGesprekBeherenTextViewOnderwerp);

        // setData must run before setListeners, because setListeners registers handlerListener on
        // the chatGesprekHandler that setData creates.
        setData();
        setListeners();
        setFonts();
        // The participant handler is created on setData's background thread, so it may still be
        // null here and this call then does nothing; the thread calls startCalls itself once the
        // handler exists.
        startCalls();
    }
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base class inflates this layout and keeps the result as rootView, which
    // onActivityCreated checks.
    return super.createView(R.layout.fragment_chat_gesprek_beheren, inflater, container);
}



@Override
public void onDestroyView() {
    // The adapter is told first so it drops its row references and the shared click listener.
    if(adapter != null){
        adapter.viewHasBeenDestroyed();
        adapter = null;
    }

    if(zoeken != null){
        // Removing the watcher before nulling the field stops a text change from calling
        // setAdapterData on a torn-down fragment.
        zoeken.removeTextChangedListener(zoekenTextWatcher);
        zoeken = null;
    }

    if(chatGesprekHandler != null){
        // handlerListener is removed from both handlers before the fields are nulled, so a late
        // server reply is not delivered to this destroyed fragment.
        chatGesprekHandler.removeHandlerListener(handlerListener);
        chatGesprekHandler = null;
    }

    if(chatGesprekDeelnemerHandler != null){
        chatGesprekDeelnemerHandler.removeHandlerListener(handlerListener);
        chatGesprekDeelnemerHandler = null;
    }

    afsluiten = null;
    onderwerpBijwerken = null;
    verwijder = null;
    listView = null;
    groepEnSubSelectie = null;
    onderwerp = null;
    chatGesprek = null;
    actiefChatGesprekDeelnemer = null;
    annulerenString = null;
    afsluitenString = null;
    okString = null;
    verwijderString = null;
    deelnemerMutePopupClickListener = null;
    deelnemerVerwijderPopupClickListener = null;
    deelnemerActieClickListener = null;
    handlerListener = null;
    retryPopupListener = null;
    zoekenTextWatcher = null;
    afsluitenClickListener = null;
    gesprekAfsluitenPopupClickListener = null;
    gesprekVerwijderPopupClickListener = null;
    onderwerpBijwerkenClickListener = null;
    verwijderenClickListener = null;
    // The base class is called last, after all fields are cleared.
    super.onDestroyView();
}
/*-------------------------------------------------------------------------------------------------
support-methoden
-----------------------------------------------------------------------------------------------*/
    private void setAdapterData(){
        // Uses the current search text, or null once the field is gone, so a refresh keeps the
        // active filter.
        if(zoeken != null){
            setAdapterData(zoeken.getText().toString());
        }
        else{
            setAdapterData(null);
        }
    }



    private void setAdapterData(String tekst){
        // Does nothing until both the adapter and the participant handler exist; the handler
        // performs the search and the adapter only shows its result.
        if(adapter != null && chatGesprekDeelnemerHandler != null){
            adapter.setObjects(chatGesprekDeelnemerHandler.getAllObjectsForSearchCriteria(tekst));
        }
    }



    private void setData(){
        // Any missing prerequisite (no blogBeheerder, no arguments, or an id of 0 or less) goes
        // straight back to the previous screen.
        if(blogBeheerder != null){
            Bundle bundle = getArguments();
            if(bundle != null){
                int id = bundle.getInt("chat_gesprek_id", 0);
                if(id > 0){ //0 is ongeldig
                    chatGesprekHandler = Factory.getChatGesprekHandler(blogBeheerder.getKindid());
                    // The conversation is read from the handler's stored objects, so the rest of
                    // the setup only runs when it is already known there.
                    chatGesprek = (ChatGesprek) chatGesprekHandler.getObjectByID(id);
                    if(chatGesprek != null){
                        annulerenString = SchoolpraatBloggerModel.getStringFromResources(R.string.annuleren);
                        afsluitenString = SchoolpraatBloggerModel.getStringFromResources(R.string.afsluiten);
                        okString = SchoolpraatBloggerModel.getStringFromResources(R.string.ok);
                        verwijderString = SchoolpraatBloggerModel.getStringFromResources(R.string.verwijder);

                        // A conversation that is already closed gets no close button.
                        if(chatGesprek.isAfgesloten()){
                            SchoolpraatBloggerModel.setViewInvisibleWithGone(afsluiten);
                        }

                        // A null or empty subject hides the subject view entirely instead of
                        // showing an empty line.
                        if(chatGesprek.getOnderwerp() != null && !chatGesprek.getOnderwerp().isEmpty()){
                            if(onderwerp != null){
                                onderwerp.setText(chatGesprek.getOnderwerp());
                            }
                        }
                        else{
                            SchoolpraatBloggerModel.setViewInvisibleWithGone(onderwerp);
                        }

                        if(groepEnSubSelectie != null){
                            String groepNaam = chatGesprek.getGroepNaam(blogBeheerder);
                            SpannableString groepEnSubSelectieTekst = new SpannableString(groepNaam + " - " + chatGesprek.getSub_selectieVisueel());
                            // Only the sub-selection part is colored: the span starts after the
                            // group name and the three characters of " - ". For example, with the
                            // group name "Groep A" (7 characters) the blue span runs from index 10
                            // to the end of the text.
                            groepEnSubSelectieTekst.setSpan(new ForegroundColorSpan(SchoolpraatBloggerModel.getColorFromResources(R.color.appBlauw)), groepNaam.length()+3, groepEnSubSelectieTekst.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            groepEnSubSelectie.setText(groepEnSubSelectieTekst);
                        }

                        // The adapter gets the participant click listener so every row's mute and
                        // remove icons report back to this fragment.
                        adapter = new GesprekBeherenAdapter(deelnemerActieClickListener);
                        if(listView != null){
                            listView.setAdapter(adapter);
                        }

                        // Get Data From The Server
                        Thread thread = new Thread(this::setDataChatGesprekDeelnemers);
                        // Creating the participant handler and starting the fetch happen off the
                        // UI thread; the list update is posted back to it.
                        thread.start();
                    }
                }
                else{
                    backAction();
                }
            }
            else{
                backAction();
            }
        }
        else{
            backAction();
        }
    }



    private void setDataChatGesprekDeelnemers(){
        // Read once: onDestroyView may null the field while this thread runs.
        ChatGesprek gesprek = chatGesprek;
        if(gesprek != null){
            // The participant handler is obtained for this conversation's veldid.
            chatGesprekDeelnemerHandler = Factory.getChatGesprekDeelnemerHandler(gesprek.getVeldid());
            // The listener is registered before startCalls so the reply to the fetch reaches
            // handlerListener.
            chatGesprekDeelnemerHandler.setHandlerListener(handlerListener);

            // The adapter is changed on the UI thread because list views may only be touched
            // there.
            runOnUiThread(this::setAdapterData);
            startCalls();
        }
    }



    private void setFonts(){
        SchoolpraatBloggerModel.setMyriadPro(afsluiten);
        SchoolpraatBloggerModel.setMyriadPro(verwijder);
        SchoolpraatBloggerModel.setMyriadPro(zoeken);
        SchoolpraatBloggerModel.setMyriadPro(groepEnSubSelectie);
        SchoolpraatBloggerModel.setMyriadPro(onderwerp);
        // This call passes a view id rather than a view; the participant heading has no field of
        // its own.
        SchoolpraatBloggerModel.setMyriadPro(R.id.fragmentChatGesprekBeherenTextViewDeelnemers);
    }



    private void setListeners(){
        if(zoeken != null){
            zoeken.addTextChangedListener(zoekenTextWatcher);
        }

        setOnClickListener(afsluiten, afsluitenClickListener);
        setOnClickListener(onderwerpBijwerken, onderwerpBijwerkenClickListener);
        setOnClickListener(verwijder, verwijderenClickListener);

        if(chatGesprekHandler != null){
            chatGesprekHandler.setHandlerListener(handlerListener);
        }

    }



    private void startCalls(){
        if(chatGesprekDeelnemerHandler != null){
            // The fetch is always made with true; the retry popup listener calls this same method.
            chatGesprekDeelnemerHandler.getDataFromTheServer(true);
        }
    }
/*-------------------------------------------------------------------------------------------------
listeners
-----------------------------------------------------------------------------------------------*/
    private View.OnClickListener deelnemerMutePopupClickListener = view -> {
        // The overlay passes the pressed button; only the button added with okString in
        // deelnemerActieClickListener confirms, so the cancel button does nothing. The comparison
        // ignores case.
        if(view != null && view.getTag() instanceof String && ((String) view.getTag()).equalsIgnoreCase(okString)){
            if(chatGesprekDeelnemerHandler != null && actiefChatGesprekDeelnemer != null){
                // Toggles the mute state: an unmuted participant is sent "j" and a muted one an
                // empty string.
                chatGesprekDeelnemerHandler.updateChatGesprekDeelnemerOnServer(actiefChatGesprekDeelnemer.getVeldid(), actiefChatGesprekDeelnemer.isMuted() ? "" : "j");
            }
        }
    };

    private View.OnClickListener deelnemerVerwijderPopupClickListener = view -> {
        // Only the button labelled with verwijderString confirms the removal; it applies to the
        // participant stored when the row icon was tapped.
        if(view != null && view.getTag() instanceof String && ((String) view.getTag()).equalsIgnoreCase(verwijderString)){
            if(chatGesprekDeelnemerHandler != null && actiefChatGesprekDeelnemer != null){
                chatGesprekDeelnemerHandler.deleteObjectFromTheServer(actiefChatGesprekDeelnemer);
            }
        }
    };

    private View.OnClickListener gesprekAfsluitenPopupClickListener = view -> {
        // Closing needs the afsluitenString button; the conversation is updated with "j", and on
        // success handlerListener leaves this screen.
        if(view != null && view.getTag() instanceof String && ((String) view.getTag()).equalsIgnoreCase(afsluitenString)){
            if(chatGesprek != null && chatGesprekHandler != null){
                chatGesprekHandler.updateChatGesprekOnServer(chatGesprek.getVeldid(), "j");
            }
        }
    };

    private View.OnClickListener gesprekVerwijderPopupClickListener = view -> {
        // Deleting needs the verwijderString button; on success handlerListener trims the stored
        // fragments and goes back.
        if(view != null && view.getTag() instanceof String && ((String) view.getTag()).equalsIgnoreCase(verwijderString)){
            if(chatGesprek != null && chatGesprekHandler != null){
                chatGesprekHandler.deleteObjectFromTheServer(chatGesprek);
            }
        }
    };

    private View.OnClickListener deelnemerActieClickListener = view -> {
        //Listener op adapterniveau om objecten te kunnen manipuleren
        if(view != null && view.getTag() instanceof ChatGesprekDeelnemer && chatGesprekDeelnemerHandler != null){
            // The adapter tags both row icons with their participant; storing it here lets the
            // popup listeners act on it after the overlay closes.
            actiefChatGesprekDeelnemer = (ChatGesprekDeelnemer) view.getTag();

            // The two row icons share this listener and are told apart by view id.
            if(view.getId() == R.id.listViewChatGesprekBeherenDeelnemerItemImageViewVerwijder){
                KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(27);
                knoppenOverlay.setTitel(actiefChatGesprekDeelnemer.getNaam());
                knoppenOverlay.addButtonRood(verwijderString, verwijderString);
                knoppenOverlay.addButtonGrijs(annulerenString, annulerenString);
                knoppenOverlay.setButtonClickListener(deelnemerVerwijderPopupClickListener);
                knoppenOverlay.onOpenSluitActie();
            }
            else if(view.getId() == R.id.listViewChatGesprekBeherenDeelnemerItemImageViewMute){
                // A participant who is already muted is updated at once without confirmation;
                // since isMuted is true here, the value sent is an empty string. Only muting asks
                // for confirmation.
                if(actiefChatGesprekDeelnemer.isMuted()){
                    chatGesprekDeelnemerHandler.updateChatGesprekDeelnemerOnServer(actiefChatGesprekDeelnemer.getVeldid(), actiefChatGesprekDeelnemer.isMuted() ? "" : "j");
                }
                else{
                    KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(26);
                    knoppenOverlay.setTitel(actiefChatGesprekDeelnemer.getNaam());
                    knoppenOverlay.addButtonRood(okString, okString);
                    knoppenOverlay.addButtonGrijs(annulerenString, annulerenString);
                    knoppenOverlay.setButtonClickListener(deelnemerMutePopupClickListener);
                    knoppenOverlay.onOpenSluitActie();
                }
            }
        }
    };

    /**
     * Shared by both handlers and dispatched by action name. success false is treated as
     * failure and shows the server message. Callbacks may arrive off the UI thread, hence
     * runOnUiThread and backActionThreadSafe.
     */
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String actionName, String statusMessage, boolean success, Object data) {
            // For participant actions the list is refreshed whether the call succeeded or not, so
            // it always matches the handler's current objects.
            if(actionName.equals("UPDATE_CHAT_GESPREK_DEELNEMER_MUTE") || actionName.equals("DELETE_CHAT_GESPREK_DEELNEMER") || actionName.equals("GET_CHAT_GESPREK_DEELNEMERS")){
                runOnUiThread(() -> setAdapterData());
                if(!success){
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(statusMessage);
                }
            }
            else if(actionName.equals("UPDATE_CHAT_GESPREK")){
                if(success){
                    backActionThreadSafe();
                }
                else{
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(statusMessage);
                }
            }
            else if(actionName.equals("DELETE_CHAT_GESPREK")){
                if(success){
                    // Stored fragments are removed up to the first OverzichtGesprekken before
                    // going back, after the conversation itself was deleted.
                    removeStoredFragmentsUntilFirstOccurenceOfFragment(GesprekBeheren.this, OverzichtGesprekken.class);
                    backActionThreadSafe();
                }
                else{
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(statusMessage);
                }
            }
        }

        @Override
        public void noInternetConnection(String actionName) {
            // A failed write only shows a notice, while a failed participant fetch also offers a
            // retry.
            if(actionName.equals("UPDATE_CHAT_GESPREK_DEELNEMER_MUTE") || actionName.equals("DELETE_CHAT_GESPREK_DEELNEMER") || actionName.equals("UPDATE_CHAT_GESPREK") || actionName.equals("DELETE_CHAT_GESPREK")){
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
            }
            else if(actionName.equals("GET_CHAT_GESPREK_DEELNEMERS")){
                SchoolpraatBloggerModel.makeAlertViewWithOkAndRetryButtons(DefaultValues.APP_TEXT_ID_NO_INTERNET, retryPopupListener);
            }
        }
    };

    /**
     * A retry simply repeats the server fetch for the participants.
     */
    private RetryPopupListener retryPopupListener = () -> startCalls();

    private TextWatcher zoekenTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit filters again with the full current text.
            setAdapterData(s.toString());
        }
    };

    private View.OnClickListener afsluitenClickListener = view -> {
        // Like verwijderenClickListener, it builds a confirm and cancel overlay; the red button
        // carries the text that the popup listener checks for.
        KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(28);
        knoppenOverlay.addButtonRood(afsluitenString, afsluitenString);
        knoppenOverlay.addButtonGrijs(annulerenString, annulerenString);
        knoppenOverlay.setButtonClickListener(gesprekAfsluitenPopupClickListener);
        knoppenOverlay.onOpenSluitActie();
    };

    private View.OnClickListener verwijderenClickListener = view -> {
        KnoppenOverlay knoppenOverlay = getDefaultKnoppenOverlay(29);
        knoppenOverlay.addButtonRood(verwijderString, verwijderString);
        knoppenOverlay.addButtonGrijs(annulerenString, annulerenString);
        knoppenOverlay.setButtonClickListener(gesprekVerwijderPopupClickListener);
        knoppenOverlay.onOpenSluitActie();
    };

    /**
     * Opens GesprekOnderwerpAanpassen with the arguments from getArgumentsForNextFragment.
     */
    private View.OnClickListener onderwerpBijwerkenClickListener = view -> nextFragment(getArgumentsForNextFragment(), GesprekOnderwerpAanpassen.class);

}
