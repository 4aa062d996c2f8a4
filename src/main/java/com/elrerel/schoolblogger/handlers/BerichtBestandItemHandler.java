/*
 * Keeps the file attachments (BerichtBestandItem) of one parent, identified by a server kindid or,
 * before that exists, by a local app id, and syncs them with the server through CallCollector
 * actions. New items get the next volgorde after hoogsteVolgorde, which is recomputed from all
 * loaded objects on construction and after each successful fetch. Saves either upload the file or
 * queue a plain save action. Items whose parent has no kindid yet, or whose save found no
 * connection, stay flagged, and syncNeededItems resends every flagged item. Server replies are
 * matched by tag and by a kindid equal to parentId before they touch local objects.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.BerichtBestandItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class BerichtBestandItemHandler extends BaseHandler
{
    /**
     * Highest volgorde among loaded items, or -2 when there are none; createNewBerichtBestandItem
     * advances it for each new item.
     */
    private int hoogsteVolgorde;

    public BerichtBestandItemHandler(String className, int kindid)
    {
        // The WHERE clause restricts the loaded items to this parent's kindid.
        super(className, BerichtBestandItem.class, "veldid", " WHERE kindid = " + kindid);

        parentId = kindid;
        setHoogsteVolgorde();
    }

    public BerichtBestandItemHandler(String className, String appId)
    {
        // For a parent not yet on the server, items are selected by kindAppId instead.
        super(className, BerichtBestandItem.class, "veldid", " WHERE kindAppId = '" + appId + "'");

        parentAppId = appId;
        setHoogsteVolgorde();
    }

    public void addBerichtBestandItemToSyncNeeded(BerichtBestandItem berichtBestandItem)
    {
        // Registers a pending createOrUpdateBerichtBestandItemOnServer call for this item under
        // parentId; null is ignored.
        if(berichtBestandItem != null)
            syncNeeded(berichtBestandItem, "createOrUpdateBerichtBestandItemOnServer", parentId);
    }

    public void removeBerichtBestandItemSyncNeeded(BerichtBestandItem berichtBestandItem)
    {
        if(berichtBestandItem != null)
            removeSyncNeeded(berichtBestandItem, "createOrUpdateBerichtBestandItemOnServer");
    }

    public BerichtBestandItem createNewBerichtBestandItem()
    {
        BerichtBestandItem berichtBestandItem = new BerichtBestandItem();

        // The app id link wins when set; otherwise the item is linked to parentId.
        if(parentAppId != null && !parentAppId.isEmpty())
            berichtBestandItem.setKindAppId(parentAppId);
        else
            berichtBestandItem.setKindid(parentId);

        // veldid starts at 0 and is replaced by the value from a successful
        // BERICHTEN_BESTANDEN_OPSLAAN reply.
        berichtBestandItem.setVeldid(0);
        berichtBestandItem.setAppId(SchoolpraatBloggerModel.getRandomUniqeID());
        berichtBestandItem.setTitel("");
        berichtBestandItem.setBestandApp("");
        berichtBestandItem.setBestand("");
        berichtBestandItem.setBestand_extensie("");
        berichtBestandItem.setBestand_naam("");
        berichtBestandItem.setBestand_type("");
        berichtBestandItem.setBestand_map("");
        berichtBestandItem.setBestand_grootte(0);
        berichtBestandItem.setServerSyncNeeded(true);

        // Example: with no items hoogsteVolgorde is -2, so the first item gets 1; with highest 3
        // the next item gets 4.
        if(hoogsteVolgorde == -2)
        {
            hoogsteVolgorde = 1;
            berichtBestandItem.setVolgorde(1);
        }
        else
        {
            hoogsteVolgorde++;
            berichtBestandItem.setVolgorde(hoogsteVolgorde);
        }

        addObject(berichtBestandItem);

        return berichtBestandItem;
    }

    public void createOrUpdateBerichtBestandItemOnServer(BerichtBestandItem berichtBestandItem)
    {
        if(berichtBestandItem != null)
        {
            // Set first so the item stays flagged until a successful OPSLAAN reply clears it.
            berichtBestandItem.setServerSyncNeeded(true);

            // Only items with a positive kindid go to the server; otherwise success is reported
            // locally while the flag stays set for syncNeededItems.
            if(berichtBestandItem.getKindid() > 0)
            {
                HashMap<String, Object> dataSet = new HashMap<>(9);
                dataSet.put("veldid", berichtBestandItem.getVeldid());
                dataSet.put("kindid", berichtBestandItem.getKindid());
                dataSet.put("appid", berichtBestandItem.getAppId());
                dataSet.put("volgorde", berichtBestandItem.getVolgorde());
                dataSet.put("titel", berichtBestandItem.getTitel());
                dataSet.put("bestand_type", berichtBestandItem.getBestand_type());
                dataSet.put("bestand_naam", berichtBestandItem.getBestand_naam());
                dataSet.put("bestand_extensie", berichtBestandItem.getBestand_extensie());
                // Defaults to empty and is replaced by j when the item is marked for file removal.
                dataSet.put("bestandverwijderen", "");

                if(berichtBestandItem.isBestandVerwijderen())
                    dataSet.put("bestandverwijderen", "j");

                // The upload carries the same tag and dataSet as the plain save action in the else
                // branch.
                if(berichtBestandItem.isUploadNodig())
                    UploadHandler.uploadFile(new Upload(berichtBestandItem.getBestandApp(), "uploadData", "BERICHTEN_BESTANDEN_OPSLAAN", dataSet, berichtBestandItem.getBestandApp(), berichtBestandItem));
                else
                    CallCollector.addAction("BERICHTEN_BESTANDEN_OPSLAAN", dataSet);
            }
            else
                actionCompletedSuccesfully("BERICHTEN_BESTANDEN_OPSLAAN", "ok"); //Nog geen kindid, dus nog niet naar de server.
        }
    }

    public void deleteObjectFromTheServer(BerichtBestandItem berichtBestandItem)
    {
        if(berichtBestandItem != null)
        {
            // Items not on the server are removed only locally; others are removed when the DELETE
            // reply comes back OK.
            if(berichtBestandItem.isOnServer())
            {
                HashMap<String, Object> dataSet = new HashMap<>(2);
                dataSet.put("veldid", berichtBestandItem.getVeldid());
                dataSet.put("kindid", berichtBestandItem.getKindid());

                CallCollector.addAction("BERICHTEN_BESTANDEN_DELETE", dataSet);
            }
            else
                removeObject(berichtBestandItem, true);
        }
    }

    @Override
    public void getDataFromTheServer(final boolean executeImmediately)
    {
        // Sends parentId and the highest epoch seen so far; executeImmediately is passed to
        // CallCollector unchanged.
        startCall( () ->
            {
                HashMap<String, Object> dataSet = new HashMap<>(2);
                dataSet.put("kindid", parentId);
                dataSet.put("epoch", getHighestEpoch());

                CallCollector.addAction("BERICHTEN_BESTANDEN_GET", dataSet, 5.0F, executeImmediately);
            }
        );
    }

    public void notifyFileAdded()
    {
        notifyDatasetHasChanged();
    }

    public void setKindid(int kindid)
    {
        // Clearing parentAppId makes later new items link by kindid; existing objects get the new
        // id and the handler key is changed to match it.
        parentId = kindid;
        parentAppId = "";

        updateObjectsWithKindid(kindid);
        changeHandlerKey(getNewChildHandlerKey(kindid));
    }

    public void syncNeededItems()
    {
        // Holds the objects lock while iterating so the map isn't changed underneath the loop.
        synchronized (syncObjectObjects)
        {
            for(BaseObject berichtBestandItem : objects.values())
            {
                if(berichtBestandItem.isServerSyncNeeded())
                    createOrUpdateBerichtBestandItemOnServer((BerichtBestandItem) berichtBestandItem);
            }
        }
    }

    @Override
    protected void setCallCollectorListener()
    {
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String tag, String responseState, JSONObject jsonObject)
            {
                if(tag.equals("BERICHTEN_BESTANDEN_GET"))
                {
                    // Replies whose kindid differs from parentId are ignored entirely, including
                    // the default handling.
                    if(JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId)
                    {
                        if(isNotificationOK(responseState))
                        {
                            parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(jsonObject, "bestanden", BerichtBestandItem.class);
                            // Recomputed so items created after the fetch follow the fetched ones.
                            setHoogsteVolgorde();
                        }

                        handleActionDefaultWay(tag, responseState);
                    }
                }
                else if(tag.equals("BERICHTEN_BESTANDEN_DELETE"))
                {
                    if(JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId)
                    {
                        if(isNotificationOK(responseState))
                            removeObjectByID(JSON.getIntFromJSONObject(jsonObject, "veldid"));

                        handleActionDefaultWay(tag, responseState);
                    }
                }
                else if(tag.equals("BERICHTEN_BESTANDEN_OPSLAAN"))
                {
                    if(JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId)
                    {
                        if(isNotificationOK(responseState))
                        {
                            // The item is found from the reply data; if none matches, only the
                            // default handling runs.
                            BerichtBestandItem berichtBestandItem = (BerichtBestandItem) getObjectViaServerData(jsonObject);

                            if(berichtBestandItem != null)
                            {
                                removeBerichtBestandItemSyncNeeded(berichtBestandItem);

                                berichtBestandItem.setVeldid(JSON.getIntFromJSONObject(jsonObject, "veldid"));
                                berichtBestandItem.setServerSyncNeeded(false);
                                berichtBestandItem.setBestandVerwijderen(false);

                                if (JSON.hasKey(jsonObject, "bestand"))
                                {
                                    berichtBestandItem.setBestand(JSON.getStringFromJSONObject(jsonObject, "bestand"));
                                    berichtBestandItem.setBestandepoch(JSON.getIntFromJSONObject(jsonObject, "bestandepoch"));
                                }

                                // Called after veldid is set, so it sees the server-assigned id.
                                updateObjectFromAppIdToVeldIdIfNeeded(berichtBestandItem);

                                berichtBestandItem.saveDataToDatabase();
                            }
                        }

                        handleActionDefaultWay(tag, responseState);
                    }
                }
            }

            @Override
            public void noInternetConnection(String tag, HashMap<String, Object> dataSet)
            {
                if(tag.equals("BERICHTEN_BESTANDEN_GET") || tag.equals("BERICHTEN_BESTANDEN_DELETE"))
                    actionNoInternetConnection(tag);
                else if(tag.equals("BERICHTEN_BESTANDEN_OPSLAAN"))
                {
                    // On a failed save the item is flagged for sync and persisted, so
                    // syncNeededItems can resend it later.
                    BerichtBestandItem berichtBestandItem = (BerichtBestandItem) getObjectViaDataSet(dataSet);

                    if(berichtBestandItem != null)
                    {
                        addBerichtBestandItemToSyncNeeded(berichtBestandItem);
                        berichtBestandItem.saveDataToDatabase();
                    }

                    actionNoInternetConnection(tag);
                }
            }
        };
        // The base setup runs only after callCollectorListener has been assigned.
        super.setCallCollectorListener();
    }

    private void setHoogsteVolgorde()
    {
        hoogsteVolgorde = -2; //-2 betekent: nog geen items in de lijst.

        synchronized (syncObjectObjects)
        {
            for (BaseObject object : objects.values())
            {
                // Starting at -2 means any stored volgorde, including 0 or -1, replaces it; with
                // no objects it stays -2.
                if (((BerichtBestandItem) object).getVolgorde() > hoogsteVolgorde)
                    hoogsteVolgorde = ((BerichtBestandItem) object).getVolgorde();
            }
        }
    }
}
