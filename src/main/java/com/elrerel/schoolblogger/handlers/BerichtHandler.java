/*
 * Keeps one parent's Bericht objects in step with the server by queuing CallCollector actions and
 * applying the replies in a shared listener. Loading queues BERICHTEN_GET, and parseBerichten adds
 * or updates each returned bericht, hands its mediaitem to the media handler for that ID, then
 * drops local objects whose IDs are missing from valideids. Saving queues
 * BERICHTEN_BERICHT_OPSLAAN. The reply stores the server veldid, re-points the media and file
 * handlers to the bericht's ID, and makes them send their pending items. With no connection, a
 * save goes back on the sync-needed queue under parentId so it can be replayed.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BerichtHandler extends BaseHandler {

    /**
     * Held only through its getter and setter, and cleared in instanceWillBeTerminated.
     */
    private Bericht actiefNieuwBericht;

    public BerichtHandler(String tableName, int kindid) {
        // A kindid of 0 gives an empty filter, so every row of the table is loaded. Any other
        // value loads only that kindid's rows.
        super(tableName, Bericht.class, "veldid", (kindid == 0 ? "" : " WHERE kindid = "+ kindid));
        this.parentId = kindid;
    }

    public void addBerichtToSyncNeeded(Bericht bericht) {
        if (bericht != null) {
            // Registers the bericht under the method name createOrUpdateBerichtOnServer with
            // parentId, so the save can be replayed later. A null bericht is ignored.
            syncNeeded(bericht, "createOrUpdateBerichtOnServer", parentId);
        }
    }

    /**
     * Builds a blank bericht for this parent with a fresh app ID, the current date, and the
     * op_internet and no resource strings as status and push setting. It is not added to the
     * handler's objects.
     */
    public Bericht createNewBericht() {
        Bericht result = new Bericht();
        result.setKindid(this.parentId);
        // The random app ID identifies the bericht until the server assigns a veldid. The save
        // reply and the child handlers rely on it.
        result.setAppId(SchoolpraatBloggerModel.getRandomUniqeID());
        result.setTitel("");
        result.setArtikel("");
        result.setGroepen("");
        result.setStatus(SchoolpraatBloggerModel.getStringFromResources(R.string.op_internet));
        result.setPushversturen(SchoolpraatBloggerModel.getStringFromResources(R.string.no));
        result.setDate(GregorianCalendar.getInstance().getTime());
        return result;
    }

    public void createOrUpdateBerichtOnServer(Bericht bericht) {
        if (bericht != null) {
            // The object is marked and added to the handler before the action is queued, so the
            // reply or an offline callback can look it up again.
            bericht.setServerSyncNeeded(true);
            addObject(bericht);
            HashMap<String, Object> map = new HashMap<String, Object>(12);
            map.put("veldid", bericht.getVeldid());
            map.put("appid", bericht.getAppId());
            map.put("groep", bericht.getGroepen());
            map.put("status", bericht.getStatus());
            map.put("datum", bericht.getDatum());
            map.put("tijdstip", bericht.getTijdstip());
            map.put("titel", bericht.getTitel());
            map.put("artikel", bericht.getArtikel());
            map.put("dagdeel", bericht.getDagdeel());
            map.put("later_versturen", bericht.getLater_versturen());
            // The pushversturen key is sent only when push is on. Otherwise the key is left out of
            // the map rather than sent as empty.
            if (bericht.isPushVersturen()) {
                map.put("pushversturen", "j");
            }
            map.put("pushgeluid", bericht.getVerstuur_push_met_geluid());
            CallCollector.addAction("BERICHTEN_BERICHT_OPSLAAN", map);
        }
    }

    /**
     * A bericht already on the server is only queued for deletion with its veldid and parentId,
     * and it is removed when the BERICHTEN_DELETE reply arrives. A bericht that exists only
     * locally is removed at once.
     */
    public void deleteObjectFromTheServer(final Bericht bericht) {
        if (bericht != null) {
            if (bericht.isOnServer()) {
                startCall(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> map = new HashMap<String, Object>(2);
                        map.put("veldid", bericht.getVeldid());
                        map.put("kindid", parentId);
                        CallCollector.addAction("BERICHTEN_DELETE", map);
                    }
                });
            }
            else {
                removeObject(bericht, true);
            }
        }
    }

    public Bericht getActiefNieuwBericht() {
        return actiefNieuwBericht;
    }

    /**
     * Returns null when blogBeheerder is null or has no groups for the module. Otherwise it
     * returns the visible berichten sorted by their natural order. The list holds the handler's
     * own objects, not copies.
     */
    public List<BaseObject> getAllObjectsSortedClonedViaBlogBeheerder(BlogBeheerder blogBeheerder, String module) {
        if (blogBeheerder != null) {
            String groepenVoorModuleAppid = blogBeheerder.getGroepenVoorModule(module);
            if (groepenVoorModuleAppid == null || groepenVoorModuleAppid.isEmpty()) {
                return null;
            }
            List<BaseObject> result = new ArrayList<BaseObject>(getNumberOfObject());
            // The group app IDs are joined with @, so "a1@b2" yields ["a1", "b2"]. A string made
            // only of @ characters, such as "@@", splits to an empty array.
            String[] groepenappid = groepenVoorModuleAppid.split("@");

            if (groepenappid.length > 0) {
                // objects is read under syncObjectObjects, the lock the other handler methods in
                // this document also take.
                synchronized (syncObjectObjects) {
                    for (BaseObject object : objects.values()) {
                        Bericht bericht = (Bericht) object;
                        if (bericht.isBerichtZichtbaar(groepenappid)) {
                            result.add(object);
                        }
                    }
                }
            }

            Collections.sort(result);
            return result;
        }
        return null;
    }

    @Override
    public void getDataFromTheServer(final boolean executeImmediately) {
        startCall(new Runnable() {
            @Override
            public void run() {
                // Only the epoch is sent, through getActionDataWithOnlyEpoch. The kindid check in
                // the listener then depends on the server's reply.
                CallCollector.addAction("BERICHTEN_GET", getActionDataWithOnlyEpoch(), 5.0F, executeImmediately);
            }
        });
    }

    @Override
    public void instanceWillBeTerminated() {
        // The local reference is cleared before the base class tears down the instance.
        actiefNieuwBericht = null;
        super.instanceWillBeTerminated();
    }

    /**
     * Returns true if any object in this handler still has a pending server sync. The groep plays
     * no part in the check.
     */
    public boolean isServerSyncNeededForGroep() {
        synchronized (syncObjectObjects) {
            for (BaseObject object : objects.values()) {
                if (object.isServerSyncNeeded()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void removeBerichtSyncNeeded(Bericht bericht) {
        if (bericht != null) {
            removeSyncNeeded(bericht, "createOrUpdateBerichtOnServer");
        }
    }

    public void setActiefNieuwBericht(Bericht bericht) {
        this.actiefNieuwBericht = bericht;
    }

    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notificationID, JSONObject data) {
                if (action.equals("BERICHTEN_GET")) {
                    // A reply whose kindid is missing or differs from parentId is skipped
                    // completely, including handleActionDefaultWay.
                    if (JSON.hasKey(data,"kindid") && JSON.getIntFromJSONObject(data,"kindid") == parentId) {
                        if (isNotificationOK(notificationID)) {
                            parseBerichten(data);
                        }
                        // The default handling runs whether or not the notification was OK.
                        handleActionDefaultWay(action, notificationID);
                    }
                }
                else if (action.equals("BERICHTEN_DELETE")) {
                    if (JSON.hasKey(data,"kindid") && JSON.getIntFromJSONObject(data,"kindid") == parentId) {
                        if (isNotificationOK(notificationID)) {
                            removeObjectByID(JSON.getIntFromJSONObject(data,"veldid"));
                        }
                        handleActionDefaultWay(action, notificationID);
                    }
                }
                else if (action.equals("BERICHTEN_DELETE")) {
                    if (isNotificationOK(notificationID)) {
                        removeObjectByID(JSON.getIntFromJSONObject(data,"veldid"));
                    }
                    handleActionDefaultWay(action, notificationID);
                }
                else if (action.equals("BERICHTEN_BERICHT_OPSLAAN")) {
                    // Save replies are not filtered by kindid. The object is found from the reply
                    // data through getObjectViaServerData.
                    if (isNotificationOK(notificationID)) {
                        Bericht bericht = (Bericht) getObjectViaServerData(data);

                        if (bericht != null) {
                            removeBerichtSyncNeeded(bericht);

                            // The veldid from the server replaces the local one before the child
                            // handlers are looked up, since the branch below tests it.
                            bericht.setVeldid(JSON.getIntFromJSONObject(data,"veldid"));
                            bericht.setServerSyncNeeded(false);

                            //tell the bericht media that the parid is changed or being set
                            BerichtMediaItemHandler berichtMediaItemHandler;
                            BerichtBestandItemHandler berichtBestandItemHandler;
                            // When the bericht now has a veldid and an app ID, the child handlers
                            // kept under the app ID get the bericht's ID as their new kindid.
                            // Otherwise the handlers are fetched by veldid.
                            if (bericht.getVeldid() > 0 && (bericht.getAppId() != null && !bericht.getAppId().isEmpty())) {
                                berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(bericht.getAppId());
                                berichtMediaItemHandler.setKindid(bericht.getID());
                                berichtBestandItemHandler = Factory.getBerichtBestandItemHandler(bericht.getAppId());
                                berichtBestandItemHandler.setKindid(bericht.getID());
                            }
                            else {
                                berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(bericht.getVeldid());
                                berichtBestandItemHandler = Factory.getBerichtBestandItemHandler(bericht.getVeldid());
                            }
                            // Pending media and file items are sent now. Media items with a kindid
                            // of 0 or less are not sent by createOrUpdateBerichtMediaItemOnServer,
                            // so this call has to come after setKindid.
                            berichtMediaItemHandler.syncNeededItems();
                            berichtBestandItemHandler.syncNeededItems();

                            updateObjectFromAppIdToVeldIdIfNeeded(bericht);
                            bericht.saveDataToDatabase();
                        }
                    }
                    handleActionDefaultWay(action, notificationID);
                }
            }

            @Override
            public void noInternetConnection(String action, HashMap<String, Object> data) {
                if (action.equals("BERICHTEN_GET")) {
                    actionNoInternetConnection(action);
                }
                else if (action.equals("BERICHTEN_DELETE")) {
                    actionNoInternetConnection(action);
                }
                else if (action.equals("BERICHTEN_BERICHT_OPSLAAN")) {
                    // An offline save puts the bericht back in the sync-needed list so it can be
                    // sent later.
                    Bericht bericht = (Bericht) getObjectViaDataSet(data);
                    if (bericht != null) {
                        addBerichtToSyncNeeded(bericht);
                    }
                    actionNoInternetConnection(action);
                }
            }
        };

        super.setCallCollectorListener();
    }

    /**
     * For each entry in berichten, the object is looked up by veldid. A new one is built from the
     * JSON and added, and an existing one is updated and saved to the database. A pushverstuurd
     * value of "j" becomes the yes resource string, and any other value becomes the no string.
     */
    private void parseBerichten(JSONObject data) {
        if (data != null) {
            String nostring = SchoolpraatBloggerModel.getStringFromResources(R.string.no);
            String yesstring = SchoolpraatBloggerModel.getStringFromResources(R.string.yes);

            JSONArray berichtenArray = JSON.getJSONArrayFromData(data, "berichten");
            int count =  berichtenArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject berichtData = JSON.getJSONObjectFromJSONArray(berichtenArray, i);
                int berichtID = JSON.getIntFromJSONObject(berichtData, "veldid");
                Bericht bericht = (Bericht) getObjectByID(berichtID);

                if (bericht == null) {
                    Bericht nieuwBericht = new Bericht(berichtData);
                    String pushverstuurdString = JSON.getStringFromJSONObject(berichtData, "pushverstuurd");
                    nieuwBericht.setPushversturen((pushverstuurdString.equals("j") ? yesstring : nostring));
                    addObject(nieuwBericht);
                }
                else {
                    bericht.updateObjectWithJSONObject(berichtData);
                    String pushverstuurdString = JSON.getStringFromJSONObject(berichtData, "pushverstuurd");
                    bericht.setPushversturen((pushverstuurdString.equals("j") ? yesstring : nostring));
                    bericht.saveDataToDatabase();
                }
                // The media handler is fetched by the server veldid, and the entry's mediaitem
                // object is parsed into it.
                BerichtMediaItemHandler berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(berichtID);
                berichtMediaItemHandler.parseMediaItem(JSON.getJSONObjectFromData(berichtData, "mediaitem"));
            }
            // Local berichten whose IDs are not listed in valideids are removed after all entries
            // have been processed.
            removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(data, "valideids"));
        }
    }
}
