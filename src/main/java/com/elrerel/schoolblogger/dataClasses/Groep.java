package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Groep is de class waarin alles wordt vastgelegd wat te maken heeft met de groep.
 */
public class Groep extends BaseObject
{

	///// <editor-fold desc="Parameters voor class.">
	/** Method cache. */
	private static final HashMap<String, Method> methodCache = new HashMap<>(48);

	/** Niveau 1 van de groep waarvan informatie wordt opgeslagen. */
	private int groepsniveau_1;

	/** Niveau 2 van de groep waarvan informatie wordt opgeslagen. */
	private int groepsniveau_2;

	/** Niveau 3 van de groep waarvan informatie wordt opgeslagen. */
	private int groepsniveau_3;

	/** Naam van de groep waarvan informatie wordt opgeslagen. */
	private String naam;

	/** Volgorde van de groep waarvan informatie wordt opgeslagen. */
	private int volgorde;

	/** ID van de algemene groep van de school. */
	private String scholen_algemene_groepenid;

	public Groep()
	{
		// "veldid" is the default identifier field. The String constructor lets another field be
		// used.
		super("veldid");
	}

	public Groep(Object primaryKeyValue, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, retrieveDataDirectly);
	}

	// Cursor constructor
	public Groep(Cursor pCur)
	{
		super(pCur);
	}

	// Zodat je andere id kan meegeven
	public Groep(Object primaryKeyValue, String identifierField, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, identifierField, retrieveDataDirectly);
	}

	public Groep(Cursor pCur, String identifierField)
	{
		super(pCur, identifierField);
	}

	public Groep(JSONObject pJsObj)
	{
		super(pJsObj);
	}

	public Groep(JSONObject pJsObj, String identifierField)
	{
		super(pJsObj, identifierField);
	}

	public Groep(String pIdentifierField)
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
		// Sorts groups in ascending volgorde order, and equal volgorde gives 0. Comparing avoids
		// the int overflow a subtraction could hit. A non-Groep argument throws
		// ClassCastException.
		if (getVolgorde() > ((Groep) other).getVolgorde())
		{
			return 1;
		}
		if (getVolgorde() < ((Groep) other).getVolgorde())
		{
			return -1;
		}

		return 0;
	}

	/** Voegt methods toe die moeten worden gecached voor performance redenen */
	protected void addMethodToCache(String key, Method m)
	{
		// The cache is static, so every Groep instance shares it.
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

	///// <editor-fold desc="Standaard methodes Groep">
	/**
	 * Geeft GroepNiveau object terug op basis van een niveau
	 * @param    pNiveau    Integer
	 * @return    GroepNiveau
	 */
	public GroepNiveau getGroepNiveau(int pNiveau)
	{
		// Levels are looked up through the level handler for this group's kindid. Only levels 1, 2
		// and 3 exist; any other value returns null.
		switch (pNiveau)
		{
			case 1:
				return (GroepNiveau) Factory.getGroepNiveauHandler(kindid).getObjectByID(getGroepsniveau_1());

			case 2:
				return (GroepNiveau) Factory.getGroepNiveauHandler(kindid).getObjectByID(getGroepsniveau_2());

			case 3:
				return (GroepNiveau) Factory.getGroepNiveauHandler(kindid).getObjectByID(getGroepsniveau_3());
		}

		return null;
	}

	/**
	 * Getter voor groepsniveau_1
	 * @return int groepsniveau_1
	 */
	public int getGroepsniveau_1()
	{
		return groepsniveau_1;
	}

	/**
	 * Getter voor groepsniveau_2
	 * @return int groepsniveau_2
	 */
	public int getGroepsniveau_2()
	{
		return groepsniveau_2;
	}

	/**
	 * Getter voor groepsniveau_3
	 * @return int groepsniveau_3
	 */
	public int getGroepsniveau_3()
	{
		return groepsniveau_3;
	}

	/**
	 * Getter voor naam (groep)
	 * @return String naam
	 */
	public String getNaam()
	{
		return naam;
	}

	/**
	 * Getter voor naam_niveau (groep)
	 * @param    pNiveau    Integer
	 * @return String
	 */
	public String getNaamNiveau(int pNiveau)
	{
		// A missing level or an unknown level number gives an empty string instead of null.
		GroepNiveau groepNiveau = getGroepNiveau(pNiveau);
		if (groepNiveau != null)
		{
			return groepNiveau.getNaam();
		}

		return "";
	}

	/**
	 * Returns the level name followed by the group name, or only the group name when there is no level name
	 * @param pNiveau The level of the group
	 * @return The combined name
	 */
	public String getNaamNiveauAfhankelijk(int pNiveau)
	{
		String levelName = getNaamNiveau(pNiveau);

		// For example, level "A" and group name "B" give "A - B". Without a level name, only "B"
		// is returned.
		if (levelName == null || levelName.isEmpty())
		{
			return getNaam();
		}

		return levelName + " - " + getNaam();
	}

	/**
	 * Getter voor naam_niveau (groep) - ID versie (voor filter mogelijk)
	 * @param    pNiveau    Integer
	 * @return int
	 */
	public int getNiveauId(int pNiveau)
	{
		// Levels outside 1..3 give 0, which is also the value of an unset level field. Callers
		// cannot tell the two apart.
		switch (pNiveau)
		{
			case 1:
				return getGroepsniveau_1();

			case 2:
				return getGroepsniveau_2();

			case 3:
				return getGroepsniveau_3();
		}

		return 0;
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
	 * Getter voor scholen_algemene_groepenid
	 * @return String scholen_algemene_groepenid
	 */
	public String getScholen_algemene_groepenid()
	{
		return scholen_algemene_groepenid;
	}

	/**
	 * Setter voor groepsniveau_1
	 * @param groepsniveau_1 int
	 */
	public void setGroepsniveau_1(int groepsniveau_1)
	{
		this.groepsniveau_1 = groepsniveau_1;
	}

	/**
	 * Setter voor groepsniveau_2
	 * @param groepsniveau_2 int
	 */
	public void setGroepsniveau_2(int groepsniveau_2)
	{
		this.groepsniveau_2 = groepsniveau_2;
	}

	/**
	 * Setter voor groepsniveau_3
	 * @param groepsniveau_3 int
	 */
	public void setGroepsniveau_3(int groepsniveau_3)
	{
		this.groepsniveau_3 = groepsniveau_3;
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
	 * Setter voor volgorde
	 * @param volgorde int
	 */
	public void setVolgorde(int volgorde)
	{
		this.volgorde = volgorde;
	}

	/**
	 * Setter voor scholen_algemene_groepenid
	 * @param scholen_algemene_groepenid String
	 */
	public void setScholen_algemene_groepenid(String scholen_algemene_groepenid)
	{
		this.scholen_algemene_groepenid = scholen_algemene_groepenid;
	}
	///// </editor-fold>
}
