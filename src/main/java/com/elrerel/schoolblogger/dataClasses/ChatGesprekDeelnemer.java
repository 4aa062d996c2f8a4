/*
 * Holds one participant of a chat conversation: id, kind and name, the flags actief and muted
 * stored as "j" strings, the highest doorloopnummer seen, and vanaf_bericht_id. Every constructor
 * forwards to BaseObject with a cursor, a JSON object, a key or an identifier field, while the
 * class keeps its reflected methods in a static cache shared by all instances.
 * matchesSearchCriteria lets a list of participants be filtered by name.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Informatie over welke deelnemers er in een gesprek zitten wordt bijgehouden in deze class.
 */
public class ChatGesprekDeelnemer extends BaseObject
{
	///// <editor-fold desc="Parameters voor class.">
	/** Method cache. */
	private static final HashMap<String, Method> methodCache = new HashMap<>(51);

	/**
	 * Active flag, where only the exact value "j" makes isActief return true.
	 */
	protected String actief;

	protected int deelnemer_id;

	protected String deelnemer_soort;

	/**
	 * Stored and returned unchanged, with no checks on its value.
	 */
	protected int hoogste_doorloopnummer_gezien;

	/**
	 * Mute flag, where only the exact value "j" makes isMuted return true.
	 */
	protected String muted;

	protected String naam;

	protected int vanaf_bericht_id;

	public ChatGesprekDeelnemer()
	{
		// Uses "veldid" as the identifier field.
		super("veldid");
	}

	public ChatGesprekDeelnemer(Object primaryKeyValue, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, retrieveDataDirectly);
	}

	// Cursor constructor
	public ChatGesprekDeelnemer(Cursor pCur)
	{
		super(pCur);
	}

	// Zodat je andere id kan meegeven
	public ChatGesprekDeelnemer(Object primaryKeyValue, String identifierField, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, identifierField, retrieveDataDirectly);
	}

	public ChatGesprekDeelnemer(Cursor pCur, String identifierField)
	{
		super(pCur, identifierField);
	}

	public ChatGesprekDeelnemer(JSONObject pJsObj)
	{
		super(pJsObj);
	}

	public ChatGesprekDeelnemer(JSONObject pJsObj, String identifierField)
	{
		super(pJsObj, identifierField);
	}

	public ChatGesprekDeelnemer(String pIdentifierField)
	{
		super(pIdentifierField);
	}
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes BaseObject">
	/** Voegt methods toe die moeten worden gecached voor performance redenen */
	protected void addMethodToCache(String key, Method m)
	{
		// The cache is static, so all participant instances share one map of reflected methods.
		if (methodCache != null)
		{
			methodCache.put(key, m);
		}
	}

	/** Haalt gecachte method op */
	protected Method getMethodViaCache(String key)
	{
		return methodCache != null ? methodCache.get(key) : null;
	}

	/**
	 * Method ter extra controle van de objecten
	 * @param    pSearchString    Object
	 * @return    Boolean
	 */
	public boolean matchesSearchCriteria(Object pSearchString)
	{
		// A non-empty String search term keeps only participants whose name contains it, ignoring
		// case; a null, empty or non-String argument matches every participant.
		if (pSearchString instanceof String && !(pSearchString).toString().isEmpty())
		{
			return SchoolpraatBloggerModel.containsCaseInsensitive(naam, pSearchString.toString());
		}

		return true;
	}
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes ChatGesprekDeelnemer">
	public String getActief()
	{
		return actief;
	}

	public int getDeelnemer_id()
	{
		return deelnemer_id;
	}

	public String getDeelnemer_soort()
	{
		return deelnemer_soort;
	}

	public int getHoogste_doorloopnummer_gezien()
	{
		return hoogste_doorloopnummer_gezien;
	}

	public String getMuted()
	{
		return muted;
	}

	public String getNaam()
	{
		return naam;
	}

	public int getVanaf_bericht_id()
	{
		return vanaf_bericht_id;
	}

	public boolean isActief()
	{
		// Any other value, including null or "J", counts as inactive.
		return actief != null && actief.equals("j");
	}

	public boolean isMuted()
	{
		return muted != null && muted.equals("j");
	}

	public void setActief(String actief)
	{
		this.actief = actief;
	}

	public void setDeelnemer_id(int deelnemer_id)
	{
		this.deelnemer_id = deelnemer_id;
	}

	public void setDeelnemer_soort(String deelnemer_soort)
	{
		this.deelnemer_soort = deelnemer_soort;
	}

	public void setHoogste_doorloopnummer_gezien(int hoogste_doorloopnummer_gezien)
	{
		this.hoogste_doorloopnummer_gezien = hoogste_doorloopnummer_gezien;
	}

	public void setMuted(String muted)
	{
		this.muted = muted;
	}

	public void setNaam(String naam)
	{
		this.naam = naam;
	}

	public void setVanaf_bericht_id(int vanaf_bericht_id)
	{
		this.vanaf_bericht_id = vanaf_bericht_id;
	}
	///// </editor-fold>
}
