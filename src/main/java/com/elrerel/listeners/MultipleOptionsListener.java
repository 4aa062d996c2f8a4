package com.elrerel.listeners;

/**
 * Notified when a multiple-options choice changes, with caller-defined extra information.
 */
public interface MultipleOptionsListener {
    /**
     * Wordt geactiveerd als de actie wordt uitgevoerd
     */
    void multipleOptionsChanged(Object extraInformatie);
}
