/*
 * Requests the app texts from the server and stores them. getDataFromTheServer queues the
 * GET_APP_TEKSTEN action through CallCollector. The listener built in setCallCollectorListener
 * then receives the response, parses the "teksten" array of the action data into AppTekst records
 * for the database and for objects, and reports success, failure or a missing connection. It
 * reacts only to this action, so responses for other actions are ignored here.
 */
package com.elrerel.defaultClasses;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.listeners.CallCollectorListener;

import java.util.HashMap;

import org.json.JSONObject;

public class AppTekstenHandler extends BaseHandler {
    
    public AppTekstenHandler(String handlerKey) {
        super(handlerKey, AppTekst.class, "veldid");
    }
    
    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String actie, String status, JSONObject data) {
                if (actie.equals("GET_APP_TEKSTEN")) {
                    // Any status other than "ok" counts as a failure, and nothing is saved.
                    if (status.equals("ok")) {
                        // Save the object
                        parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(data, "teksten", AppTekst.class);
                        
                        // Push the changes to the UI
                        actionCompletedSuccesfully(actie, status);
                    }
                    else {
                        actionCompletedFailure(actie, status);
                    }
                }
            }
            
            @Override
            public void noInternetConnection(String actie, HashMap<String, Object> actionDataObject) {
                if (actie.equals("GET_APP_TEKSTEN")) {
                    // Only this action is reported as lacking a connection; other actions pass
                    // through without notice.
                    actionNoInternetConnection(actie);
                }
            }
        };
        super.setCallCollectorListener();
    }
    
    @Override
    public void getDataFromTheServer(final boolean executeImmediately) {
        startCall(new Runnable() {
            @Override
            public void run() {
                // The action data holds only the epoch; the flag from the caller decides whether
                // the call is sent at once.
                CallCollector.addAction("GET_APP_TEKSTEN", getActionDataWithOnlyEpoch(), 5.0F, executeImmediately, false);
            }
        });
    }
}
