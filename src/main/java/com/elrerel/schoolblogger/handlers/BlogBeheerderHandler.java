/*
 * Keeps the blog administrator records, keyed by "veldid", for the logged-in user. It fetches that
 * user's info, and sends login and forgotten-password requests to the OAuth handler that Factory
 * returns. Server replies come back through the listener built in setCallCollectorListener. A
 * user-info reply is merged into this handler's records, and its push-setting arrays are passed to
 * the push-settings handler for that user. Logging out clears the stored pincode and the attempt
 * counter.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;

import java.util.HashMap;

import org.json.JSONObject;

public class BlogBeheerderHandler  extends BaseHandler
{

    public BlogBeheerderHandler(String tabelNaam)
    {
        super(tabelNaam, BlogBeheerder.class, "veldid");
    }


    /**
     * Ids of zero or below are skipped without a lookup. Ids with no loaded record are also
     * ignored. Otherwise the pincode becomes an empty string, the attempt count becomes 0, and the
     * record is saved.
     */
    public void blogBeheerderUitgelogd(int blogBeheerderID)
    {
        if(blogBeheerderID>0)
        {
            BlogBeheerder blogBeheerder = (BlogBeheerder) getObjectByID(blogBeheerderID);
            if(blogBeheerder != null)
            {
                blogBeheerder.setPincode("");
                blogBeheerder.setAantalPogingen(0);

                blogBeheerder.saveDataToDatabase();
            }
        }
    }


    @Override
    public void getDataFromTheServer(final boolean startImmediately)
    {
        // The params are built outside the Runnable, so the epoch is read when this method is
        // called, not when the queued call runs.
        final HashMap<String, Object> params = new HashMap<>(1);
        // The epoch comes from the push-settings handler of the logged-in user, through the
        // getHighestEpochChild override below.
        params.put("epoch", getHighestEpochChild(Factory.getoAuthHandler().getAccessTokenUserId()));

        startCall(new Runnable()
        {
            @Override
            public void run()
            {
                CallCollector.addAction("GEBRUIKER_GET_INFO", params, 5.0F, startImmediately);
            }
        });
    }

    public void startForgottenPassword(String usernameOfEmail)
    {
        Factory.getoAuthHandler().startForgottenPassword(usernameOfEmail);
    }

    public void startLogin(String emailadres, String wachtwoord)
    {
        Factory.getoAuthHandler().startLogin(emailadres, wachtwoord);
    }

    @Override
    protected int getHighestEpochChild(int kindId)
    {
        // The highest epoch is looked up in the push-settings handler for kindId, not in this
        // handler's own records.
        return Factory.getPushInstellingenHandler(kindId).getHighestEpoch();
    }

    @Override
    protected void setCallCollectorListener()
    {
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String action, String notification, JSONObject data)
            {
                // For each of the three actions, parsing happens only when the notification is OK.
                // handleActionDefaultWay runs in every case, including failures.
                if(action.equals("GEBRUIKER_GET_INFO"))
                {
                    if(isNotificationOK(notification)) parseGebruiker(JSON.getJSONObjectFromData(data, "gebruiker"));

                    handleActionDefaultWay(action, notification);
                }
                else if(action.equals("OAUTH_LOGIN"))
                {
                    // A login reply carries the user under "userobject". The base helper parses it
                    // as a BlogBeheerder.
                    if(isNotificationOK(notification)) parseJSONResponceForDatabaseAndObjectMetJSONObjectInActionData(data, "userobject", BlogBeheerder.class);

                    handleActionDefaultWay(action, notification);
                }
                else if(action.equals("OAUTH_FORGOTTEN_PASSWORD"))
                {
                    handleActionDefaultWay(action, notification);
                }
            }


            @Override
            public void noInternetConnection(String action, HashMap<String, Object> params)
            {
                // Only these three actions are passed to the no-connection handling. Any other
                // action is ignored here.
                if(action.equals("GEBRUIKER_GET_INFO")) actionNoInternetConnection(action);

                if(action.equals("OAUTH_FORGOTTEN_PASSWORD")) actionNoInternetConnection(action);

                if(action.equals("OAUTH_LOGIN")) actionNoInternetConnection(action);

            }
        };

        // The base implementation is called only after callCollectorListener holds the new
        // listener.
        super.setCallCollectorListener();
    }

    /**
     * Null data is ignored. An unknown veldid creates a new record through addObject. A known
     * veldid is updated in place and then saved. In both cases, the "push_instellingen" and
     * "valideids" arrays go to the push-settings handler for that record's veldid.
     */
    private void parseGebruiker(JSONObject data)
    {
        if(data != null)
        {
            BlogBeheerder blogBeheerder = (BlogBeheerder) getObjectByID(JSON.getIntFromJSONObject(data, "veldid"));
            if(blogBeheerder == null)
            {
                blogBeheerder = new BlogBeheerder(data);
                addObject(blogBeheerder);
            }
            else
            {
                blogBeheerder.updateObjectWithJSONObject(data);
                blogBeheerder.saveDataToDatabase();
            }

            Factory.getPushInstellingenHandler(blogBeheerder.getVeldid())
                    .parseInstellingen(
                                JSON.getJSONArrayFromData(data, "push_instellingen"),
                                JSON.getJSONArrayFromData(data, "valideids"));
        }
    }
}
