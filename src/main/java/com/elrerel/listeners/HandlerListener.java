package com.elrerel.listeners;

/**
 * De listener voor de acties van een handler
 */
public interface HandlerListener {
    /**
     * Wordt aangeroepen als de actie is afgerond; success is true als de server "ok" gaf
     */
    void onActionCompleted(String action, String notification, boolean success, Object data);

    /**
     * Wordt aangeroepen als er geen internetverbinding is voor de actie
     */
    void noInternetConnection(String action);
}
