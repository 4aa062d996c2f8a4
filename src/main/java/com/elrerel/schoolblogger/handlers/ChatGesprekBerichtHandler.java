/*
 * Holds the chat messages of a single conversation, whose id is given to the constructor and kept
 * in parentId. Messages are created locally, then sent to the server. A message with a file goes
 * as an upload; one without goes as a queued action. Messages can also be deleted and fetched. The
 * last sent message is kept in verstuurdChatGesprekBericht. When the server echoes that message
 * back with the same app_id, parseBerichten copies its file onto the stored record. The listener
 * ignores every reply whose gesprek_id is not this conversation. getAllObjectsVoorWeergaven turns
 * the sorted messages into a display list with date headers and sender names.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBerichtNaam;
import com.elrerel.schoolblogger.dataClasses.HeaderItem;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGesprekBerichtHandler extends BaseHandler
{

    /**
     * This is the message waiting to be matched against a CREATE reply. It is cleared when that
     * reply arrives, whatever the outcome, and when the instance is terminated.
     */
    private ChatGesprekBericht verstuurdChatGesprekBericht;
    public ChatGesprekBerichtHandler(String tableName, int gesprekID)
    {
        // The conversation id is added to the WHERE clause, so only that conversation's rows are
        // loaded. It also goes in every request, and replies are filtered by it.
        super(tableName, ChatGesprekBericht.class, "veldid", " WHERE kindid = "+gesprekID);
        parentId = gesprekID;
    }

    /**
     * The message is only built here. It is not added to this handler and not sent. The random
     * appId is what lets parseBerichten recognise the server's copy of the message later.
     */
    public ChatGesprekBericht createNewChatGesprekBericht(String bericht)
    {
        ChatGesprekBericht cgb = new ChatGesprekBericht();
        cgb.setKindid(parentId);
        cgb.setBericht(bericht);
        cgb.setAppId(SchoolpraatBloggerModel.getRandomUniqeID());
        cgb.setBestand("");
        cgb.setBestand_extensie("");
        cgb.setBestand_naam("");
        cgb.setBestand_type("");

        return cgb;
    }

    public void createChatGesprekBerichtOnServer(ChatGesprekBericht chatGesprekBericht)
    {
        if(chatGesprekBericht != null)
        {
            // The message is stored before the request is queued, so the reply can always be
            // matched to it.
            verstuurdChatGesprekBericht = chatGesprekBericht;
            HashMap<String, Object> params = new HashMap<>(9);
            params.put("gesprek_id", chatGesprekBericht.getKindid());
            params.put("bericht", chatGesprekBericht.getBericht());
            params.put("epoch", getHighestEpoch());
            params.put("app_id", chatGesprekBericht.getAppId());
            // With a file, the file metadata is added to the params and the message goes through
            // UploadHandler under the same action name. Its reply therefore reaches the same
            // CREATE branch of the listener as a plain send.
            if(chatGesprekBericht.isFileAvailable())
            {
                params.put("bestand_type", chatGesprekBericht.getBestand_type());
                params.put("bestand_naam", chatGesprekBericht.getBestand_naam());
                params.put("bestand_extensie", chatGesprekBericht.getBestand_extensie());

                Upload upload = new Upload(chatGesprekBericht.getBestandApp(), "uploadData",
                        "CREATE_CHAT_GESPREK_BERICHT", params, chatGesprekBericht.getBestandApp(), chatGesprekBericht);
                UploadHandler.uploadFile(upload);
            }
            else
            {
                CallCollector.addAction("CREATE_CHAT_GESPREK_BERICHT", params);
            }
        }
    }

    /**
     * This only sends the request. When an OK reply arrives, the listener marks the local record
     * with verwijderd "j" instead of removing it.
     */
    public void deleteObjectFromTheServer(ChatGesprekBericht chatGesprekBericht)
    {
        if(chatGesprekBericht != null)
        {
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("gesprek_id", chatGesprekBericht.getKindid());
            params.put("bericht_id", chatGesprekBericht.getVeldid());

            CallCollector.addAction("DELETE_CHAT_GESPREK_BERICHT", params);
        }
    }

    /**
     * Returns null, not an empty list, when the handler holds no messages. The messages are sorted
     * by their natural order. A HeaderItem is inserted whenever the visual date changes. A name
     * item is inserted whenever the sender (soort plus id) differs from the previous sender.
     * Example: A, A, own Docent message, A gives name, A, A, own, name, A. The first name appears
     * before the first A, and the own message resets the tracking, so the name appears again
     * before the last A.
     */
    public ArrayList<BaseObject> getAllObjectsVoorWeergaven()
    {
        int aantal = getNumberOfObject();
        if(aantal > 0)
        {
            synchronized (syncObjectObjects)
                {
                    String vorigeDatum = "";
                    String vorige_soort = "";
                    int vorigeID = 0;

                    // The capacity of twice the count leaves room for the header and name items
                    // mixed in between the messages.
                    ArrayList<BaseObject> objecten = new ArrayList<>(aantal * 2);
                    ArrayList<BaseObject> sortedObjects = new ArrayList<>(objects.values());
                    Collections.sort(sortedObjects);

                    int huidigeID = Factory.getoAuthHandler().getAccessTokenUserId();
                    long nu = System.currentTimeMillis();
                    // Today's date is turned into a date-only string and parsed back, which drops
                    // the time of day. The result is divided by 1000 to give seconds for
                    // getDatumVisueel.
                    String nuDatumString = SchoolpraatBloggerModel.getYMDDatumAlleenNummersVanEpoch(nu, "-");
                    long nuEpoch = SchoolpraatBloggerModel.getEpochDatumString(nuDatumString);
                    int vandaagInSeconden = (int) (nuEpoch / 1000);

                    for (BaseObject bo : sortedObjects)
                    {
                        String tempDatum = ((ChatGesprekBericht) bo).getDatumVisueel(vandaagInSeconden);
                        if (!tempDatum.equals(vorigeDatum))
                        {
                            objecten.add(new HeaderItem().setTitle(tempDatum));
                            vorigeDatum = tempDatum;
                        }

                        // A message counts as the user's own only when both the id matches and the
                        // soort is "Docent". Own messages never get a name item.
                        if (((ChatGesprekBericht) bo).getVerstuurd_door_id() == huidigeID  && ((ChatGesprekBericht) bo).getVerstuurd_door_soort().equals("Docent"))
                        {
                            vorige_soort = "";
                            vorigeID = 0;
                        }
                        else
                        {
                            if(!vorige_soort.equals(((ChatGesprekBericht) bo).getVerstuurd_door_soort()) || vorigeID != ((ChatGesprekBericht) bo).getVerstuurd_door_id())
                            {
                                objecten.add(new ChatGesprekBerichtNaam().setNaam(((ChatGesprekBericht)bo).getVerstuurd_door_naam()));
                                vorigeID = ((ChatGesprekBericht) bo).getVerstuurd_door_id();
                                vorige_soort = ((ChatGesprekBericht) bo).getVerstuurd_door_soort();
                            }
                        }

                        objecten.add(bo);
                    }

                    return objecten;
                }
            }
        return null;
    }




    @Override
    public void getDataFromTheServer(final boolean startImmediately)
    {
        startCall(new Runnable() {
            @Override
            public void run()
            {
                // Here the params are built inside the Runnable, so the epoch is read when the
                // call runs.
                HashMap<String, Object> params = new HashMap<>(2);
                params.put("epoch", getHighestEpoch());
                params.put("gesprek_id", parentId);

                CallCollector.addAction("GET_CHAT_GESPREK_BERICHTEN", params, 5.0F, startImmediately);
            }
        });
    }

    @Override
    public void instanceWillBeTerminated()
    {
        // The pending message is dropped before the base class terminates the instance.
        verstuurdChatGesprekBericht = null;
        super.instanceWillBeTerminated();
    }

    /**
     * A null or empty array does nothing. Each element is looked up by veldid. New messages are
     * added with addObject(…, false), and existing ones are updated. Every parsed message is
     * saved. If a message with a file is pending and its app_id matches, the file is copied with
     * the copyFile flag. The CREATE reply passes true for that flag.
     */
    public void parseBerichten(JSONArray jsonArray, boolean copyFile)
    {

        if(jsonArray != null && jsonArray.length() > 0)
        {
            int aantal = jsonArray.length();
            for (int i = 0; i < aantal; i++)
            {
                JSONObject tempJSONObject = JSON.getJSONObjectFromJSONArray(jsonArray, i);
                if (tempJSONObject != null)
                {
                    ChatGesprekBericht chatGesprekBericht = (ChatGesprekBericht) getObjectByID(JSON.getIntFromJSONObject(tempJSONObject, "veldid"));
                    if (chatGesprekBericht == null)
                    {
                        chatGesprekBericht = new ChatGesprekBericht(tempJSONObject);
                        addObject(chatGesprekBericht, false);
                    }
                    else
                    {
                        chatGesprekBericht.updateObjectWithJSONObject(tempJSONObject);
                    }
                    if(verstuurdChatGesprekBericht != null && verstuurdChatGesprekBericht.isFileAvailable())
                    {
                        if(JSON.getStringFromJSONObject(tempJSONObject, "app_id").equals(verstuurdChatGesprekBericht.getAppId()))
                        {
                            chatGesprekBericht.copyFileFromChatGesprekBericht(verstuurdChatGesprekBericht, copyFile);
                        }
                    }
                    chatGesprekBericht.saveDataToDatabase();
                }
            }
        }



    }

    /**
     * Sets the pending message without sending anything. The next call to parseBerichten matches
     * against it.
     */
    public void setVerstuurdChatGesprekBericht(ChatGesprekBericht verstuurdChatGesprekBericht)
    {
        this.verstuurdChatGesprekBericht = verstuurdChatGesprekBericht;
    }

    @Override
    protected void setCallCollectorListener()
    {
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String action, String notification, JSONObject data)
            {
                // A reply without a gesprek_id, or with the id of another conversation, is
                // ignored. This way each instance handles only its own conversation.
                if (JSON.hasKey(data, "gesprek_id"))
                {
                    int gesprekID = JSON.getIntFromJSONObject(data, "gesprek_id");
                    if (gesprekID == parentId)
                    {
                        if (action.equals("CREATE_CHAT_GESPREK_BERICHT"))
                        {
                            if(isNotificationOK(notification)) parseBerichten(JSON.getJSONArrayFromData(data, "chat_gesprek_berichten"), true);
                            // The pending message is cleared even after a failed notification, so
                            // no stale match target is left behind.
                            verstuurdChatGesprekBericht = null;
                            handleActionDefaultWay(action, notification);
                        }
                        else if (action.equals("DELETE_CHAT_GESPREK_BERICHT"))
                        {
                            if (isNotificationOK(notification))
                            {
                                ChatGesprekBericht chatGesprekBericht = (ChatGesprekBericht) getObjectByID(JSON.getIntFromJSONObject(data, "bericht_id"));
                                if (chatGesprekBericht != null)
                                {
                                    chatGesprekBericht.setVerwijderd("j");
                                    chatGesprekBericht.saveDataToDatabase();
                                }
                            }
                            handleActionDefaultWay(action, notification);
                        }
                        else if (action.equals("GET_CHAT_GESPREK_BERICHTEN"))
                        {
                            // GET replies go through the base array helper, not parseBerichten.
                            // This means no file is copied on this path.
                            if (isNotificationOK(notification))
                                parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(data, "chat_gesprek_berichten", ChatGesprekBericht.class, false);
                            handleActionDefaultWay(action, notification);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection(String action, HashMap<String, Object> params)
            {
                // These checks do not look at the conversation, because params is not inspected.
                // Every instance reacts to these three actions.
                if (action.equals("CREATE_CHAT_GESPREK_BERICHT") ||
                        action.equals("DELETE_CHAT_GESPREK_BERICHT") ||
                        action.equals("GET_CHAT_GESPREK_BERICHTEN"))
                    actionNoInternetConnection(action);
            }
        };

        super.setCallCollectorListener();
    }
}
