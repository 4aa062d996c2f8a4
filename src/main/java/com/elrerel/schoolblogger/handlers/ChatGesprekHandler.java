/*
 * Keeps the local chat conversations for one parent id, turns local requests into queued server
 * actions, and applies the server's replies. Creating, deleting, closing or renaming, and marking
 * as read each put a data map into a CallCollector action. The listener from
 * setCallCollectorListener ignores any response whose kindid differs from parentId, and it updates
 * the stored objects and the database only when the notification is OK. A conversation started
 * with a first message keeps that message in a field until the CREATE_CHAT_GESPREK reply arrives.
 * While parsing the returned messages, parseGesprekken lends it to each conversation's message
 * handler.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGesprekHandler extends BaseHandler {

    /** HET BERICHT DAT BIJ HET AANMAKEN VAN EEN CHATGESPREK IS VERSTUURD, TOT DE SERVER HEEFT GEREAGEERD */
    private ChatGesprekBericht verstuurdChatGesprekBericht;

    /**************************
     * CONSTRUCTOR
     **************************/

    public ChatGesprekHandler(String kindNaam, int parent_id) {
        // The fourth argument is a filter on kindid equal to parent_id, so each instance covers
        // the conversations of one parent, keyed by "veldid".
        super(kindNaam, ChatGesprek.class, "veldid", " WHERE kindid = " + parent_id);
        // The listener compares the kindid of every server response with parentId, so replies
        // meant for another parent's handler are ignored.
        this.parentId = parent_id;
    }

    /**************************
     * NEW
     **************************/

    // create a new object and return it.. DIT OBJECT WORDT PAS OP DE SERVER AANGEMAAKT VIA createChatGesprekOnServer.
    public ChatGesprek createNewChatGesprek() {
        // Nothing here adds the object to this handler's collection. A conversation only appears
        // among the handler's objects once parseGesprekken processes the server's reply.
        ChatGesprek nieuwChatGesprek = new ChatGesprek();
        nieuwChatGesprek.setOnderwerp("");
        nieuwChatGesprek.setSoort("");
        nieuwChatGesprek.setGroep_id(0);

        return nieuwChatGesprek;
    }


    public void createChatGesprekOnServer(ChatGesprek chatGesprek, ChatGesprekBericht verstuurdChatGesprekBericht, String groepen, String deelnemers)
    {
        // If either argument is null, nothing is stored or queued, so a conversation cannot be
        // started without a first message.
        if (chatGesprek != null && verstuurdChatGesprekBericht != null) {
            // Kept so that the reply handling can pass this message to the new conversation's
            // message handler.
            this.verstuurdChatGesprekBericht = verstuurdChatGesprekBericht;

            HashMap<String, Object> data = new HashMap<>(12);
            data.put("onderwerp", chatGesprek.getOnderwerp());
            data.put("soort", chatGesprek.getSoort());
            data.put("groepid", chatGesprek.getGroep_id());
            // groepen and deelnemers are passed through as the caller's strings, without parsing.
            data.put("groepen", groepen);
            data.put("deelnemers", deelnemers);

            data.put("bericht", verstuurdChatGesprekBericht.getBericht());
            data.put("app_id", verstuurdChatGesprekBericht.getAppId());

            // File type, name and extension are added only in this branch, so a message without a
            // file sends no file fields at all.
            if (verstuurdChatGesprekBericht.isFileAvailable()) {
                data.put("bestand_type", verstuurdChatGesprekBericht.getBestand_type());
                data.put("bestand_naam", verstuurdChatGesprekBericht.getBestand_naam());
                data.put("bestand_extensie", verstuurdChatGesprekBericht.getBestand_extensie());

                // MET BESTAND GAAT DE ACTIE VIA DE UPLOAD
                Upload upload = new Upload(verstuurdChatGesprekBericht.getBestandApp(), "uploadData", "CREATE_CHAT_GESPREK", data, verstuurdChatGesprekBericht.getBestandApp(), verstuurdChatGesprekBericht);
                UploadHandler.uploadFile(upload);
            }
            else {
                // Uses the two-argument addAction, unlike getDataFromTheServer, which also passes
                // 5.0F and the immediate flag.
                CallCollector.addAction("CREATE_CHAT_GESPREK", data);
            }
        }
    }

    /**************************
     * DELETE FROM SERVER
     **************************/

    public void deleteObjectFromTheServer(ChatGesprek chatGesprek) {
        // Only the conversation id is sent. The local object is removed later, in the listener,
        // and only when the server reports success.
        if (chatGesprek != null) {
            HashMap<String, Object> data = new HashMap<>(1);
            data.put("gesprek_id", chatGesprek.getVeldid());

            CallCollector.addAction("DELETE_CHAT_GESPREK", data);
        }
    }


    /**************************
     * GET FROM SERVER
     **************************/

    @Override
    public void getDataFromTheServer(boolean executeImmediately) {
        // The action is wrapped in a Runnable and handed to the base class's startCall rather than
        // being queued here directly. The request carries only the data from
        // getActionDataWithOnlyEpoch.
        Runnable r = new Runnable() {
            public void run() {
                CallCollector.addAction("GET_CHAT_GESPREKKEN", getActionDataWithOnlyEpoch(), 5.0F, executeImmediately);
            }
        };

        startCall(r);
    }

    /**************************
     * DATA
     **************************/

    // IEDER OBJECT IS EEN CHATGESPREK
    public int getNumberOfOngelezenBerichten() {
        // Sums the unread count of every conversation held and gives 0 when there are none. For
        // example, conversations with 2, 0 and 5 unread messages give 7.
        int ongelezenBerichten = 0;

        // The map is iterated while holding syncObjectObjects, so other code that takes this lock
        // cannot change it in the middle of the loop.
        synchronized (syncObjectObjects) {
            for (BaseObject object : objects.values()) {
                // The cast relies on every stored object being a ChatGesprek.
                ongelezenBerichten = ongelezenBerichten + ((ChatGesprek) object).getNumberOfOngelezenBerichten();
            }
        }
        return ongelezenBerichten;
    }

    /**************************
     * OVERIGE
     **************************/

    @Override
    public void instanceWillBeTerminated() {
        // Cleared before the base class's teardown runs, so a create that is still pending no
        // longer holds on to its message.
        this.verstuurdChatGesprekBericht = null; // VERWIJZING NAAR HET VERSTUURDE BERICHT VERWIJDEREN

        super.instanceWillBeTerminated();
    }

    /**
     * Sends the conversation's current highest seen running number. The local value is not touched
     * here; the listener sets it again from the server's reply.
     */
    public void setChatGesprekBerichtAlsHoogsteGezienOpDeServer(ChatGesprek chatGesprek) {
        if (chatGesprek != null) {
            HashMap<String, Object> data = new HashMap<>(2);
            data.put("gesprek_id", chatGesprek.getVeldid());
            data.put("hoogste_doorloopnummer_gezien", chatGesprek.getHoogste_doorloopnummer_gezien());
            CallCollector.addAction("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN", data);
        }

    }

    /**
     * Delegates with a null subject, so only gesprek_id and afsluiten are sent.
     */
    public void updateChatGesprekOnServer(int gesprek_id, String afsluiten) {
        updateChatGesprekOnServer(gesprek_id, afsluiten, null);
    }

    /**
     * onderwerp is sent only when it is non-null, so passing null leaves the subject on the server
     * as it was.
     */
    public void updateChatGesprekOnServer(int gesprek_id, String afsluiten, String onderwerp) {
        HashMap<String, Object> data = new HashMap<>(3);
        data.put("gesprek_id", gesprek_id);
        data.put("afsluiten", afsluiten);
        if (onderwerp != null) {
            data.put("onderwerp", onderwerp);
        }

        CallCollector.addAction("UPDATE_CHAT_GESPREK", data);
    }

    /**************************
     * OVERRIDES
     **************************/

    @Override
    protected void setCallCollectorListener() {
        // Each branch changes local data only when isNotificationOK reports success. It then calls
        // handleActionDefaultWay whatever the outcome, so the base class also sees failures.
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notification, JSONObject jsonObject) {
                // STEEDS EERST CHECKEN OF DEZE NOTIFICATION VOOR DEZE INSTANCE BEDOELD IS
                if (JSON.hasKey(jsonObject, "kindid") && JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId)
                {
                    if (action.equals("CREATE_CHAT_GESPREK"))
                    {
                        if (isNotificationOK(notification))
                        {
                            // On success, the reply's chat_gesprekken array is merged in, and the
                            // messages returned with each conversation are attached through that
                            // conversation's message handler.
                            parseGesprekken(JSON.getJSONArrayFromData(jsonObject, "chat_gesprekken"));
                        }

                        // HET VERSTUURDE BERICHT IS VERWERKT, ONGEACHT HET RESULTAAT
                        verstuurdChatGesprekBericht = null;

                        handleActionDefaultWay(action, notification);

                    } else if (action.equals("DELETE_CHAT_GESPREK")) {
                        if (isNotificationOK(notification)) {
                            removeObjectByID(JSON.getIntFromJSONObject(jsonObject, "gesprek_id"));
                        }
                        handleActionDefaultWay(action, notification);

                    } else if (action.equals("UPDATE_CHAT_GESPREK")) {
                        if (isNotificationOK(notification)) {
                            // Looks up the local conversation by the id echoed in the reply. If it
                            // is not held locally, the update is dropped instead of creating a new
                            // object.
                            BaseObject gesprek = getObjectByID(JSON.getIntFromJSONObject(jsonObject, "gesprek_id"));
                            if (gesprek != null) {
                                gesprek.updateObjectWithJSONObject(JSON.getJSONObjectFromData(jsonObject, "chat_gesprek"));
                                gesprek.saveDataToDatabase();
                            }
                        }
                        handleActionDefaultWay(action, notification);

                    } else if (action.equals("GET_CHAT_GESPREKKEN")) {
                        if (isNotificationOK(notification)) {
                            // The base-class helper reads the chat_gesprekken array from the
                            // response data and stores ChatGesprek objects built from it.
                            parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(jsonObject, "chat_gesprekken", ChatGesprek.class);
                        }

                        handleActionDefaultWay(action, notification);

                    } else if (action.equals("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN")) {
                        // DE LOKALE GEGEVENS WORDEN BIJGEWERKT ALS DE SERVER BEVESTIGD
                        if (isNotificationOK(notification)) {
                            ChatGesprek gesprek = (ChatGesprek) getObjectByID(JSON.getIntFromJSONObject(jsonObject, "gesprek_id"));
                            if (gesprek != null) {
                                // The local value comes from the server's reply, not from what was
                                // sent.
                                gesprek.setHoogste_doorloopnummer_gezien(JSON.getIntFromJSONObject(jsonObject, "hoogste_doorloopnummer_gezien"));
                                gesprek.saveDataToDatabase();
                            }
                        }
                        handleActionDefaultWay(action, notification);
                    }
                }
            }

            // Only these four actions react to a lost connection; the seen-number update gets no
            // special handling here.
            @Override
            public void noInternetConnection(final String action, HashMap<String, Object> saveData) {
                // AAN DE HAND VAN DE ACTION TYPES WORDT BEPAALD WAT ER BIJ NO-INTERNET-CONNECTION
                // MOET GEBEUREN

                if (action.equals("CREATE_CHAT_GESPREK") || action.equals("DELETE_CHAT_GESPREK")
                        || action.equals("UPDATE_CHAT_GESPREK") || action.equals("GET_CHAT_GESPREKKEN")) {

                    actionNoInternetConnection(action);
                }
            }
        };
        // Called after callCollectorListener has been assigned, so the base class works with this
        // listener.
        super.setCallCollectorListener();
    }

    /**************************
     * PRIVATE FUNCTIONS
     **************************/

    private void parseGesprekken(JSONArray chat_gesprekken) {
        // A null or empty array changes nothing.
        if (chat_gesprekken != null && chat_gesprekken.length() > 0) {
            ChatGesprek chat_gesprek = null;
            JSONObject object = null;
            int total = chat_gesprekken.length();

            for (int i = 0; i < total; i++) {
                object = JSON.getJSONObjectFromJSONArray(chat_gesprekken, i);
                if (object != null) {
                    // Upsert by veldid: an unknown id becomes a new object added to the handler,
                    // and a known one is updated in place and saved.
                    chat_gesprek = (ChatGesprek) getObjectByID(JSON.getIntFromJSONObject(object, "veldid"));
                    if (chat_gesprek == null) {
                        chat_gesprek = new ChatGesprek(object);
                        addObject(chat_gesprek);
                    } else {
                        chat_gesprek.updateObjectWithJSONObject(object);
                        chat_gesprek.saveDataToDatabase();
                    }

                    /********************************
                     * BERICHTEN-HANDLER OMZETTEN
                     ********************************/

                    ChatGesprekBerichtHandler handler = Factory.getChatGesprekBerichtHandler(chat_gesprek.getVeldid());
                    // The pending message is set on the message handler only for this parse and
                    // cleared straight afterwards, so it is seen only while this reply's
                    // chat_gesprek_berichten are processed.
                    handler.setVerstuurdChatGesprekBericht(verstuurdChatGesprekBericht);
                    handler.parseBerichten(JSON.getJSONArrayFromData(object, "chat_gesprek_berichten"), false);
                    handler.setVerstuurdChatGesprekBericht(null);
                }
            }
        }
    }
}
