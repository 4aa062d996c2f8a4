/*
 * Holds the groups for one parent id, refreshes them through a queued GROEPEN_GET action, and
 * offers two lookups. Each lookup turns a string of group ids into a sorted list of the group
 * objects this handler holds. getAllObjectsSortedClonedViaBlogBeheerder takes its ids from the
 * blog manager's "@"-separated list for a module; getGekozenGroepen takes them from a
 * comma-separated list. The listener ignores responses for other parent ids and reports success or
 * failure of the refresh to the base class.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.Groep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroepHandler extends BaseHandler {

    /**************************
     * CONSTRUCTOR
     **************************/

    public GroepHandler(String kindNaam, int parent_id) {
        // The filter on kindid equal to parent_id limits this instance to one parent's groups;
        // "veldid" is the id used for lookups.
        super(kindNaam, Groep.class, "veldid", " WHERE kindid = " + parent_id);
        this.parentId = parent_id;
    }

    /**************************
     * GET FROM SERVER
     **************************/

    @Override
    public void getDataFromTheServer(final boolean executeImmediately)
    {
        // Wrapped in a Runnable for startCall. The request carries only the epoch data, plus 5.0F
        // and the immediate flag passed through to CallCollector.
        Runnable r = new Runnable() {
            public void run() {
                CallCollector.addAction("GROEPEN_GET", getActionDataWithOnlyEpoch(), 5.0F, executeImmediately);
            }
        };

        startCall(r);
    }


    /**************************
     * DATA
     **************************/

    public List<BaseObject> getAllObjectsSortedClonedViaBlogBeheerder(BlogBeheerder blogBeheerder, String module) {
        // Defaults min_1_allowedAndShow to true, so a "-1" entry is kept as an id.
        return getAllObjectsSortedClonedViaBlogBeheerder(blogBeheerder, true, module);
    }

    /**
     * Returns null when blogBeheerder is null or has no groups for the module. It returns an empty
     * list when ids are given but none of them match a held group.
     */
    public List<BaseObject> getAllObjectsSortedClonedViaBlogBeheerder(BlogBeheerder blogBeheerder, boolean min_1_allowedAndShow, String module) {
        if (blogBeheerder != null) {
            String beheerdeGroepenIds = blogBeheerder.getGroepenVoorModule(module);
            if (beheerdeGroepenIds != null && !beheerdeGroepenIds.isEmpty()) {
                // For example, "3@-1@x@7" gives [3, -1, 7] when min_1_allowedAndShow is true and
                // [3, 7] when it is false. "x" is dropped by the NumberFormatException catch, and
                // empty pieces are skipped.
                String[] groepenId_A = beheerdeGroepenIds.split("@");
                ArrayList<Integer> groepenArrayList = new ArrayList<>(groepenId_A.length);
                for (String groepIDString : groepenId_A) {
                    if (groepIDString != null && !groepIDString.isEmpty() && (min_1_allowedAndShow || !groepIDString.equals("-1"))) {
                        try {
                            groepenArrayList.add(Integer.parseInt(groepIDString));
                        } catch (NumberFormatException nfe) {}
                    }
                }

                List<BaseObject> objectsInGroepenArrayList = new ArrayList<>(groepenArrayList.size());

                synchronized (syncObjectObjects) {
                    for (BaseObject object : objects.values()) {
                        // Each held object is checked once, so a repeated id in the string does
                        // not add the same group twice.
                        if (groepenArrayList.contains(object.getVeldid())) {
                            objectsInGroepenArrayList.add(object);
                        }
                    }
                }

                // DAARNA SORTEREN.
                Collections.sort(objectsInGroepenArrayList);

                // The list holds the handler's own group objects, sorted by BaseObject's natural
                // order.
                return objectsInGroepenArrayList;
            }
        }
        return null;
    }

    public ArrayList<BaseObject> getGekozenGroepen(String gekozenGroepenIds) {
        if (gekozenGroepenIds != null && !gekozenGroepenIds.isEmpty()) {
            // Ids here are separated by commas, not "@". Unparseable ids and ids not held are
            // skipped, and a repeated id adds the same object again: "4,x,4" yields group 4 twice
            // if it is held.
            String[] groepenId_A = gekozenGroepenIds.split(",");
            // A string made only of commas splits into an empty array, which ends in the null
            // return below.
            if (groepenId_A.length > 0) {
                ArrayList<BaseObject> groepen = new ArrayList<>(groepenId_A.length);

                BaseObject groep_bo = null;
                for (String groepIDString : groepenId_A) {
                    try {
                        groep_bo = getObjectByID(Integer.parseInt(groepIDString));
                        if (groep_bo != null)
                        {
                            groepen.add(groep_bo);
                        }
                    } catch (NumberFormatException nfe) {}
                }

                // DAARNA SORTEREN.
                Collections.sort(groepen);

                return groepen;
            }
        }

        return null;
    }

    /**************************
     * OVERRIDES
     **************************/

    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notification, JSONObject jsonObject) {
                // STEEDS EERST CHECKEN OF DEZE NOTIFICATION VOOR DEZE INSTANCE BEDOELD IS
                if (JSON.hasKey(jsonObject, "kindid") && JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId)
                {
                    // GROEPEN_GET is the only action handled. Success and failure go straight to
                    // actionCompletedSuccesfully or actionCompletedFailure instead of
                    // handleActionDefaultWay.
                    if (action.equals("GROEPEN_GET")) {
                        if (isNotificationOK(notification)) {
                            parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(jsonObject, "groepen", Groep.class);

                            actionCompletedSuccesfully(action, notification);
                        } else {
                            actionCompletedFailure(action, notification);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection(final String action, HashMap<String, Object> saveData) {
                // AAN DE HAND VAN DE ACTION TYPES WORDT BEPAALD WAT ER BIJ NO-INTERNET-CONNECTION
                // MOET GEBEUREN

                if (action.equals("GROEPEN_GET")) {
                    actionNoInternetConnection(action);
                }
            }
        };
        super.setCallCollectorListener();
    }
}
