package com.elrerel.defaultClasses;

/**
 * Listener die wordt aangeroepen als een actie is afgerond, bijvoorbeeld het sluiten van een overlay
 */
@FunctionalInterface
public interface BaseListener {
    /**
     * @param sender het object dat de actie heeft afgerond
     */
    void onActionCompleted(Object sender);
}
