/*
 * Holds one app text as a title and a body, keyed by the field "veldid" unless another primary-key
 * name is passed. Each constructor hands its JSON object or database cursor to BaseObject along
 * with that key name. The getters and setters read and write the two string fields directly.
 */
package com.elrerel.defaultClasses;

import android.database.Cursor;

import org.json.JSONObject;

public class AppTekst extends BaseObject {
    
    private String  tekst;
    private String  titel;
    
    public AppTekst() {
        super("veldid");
    }
    
    public AppTekst(JSONObject data) {
        super(data, "veldid");
    }
    
    public AppTekst(JSONObject data, String primaryKeyName) {
        super(data, primaryKeyName);
    }
    
    public AppTekst(Cursor cursor) {
        super(cursor, "veldid");
    }
    
    public AppTekst(Cursor cursor, String primaryKeyName) {
        super(cursor, primaryKeyName);
    }
    
    public String getTekst() {
        return tekst;
    }
    
    public String getTitel() {
        return titel;
    }
    
    public void setTekst(String tekst) {
        this.tekst = tekst;
    }
    
    public void setTitel(String titel) {
        this.titel = titel;
    }
}
