/*
 * Manages the media items of one bericht. The parent is identified by the server kindid or, before
 * the bericht has one, by its app ID, and each item is a photo or a video synced through
 * CallCollector and UploadHandler. An item's volgorde orders it, and a volgorde of -1 marks the
 * main photo. hoogsteVolgorde tracks the highest volgorde held, where -2 means the handler has no
 * items. Saves are held back while kindid is 0 or less. setKindid gives the items their parent's
 * server ID and re-keys the handler, and syncNeededItems then sends every pending item.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class BerichtMediaItemHandler extends BaseHandler {

    /**
     * Is -2 when there are no objects, -1 when only the main photo exists, and otherwise the
     * largest volgorde. Each new item and each item moved off the main-photo slot increases it.
     */
    private int hoogsteVolgorde;

    public BerichtMediaItemHandler(String tableName, int kindid) {
        // The value is recomputed from the objects loaded by the base constructor.
        super(tableName, BerichtMediaItem.class, "veldid", " WHERE kindid = "+ kindid);
        this.parentId = kindid;
        setHoogsteVolgorde();
    }

    public BerichtMediaItemHandler(String tableName, String kindAppId) {
        // The handler is keyed by the parent's app ID, and parentId is not set by this
        // constructor.
        super(tableName, BerichtMediaItem.class, "veldid", " WHERE kindAppId = '"+ kindAppId + "'");
        this.parentAppId = kindAppId;
        setHoogsteVolgorde();
    }

    public void addBerichtMediaItemToSyncNeeded(BerichtMediaItem berichtMediaItem) {
        if (berichtMediaItem != null) {
            syncNeeded(berichtMediaItem, "createOrUpdateBerichtMediaItemOnServer", this.parentId);
        }
    }

    public void removeBerichtMediaItemSyncNeeded(BerichtMediaItem berichtMediaItem) {
        if (berichtMediaItem != null) {
            removeSyncNeeded(berichtMediaItem, "createOrUpdateBerichtMediaItemOnServer");
        }
    }

    public BerichtMediaItem createNewBerichtMediaItemVoorAfbeelding(String afbeeldingapp) {
        BerichtMediaItem result = createNewBerichtMediaItem();
        result.setSoort(DefaultValues.BERICHT_MEDIA_ITEM_SOORT_FOTO);
        result.setAfbeeldingApp(afbeeldingapp);
        // A photo item is added to the handler at once, while the video variant below returns an
        // item that has not been added.
        addObject(result);
        return result;
    }

    public BerichtMediaItem createNewBerichtMediaItemVoorVideo() {
        BerichtMediaItem result = createNewBerichtMediaItem();
        result.setSoort(DefaultValues.BERICHT_MEDIA_ITEM_SOORT_VIDEO);
        return result;
    }

    public void createOrUpdateBerichtMediaItemOnServer(BerichtMediaItem berichtMediaItem) {
        if (berichtMediaItem != null) {
            // The item is marked before the kindid check, so an item with no parent kindid stays
            // pending.
            berichtMediaItem.setServerSyncNeeded(true);
            // While the parent has no server kindid, nothing is sent and the action is reported as
            // completed with "ok". The item is sent later by syncNeededItems after setKindid.
            if (berichtMediaItem.getKindid() > 0) {
                HashMap<String, Object> map = new HashMap<String, Object>(7);
                map.put("veldid", berichtMediaItem.getVeldid());
                map.put("kindid", berichtMediaItem.getKindid());
                map.put("appid", berichtMediaItem.getAppId());
                map.put("volgorde", berichtMediaItem.getVolgorde());
                map.put("titel", berichtMediaItem.getTitel());
                map.put("soort", berichtMediaItem.getSoort());
                map.put("videourl", berichtMediaItem.getVideourl());
                // The key is always present, as "" or as "j" when the image is to be deleted.
                map.put("afbeeldingverwijderen", "");
                if (berichtMediaItem.isAfbeeldingVerwijderen()) {
                    map.put("afbeeldingverwijderen", "j");
                }

                // When a file upload is needed, the same map and action name go with the file
                // through Upload, so the upload carries the save itself. Otherwise a plain action
                // is queued.
                if (berichtMediaItem.isUploadNodig()) {
                    UploadHandler.uploadFile(new Upload(berichtMediaItem.getAfbeeldingApp(), "uploadData", "BERICHTEN_MEDIA_OPSLAAN", map,berichtMediaItem.getAfbeeldingApp(),berichtMediaItem));
                }
                else {
                    CallCollector.addAction("BERICHTEN_MEDIA_OPSLAAN", map);
                }
            }
            else {
                actionCompletedSuccesfully("BERICHTEN_MEDIA_OPSLAAN", "ok");
            }
        }
    }

    public void deleteObjectFromTheServer(BerichtMediaItem berichtMediaItem) {
        if (berichtMediaItem != null) {
            // A server-side item is only queued for deletion with its own kindid and is removed
            // when the reply arrives. A local-only item is removed at once.
            if (berichtMediaItem.isOnServer()) {
                HashMap<String, Object> map = new HashMap<String, Object>(2);
                map.put("veldid", berichtMediaItem.getVeldid());
                map.put("kindid", berichtMediaItem.getKindid());
                CallCollector.addAction("BERICHTEN_MEDIA_DELETE", map);
            }
            else {
                removeObject(berichtMediaItem, true);
            }
        }
    }

    @Override
    public void getDataFromTheServer(final boolean executeImmediately) {
        startCall(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<String, Object>(2);
                map.put("kindid", parentId);
                // The highest epoch held is sent along with parentId.
                map.put("epoch", getHighestEpoch());
                CallCollector.addAction("BERICHTEN_MEDIA_GET", map, 5.0F, executeImmediately);
            }
        });
    }

    public BerichtMediaItem getHoofdfoto() {
        Collection<BaseObject> collection;
        synchronized (syncObjectObjects) {
            // The values are copied under the lock and then scanned outside it. The first item
            // with volgorde -1 is returned, or null if there is none.
            collection = new ArrayList<BaseObject>(objects.values());
        }
        for (BaseObject object : collection) {
            BerichtMediaItem berichtMediaItem = (BerichtMediaItem) object;
            if (berichtMediaItem.getVolgorde() == -1) {
                return berichtMediaItem;
            }
        }
        return null;
    }

    public void parseMediaItem(JSONObject data) {
        if (data != null) {
            // An existing item is updated and saved to the database, and an unknown veldid
            // produces a new object.
            BerichtMediaItem berichtMediaItem = (BerichtMediaItem) getObjectByID(JSON.getIntFromJSONObject(data,"veldid"));
            if (berichtMediaItem == null) {
                addObject(new BerichtMediaItem(data));
            }
            else {
                berichtMediaItem.updateObjectWithJSONObject(data);
                berichtMediaItem.saveDataToDatabase();
            }
        }
    }

    /**
     * With set true, the target gets -1 and the current main photo takes the target's old
     * volgorde. For example, a target at 3 becomes -1 and the old main photo becomes 3. With set
     * false, the target moves to hoogsteVolgorde + 1. Each changed item is marked as needing sync,
     * but nothing is sent from here.
     */
    public void setHoofdFoto(BerichtMediaItem berichtMediaItem, boolean set) {
        if (berichtMediaItem != null) {
            int vorigeVolgorde = berichtMediaItem.getVolgorde();
            synchronized (syncObjectObjects) {
                for (BaseObject object : getAllObjectsSorted()) {
                    if (object.equalsBaseObject(berichtMediaItem)) {
                        if (set) {
                            ((BerichtMediaItem) object).setVolgorde(-1);
                        } else {
                            hoogsteVolgorde = hoogsteVolgorde + 1;
                            ((BerichtMediaItem) object).setVolgorde(hoogsteVolgorde);
                        }
                        object.setServerSyncNeeded(true);
                    }
                    else if (((BerichtMediaItem) object).getVolgorde() == -1 && set) {
                        // If the target already was -1, swapping would leave two main photos, so
                        // the other -1 item is moved to a new highest volgorde instead.
                        if (vorigeVolgorde == -1) {
                            hoogsteVolgorde = hoogsteVolgorde + 1;
                            ((BerichtMediaItem) object).setVolgorde(hoogsteVolgorde);
                        }
                        else {
                            ((BerichtMediaItem) object).setVolgorde(vorigeVolgorde);
                        }
                        object.setServerSyncNeeded(true);
                    }
                }
            }
        }
    }

    public void setKindid(int kindid) {
        // Clearing parentAppId makes createNewBerichtMediaItem set the numeric kindid on items
        // created after this call.
        this.parentId = kindid;
        this.parentAppId = "";
        updateObjectsWithKindid(kindid);
        // The handler is re-registered under a key derived from the new kindid, so later lookups
        // by ID find it.
        changeHandlerKey(getNewChildHandlerKey(kindid));
    }

    public void syncNeededItems() {
        synchronized (syncObjectObjects) {
            for (BaseObject object : objects.values()) {
                if (object.isServerSyncNeeded()) {
                    // Runs under the lock for each pending item. Items still without a kindid are
                    // only marked, not sent.
                    createOrUpdateBerichtMediaItemOnServer((BerichtMediaItem) object);
                }
            }
        }
    }


    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notificationID, JSONObject data) {
                if (action.equals("BERICHTEN_MEDIA_GET")) {
                    if (JSON.getIntFromJSONObject(data, "kindid") == parentId) {
                        if (isNotificationOK(notificationID)) {
                            parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(data, "mediaitems", BerichtMediaItem.class);
                            // The volgorde counter is recomputed because the parsed items may have
                            // changed the highest volgorde.
                            setHoogsteVolgorde();
                        }
                        handleActionDefaultWay(action, notificationID);
                    }
                }
                else if (action.equals("BERICHTEN_MEDIA_DELETE")) {
                    if (JSON.getIntFromJSONObject(data, "kindid") == parentId) {
                        if (isNotificationOK(notificationID)) {
                            removeObjectByID(JSON.getIntFromJSONObject(data,"veldid"));
                        }
                        handleActionDefaultWay(action, notificationID);
                    }
                }
                else if (action.equals("BERICHTEN_MEDIA_OPSLAAN")) {
                    // Unlike the bericht save, the reply is used only when its kindid equals
                    // parentId.
                    if (JSON.getIntFromJSONObject(data, "kindid") == parentId) {
                        if (isNotificationOK(notificationID)) {
                            BerichtMediaItem berichtMediaItem = (BerichtMediaItem) getObjectViaServerData(data);

                            if (berichtMediaItem != null) {
                                removeBerichtMediaItemSyncNeeded(berichtMediaItem);

                                berichtMediaItem.setVeldid(JSON.getIntFromJSONObject(data,"veldid"));
                                berichtMediaItem.setServerSyncNeeded(false);
                                // The delete-image flag is cleared once the server has accepted
                                // the save, so the request is not sent again.
                                berichtMediaItem.setAfbeeldingVerwijderen(false);

                                // The server's image name and its epoch are stored only when the
                                // reply includes afbeelding.
                                if (JSON.hasKey(data,"afbeelding")) {
                                    berichtMediaItem.setAfbeelding(JSON.getStringFromJSONObject(data, "afbeelding"));
                                    berichtMediaItem.setAfbeeldingepoch(JSON.getIntFromJSONObject(data, "afbeeldingepoch"));
                                }

                                updateObjectFromAppIdToVeldIdIfNeeded(berichtMediaItem);
                                berichtMediaItem.saveDataToDatabase();
                            }
                        }
                        handleActionDefaultWay(action, notificationID);
                    }
                }
            }

            @Override
            public void noInternetConnection(String action, HashMap<String, Object> data) {
                if(action.equals("BERICHTEN_MEDIA_GET")) {
                    actionNoInternetConnection(action);
                }
                else  if (action.equals("BERICHTEN_MEDIA_DELETE")) {
                    actionNoInternetConnection(action);
                }
                else if(action.equals("BERICHTEN_MEDIA_OPSLAAN")) {
                    BerichtMediaItem berichtMediaItem = (BerichtMediaItem) getObjectViaDataSet(data);
                    if (berichtMediaItem != null) {
                        addBerichtMediaItemToSyncNeeded(berichtMediaItem);
                        // The item is also saved to the database so its pending state is kept
                        // locally.
                        berichtMediaItem.saveDataToDatabase();
                    }
                    actionNoInternetConnection(action);
                }
            }
        };

        super.setCallCollectorListener();
    }

    /**
     * The parent is set by app ID while parentAppId is set, and by kindid otherwise. The item
     * starts with veldid 0 and is marked as needing sync.
     */
    private BerichtMediaItem createNewBerichtMediaItem() {
        BerichtMediaItem result = new BerichtMediaItem();
        if (parentAppId == null || parentAppId.isEmpty()) {
            result.setKindid(parentId);
        }
        else {
            result.setKindAppId(parentAppId);
        }
        result.setVeldid(0);
        result.setAppId(SchoolpraatBloggerModel.getRandomUniqeID());
        result.setVideourl("");
        result.setTitel("");
        result.setAfbeeldingApp("");
        result.setSoort("");
        result.setServerSyncNeeded(true);

        // The first item in an empty handler becomes the main photo with volgorde -1, and the
        // counter jumps to 1 so the next item gets 2. Otherwise the item takes the next value.
        // With only a main photo, the counter is -1 and the new item gets 0. With a counter of 4,
        // the new item gets 5.
        if (hoogsteVolgorde == -2) {
            result.setVolgorde(-1);
            hoogsteVolgorde = 1;
        }
        else {
            result.setVolgorde(hoogsteVolgorde + 1);
            hoogsteVolgorde = hoogsteVolgorde + 1;
        }

        return result;
    }

    private void setHoogsteVolgorde() {
        // Starting below -1 lets any item, including a -1 main photo, raise the value, while an
        // empty handler stays at -2.
        hoogsteVolgorde = -2;

        synchronized (syncObjectObjects) {
            for (BaseObject object : objects.values() ) {
                if (((BerichtMediaItem) object).getVolgorde() > hoogsteVolgorde) {
                    hoogsteVolgorde = ((BerichtMediaItem) object).getVolgorde();
                }
            }
        }
    }
}
