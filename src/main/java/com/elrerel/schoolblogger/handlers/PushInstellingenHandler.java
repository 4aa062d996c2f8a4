/*
 * Keeps the push settings for one parent id. updatePushInstellingOpDeServer queues a
 * create-or-update action with the given fields. The listener then finds the matching setting from
 * the server reply, copies the returned values onto it and saves it. parseInstellingen merges a
 * list of settings into the handler and then removes any setting whose id is not in a second list
 * of ids to keep.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.PushInstelling;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushInstellingenHandler extends BaseHandler {

    /**************************
     * CONSTRUCTOR
     **************************/

    public PushInstellingenHandler(String kindNaam, int parent_id) {
        // The filter on kindid equal to parent_id ties this instance to one parent's settings.
        super(kindNaam, PushInstelling.class, "veldid", " WHERE kindid = " + parent_id);
        this.parentId = parent_id;
    }

    /**************************
     * DATA
     **************************/

    public void updatePushInstellingOpDeServer(int veldid, String actief, int vanaf_tijdstip, int tot_tijdstip, int dag_nummer) {
        // The local setting is not changed here; its fields change only when the server's reply is
        // applied. The times and the day number are sent as given, without range checks.
        HashMap<String, Object> data = new HashMap<>(5);
        data.put("veldid", veldid);
        data.put("actief", actief);
        data.put("vanaf_tijdstip", vanaf_tijdstip);
        data.put("tot_tijdstip", tot_tijdstip);
        data.put("dag_nummer", dag_nummer);

        CallCollector.addAction("CREATE_OR_UPDATE_PUSH_INSTELLING", data);
    }

    /**************************
     * OVERRIDES
     **************************/

    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notification, JSONObject jsonObject) { if (action.equals("CREATE_OR_UPDATE_PUSH_INSTELLING")) {

                if (isNotificationOK(notification)) {
                    // If no setting is found for the reply data, nothing is copied and only the
                    // default handling runs.
                    PushInstelling pushInstelling = (PushInstelling) getObjectViaServerData(jsonObject);
                    if (pushInstelling != null) {
                        // Values are taken from the server's reply, not from the values that were
                        // sent.
                        pushInstelling.setActief(JSON.getStringFromJSONObject(jsonObject, "actief"));
                        pushInstelling.setVanaf_tijdstip(JSON.getIntFromJSONObject(jsonObject, "vanaf_tijdstip"));
                        pushInstelling.setTot_tijdstip(JSON.getIntFromJSONObject(jsonObject, "tot_tijdstip"));
                        pushInstelling.setDag_nummer(JSON.getIntFromJSONObject(jsonObject, "dag_nummer"));
                        pushInstelling.saveDataToDatabase();
                    }
                }
                // Runs whatever the notification says, so the base class also sees failures.
                handleActionDefaultWay(action, notification);
            }}
            @Override
            public void noInternetConnection(final String action, HashMap<String, Object> saveData) { if (action.equals("CREATE_OR_UPDATE_PUSH_INSTELLING")) {
                // AAN DE HAND VAN DE ACTION TYPES WORDT BEPAALD WAT ER BIJ NO-INTERNET-CONNECTION
                // MOET GEBEUREN

                actionNoInternetConnection(action);
            }}
        };
        super.setCallCollectorListener();
    }

    /**************************
     * PRIVATE FUNCTIONS
     **************************/


    /**
     * Maakt nieuwe instellingen aan of werkt bestaande bij, en verwijdert daarna
     * de instellingen waarvan het ID niet in aanwezigeVeldIds staat.
     *
     * @param instellingen JSONArray met de instellingen als JSONObjects
     * @param aanwezigeVeldIds JSONArray met de IDs die moeten worden behouden
     */
    public void parseInstellingen(JSONArray instellingen, JSONArray aanwezigeVeldIds) {
        // A null or empty instellingen array skips both the merge and the removal, so an empty
        // list never clears the existing settings.
        if (instellingen != null && instellingen.length() > 0) {
            PushInstelling instelling = null;
            JSONObject object = null;
            int pushInstellingenSize = instellingen.length();

            for (int i = 0; i < pushInstellingenSize; i++) {
                object = JSON.getJSONObjectFromJSONArray(instellingen, i);
                if (object != null) {
                    // Upsert by veldid: an unknown id becomes a new setting added to the handler,
                    // and a known one is updated in place and saved.
                    instelling = (PushInstelling) getObjectByID(JSON.getIntFromJSONObject(object, "veldid"));
                    if (instelling == null) {
                        instelling = new PushInstelling(object);
                        addObject(instelling);
                    } else {
                        instelling.updateObjectWithJSONObject(object);
                        instelling.saveDataToDatabase();
                    }
                }
            }
            // Runs after the loop, so a setting just added above is removed again unless its id is
            // in aanwezigeVeldIds.
            removeObjectsWhereIDsNotInProvidedArray(aanwezigeVeldIds);
        }
    }
}
