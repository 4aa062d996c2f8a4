package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Een template, doorloop deze code volledig om het item te kunnen gebruiken.
 */
public class TemplateObject extends BaseObject {
    /**
     * Each subclass declares its own static map, so methods cached for one class stay apart from
     * those of another. A class copied from this template needs its own map. The capacity is only
     * the initial size.
     */
    private final static HashMap<String, Method> methodCache = new HashMap<>(30);

    /**
     * Maak een nieuwe instantie van deze class aan
     */
    public TemplateObject() { super("veldid"); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public TemplateObject(final String niceUniqueField) { super(niceUniqueField); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param json De json data
     */
    public TemplateObject(final JSONObject json) { super(json); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param json            De json data
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public TemplateObject(final JSONObject json, final String niceUniqueField) { super(json, niceUniqueField); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param cursor De cursor met de DB gegevens
     */
    public TemplateObject(final Cursor cursor) { super(cursor); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param cursor          De cursor met de DB gegevens
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     */
    public TemplateObject(final Cursor cursor, final String niceUniqueField) { super(cursor, niceUniqueField); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param primaryKeyValue De waarde van het unieke ID-veld
     * @param retrieveDataDirectly De gegevens van dit ID direct uit de database laden
     */
    public TemplateObject(final Object primaryKeyValue, final boolean retrieveDataDirectly) { super(primaryKeyValue, retrieveDataDirectly); }

    /**
     * Maak een nieuwe instantie van deze class aan
     *
     * @param primaryKeyValue De waarde van het unieke ID-veld
     * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
     * @param retrieveDataDirectly De gegevens van dit ID direct uit de database laden
     */
    public TemplateObject(final Object primaryKeyValue, final String niceUniqueField, final boolean retrieveDataDirectly) {
        // Passes the key value, field name and flag straight on. Only the no-argument constructor
        // fixes the unique field to "veldid". The other constructors use the name they are given
        // or leave it to BaseObject.
        super(primaryKeyValue, niceUniqueField, retrieveDataDirectly);
    }

    /**
     * Together with getMethodViaCache, this routes BaseObject's cache hooks to methodCache.
     * Without these overrides, nothing in the class would use the map.
     */
    @Override
    protected void addMethodToCache(final String methodName, final Method method) {
        if (methodCache != null) {
            methodCache.put(methodName, method);
        }
    }

    @Override
    protected Method getMethodViaCache(final String methodName) {
        if (methodCache != null) {
            // Returns null when the name has not been cached yet.
            return methodCache.get(methodName);
        }
        return null;
    }
}
