/*
 * Delivers one server response to each listener in the given list, in list order, on the thread
 * that runs it; CallCollector passes in a copy of its listener list. Each callback is wrapped
 * between setting the activity and database as still needed and clearing both afterwards.
 */
package com.elrerel.callCollector;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.listeners.CallCollectorListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallCollectorActionResponseRunnable implements Runnable {
	
	private String action, notificationOrError;
	private Object actionData;
	private ArrayList<CallCollectorListener> listeners;
	
	public CallCollectorActionResponseRunnable (String action, String notificationOrError, Object actionData, ArrayList<CallCollectorListener> listeners) {
		
		this.action = action;
		this.notificationOrError = notificationOrError;
		this.actionData = actionData;
		this.listeners = listeners;
	}
	
	@Override
	public void run () {
		
		if (listeners != null) {
			
			for (CallCollectorListener listener : listeners) {
				
				BaseModel.setActivityStillNeeded (true);
				BaseModel.setDatabaseStillNeeded (true);
				
				// This check runs once per listener, so three listeners give three toasts.
				if (notificationOrError.equals (DefaultValues.NOTIFICATION_NOT_SET)) {
					
					BaseModel.makeToast ("NOTIFICATION_NOT_SET: " + action, false);
				}

				if (actionData instanceof JSONObject) {
					
					listener.onActionResponse (action, notificationOrError, (JSONObject)actionData);
					
				} else {

					// instanceof is false for null too, so listeners always receive a non-null
					// object.
					listener.onActionResponse (action, notificationOrError, new JSONObject ());
				}
				
				BaseModel.setActivityStillNeeded (false);
				BaseModel.setDatabaseStillNeeded (false);
			}
		}
	}
}
