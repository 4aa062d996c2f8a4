/*
 * Lets the user edit the subject of a chat conversation, capped at 60 characters, and send the new
 * subject to the server. onActivityCreated finds the views and then calls setData, setListeners
 * and setFonts in that order. setData must run first because it creates the handler that
 * setListeners registers on. The button calls checkInvoer, which sends the text through the
 * handler. The handler listener then goes back on success or shows the server's message.
 * onDestroyView detaches both listeners and clears every reference.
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
import android.widget.TextView;

import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class GesprekOnderwerpAanpassen extends SchoolpraatBloggerFragment {

    private ChatGesprek chatGesprek;
    private ChatGesprekHandler chatGesprekHandler;

    /**
     * Single limit used both to truncate input in the text watcher and to compute the
     * remaining-characters label.
     */
    private final int maxAantalKarakters = 60;

    private TextView groepEnSubSelectie;

    private EditText onderwerp;
    private TextView onderwerpKaraktersOver;
    private TextView onderwerpTextView;

    private Button onderwerpBijwerken;

    /**
     * Only results for the "UPDATE_CHAT_GESPREK" action are handled; any other action reported
     * through the same handler is ignored here.
     */
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String message, boolean success, Object result) {
            if (action.equals("UPDATE_CHAT_GESPREK")){
                if (success){
                    backActionThreadSafe();
                } else {
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                }
            }
        }

        @Override
        public void noInternetConnection(String actionName) {
            if (actionName.equals("UPDATE_CHAT_GESPREK")){
                SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButton(DefaultValues.APP_TEXT_ID_NO_INTERNET);
            }
        }
    };

    /**
     * Lambda kept in a field so onDestroyView can release it along with the other listeners.
     */
    private View.OnClickListener onderwerpBijwerkenClickListener = view -> checkInvoer();

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            // Truncates anything past the limit, e.g. pasting 75 characters deletes positions 60
            // to 74. Editing the Editable here fires afterTextChanged again, but the second call
            // sees length 60 and only updates the label, so it does not loop.
            if (text.length() > maxAantalKarakters) {
                text.delete(maxAantalKarakters, text.length());
            }
            setAantalKarakters(text.length());
        }
    };

    //-- LIFE CYCLE FRAGMENT --//
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an inflated root view no view lookups or data loading happen at all.
        if (rootView != null){
            onderwerpBijwerken = (Button) findViewById(R.id.fragmentChatGesprekOnderwerpAanpassenOnderwerpBijwerken);
            onderwerp = (EditText) findViewById(R.id.fragmentChatGesprekOnderwerpAanpassenOnderwerp);
            groepEnSubSelectie = (TextView) findViewById(R.id.fragmentChatGesprekOnderwerpAanpassenTextViewGroepEnSubSelectie);
            onderwerpTextView = (TextView) findViewById(R.id.fragmentChatGesprekOnderwerpAanpassenTextViewOnderwerp);
            onderwerpKaraktersOver = (TextView) findViewById(R.id.fragmentChatGesprekOnderwerpAanpassenOnderwerpKaraktersOver);

            setData();
            setListeners();
            setFonts();
            // Sets the label once for the subject that setData may have prefilled, because the
            // watcher was added after setText and did not see that change.
            setAantalKarakters(onderwerp != null ? onderwerp.getText().toString().length() : 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_chat_gesprek_onderwerp_aanpassen, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before dropping the reference stops the handler from calling this
        // fragment's listener after its views are gone.
        if (chatGesprekHandler != null){
            chatGesprekHandler.removeHandlerListener(handlerListener);
            chatGesprekHandler = null;
        }

        // The watcher is removed before the field is nulled, while the EditText can still be
        // reached.
        if (onderwerp != null){
            onderwerp.removeTextChangedListener(textWatcher);
            onderwerp = null;
        }

        chatGesprek = null;

        groepEnSubSelectie = null;

        onderwerpTextView = null;

        onderwerpKaraktersOver = null;

        onderwerpBijwerken = null;

        handlerListener = null;
        onderwerpBijwerkenClickListener = null;
        textWatcher = null;

        super.onDestroyView();
    }

    //-- FUNCTIES --//
    private void checkInvoer(){
        // Does nothing until setData has loaded both the conversation and its handler. The text
        // sent is at most 60 characters because of the watcher.
        if (onderwerp != null && chatGesprek != null && chatGesprekHandler != null){
            chatGesprekHandler.updateChatGesprekOnServer(chatGesprek.getVeldid(), "", onderwerp.getText().toString());
        }
    }

    private void setAantalKarakters(int aantalKarakters){
        if (onderwerpKaraktersOver != null){
            // Example: 58 typed gives 2, which shows the x_karakters_over text with 2; 59 gives
            // the single-character text; 60 gives 0, which shows the maximum-length text, as does
            // any negative value.
            int karaktersOver = maxAantalKarakters - aantalKarakters;
            if (karaktersOver <= 0){
                onderwerpKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.maximale_lengte));
            } else if (karaktersOver == 1){
                onderwerpKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.een_karakter_over));
            } else {
                onderwerpKaraktersOver.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.x_karakters_over, karaktersOver));
            }
        }
    }

    private void setData(){
        if (blogBeheerder != null){
            Bundle arguments = getArguments();
            if (arguments != null){
                // A missing argument yields the default 0, so both a missing id and a non-positive
                // id lead to backAction below.
                int chatGesprekID = arguments.getInt("chat_gesprek_id", 0);
                if (chatGesprekID > 0){
                    chatGesprekHandler = Factory.getChatGesprekHandler(blogBeheerder.getKindid());
                    // If the id is not found the result is null; the fragment then stays open with
                    // empty fields, and checkInvoer will refuse to send.
                    chatGesprek = (ChatGesprek) chatGesprekHandler.getObjectByID(chatGesprekID);
                    if (chatGesprek != null){
                        if (onderwerp != null){
                            onderwerp.setText(chatGesprek.getOnderwerp());
                        }
                        // A null or empty subject hides the separate subject TextView, while the
                        // EditText is still given the same value.
                        if (chatGesprek.getOnderwerp() != null && !chatGesprek.getOnderwerp().isEmpty()){
                            if (onderwerpTextView != null){
                                onderwerpTextView.setText(chatGesprek.getOnderwerp());
                            }
                        } else {
                            SchoolpraatBloggerModel.setViewInvisibleWithGone(onderwerpTextView);
                        }
                        if (groepEnSubSelectie != null){
                            String groepNaam = chatGesprek.getGroepNaam(blogBeheerder);
                            // sub-selectie (after " - ") is shown in the app colour
                            SpannableString spannableString = new SpannableString( groepNaam + " - " + chatGesprek.getSub_selectieVisueel());
                            // The span starts at groepNaam.length()+3 to skip the three-character
                            // " - " separator. For example, a 7-character group name colours from
                            // index 10 to the end.
                            spannableString.setSpan(new ForegroundColorSpan(SchoolpraatBloggerModel.getColorFromResources(R.color.appBlauw)), groepNaam.length()+3, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            groepEnSubSelectie.setText(spannableString);
                        }
                    }
                } else {
                    // No valid id means nothing to edit, so the fragment leaves immediately.
                    backAction();
                }
            } else {
                backAction();
            }
        } else {
            backAction();
        }
    }

    private void setFonts(){
        SchoolpraatBloggerModel.setMyriadPro(onderwerp);
        SchoolpraatBloggerModel.setMyriadPro(onderwerpBijwerken);
        SchoolpraatBloggerModel.setMyriadPro(onderwerpKaraktersOver);
        SchoolpraatBloggerModel.setMyriadPro(groepEnSubSelectie);
        SchoolpraatBloggerModel.setMyriadPro(onderwerpTextView);
    }

    private void setListeners(){
        // Relies on setData having already obtained the handler; when loading was aborted, no
        // handler listener is attached.
        if (chatGesprekHandler != null){
            chatGesprekHandler.setHandlerListener(handlerListener);
        }
        if (onderwerp != null){
            onderwerp.addTextChangedListener(textWatcher);
        }
        setOnClickListener(onderwerpBijwerken, onderwerpBijwerkenClickListener);
    }
}
