package com.elrerel.callCollector;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolblogger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects server actions in static maps keyed by action name, with one parameter map per request.
 * Calls with and without OAuth are kept apart and are flushed together by executeCall, either
 * after a delay or at once.
 */
public class CallCollector {

	private static final Map<String, ArrayList<HashMap<String, Object>>> callCollection = Collections.synchronizedMap (new HashMap<> ());
	private static final Map<String, ArrayList<HashMap<String, Object>>> callCollectionNoOauth = Collections.synchronizedMap (new HashMap<> ());
	private static final List<CallCollectorListener> listeners = Collections.synchronizedList (new ArrayList<> ());
	
	/**
	 * Starts false, so addAction drops every action until onAppActive has been called.
	 */
	private static boolean threadIsAllowedToRun;
	private static CallCollectorRunnable callCollectorRunnable;
	private static Thread thread;
	
	/**
	 * True while a delayed flush is posted and has not run yet; reset and onAppClose clear it.
	 */
	private static boolean runnableIsRunning = false;
	private static int aantalThreads = 0;
	private static int actionsAdded = 0;
	
	private static long runnableStartTime;
	private static long runnableDuration;
	/**
	 * 0 switches the count trigger off; see numberOfActionsReached.
	 */
	private static int executeImmediatlyAfterNumberOfActions = 0;
	
	// stopt de call collector wanneer de app wordt gesloten
	public static void onAppClose () {
		
		actionsAdded = 0;
		threadIsAllowedToRun = false;
		
		if (callCollectorRunnable != null) {
			
			callCollectorRunnable.setAllowedToRun (false);
		}
		
		// Only the pending delayed flush is cancelled; collected actions stay in the maps.
		BaseModel.removeCallbacks (runnable);
		runnableIsRunning = false;
	}
	
	/**
	 * Voeg een call toe aan de call collection en voer de call direct uit.
	 * @param action
	 */
	public static void addAction (String action) {
		
		addAction (action, null, 0, true, true);
	}
	
	/**
	 * Voeg een call toe aan de call collection en voer de call direct uit.
	 * @param action
	 * @param useOAuth
	 */
	public static void addAction (String action, boolean useOAuth) {

		addAction (action, null, 0, true, useOAuth);
	}
	
	/**
	 * Voeg een call toe aan de call collection en voer de call direct uit.
	 * @param action
	 * @param params
	 */
	public static void addAction (String action, HashMap<String, Object> params) {
		
		addAction (action, params, 0, true, true);
	}
	
	/**
	 * Voeg een call toe aan de call collection en voer de call direct uit.
	 * @param action
	 * @param params
	 * @param useOAuth
	 */
	public static void addAction (String action, HashMap<String, Object> params, boolean useOAuth) {
		
		addAction (action, params, 0, true, useOAuth);
	}
	
	
	
	
	
	/**
	 * Voeg een call toe aan de call collection en bepaal na hoeveel seconden de call wordt getriggerd.
	 * @param action
	 * @param delaySeconds
	 */
	public static void addAction (String action, float delaySeconds) {
		
		addAction (action, null, delaySeconds, false, true);
	}
	
	/**
	 * Voeg een call toe aan de call collection en bepaal na hoeveel seconden de call wordt getriggerd.
	 * @param action
	 * @param delaySeconds
	 * @param useOAuth
	 */
	public static void addAction (String action, float delaySeconds, boolean useOAuth) {
		
		addAction (action, null, delaySeconds, false, useOAuth);
	}
	
	public static void addAction (String action, HashMap<String, Object> params, float delaySeconds) {
		
		addAction (action, params, delaySeconds, false, true);
	}
	
	/**
	 * Voeg een call toe aan de call collection en bepaal na hoeveel seconden de call wordt getriggerd.
	 * 
	 * @param action
	 * @param params
	 * @param delaySeconds
	 * @param executeImmediatly
	 */
	public synchronized static void addAction (String action, HashMap<String, Object> params, float delaySeconds, boolean executeImmediatly) {
		
		addAction (action, params, delaySeconds, executeImmediatly, true);
	}
	
	/**
	 * Voeg een call toe aan de call collection en bepaal na hoeveel seconden de call wordt getriggerd.
	 * 
	 * @param action
	 * @param params
	 * @param delaySeconds
	 * @param executeImmediatly
	 * @param useOAuth
	 */
	public synchronized static void addAction (String action, HashMap<String, Object> params, float delaySeconds, boolean executeImmediatly, boolean useOAuth) {

		// A null or empty action name, or any action while not allowed to run, is dropped without
		// notice.
		if (action != null && !action.isEmpty () && threadIsAllowedToRun) {
			
			// The worker thread is created once and reused; threadCleanUp sets it back to null so
			// the next add starts a new one.
			if (thread == null) {
				
				callCollectorRunnable = new CallCollectorRunnable ();
				
				thread = new Thread (callCollectorRunnable, "callCollectorRunnable");
				thread.start ();
			}
			
			synchronized (callCollection) {
				
				if (useOAuth) {
					
					if (!callCollection.containsKey (action)) {
						
						ArrayList<HashMap<String, Object>> actionData = new ArrayList<> ();
						// params may be null. Adding the same action twice keeps both parameter
						// maps, in order.
						actionData.add (params);
						
						callCollection.put (action, actionData);
						
						actionsAdded++; // elke toegevoegde action wordt bijgehouden
						
					} else {
						
						callCollection.get (action).add (params);
						actionsAdded++;
					}
					
				} else {
					
					if (!callCollectionNoOauth.containsKey (action)) {
						
						ArrayList<HashMap<String, Object>> actionData = new ArrayList<> ();
						actionData.add (params);
						
						callCollectionNoOauth.put (action, actionData);
						
						actionsAdded++; // elke toegevoegde action wordt bijgehouden
						
					} else {
						
						callCollectionNoOauth.get (action).add (params);
						actionsAdded++;
					}
				}
				
				// Seconds become whole milliseconds by truncation: 1.5 gives 1500, 0.0004 gives 0.
				startCallAction (executeImmediatly, (int)(1000 * delaySeconds));
			}
		}
	}

	/**
	 * Voeg een callCollectorListener toe aan de callcolection. Elke actionPerformed tijdens add actions wordt naar alle listeners
	 * doorgegeven.
	 * 
	 * @param callCollectorListener
	 */
	public static void addCallCollectorListener (CallCollectorListener callCollectorListener) {
		
		// A listener registered twice is kept only once.
		if (!listeners.contains (callCollectorListener)) {
		
			listeners.add (callCollectorListener);
		}
	}
	
	/**
	 * Roep deze methode aan wanneer er geen internetverbinding is.
	 * @param action
	 * @param actionData
	 */
	public static void noInternetConnection (final String action, final HashMap<String, Object> actionData) {
		
		ArrayList<CallCollectorListener> listeners;
		
		synchronized (CallCollector.listeners) {
			
			// The copy is taken under the list lock, so listeners added or removed meanwhile do
			// not disturb the loop below.
			listeners = new ArrayList<CallCollectorListener> (CallCollector.listeners);
		}
		
		for (final CallCollectorListener listener : listeners) {
		
			// Each listener gets its own thread, so a slow listener does not hold up the others;
			// there is no order between them.
			Runnable runnable = new Runnable () {
				
				@Override
				public void run () {
					
					listener.noInternetConnection (action, actionData);
				}
			};
			
			new Thread (runnable, "noInternetConnection").start ();
		}
	}
	
	/**
	 * Notificeer alle listeners op het onActionResponse event, elk in een eigen thread.
	 *
	 * @param action
	 * @param notificationOrError
	 * @param actionData
	 */
	public static void notifyOnActionResponse (final String action, String notificationOrError, Object actionData) {
		
		ArrayList<CallCollectorListener> listeners;
		
		synchronized (CallCollector.listeners) {
			
			listeners = new ArrayList<CallCollectorListener> (CallCollector.listeners);
		}
		
		// Only used to number thread names; onAppClosedReleaseAll resets it.
		aantalThreads++;
		
		new Thread (new CallCollectorActionResponseRunnable (action, notificationOrError, actionData, listeners), "notifyOnActionResponse_" + aantalThreads).start ();
	}
	
	public static void onAppActive () {
		
		threadIsAllowedToRun = true;
		
		if (callCollectorRunnable != null) {
			
			callCollectorRunnable.setAllowedToRun (true);
		}
	}
	
	/**
	 * Clears collected calls and listeners, but does not stop the worker or change
	 * threadIsAllowedToRun.
	 */
	public static void onAppClosedReleaseAll () {
		
		cleanCallCollectionMap ();
		
		synchronized (listeners) {
		
			listeners.clear ();
		}
		
		aantalThreads = 0;
	}
	
	/**
	 * Runnable die de verzamelde calls laat uitvoeren.
	 */
	private static Runnable runnable = new Runnable () {
		
		@Override
		public void run () {

			executeCall ();
		}
	};
	
	/**
	 * Parse de call naar een JSONObject in string-formaat
	 * 
	 * @param action
	 * @param actionData
	 * @return
	 */
	public synchronized static String parseCall (String action, HashMap<String, Object> actionData) {
		
		// Wraps one call in a one-entry collection, so both overloads produce the same JSON shape.
		Map<String, ArrayList<HashMap<String, Object>>> callCollection = new HashMap<String, ArrayList<HashMap<String, Object>>> (1);
		
		ArrayList<HashMap<String, Object>> actionDataList = new ArrayList<HashMap<String, Object>> (1);
		actionDataList.add (actionData);
		
		callCollection.put (action, actionDataList);

		return parseCall (callCollection);
	}

	/**
	 * Parse de call naar een JSONObject in string-formaat
	 * 
	 * @param callCollection
	 * @return
	 */
	public synchronized static String parseCall (Map<String, ArrayList<HashMap<String, Object>>> callCollection) {
		
		JSONObject mainCollection = new JSONObject ();
		
		StringBuilder logBuilder = new StringBuilder ();
		
		// The fixed header fields come first, then the OAuth fields, then one array per action
		// under the action name.
		JSON.addObjectToJSONObject (mainCollection, "huidigeversie", BaseModel.getStringFromResources (R.string.app_version_number));
		JSON.addObjectToJSONObject (mainCollection, "os", "ANDROID");
		JSON.addObjectToJSONObject (mainCollection, "appnaam", BaseModel.getStringFromResources (R.string.app_name_call_collector));
		JSON.addObjectToJSONObject (mainCollection, "device", BaseModel.getStringFromResources (R.string.deviceType));
		
		logBuilder.append ("huidigeversie");
		logBuilder.append (":");
		logBuilder.append (BaseModel.getStringFromResources (R.string.app_version));
		logBuilder.append ("\n");
		logBuilder.append ("os");
		logBuilder.append (":");
		logBuilder.append ("ANDROID");
		logBuilder.append ("\n");
		logBuilder.append ("appnaam");
		logBuilder.append (":");
		logBuilder.append (BaseModel.getStringFromResources (R.string.app_name_call_collector));
		logBuilder.append ("\n");
		
		Factory.getoAuthHandler ().addOauthFieldsToCall (mainCollection);
		
		for (String action : callCollection.keySet ()) {
			
			logBuilder.append ("getJSONForAction");
			logBuilder.append (":");
			logBuilder.append (" ");
			logBuilder.append (action);
			logBuilder.append ("\n");
			
			getJSONForAction (mainCollection, action, callCollection.get (action), logBuilder);
		}
		
		BaseModel.logCallCollector (logBuilder.toString ());

		return mainCollection.toString ();
	}
	
	/**
	 * Verwijder de action uit de callCollection
	 * @param actionToRemove
	 */
	public static void removeAction (final String actionToRemove) {
		
		removeAction (actionToRemove, callCollection);
		removeAction (actionToRemove, callCollectionNoOauth);
	}
	
	/**
	 * Removes only the oldest parameter map of the action and drops the key once its list is
	 * empty. An action present in both maps loses one entry in each.
	 */
	private static void removeAction (final String actionToRemove, Map<String, ArrayList<HashMap<String, Object>>> callCollection) {
		
		if (callCollection != null && callCollection.containsKey (actionToRemove)) {
			
			ArrayList<HashMap<String, Object>> actionData = callCollection.get (actionToRemove);
			
			if (actionData.size () > 0) {

				actionData.remove (0);
			}
			
			if (actionData.size () == 0) {
				
				callCollection.remove (actionToRemove);
			}
		}
	}
	
	/**
	 * Verwijdert de callCollectorListener uit de callcolection. Deze listener ontvangt daarna geen meldingen meer.
	 * 
	 * @param callCollectorListener
	 */
	public static void removeCallCollectorListener (CallCollectorListener callCollectorListener) {
		
		listeners.remove (callCollectorListener);
	}

	/**
	 * Aantal toegevoegde actions dat maximaal mag worden toegevoegd voordat de call meteen wordt uitgevoerd.
	 * @param executeImmediatlyAfterNumberOfActions
	 */
	public static void setExecuteImmediatlyAfterNumberOfActions (int executeImmediatlyAfterNumberOfActions) {
		
		// Counting restarts when the threshold is set. For example, with 5, the fifth add after
		// this call runs the flush at once.
		CallCollector.executeImmediatlyAfterNumberOfActions = executeImmediatlyAfterNumberOfActions;
		actionsAdded = 0;
	}

	/**
	 * Start de fijkstelling van alle opgegeven actions, zo snel mogelijk.
	 * @param executeImmediatly
	 */
	public static void startCallAction (boolean executeImmediatly) {
		
		startCallAction (executeImmediatly, 0);
	}
	
	/**
	 * Start de fijkstelling van alle opgegeven actions, aangegeven met de delay in milliseconden
	 * @param executeImmediatly
	 * @param delayMilisSeconds
	 */
	private static void startCallAction (boolean executeImmediatly, int delayMilisSeconds) {
		
		// Once the count threshold is reached, any delayed request becomes an immediate one.
		if (numberOfActionsReached ()) {
			
			executeImmediatly = true;
		}
		
		// There are three cases. With no flush pending, one is posted. An immediate request
		// cancels the pending flush and runs on the calling thread. Otherwise a pending flush can
		// only be moved earlier.
		if (!executeImmediatly && !runnableIsRunning) {
			
			runnableIsRunning = true;
			
			BaseModel.postDelayed (runnable, delayMilisSeconds);

			runnableStartTime = System.currentTimeMillis ();
			runnableDuration = delayMilisSeconds;
			
		} else if (executeImmediatly) {
			
			runnableIsRunning = false;
			BaseModel.removeCallbacks (runnable);
			
			runnable.run ();
			
		} else if (runnableIsRunning) {

			// Example: posted with 5000 ms 2000 ms ago leaves 3000. A new 1000 ms request reposts
			// at 1000, while a 4000 ms request leaves it as is.
			long timeRunnableToWait = (runnableStartTime + runnableDuration) - System.currentTimeMillis ();
			
			if (timeRunnableToWait > delayMilisSeconds && delayMilisSeconds < runnableDuration) {

				BaseModel.removeCallbacks (runnable);
				BaseModel.postDelayed (runnable, delayMilisSeconds);

				runnableStartTime = System.currentTimeMillis ();
				runnableDuration = delayMilisSeconds;
			}
		}
	}
	
	public static void threadCleanUp () {
		
		callCollectorRunnable = null;
		thread = null;
	}
	
	private static void cleanCallCollectionMap () {
		
		synchronized (callCollection) {
			
			callCollection.clear ();
		}
		
		synchronized (callCollectionNoOauth) {
			
			callCollectionNoOauth.clear ();
		}
	}
	
	/**
	 * One-shot: after firing, the threshold returns to 0 and must be set again for the next
	 * trigger.
	 */
	private static boolean numberOfActionsReached () {
		
		boolean execute = false;
		
		if (executeImmediatlyAfterNumberOfActions != 0) {
			
			if (actionsAdded >= executeImmediatlyAfterNumberOfActions) {
				
				execute = true;
				executeImmediatlyAfterNumberOfActions = 0;
				actionsAdded = 0;
			}
		}
		
		return execute;
	}
	
	/**
	 * Geeft de verzamelde calls, met en zonder OAuth, door aan de callCollectorRunnable en leegt daarna de collecties
	 */
	private static void executeCall () {

		// Without a worker runnable nothing is handed over, and the collections keep their calls.
		if (callCollectorRunnable != null) {
			
			synchronized (callCollection) {
				
				synchronized (callCollectionNoOauth) {
					
					callCollectorRunnable.addCall (callCollectionNoOauth, false);
				}
				
				// Both maps are cleared while callCollection's lock is still held, so no add can
				// slip in between hand-over and clear.
				callCollectorRunnable.addCall (callCollection, true);
				
				reset ();
			}
		}
	}
	
	/**
	 * Each action becomes a JSON array with one object per parameter map, in the order the calls
	 * were added.
	 */
	private synchronized static void getJSONForAction (JSONObject callCollection, String action, ArrayList<HashMap<String, Object>> actionData, StringBuilder logBuilder) {

		JSONArray parameterLijst = new JSONArray ();
		
		int aantalActions = actionData.size ();
		
		logBuilder.append ("actionData.size()");
		logBuilder.append (":");
		logBuilder.append (" ");
		logBuilder.append (actionData.size ());
		logBuilder.append ("\n");
		
		for (int i = 0; i < aantalActions; i++) {
			
			JSON.addObjectToJSONArray (parameterLijst, i, new JSONObject (actionData.get (i)));
		}
		
		logBuilder.append ("Action");
		logBuilder.append (":");
		logBuilder.append (" ");
		logBuilder.append (action);
		logBuilder.append ("\n");
		
		JSON.addObjectToJSONObject (callCollection, action, parameterLijst);

		System.gc ();
	}
	
	/**
	 * actionsAdded is left untouched here.
	 */
	private static void reset () {
		
		cleanCallCollectionMap ();
		
		runnableIsRunning = false;
	}
}
