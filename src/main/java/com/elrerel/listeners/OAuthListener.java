package com.elrerel.listeners;

/**
 * De OAuth listener, geeft de uitkomst van de controle of vernieuwing van de access token door
 */
public interface OAuthListener {
    /**
     * Er is een geldige access token, calls mogen verder
     */
    void canProceed();

    /**
     * Er is geen geldige access token te krijgen, wachtende calls moeten stoppen
     */
    void shouldStop();

    /**
     * De gebruiker moet worden uitgelogd
     */
    void shouldForceLogout();
}
