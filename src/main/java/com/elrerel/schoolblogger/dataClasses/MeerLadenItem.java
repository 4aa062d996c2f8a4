package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Geef een meer laden item weer
 */
public class MeerLadenItem extends BaseObject {
    /**
     * One map for all MeerLadenItem instances, separate from the other subclasses' caches. 33 is
     * only the initial capacity.
     */
    private final static HashMap<String, Method> methodCache = new HashMap<>(33);

    /**
     * Maak een nieuwe instantie van deze class aan
     */
    public MeerLadenItem() { super("veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param json De json data
     */
    public MeerLadenItem(final JSONObject json) { super(json, "veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param json            De json data
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public MeerLadenItem(final JSONObject json, final String niceUniqueField) { super(json, niceUniqueField); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param cursor De cursor met de DB gegevens
     */
    public MeerLadenItem(final Cursor cursor) { super(cursor, "veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param cursor          De cursor met de DB gegevens
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public MeerLadenItem(final Cursor cursor, final String niceUniqueField) { super(cursor, niceUniqueField); }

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
     * Geef de meeldata van dit item
     *
     * @return De meeldata van dit item
     */
    public Object getData() { return this.data; }

    /**
     * Zet de meeldata van dit item
     *
     * @param data De meeldata van dit item
     * @return naar zelf
     */
    public MeerLadenItem setData(final Object data) {
        // Any object is accepted, including null. getData hands back the same reference.
        this.data = data;
        return this;
    }

    private Object data;

    /**
     * Geef de text/title weer van het MeerLadenItem
     */
    public class MeerLadenItemHolder {
        /**
         * Titel
         */
        public TextView meerLadenTitel;
        /**
         * This is separate from the item's own data field, and nothing in this class copies one
         * into the other.
         */
        public Object data;
    }
}
