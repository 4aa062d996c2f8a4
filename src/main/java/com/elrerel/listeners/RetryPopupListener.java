package com.elrerel.listeners;

/**
 * Listener voor alle handlers die het netwerkfalen kunnen afhandelen
 */
public interface RetryPopupListener {
    /**
     * Wordt aangeroepen indien de gebruiker de actie opnieuw wilt proberen
     */
    void tryAgain();
}
