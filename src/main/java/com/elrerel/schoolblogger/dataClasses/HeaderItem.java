package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Een header
 */
public class HeaderItem extends BaseObject {
    /**
     * One map for all HeaderItem instances, kept apart from the caches of other BaseObject
     * subclasses. 33 is only the initial capacity.
     */
    private final static HashMap<String, Method> methodCache = new HashMap<>(33);

    /**
     * Maak een nieuwe instantie van deze class aan
     */
    public HeaderItem() { super("veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param json De json data
     */
    public HeaderItem(final JSONObject json) { super(json, "veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param json            De json data
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public HeaderItem(final JSONObject json, final String niceUniqueField) { super(json, niceUniqueField); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param cursor De cursor met de DB gegevens
     */
    public HeaderItem(final Cursor cursor) { super(cursor, "veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param cursor          De cursor met de DB gegevens
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public HeaderItem(final Cursor cursor, final String niceUniqueField) { super(cursor, niceUniqueField); }

    /**
     * Together with getMethodViaCache, this routes BaseObject's cache hooks to this class's own
     * map.
     */
    @Override
    protected void addMethodToCache(final String code, final Method m) {
        if (methodCache != null) {
            methodCache.put(code, m);
        }
    }

    @Override
    protected Method getMethodViaCache(final String code) {
        if (methodCache != null) {
            // Returns null when the name has not been cached yet.
            return methodCache.get(code);
        }
        return null;
    }

    /**
     * Geef de titel
     *
     * @return De titel
     */
    public String getTitle() { return this.title; }

    /**
     * Zet de titel
     *
     * @param title De titel
     * @return naar zelf
     */
    public HeaderItem setTitle(final String title) {
        this.title = title;
        // Returning this lets setTitle be chained right after construction.
        return this;
    }

    /**
     * Declared after its accessors. In this class only setTitle assigns it.
     */
    private String title;

    /**
     * Geef de text/title weer van het HeaderItem
     */
    public class HeaderItemHolder {
        /**
         * Titel
         */
        public TextView headerTitle;
    }
}
