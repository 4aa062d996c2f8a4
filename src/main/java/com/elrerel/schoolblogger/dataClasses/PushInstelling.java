package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Een push instelling
 */
public class PushInstelling extends BaseObject {
	/**
	 * One map for all PushInstelling instances, separate from the other subclasses' caches. 42 is
	 * only the initial capacity.
	 */
	private final static HashMap<String, Method>	methodCache	= new HashMap<String, Method>(42);
	/**
	 * Holds the raw flag text. isActief treats only "j" as active.
	 */
	private String									actief;
	/**
	 * Expected from 1 to 7, mapped to maandag through zondag in getDagNaam.
	 */
	private int										dag_nummer;
	/**
	 * A count of minutes that getUren* and getMinuten* split up. For example, 510 gives 8 hours
	 * and 30 minutes.
	 */
	private int										tot_tijdstip;
	private int										vanaf_tijdstip;

	/**
	 * Maak een nieuwe instantie van deze class aan
	 */
	public PushInstelling() {
		super("veldid");
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param cursor De cursor met de DB gegevens
	 */
	public PushInstelling(final Cursor cursor) {
		// Unlike the no-argument constructor, this passes no unique field name, so BaseObject's
		// own default applies.
		super(cursor);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param cursor De cursor met de DB gegevens
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 */
	public PushInstelling(final Cursor cursor, final String niceUniqueField) {
		super(cursor, niceUniqueField);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 */
	public PushInstelling(final String niceUniqueField) {
		super(niceUniqueField);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param json De json data
	 */
	public PushInstelling(final JSONObject json) {
		super(json);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param json De json data
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 */
	public PushInstelling(final JSONObject json, final String niceUniqueField) {
		super(json, niceUniqueField);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param primaryKeyValue De waarde van het unieke ID-veld
	 * @param retrieveDataDirectly De gegevens van dit ID direct uit de database laden
	 */
	public PushInstelling(final Object primaryKeyValue, final boolean retrieveDataDirectly) {
		super(primaryKeyValue, retrieveDataDirectly);
	}

	/**
	 * Maak een nieuwe instantie van deze class aan
	 * 
	 * @param primaryKeyValue De waarde van het unieke ID-veld
	 * @param niceUniqueField Het veldnaam dat als uniek ID moet worden gebruikt
	 * @param retrieveDataDirectly De gegevens van dit ID direct uit de database laden
	 */
	public PushInstelling(final Object primaryKeyValue, final String niceUniqueField, final boolean retrieveDataDirectly) {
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
		// Sorts by day, then by start time; for example, day 2 at 480 comes before day 2 at 540.
		// tot_tijdstip is not compared, so two entries with the same day and start compare as 0.
		// The cast throws ClassCastException for any other BaseObject type.
		final int diff = this.getDag_nummer() - ((PushInstelling)object).getDag_nummer();
		if (diff == 0) {
			return this.getVanaf_tijdstip() - ((PushInstelling)object).getVanaf_tijdstip();
		} else {
			return diff;
		}
	}

	/**
	 * Geef terug of dit item actief is
	 * 
	 * @return Dit item is actief
	 */
	public String getActief() {
		return actief;
	}

	/**
	 * Geef de naam van de dag door
	 */
	public String getDagNaam() {
		// Any number outside 1 to 7, including the default 0, falls through and returns null.
		switch (dag_nummer) {
		case 1:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.maandag);
		case 2:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.dinsdag);
		case 3:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.woensdag);
		case 4:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.donderdag);
		case 5:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.vrijdag);
		case 6:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.zaterdag);
		case 7:
			return SchoolpraatBloggerModel.getStringFromResources(R.string.zondag);
		}

		return null;
	}

	/**
	 * Geef het dagnummer
	 * 
	 * @return Het dagnummer
	 */
	public int getDag_nummer() {
		return dag_nummer;
	}

	/**
	 * Geef de minuten van de tot tijd
	 * 
	 * @return De minuten van de tot tijd
	 */
	public int getMinutenTot() {
		// For example, with tot_tijdstip 1005, getUrenTot gives 16, so 1005 - 960 = 45 minutes.
		// Integer division truncates toward zero, so -30 gives 0 hours and -30 minutes.
		return tot_tijdstip - (getUrenTot() * 60);
	}

	/**
	 * Geef de minuten van de vanaf tijd
	 * 
	 * @return De minuten van de vanaf tijd
	 */
	public int getMinutenVanaf() {
		return vanaf_tijdstip - (getUrenVanaf() * 60);
	}

	/**
	 * Geef het tijdstip waarop de push actief is tot
	 * 
	 * @return Het tijdstip
	 */
	public int getTot_tijdstip() {
		return tot_tijdstip;
	}

	/**
	 * Geef het tot tijdstip tekstueel weer
	 * 
	 * @return Tot tijdstip tekstueel weergegeven
	 */
	public String getTotTijdstipTekstueel() {
		// The time format comes from intToTime. This method only appends a space and the "uur"
		// resource text.
		return SchoolpraatBloggerModel.intToTime(tot_tijdstip) + " "
				+ SchoolpraatBloggerModel.getStringFromResources(R.string.uur);
	}

	/**
	 * Geef de uren van de tot tijd
	 * 
	 * @return De uren van de tot tijd
	 */
	public int getUrenTot() {
		// Integer division drops the remainder, so 1005 / 60 = 16.
		return tot_tijdstip / 60;
	}

	/**
	 * Geef de uren van de vanaf tijd
	 * 
	 * @return De uren van de vanaf tijd
	 */
	public int getUrenVanaf() {
		return vanaf_tijdstip / 60;
	}

	/**
	 * Geef het tijdstip waarop de push actief is vanaf
	 * 
	 * @return Het tijdstip
	 */
	public int getVanaf_tijdstip() {
		return vanaf_tijdstip;
	}

	/**
	 * Geef het vanaf tijdstip tekstueel weer
	 * 
	 * @return Vanaf tijdstip tekstueel weergegeven
	 */
	public String getVanafTijdstipTekstueel() {
		return SchoolpraatBloggerModel.intToTime(vanaf_tijdstip) + " "
				+ SchoolpraatBloggerModel.getStringFromResources(R.string.uur);
	}

	@Override
	protected Method getMethodViaCache(final String methodName) {
		if (methodCache != null) { return methodCache.get(methodName); }
		return null;
	}

	/**
	 * Geef terug of dit item actief is
	 * 
	 * @return Dit item is actief
	 */
	public boolean isActief() {
		// Only the exact lowercase "j" counts as active. null, "J" or any other text is inactive.
		return this.actief != null && this.actief.equals("j");
	}

	/**
	 * Zet of dit items actief is of niet
	 * 
	 * @param actief Het gewenste actief
	 */
	public void setActief(final String actief) {
		// Stored exactly as given. Pass "j" to make isActief return true.
		this.actief = actief;
	}

	/**
	 * Zet het dagnummer
	 * 
	 * @param dag_nummer Het gewenste dagnummer
	 */
	public void setDag_nummer(final int dag_nummer) {
		this.dag_nummer = dag_nummer;
	}

	/**
	 * Zet het tijdstip waarop de push actief is tot
	 * 
	 * @param tot_tijdstip Het tijdstip
	 */
	public void setTot_tijdstip(final int tot_tijdstip) {
		this.tot_tijdstip = tot_tijdstip;
	}

	/**
	 * Zet het tijdstip waarop de push actief is vanaf
	 * 
	 * @param vanaf_tijdstip Het tijdstip
	 */
	public void setVanaf_tijdstip(final int vanaf_tijdstip) {
		this.vanaf_tijdstip = vanaf_tijdstip;
	}

}
