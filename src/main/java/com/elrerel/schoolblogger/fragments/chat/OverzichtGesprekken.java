/*
 * Shows the chat conversations (ChatGesprek) of the current blogBeheerder's kind id in a list, and
 * opens OverzichtBerichten for a conversation that is tapped or named by a push message.
 * onActivityCreated handles any pending push, builds the handler and adapter in setData, then
 * wires listeners, requests data from the server and starts a 30 second polling loop.
 * chatGesprekIdToLoad is shared between handlePushMessage, setData and the GET_CHAT_GESPREKKEN
 * callback, so a pushed conversation opens as soon as the handler knows it. While resumed, a local
 * "PUSH_NOTIFICATION_RECEIVED" broadcast triggers another fetch. onDestroyView detaches and nulls
 * everything, so each callback first checks for null.
 */
package com.elrerel.schoolblogger.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import org.json.JSONObject;

public class OverzichtGesprekken extends SchoolpraatBloggerFragment {

    private OverzichtGesprekkenAdapter adapter;

    private LocalBroadcastManager broadcastManager;

    private ChatGesprekHandler chatGesprekHandler;

    /**
     * Conversation id taken from a "blog_chat" push; zero means none is pending.
     */
    private int chatGesprekIdToLoad;

    /**
     * Keeps register and unregister balanced across repeated onResume and onPause calls, because
     * LocalBroadcastManager would otherwise hold the receiver twice or fail to find it.
     */
    private boolean isReceiverRegistered;

    private ListView listView;

    /**
     * Reacts only to the GET_CHAT_GESPREKKEN action. On failure it shows the server's error. On
     * success it opens a pushed conversation now that the handler may hold it.
     */
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String errorMessage, boolean success, Object extraData) {

            if (action.equals("GET_CHAT_GESPREKKEN")) {

                if (!success) {
                    //Toon een foutboodschap
                    SchoolpraatBloggerModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(errorMessage);
                } else {

                    if (chatGesprekIdToLoad > 0) {
                        // Navigation is posted to the UI thread. The null check inside covers a
                        // view that was destroyed before the posted code ran, since onDestroyView
                        // nulls chatGesprekHandler.
                        runOnUiThread(() -> {

                            if (chatGesprekHandler == null) {
                                return;
                            }

                            BaseObject chatGesprek = chatGesprekHandler.getObjectByID(chatGesprekIdToLoad);

                            if (chatGesprek != null) {
                                Bundle data = new Bundle();
                                data.putInt("chat_gesprek_id", chatGesprek.getVeldid());
                                nextFragment(data, OverzichtBerichten.class);
                            }

                        });
                    }
                }

            }
        }

        @Override
        public void noInternetConnection(String action) {

            if (action.equals("GET_CHAT_GESPREKKEN")) {
                // The retry button reruns startCalls through retryPopupListener.
                SchoolpraatBloggerModel.makeAlertViewWithOkAndRetryButtons(DefaultValues.APP_TEXT_ID_NO_INTERNET, retryPopupListener);
            }
        }
    };

    private RetryPopupListener retryPopupListener = () -> startCalls();

    /**
     * Polling loop: fetches from the server, then reposts itself after 30000 ms only while
     * pollingAlowedToRun holds. It stops once onDestroyView nulls the handler or removes the
     * callback.
     */
    private Runnable chatGesprekkenRunnable = new Runnable() {

        @Override
        public void run() {

            if (chatGesprekHandler != null) {
                chatGesprekHandler.getDataFromTheServer(true);

                if (pollingAlowedToRun) {
                    SchoolpraatBloggerModel.postDelayed(this, 30000);
                }
            }

        }
    };

    /**
     * Opens the conversation at the tapped position, passing its veldid as "chat_gesprek_id".
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {

        if (adapter != null) {

            ChatGesprek chatGesprek = (ChatGesprek) adapter.getItem(position);

            if (chatGesprek != null) {
                Bundle data = new Bundle();
                data.putInt("chat_gesprek_id", chatGesprek.getVeldid());
                nextFragment(data, OverzichtBerichten.class);
            }

        }

    };

    /**
     * Registered only between onResume and onPause. Each push broadcast refetches the
     * conversations.
     */
    private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCalls();
        }
    };

    public OverzichtGesprekken() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before setData, so an id already stored by handlePushMessage is the one setData
        // checks for immediate navigation.
        showPushMessageIfavailable(true);

        setTopRightIcon(R.drawable.icon_nieuwbericht_header);

        if (rootView != null) {

            listView = (ListView) findViewById(R.id.fragmentChatGesprekkenOverzichtListView);

            // setData must come first, because setListeners, startCalls and startRunnable all do
            // nothing while chatGesprekHandler is null.
            setData();
            setListeners();
            startCalls();
            startRunnable();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_chat_gesprekken_overzicht, inflater, container);

    }

    /**
     * Removes the listener and the pending polling runnable before nulling fields, so no server
     * callback or delayed run reaches this fragment after its view is gone.
     */
    @Override
    public void onDestroyView() {

        if (chatGesprekHandler != null) {
            chatGesprekHandler.removeHandlerListener(handlerListener);
            chatGesprekHandler = null;
        }

        if (chatGesprekkenRunnable != null) {
            SchoolpraatBloggerModel.removeCallbacks(chatGesprekkenRunnable);
            chatGesprekkenRunnable = null;
        }

        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }

        listView = null;
        handlerListener = null;
        retryPopupListener = null;
        itemClickListener = null;
        broadcastManager = null;
        registrationBroadcastReceiver = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume. onPause runs before onDestroyView, so
        // broadcastManager is still set here.
        unregisterPushNotificationReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerPushNotificationReceiver();
    }

    @Override
    public void rightIconClick() {
        nextFragment(AanmakenSoortKeuze.class);
    }

    @Override
    protected boolean handlePushMessage(String module, String bericht, JSONObject moduleData) {

        // Returning true marks a "blog_chat" push as handled here. Any other module goes to the
        // superclass.
        if (module != null && module.equals("blog_chat")) {

            if (JSON.hasKey(moduleData, "id")) {
                this.chatGesprekIdToLoad = JSON.getIntFromJSONObject(moduleData, "id");
                // With an id, the conversation is not opened here. It opens in setData or after
                // the next successful fetch, once the handler can resolve the id.
                activity.setPushMessageShown(true);
            } else {
                showPushMessageIfavailable(false);
            }


            return true;
        }

        return super.handlePushMessage(module, bericht, moduleData);
    }

    private void registerPushNotificationReceiver() {

        if (isReceiverRegistered) {
            return;
        }

        // broadcastManager is only set by setData. If it is null, nothing registers and the flag
        // stays false, so onPause skips unregistering.
        if (broadcastManager != null) {
            broadcastManager.registerReceiver(registrationBroadcastReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterPushNotificationReceiver() {

        if (!isReceiverRegistered) {
            return;
        }

        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
            isReceiverRegistered = false;
        }
    }

    private void setData() {

        if (blogBeheerder != null) {
            chatGesprekHandler = Factory.getChatGesprekHandler(blogBeheerder.getKindid());
        }

        if (activity != null) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        }

        adapter = new OverzichtGesprekkenAdapter(blogBeheerder);

        if (chatGesprekHandler != null) {

            // If the pushed conversation is already cached, the fragment navigates straight away
            // and returns. In that case the adapter is neither filled nor attached to the list.
            if (chatGesprekIdToLoad > 0) {

                BaseObject chatGesprek = chatGesprekHandler.getObjectByID(chatGesprekIdToLoad);

                if (chatGesprek != null) {
                    Bundle data = new Bundle();
                    data.putInt("chat_gesprek_id", chatGesprek.getVeldid());
                    nextFragment(data, OverzichtBerichten.class);
                    return;
                }
            }

            // The adapter gets a sorted clone of the handler's objects and is registered with the
            // handler for data-changed updates.
            adapter.setObjects(chatGesprekHandler.getAllObjectsSortedCloned());

            adapter.setBaseHandlerDataChangedListener(chatGesprekHandler);
        }

        if (listView != null) {
            listView.setAdapter(adapter);
        }

    }

    private void setListeners() {

        if (chatGesprekHandler != null) {
            chatGesprekHandler.setHandlerListener(handlerListener);
        }

        if (listView != null) {
            listView.setOnItemClickListener(itemClickListener);
        }

    }

    private void startCalls() {
        if (chatGesprekHandler != null) {
            // The true argument is passed on every fetch path: the initial call, retry, push
            // broadcast and polling.
            chatGesprekHandler.getDataFromTheServer(true);
        }
    }

    private void startRunnable() {
        if (chatGesprekHandler != null) {
            // The first poll comes 30000 ms after the initial fetch in startCalls, not
            // immediately.
            SchoolpraatBloggerModel.postDelayed(chatGesprekkenRunnable, 30000);
        }
    }
}
