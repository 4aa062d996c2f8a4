/*
 * Loading screen that starts two server calls, OAuth client credentials and app texts, and opens
 * MainActivity once both have answered and push registration is known to have succeeded. Both
 * handlers report through one shared HandlerListener, which counts replies and failures. Push
 * success comes from a stored preference read in setData or from a local broadcast received while
 * the fragment is resumed. Every arrival ends in checkCallStatus, which acts only when two replies
 * are in and push is confirmed. If a call failed and no app texts are loaded, it shows a retry
 * alert whose listener restarts both calls with the counters reset.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.AppTekstenHandler;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolblogger.MainActivity;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerFragment;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class StandaardDataLaden extends SchoolpraatBloggerFragment
{
    /**
     * Tracks whether registrationBroadcastReceiver is registered, so repeated onResume/onPause
     * calls neither register it twice nor unregister it when it isn't registered.
     */
    private boolean isReceiverRegistered;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the stored preference in setData or by the broadcast; checkCallStatus waits on this
     * as well as on the reply count.
     */
    private boolean pushGelukt;

    private AppTekstenHandler appTekstenHandler;
    private OAuthHandler oAuthHandler;

    /**
     * Compared against numberOfCallsReceived and passed to CallCollector in startCalls; it matches
     * the two requests started there.
     */
    private final int numberOfCallsExpected = 2;
    private int numberOfCallsReceived;
    private int numberOfCallsUnsuccessful;

    private HandlerListener handlerListener = new HandlerListener()
    {
        @Override
        public void onActionCompleted(String action, String message, boolean success, Object object)
        {
            // Both handlers share this listener, so the action name filters out unrelated actions;
            // success and failure each count as one reply.
            if(action.equals("GET_APP_TEKSTEN") || action.equals("OAUTH_GET_CREDENTIALS"))
                checkCallStatus(success);
        }

        @Override
        public void noInternetConnection(String action)
        {
            // A missing connection counts as a received but failed call, so the retry alert can
            // still be reached.
            if(action.equals("GET_APP_TEKSTEN") || action.equals("OAUTH_GET_CREDENTIALS"))
                checkCallStatus(false);
        }
    };

    /**
     * startCalls resets both counters, so replies from the failed round don't count toward the new
     * one.
     */
    private RetryPopupListener retryPopupListener = this::startCalls;

    private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        { //Push registratie is gelukt.
            pushGelukt = true;
            checkCallStatus(); //Omdat er achteraf asynchroon controle is.
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Order matters: setData obtains the handlers that setListeners dereferences, and the
        // listeners must be attached before startCalls issues the requests.
        setData();
        setListeners();
        startCalls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_standaard_standaard_data_laden, inflater, container);
    }

    @Override
    public void onDestroyView()
    {
        // Detach before nulling so the handlers no longer call into this fragment once its view is
        // gone.
        if(oAuthHandler != null)
        {
            oAuthHandler.removeHandlerListener(handlerListener);
            oAuthHandler = null;
        }
        if(appTekstenHandler != null)
        {
            appTekstenHandler.removeHandlerListener(handlerListener);
            appTekstenHandler = null;
        }
        handlerListener = null;
        retryPopupListener = null;
        broadcastManager = null;
        registrationBroadcastReceiver = null;
        super.onDestroyView();
    }

    // Push notifications:
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterPushNotificationReceiver();
    }

    // Push notifications:
    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is only registered while resumed; a registration that succeeded before
        // setData is picked up from the preference in checkPushGelukt instead.
        registerPushNotificationReceiver();
    }

    private void checkPushGelukt()
    {
        if(!pushGelukt)
        {
            SharedPreferences sharedPreferences = SchoolpraatBloggerModel.getSharedPreferences();
            // True only if the key exists and holds true; with no preferences object pushGelukt
            // stays false and loading waits for the broadcast.
            if(sharedPreferences != null)
                pushGelukt = sharedPreferences.contains("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL") && sharedPreferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false);
        }
    }

    /**
     * synchronized because handler callbacks and the broadcast receiver both update the shared
     * counters and flag and may arrive on different threads.
     */
    private synchronized void checkCallStatus(boolean success)
    { //Als alle calls klaar zijn dan MainActicity starten
        numberOfCallsReceived++;
        if(!success)
            numberOfCallsUnsuccessful++;

        checkCallStatus();
    }

    private synchronized void checkCallStatus()
    {
        // Example: credentials succeed, texts fail, push already confirmed: received is 2 and
        // unsuccessful is 1, so the failure branch below is taken.
        if (numberOfCallsReceived >= numberOfCallsExpected && pushGelukt)
        {
            if(numberOfCallsUnsuccessful > 0)
            {
                // A failed round still proceeds if app texts are already loaded; only with none is
                // the retry alert shown.
                if(appTekstenHandler != null && appTekstenHandler.getNumberOfObject() > 0)
                    startMainActivity();
                else
                {
                    showPushMessageIfavailable(false);
                    SchoolpraatBloggerModel.makeAlertViewWithOkAndRetryButtons("Geen internet", "Er is op dit moment nog een internet verbinding nodig om de benodigde data op te halen", "", retryPopupListener);
                }
            }
            else
                startMainActivity();
        }
    }

    private void registerPushNotificationReceiver()
    {
        if(!isReceiverRegistered)
        {
            // Without an activity in setData there is no manager, so registration is skipped and
            // isReceiverRegistered stays false.
            if(broadcastManager != null)
            {
                broadcastManager.registerReceiver(registrationBroadcastReceiver, new IntentFilter("PUSH_NOTIFICATION_REGISTRATION_COMPLETE"));
                isReceiverRegistered = true;
            }
        }
    }

    private void unregisterPushNotificationReceiver() {
        if(isReceiverRegistered)
        {
            if(broadcastManager != null)
            {
                broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
                isReceiverRegistered = false;
            }
        }
    }

    private void setData()
    {
        if(activity != null)
            broadcastManager = LocalBroadcastManager.getInstance(activity);

        oAuthHandler = Factory.getoAuthHandler();
        appTekstenHandler = Factory.getAppTekstenHandler();

        checkPushGelukt();
    }

    private void setListeners()
    {
        oAuthHandler.setHandlerListener(handlerListener);
        appTekstenHandler.setHandlerListener(handlerListener);
    }

    private void startCalls()
    {
        numberOfCallsReceived = 0;
        numberOfCallsUnsuccessful = 0;

        // Configured before the two requests are issued one after the other.
        CallCollector.setExecuteImmediatlyAfterNumberOfActions(numberOfCallsExpected);
        oAuthHandler.getClientCredentialsFromTheServer();
        appTekstenHandler.getDataFromTheServer(false);
    }

    private void startMainActivity()
    {
        // Guards against the fragment no longer being attached when the last reply arrives.
        if(activity != null)
            startActivity(new Intent(activity, MainActivity.class));
    }
}
