/*
 * Holds one blog manager's record as a BaseObject subclass: a name, several group lists, a pincode
 * with an attempt counter, and a group-level count. Instances are filled through the base class
 * from a Cursor, a JSONObject or a primary-key value. A group list is picked per module by module
 * name, and the attempt counter is raised and saved in a single call. One static reflection-method
 * cache is shared by all instances through the two cache overrides.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class BlogBeheerder extends BaseObject {
    private String naam;
    private String groepen;
    private String pincode;
    private int aantalPogingen;
    private int groepsniveau_aantal;
    private String groepen_algemeen;
    private String groepen_blog;
    private String groepen_chat;

    @SuppressWarnings("unused")
    private final static HashMap<String, Method> methodCache = new HashMap<>(45);

    public BlogBeheerder() {
        // Without an explicit key field name, "veldid" is used as the primary key field.
        super("veldid");
    }
    public BlogBeheerder(String primaryKeyFieldName) {
        super(primaryKeyFieldName);
    }
    public BlogBeheerder(Cursor dataCursor) {
        super(dataCursor);
    }
    public BlogBeheerder(Cursor dataCursor, String primaryKeyFieldName) {
        super(dataCursor, primaryKeyFieldName);
    }
    public BlogBeheerder(JSONObject dataJSON) {
        super(dataJSON);
    }
    public BlogBeheerder(JSONObject dataJSON, String primaryKeyFieldName) {
        super(dataJSON, primaryKeyFieldName);
    }
    public BlogBeheerder(Object primaryKeyValue, boolean retrieveDataDirectly) {
        super(primaryKeyValue, retrieveDataDirectly);
    }
    public BlogBeheerder(Object primaryKeyValue, String primaryKeyFieldName, boolean retrieveDataDirectly) {
        super(primaryKeyValue, primaryKeyFieldName, retrieveDataDirectly);
    }

    @Override
    protected void addMethodToCache(String methodKey, Method methodObject) {
        if (methodCache != null) {
            methodCache.put(methodKey, methodObject);
        }
    }
    @Override
    protected Method getMethodViaCache(String methodKey) {
        if (methodCache != null) return methodCache.get(methodKey); else return null;
    }

    public int getAantalPogingen() {
        return aantalPogingen;
    }
    public String getGroepen() {
        return groepen;
    }
    public String getGroepen_algemeen() {
        return groepen_algemeen;
    }
    public String getGroepen_blog() {
        return groepen_blog;
    }
    public String getGroepen_chat() {
        return groepen_chat;
    }
    public String getGroepenVoorModule(String modulenaam) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (modulenaam == null || modulenaam.isEmpty()) return "";
        // Maps a module name to its group list. For example, "blog_chat" gives groepen_chat, and
        // any other name falls through to "". A matched module whose field was never set still
        // returns null rather than "".
        switch(modulenaam) {
            case "blog_berichten": return groepen_blog;
            case "blog_chat": return groepen_chat;
            case "blog_push_versturen": return groepen_algemeen;
        }
        return "";
    }
    public int getGroepsniveau_aantal() {
        return groepsniveau_aantal;
    }
    public String getNaam() {
        return naam;
    }
    public String getPincode() {
        return pincode;
    }

    public void setAantalPogingen(int aantalPogingen) {
        this.aantalPogingen = aantalPogingen;
    }
    public void setGroepen(String groepen) {
        this.groepen = groepen;
    }
    public void setGroepen_algemeen(String groepen_algemeen) {
        this.groepen_algemeen = groepen_algemeen;
    }
    public void setGroepen_blog(String groepen_blog) {
        this.groepen_blog = groepen_blog;
    }
    public void setGroepen_chat(String groepen_chat) {
        this.groepen_chat = groepen_chat;
    }
    public void setGroepsniveau_aantal(int groepsniveau_aantal) {
        this.groepsniveau_aantal = groepsniveau_aantal;
    }
    public void setNaam(String naam) {
        this.naam = naam;
    }
    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    /**
     * Raises the counter by one and persists the whole object straight away, so a value of 2
     * becomes 3 in memory and in storage in one call. No upper bound is applied here.
     */
    public void verhoogAantalPogingen() {
        aantalPogingen += 1;
        this.saveDataToDatabase();
    }
    public boolean isPincodeIngevuld() {
        // Only a value of exactly five characters counts as filled in, and its content is not
        // checked. So "abcde" passes, while "1234" and null do not.
        if (this.pincode == null || this.pincode.length() != 5) return false;
        return true;
    }
}
