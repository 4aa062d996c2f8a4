package com.elrerel.listeners;

import android.os.Bundle;

import com.elrerel.defaultClasses.BaseFragment;

/**
 * In deze listener van de Model de Activity en de Fragments
 */
public interface FragmentListener {

    /**
     * Laad de volgende fragment in
     */
    void nextFragment(Bundle bundle, Class<?> nextFragmentToLoad);

    /**
     * Laad de vorige fragment in
     */
    void previousFragment(Bundle bundle, Class<?> nextFragmentToLoad);

    /**
     * Laad de volgende fragment in en verwijder de huidige van de backlog
     */
    void nextFragmentAndRemoveSelf(Bundle bundle, Class<?> nextFragmentToLoad);

    /**
     * Laad de vorige fragment in en verwijder de huidige van de backlog
     */
    void previousFragmentAndRemoveSelf(Bundle bundle, Class<?> nextFragmentToLoad);

    /**
     * Verwijder alleen de laatste fragment die was toegevoegd
     */
    void removeLastFragment(BaseFragment callingClass);

    /**
     * Verwijder alle fragments van de stack die waren toegevoegd
     */
    void removeAllStoredFragments(BaseFragment callingClass);

    /**
     * Verwijder alle fragments van de stack van zover als de gegeven fragment
     */
    void removeStoredFragmentsUntilFirstOccurenceOfFragment(BaseFragment callingClass, Class<?> fragment);

    /**
     * Geaf aan de activity dat de vorige actie die het heeft gestart nu volledig is geladen
     */
    void fragmentHasLoaded();

    /**
     * Stel de currente bundle in
     */
    void setCurrentFragmentBundle(Bundle theCurrentFragmentBundle);

    /**
     * Krijg de bundle van de current fragment
     */
    Bundle getCurrentFragmentBundle();

    /**
     * Krijg de geladen fragment bundle
     */
    Bundle getStoredBundle(int fragmentPosition);

    /**
     * Controlleer of de fragment al is geladen
     */
    boolean hasFragmentLoadedInBacklog(Class<?> fragmentClass);

    /**
     * Breedte van het content frame
     */
    int getWidthContentFrame();

    /**
     * Stel de laatste geselecteerde index in met de naam
     */
    void setLastSelectedIndex(String identifier, int index);

    /**
     * Krijg de laatste geselecteerde index met de naam
     */
    int getLastSelectedIndex(String identifier);
}
