package com.elrerel.listeners;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * De CallCollector listener voor de handlers
 */
public interface CallCollectorListener {
    /**
     * Triggered de CallCollector als er resultaat terugkomt
     */
    void onActionResponse(String nameOfTheAction, String status, JSONObject result);

    /**
     * Wordt aangeroepen als er geen internetverbinding is voor de actie
     */
    void noInternetConnection(String nameOfTheAction, HashMap<String, Object> dataMap);
}
