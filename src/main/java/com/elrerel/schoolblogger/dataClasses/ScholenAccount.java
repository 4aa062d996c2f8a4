package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Een scholenaccount van een OAS gebruiker
 */
public class ScholenAccount extends BaseObject {
	/**
	 * One map for all ScholenAccount instances, separate from the other subclasses' caches. 45 is
	 * only the initial capacity.
	 */
	private final static HashMap<String, Method>	methodCache	= new HashMap<String, Method>(45);
	protected String								achternaam;
	/**
	 * Defaults to false. In this class only setGeselecteerd changes it.
	 */
	protected boolean								geselecteerd;
	/**
	 * Kept apart from the three name parts. Neither compareTo nor matchesSearchCriteria looks at
	 * it.
	 */
	protected String								naam;
	protected String								tussenvoegsel;

	protected String								voornaam;

	/**
	 * Maak een nieuwe instantie van deze class aan
	 */
	public ScholenAccount() {
		super("veldid");
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param cursor De cursor met de DB gegevens
	 */
	public ScholenAccount(final Cursor cursor) {
		// Passes no unique field name, unlike the no-argument constructor, which uses "veldid".
		super(cursor);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param cursor De cursor met de DB gegevens
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 */
	public ScholenAccount(final Cursor cursor, final String niceUniqueField) {
		super(cursor, niceUniqueField);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 */
	public ScholenAccount(final String niceUniqueField) {
		super(niceUniqueField);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param json De json data
	 */
	public ScholenAccount(final JSONObject json) {
		super(json);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param json De json data
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 */
	public ScholenAccount(final JSONObject json, final String niceUniqueField) {
		super(json, niceUniqueField);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param primaryKeyValue De waarde van het unieke ID-veld
	 * @param retrieveDataDirectly De gegevens van dit ID direct uit de database laden
	 */
	public ScholenAccount(final Object primaryKeyValue, final boolean retrieveDataDirectly) {
		super(primaryKeyValue, retrieveDataDirectly);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param primaryKeyValue De waarde van het unieke ID-veld
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 * @param retrieveDataDirectly De gegevens van dit ID direct uit de database laden
	 */
	public ScholenAccount(final Object primaryKeyValue, final String niceUniqueField, final boolean retrieveDataDirectly) {
		super(primaryKeyValue, niceUniqueField, retrieveDataDirectly);
	}

	@Override
	protected void addMethodToCache(final String methodName, final Method method) {
		if (methodCache != null) {
			methodCache.put(methodName, method);
		}
	}

	@Override
	public int compareTo(BaseObject object) {
		// Orders by voornaam, then achternaam, both ignoring case; tussenvoegsel is not used. Both
		// accounts need a non-null voornaam, and a non-null achternaam when the first names tie,
		// or a NullPointerException follows. The cast throws ClassCastException for other types.
		int diff = this.voornaam.compareToIgnoreCase(((ScholenAccount)object).getVoornaam());
		if (diff == 0) {
			return this.achternaam.compareToIgnoreCase(((ScholenAccount)object).getAchternaam());
		} else {
			return diff;
		}
	}

	/**
	 * Geef achternaam door
	 * 
	 * @return Achternaam
	 */
	public String getAchternaam() {
		return achternaam;
	}

	/**
	 * Geef de naam door
	 * 
	 * @return De naam
	 */
	public String getNaam() {
		return naam;
	}

	/**
	 * Geef tussenvoegsel door
	 * 
	 * @return Tussenvoegsel
	 */
	public String getTussenvoegsel() {
		return tussenvoegsel;
	}

	/**
	 * Geef de voornaam door
	 * 
	 * @return Voornaam
	 */
	public String getVoornaam() {
		return voornaam;
	}

	@Override
	protected Method getMethodViaCache(final String methodName) {
		if (methodCache != null) { return methodCache.get(methodName); }
		return null;
	}

	/**
	 * Geef terug of dit item geselecteerd is of niet
	 * 
	 * @return Dit item geselecteerd
	 */
	public boolean isGeselecteerd() {
		return geselecteerd;
	}

	/**
	 * Geef terug of de voornaam, het tussenvoegsel of de achternaam de zoektekst bevat
	 * 
	 * @param criteria De zoektekst
	 * @return Dit item voldoet aan de zoekcriteria
	 */
	public boolean matchesSearchCriteria(final Object criteria) {
		// Starts as a match, so null, non-String or empty criteria accept every account.
		boolean matches = true;

		if (criteria != null && (criteria instanceof String)) {
			final String zoekTekst = (String)criteria;
			if (!zoekTekst.isEmpty()) {
				// The account matches as soon as voornaam, tussenvoegsel or achternaam passes
				// containsCaseInsensitive. naam is not searched.
				if (!SchoolpraatBloggerModel.containsCaseInsensitive(voornaam, zoekTekst)) {
					if (!SchoolpraatBloggerModel.containsCaseInsensitive(tussenvoegsel, zoekTekst)) {
						if (!SchoolpraatBloggerModel.containsCaseInsensitive(achternaam, zoekTekst)) {
							matches = false;
						}
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Zet achternaam
	 * 
	 * @param achternaam Achternaam
	 */
	public void setAchternaam(final String achternaam) {
		this.achternaam = achternaam;
	}

	/**
	 * Zet geselecteerd
	 * 
	 * @param geselecteerd Geselecteerd
	 */
	public void setGeselecteerd(boolean geselecteerd) {
		this.geselecteerd = geselecteerd;
	}

	/**
	 * Zet de naam
	 * 
	 * @param naam De naam
	 */
	public void setNaam(final String naam) {
		this.naam = naam;
	}

	/**
	 * Zet tussenvoegsel
	 * 
	 * @param tussenvoegsel Tussenvoegsel
	 */
	public void setTussenvoegsel(final String tussenvoegsel) {
		this.tussenvoegsel = tussenvoegsel;
	}

	/**
	 * Zet de voornaam
	 * 
	 * @param voornaam Voornaam
	 */
	public void setVoornaam(final String voornaam) {
		this.voornaam = voornaam;
	}

}
