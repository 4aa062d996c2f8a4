/*
 * Keeps the group levels for one parent id and refreshes them with a GET_GROEPEN_NIVEAUS action
 * run through startCall. Its listener reacts only to that action, and only when the kindid matches
 * parentId. It stores the groepen_niveaus array from a successful reply, passes every matching
 * reply to handleActionDefaultWay, and reports a lost connection for that action alone.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.GroepNiveau;

import java.util.HashMap;

import org.json.JSONObject;

public class GroepNiveauHandler extends BaseHandler {

    /**************************
     * CONSTRUCTOR
     **************************/

    public GroepNiveauHandler(String kindNaam, int parent_id) {
        // The filter on kindid equal to parent_id ties this instance to one parent's levels.
        super(kindNaam, GroepNiveau.class, "veldid", " WHERE kindid = " + parent_id);
        this.parentId = parent_id;
    }

    /**************************
     * GET FROM SERVER
     **************************/

    @Override
    public void getDataFromTheServer(final boolean executeImmediately)
    {
        Runnable r = new Runnable() {
            public void run() {
                // The request data holds only the epoch value.
                CallCollector.addAction("GET_GROEPEN_NIVEAUS", getActionDataWithOnlyEpoch(), 5.0F, executeImmediately);
            }
        };

        startCall(r);
    }


    /**************************
     * OVERRIDES
     **************************/

    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notification, JSONObject jsonObject) { if (action.equals("GET_GROEPEN_NIVEAUS") && JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId) {

                if (isNotificationOK(notification)) {
                    parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(jsonObject, "groepen_niveaus", GroepNiveau.class);
                }

                // Runs whether or not the notification was OK, so the base class also sees
                // failures.
                handleActionDefaultWay(action, notification);
            }}
            @Override
            public void noInternetConnection(final String action, HashMap<String, Object> saveData) { if (action.equals("GET_GROEPEN_NIVEAUS")) {
                // AAN DE HAND VAN DE ACTION TYPES WORDT BEPAALD WAT ER BIJ NO-INTERNET-CONNECTION
                // MOET GEBEUREN

                actionNoInternetConnection(action);
            }}
        };
        super.setCallCollectorListener();
    }
}
