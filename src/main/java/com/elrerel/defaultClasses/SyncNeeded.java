/*
 * Holds a handler method name, a factory method name and up to three factory values, each value
 * kept as a string beside a second string naming its type, plus an int objectVeldid and a string
 * objectAppId. Every constructor hands its arguments straight to BaseObject, which receives a
 * Cursor, a JSONObject, another object or an app id. The getters and setters read and write these
 * fields directly, with no checks.
 */
package com.elrerel.defaultClasses;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * Template class for Syncnch objects.
 *
 */
public class SyncNeeded extends BaseObject{
	private int objectVeldid;
	private String objectAppId;

	private String handlerMethodName;
	private String factoryMethodName;

	/**
	 * Each value here pairs with the matching Type field below by its number. Both are plain text,
	 * and no code in this class converts one into the other.
	 */
	private String factoryMethodVariable1;
	private String factoryMethodVariable2;
	private String factoryMethodVariable3;

	private String factoryMethodVariable1Type;
	private String factoryMethodVariable2Type;
	private String factoryMethodVariable3Type;



	/**
	 * Passes the fixed string "appId" to BaseObject, where the String overload below passes the
	 * caller's own value.
	 */
	public SyncNeeded() {
		super("appId");
	}
	public SyncNeeded(String appId) {
		super(appId);
	}
	public SyncNeeded(Cursor cursor) {
		super(cursor);
	}
	public SyncNeeded(Cursor cursor,String appId) {
		super(cursor,appId);
	}
	public SyncNeeded(JSONObject object) {
		super(object);
	}
	public SyncNeeded(JSONObject object,String appId) {
		super(object,appId);
	}
	/**
	 * The assignValues flag is forwarded unchanged, so its effect depends entirely on BaseObject.
	 */
	public SyncNeeded(Object object,boolean assignValues) {
		super(object,assignValues);
	}
	public SyncNeeded(Object object,String appId,boolean assignValues) {
		super(object,appId,assignValues);
	}


	/**
	 * Accessors only return or overwrite fields: null is stored and returned as is, and an
	 * objectVeldid that was never set reads as 0.
	 */
	public String getFactoryMethodName() {
		return factoryMethodName;
	}
	public String getFactoryMethodVariable1() {
		return factoryMethodVariable1;
	}
	public String getFactoryMethodVariable1Type() {
		return factoryMethodVariable1Type;
	}
	public String getFactoryMethodVariable2() {
		return factoryMethodVariable2;
	}
	public String getFactoryMethodVariable2Type() {
		return factoryMethodVariable2Type;
	}
	public String getFactoryMethodVariable3() {
		return factoryMethodVariable3;
	}
	public String getFactoryMethodVariable3Type() {
		return factoryMethodVariable3Type;
	}
	public String getHandlerMethodName() {
		return handlerMethodName;
	}
	public String getObjectAppId() {
		return objectAppId;
	}
	public int getObjectVeldid() {
		return objectVeldid;
	}
	public void setFactoryMethodName(String factoryMethodName) {
		this.factoryMethodName = factoryMethodName;
	}
	public void setFactoryMethodVariable1(String factoryMethodVariable1) {
		this.factoryMethodVariable1 = factoryMethodVariable1;
	}
	public void setFactoryMethodVariable1Type(String factoryMethodVariable1Type) {
		this.factoryMethodVariable1Type = factoryMethodVariable1Type;
	}
	public void setFactoryMethodVariable2(String factoryMethodVariable2) {
		this.factoryMethodVariable2 = factoryMethodVariable2;
	}
	public void setFactoryMethodVariable2Type(String factoryMethodVariable2Type) {
		this.factoryMethodVariable2Type = factoryMethodVariable2Type;
	}
	public void setFactoryMethodVariable3(String factoryMethodVariable3) {
		this.factoryMethodVariable3 = factoryMethodVariable3;
	}
	public void setFactoryMethodVariable3Type(String factoryMethodVariable3Type) {
		this.factoryMethodVariable3Type = factoryMethodVariable3Type;
	}
	public void setHandlerMethodName(String handlerMethodName) {
		this.handlerMethodName = handlerMethodName;
	}
	public void setObjectAppId(String objectAppId) {
		this.objectAppId = objectAppId;
	}
	public void setObjectVeldid(int objectVeldid) {
		this.objectVeldid = objectVeldid;
	}
}
