/*
 * Holds the participants of a single conversation, loaded with the same kindid filter as the
 * conversation's messages. It queues requests to fetch participants, remove them, and change their
 * mute status. It then applies OK replies to local records, but only when the reply's gesprek_id
 * matches parentId. A removed participant is kept but its actief field is cleared. The mute value
 * is taken from the reply. getAllObjectsForSearchCriteria returns the active participants,
 * optionally filtered by a search text, in sorted order.
 */
package com.elrerel.schoolblogger.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekDeelnemer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatGesprekDeelnemerHandler extends BaseHandler
{

	public ChatGesprekDeelnemerHandler(String tableName, int gesprekID)
	{
		super(tableName, ChatGesprekDeelnemer.class, "veldid", " WHERE kindid = " + gesprekID);
		parentId = gesprekID;
	}

	/**
	 * The conversation id comes from the participant's kindid, not parentId. The reply only takes
	 * effect if that kindid equals this handler's parentId.
	 */
	public void deleteObjectFromTheServer(ChatGesprekDeelnemer chatGesprekDeelnemer)
	{
		if (chatGesprekDeelnemer != null)
		{
			HashMap<String, Object> params = new HashMap<>(2);
			params.put("gesprek_id", chatGesprekDeelnemer.getKindid());
			params.put("deelnemer_id", chatGesprekDeelnemer.getVeldid());

			CallCollector.addAction("DELETE_CHAT_GESPREK_DEELNEMER", params);
		}
	}

    /**
     * This overload takes an id and a soort instead of an object, and always uses this handler's
     * conversation.
     */
    public void deleteObjectFromTheServer(int deelnemer_id, String deelnemer_soort)
    {
        HashMap<String, Object> params = new HashMap<>(3);
        params.put("gesprek_id", parentId);
        params.put("deelnemer_id", deelnemer_id);
        params.put("deelnemer_soort", deelnemer_soort);

        CallCollector.addAction("DELETE_CHAT_GESPREK_DEELNEMER", params);
    }

	@Override
	public void getDataFromTheServer(final boolean startImmediately)
	{
		startCall(new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String, Object> params = new HashMap<>(2);
				params.put("epoch", getHighestEpoch());
				params.put("gesprek_id", parentId);

				CallCollector.addAction("GET_CHAT_GESPREK_DEELNEMERS", params, 5.0F,
						startImmediately);
			}
		});
	}

	/**
	 * This always sends muted "j" along with the soort. updateChatGesprekDeelnemerOnServer below
	 * sends any value without a soort. Both use the same action, so their replies reach the same
	 * branch of the listener.
	 */
	public void muteChatGesprekDeelnemerOnServer(int deelnemer_id, String deelnemer_soort)
    {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("deelnemer_id", deelnemer_id);
        params.put("deelnemer_soort", deelnemer_soort);
        params.put("muted", "j");
        params.put("gesprek_id", parentId);


        CallCollector.addAction("UPDATE_CHAT_GESPREK_DEELNEMER_MUTE", params);
    }

	public void updateChatGesprekDeelnemerOnServer(int deelnemer_id, String muted)
	{
		HashMap<String, Object> params = new HashMap<>(3);
		params.put("deelnemer_id", deelnemer_id);
		params.put("muted", muted);
		params.put("gesprek_id", parentId);

		CallCollector.addAction("UPDATE_CHAT_GESPREK_DEELNEMER_MUTE", params);
	}

	/**
	 * A null or empty search text returns every active participant. Otherwise only active
	 * participants that match are kept. Example: with three active and one inactive, and no search
	 * text, three are returned. Sorting happens after the lock is released, on the separate list.
	 */
	public List<BaseObject> getAllObjectsForSearchCriteria(String searchMessage)
	{

		// The count is read before the lock is taken, so it is only a capacity hint.
		List<BaseObject> deelnemers = new ArrayList<>(getNumberOfObject());
		synchronized (syncObjectObjects)
        {
			boolean hasSearchMessage = searchMessage != null && !searchMessage.isEmpty();

			for (BaseObject bo : objects.values())
			{
				if(((ChatGesprekDeelnemer) bo).isActief())
				{
					if (hasSearchMessage)
					{
						if (((ChatGesprekDeelnemer) bo).matchesSearchCriteria(searchMessage)) deelnemers.add(bo);
					}
					else
					{
						deelnemers.add(bo);
					}
				}
			}
        }
		Collections.sort(deelnemers);

		return deelnemers;
	}






	@Override
	protected void setCallCollectorListener()
	{
		callCollectorListener = new CallCollectorListener()
		{
			@Override
			public void onActionResponse(String action, String notification, JSONObject data)
			{
				if (JSON.hasKey(data, "gesprek_id"))
				{
					int gesprekID = JSON.getIntFromJSONObject(data, "gesprek_id");
					if (gesprekID == parentId)
					{
						if (action.equals("DELETE_CHAT_GESPREK_DEELNEMER"))
                        {
                            if(isNotificationOK(notification))
                            {
                                ChatGesprekDeelnemer chatGesprekDeelnemer = (ChatGesprekDeelnemer) getObjectByID(JSON.getIntFromJSONObject(data, "deelnemer_id"));
                                if(chatGesprekDeelnemer != null)
                                {
                                    // The record is kept, but actief is set to an empty string.
                                    // The search method lists only records whose isActief is true.
                                    chatGesprekDeelnemer.setActief("");
                                    chatGesprekDeelnemer.saveDataToDatabase();
                                }
                            }
                            handleActionDefaultWay(action, notification);
                        }
						else if (action.equals("GET_CHAT_GESPREK_DEELNEMERS"))
						{
							if (isNotificationOK(notification))
								parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(data, "chat_gesprek_deelnemers", ChatGesprekDeelnemer.class);
							handleActionDefaultWay(action, notification);
						}
						else if (action.equals("UPDATE_CHAT_GESPREK_DEELNEMER_MUTE"))
                        {
                            if(isNotificationOK(notification))
                            {
                                ChatGesprekDeelnemer chatGesprekDeelnemer = (ChatGesprekDeelnemer) getObjectByID(JSON.getIntFromJSONObject(data, "deelnemer_id"));
                                if(chatGesprekDeelnemer != null)
                                {
                                    // The stored mute value is the one in the reply, not the one
                                    // that was sent.
                                    chatGesprekDeelnemer.setMuted(JSON.getStringFromJSONObject(data, "muted"));
                                    chatGesprekDeelnemer.saveDataToDatabase();
                                }
                            }
                            handleActionDefaultWay(action, notification);
                        }
					}
				}
			}

			@Override
			public void noInternetConnection(String action, HashMap<String, Object> params)
			{
				// These actions are not filtered by conversation, because params is not inspected.
				if (action.equals("DELETE_CHAT_GESPREK_DEELNEMER") ||
						action.equals("GET_CHAT_GESPREK_DEELNEMERS") ||
						action.equals("UPDATE_CHAT_GESPREK_DEELNEMER_MUTE"))
					actionNoInternetConnection(action);
			}
		};

		super.setCallCollectorListener();
	}
}
