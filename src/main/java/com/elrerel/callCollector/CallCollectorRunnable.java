package com.elrerel.callCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * De worker van de CallCollector. addCall maakt direct een eigen kopie (ActionObject) van de aangeboden calls, run
 * start elke kopie in een eigen thread via een CallCollectorActionRunnable en wacht als er niets te doen is.
 */
public class CallCollectorRunnable implements Runnable {
	
	/**
	 * Guards actionObjects and the wait/notify of the worker.
	 */
	private final Object syncObject = new Object ();
	private final List<ActionObject> actionObjects = new ArrayList<ActionObject> ();
	
	private volatile boolean isAllowedToRun = true;
	private int aantalThreads = 0;
	
	public CallCollectorRunnable () {
		
		super ();
	}
	
	/**
	 * Voeg de calls toe aan de wachtrij. De calls worden hier meteen gekopieerd, want de CallCollector leegt de
	 * collectie direct na deze aanroep. Een lege collectie wordt overgeslagen.
	 * @param callCollection
	 * @param useOAuth
	 */
	public void addCall (Map<String, ArrayList<HashMap<String, Object>>> callCollection, boolean useOAuth) {
		
		if (callCollection != null && callCollection.size () > 0) {
			
			ActionObject actionObject = new ActionObject (callCollection, useOAuth);
			
			synchronized (syncObject) {
				
				actionObjects.add (actionObject);
				syncObject.notify ();
			}
		}
	}
	
	@Override
	public void run () {
		
		ActionObject actionObject;
		
		while (isAllowedToRun) {
			
			synchronized (syncObject) {
				
				actionObject = actionObjects.isEmpty () ? null : actionObjects.remove (0);
				
				// Slapen alleen als er niets klaarstaat; addCall of setAllowedToRun maakt de worker weer wakker.
				if (actionObject == null && isAllowedToRun) {
					
					try {
						
						syncObject.wait ();
						
					} catch (InterruptedException e) {
						
						e.printStackTrace ();
					}
				}
			}
			
			if (actionObject != null) {
				
				startActionObject (actionObject);
			}
		}
		
		// Calls that were already handed over are still sent, like Database finishes its batch.
		synchronized (syncObject) {
			
			for (ActionObject actionObjectToStart : actionObjects) {
				
				startActionObject (actionObjectToStart);
			}
			
			actionObjects.clear ();
		}
		
		// de volgende addAction van de CallCollector start een nieuwe worker
		CallCollector.threadCleanUp ();
	}
	
	/**
	 * false laat de worker stoppen, true laat hem doorgaan. De notify maakt een slapende worker wakker zodat hij de
	 * vlag opnieuw leest.
	 * @param allowedToRun
	 */
	public void setAllowedToRun (boolean allowedToRun) {
		
		synchronized (syncObject) {
			
			isAllowedToRun = allowedToRun;
			syncObject.notify ();
		}
	}
	
	/**
	 * Each call runs in its own thread: an OAuth call waits for the token refresh, and that refresh is a call this
	 * worker must still be able to start.
	 */
	private void startActionObject (ActionObject actionObject) {
		
		aantalThreads++;
		
		new Thread (new CallCollectorActionRunnable (actionObject), "callCollectorActionRunnable_" + aantalThreads).start ();
	}
}
