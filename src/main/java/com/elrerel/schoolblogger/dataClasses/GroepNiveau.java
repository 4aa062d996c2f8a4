package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class waarin informatie over een groepniveau opgeslagen wordt.
 */
public class GroepNiveau extends BaseObject
{

	///// <editor-fold desc="Parameters voor class.">
	private static final HashMap<String, Method> methodCache = new HashMap<>(42);
	private String naam;
	private int niveau;
	private int relatieid;
	private int volgorde;

	public GroepNiveau()
	{
		// "veldid" is the default identifier field. The String constructor lets another field be
		// used.
		super("veldid");
	}

	public GroepNiveau(Object primaryKeyValue, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, retrieveDataDirectly);
	}

	// Cursor constructor
	public GroepNiveau(Cursor pCur)
	{
		super(pCur);
	}

	// Zodat je andere id kan meegeven
	public GroepNiveau(Object primaryKeyValue, String identifierField, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, identifierField, retrieveDataDirectly);
	}

	public GroepNiveau(Cursor pCur, String identifierField)
	{
		super(pCur, identifierField);
	}

	public GroepNiveau(JSONObject pJsObj)
	{
		super(pJsObj);
	}

	public GroepNiveau(JSONObject pJsObj, String identifierField)
	{
		super(pJsObj, identifierField);
	}

	public GroepNiveau(String pIdentifierField)
	{
		super(pIdentifierField);
	}
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes BaseObject">
	/**
	 * Methodes voor iedere class die afgeleid is van BaseObject
	 * Default comparator voor BaseObject, voor performance redenen 1x
	 * @param    other    BaseObject
	 * @return    Int 0 als gelijk, Int -1 als kleiner, Int 1 als groter
	 */
	public int compareTo(BaseObject other)
	{
		// Sorts levels in ascending volgorde order, and equal volgorde gives 0. Comparing instead
		// of subtracting avoids int overflow. A non-GroepNiveau argument throws
		// ClassCastException.
		return this.volgorde > ((GroepNiveau) other).getVolgorde() ? 1 : this.volgorde < ((GroepNiveau) other).getVolgorde() ? -1 : 0;
	}

	/** Voegt methods toe die moeten worden gecached voor performance redenen */
	protected void addMethodToCache(String key, Method m)
	{
		// The cache is static, so all GroepNiveau instances share one set of cached methods.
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

	///// <editor-fold desc="Standaard methodes GroepNiveau">
	/**
	 * Getter voor naam
	 * @return String naam
	 */
	public String getNaam()
	{
		return naam;
	}

	/**
	 * Getter voor niveau
	 * @return int niveau
	 */
	public int getNiveau()
	{
		return niveau;
	}

	/**
	 * Getter voor relatieid
	 * @return int relatieid
	 */
	public int getRelatieid()
	{
		return relatieid;
	}

	/**
	 * Getter voor volgorde
	 * @return int volgorde
	 */
	public int getVolgorde()
	{
		return volgorde;
	}

	/**
	 * Setter voor naam
	 * @param naam String
	 */
	public void setNaam(String naam)
	{
		this.naam = naam;
	}

	/**
	 * Setter voor niveau
	 * @param niveau int
	 */
	public void setNiveau(int niveau)
	{
		this.niveau = niveau;
	}

	/**
	 * Setter voor relatieid
	 * @param relatieid int
	 */
	public void setRelatieid(int relatieid)
	{
		this.relatieid = relatieid;
	}

	/**
	 * Setter voor volgorde
	 * @param volgorde int
	 */
	public void setVolgorde(int volgorde)
	{
		this.volgorde = volgorde;
	}
	///// </editor-fold>
}
