package com.elrerel.schoolblogger.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Bijgehouden data van naam.
 */
public class ChatGesprekBerichtNaam extends BaseObject
{
	///// <editor-fold desc="Parameters voor class.">
	/** Method cache. */
	private static final HashMap<String, Method> methodCache = new HashMap<>(33);

	/** Naam */
	protected String naam;

	public ChatGesprekBerichtNaam()
	{
		// "veldid" is used as the identifier field, the same default as the other data classes.
		super("veldid");
	}
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes BaseObject">
	/** Voegt methods toe die moeten worden gecached voor performance redenen */
	protected void addMethodToCache(String key, Method m)
	{
		// The cache is static, so all instances of this class share it.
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
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes ChatGesprekBerichtNaam">
	public String getNaam()
	{
		return naam;
	}

	/**
	 * Returns this so setters can be chained.
	 */
	public ChatGesprekBerichtNaam setNaam(String naam)
	{
		this.naam = naam;
		return this;
	}
	///// </editor-fold>
}
