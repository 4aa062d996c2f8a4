/*
 * Takes a copy of a map from action name to its list of parameter maps: a new outer map, new lists
 * and new parameter maps, so adding or removing entries in the source afterwards does not change
 * this object. The values inside each parameter map are shared references, not copies. It also
 * records whether the batch is sent with OAuth.
 */
package com.elrerel.callCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActionObject {
	
	private Set<String> keys;
	private Map<String, ArrayList<HashMap<String, Object>>> callCollection;
	private boolean useingOAuth;

	public ActionObject (Map<String, ArrayList<HashMap<String, Object>>> callCollectionOriginal, boolean useingOAuth) {
		super ();
		
		this.callCollection = new HashMap<String, ArrayList<HashMap<String, Object>>> (callCollectionOriginal.size());
		this.useingOAuth = useingOAuth;
		
		for (String key : callCollectionOriginal.keySet ()) {
			
			ArrayList<HashMap<String, Object>> actionData = callCollectionOriginal.get (key);
			ArrayList<HashMap<String, Object>> actionDataNew = new ArrayList<HashMap<String, Object>> (actionData.size ());
			
			for (HashMap<String, Object> callData : actionData) {
				
				if (callData != null) {
					
					HashMap<String, Object> callDataNew = new HashMap<String, Object> (callData.size ());
					callDataNew.putAll (callData);
					actionDataNew.add (callDataNew);
					
				} else {
					
					// A null entry becomes an empty map, so list positions still match the source
					// list.
					actionDataNew.add (new HashMap<String, Object> (0));
				}
			}
			
			callCollection.put (key, actionDataNew);
		}
		
		// A live view of the copied map's keys.
		this.keys = callCollection.keySet ();
	}
	
	public Set<String> getKeys () {
		return keys;
	}
	
	public int getNumberOfActions () {
		return callCollection.size ();
	}
	
	public Map<String, ArrayList<HashMap<String, Object>>> getCallCollection () {
		return callCollection;
	}

	public boolean isUseingOAuth () {
		return useingOAuth;
	}

}
