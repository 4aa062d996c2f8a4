package com.elrerel.schoolblogger.dataClasses;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schoolblogger.R;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Een gedeselecteerd/geselecteerd groepsitem
 */
public class GroepSelectieItem extends BaseObject {
	/**
	 * One map shared by every GroepSelectieItem and kept apart from the caches of the other
	 * BaseObject subclasses. 48 is only the initial capacity.
	 */
	private final static HashMap<String, Method>	methodCache					= new HashMap<String, Method>(48);
	/**
	 * Both constructors reset the sub-selection flags to this value, so changing it changes what
	 * every new item starts with.
	 */
	private final boolean							defaultSubSelectieState		= false;
	private Groep									groep						= null;
	private boolean									geselecteerd				= false;
	private boolean									selectieToegestaan			= true;
	private boolean									subSelectieLeerlingen		= defaultSubSelectieState;
	private boolean									subSelectieOuders			= defaultSubSelectieState;

	/**
	 * Maak een nieuwe instantie van deze class aan met een referentie naar een groep en of deze groep is geselecteerd
	 * 
	 * @param groep De gewenste groep
	 * @param geselecteerd Of deze groep wel of niet is geselecteerd
	 * @param selectieToegestaan Of de selectie van dit item is toegestaan
	 */
	public GroepSelectieItem(final Groep groep, final boolean geselecteerd, final boolean selectieToegestaan) {
		this.groep = groep;
		this.geselecteerd = geselecteerd;
		this.selectieToegestaan = selectieToegestaan;
		subSelectieLeerlingen = defaultSubSelectieState;
		subSelectieOuders = defaultSubSelectieState;
	}

	/**
	 * Maak een nieuwe instantie van deze class aan met een referentie naar een groep, of deze groep is geselecteerd en of er
	 * een subselectie moet worden getoond
	 * 
	 * @param groep De gewenste groep
	 * @param geselecteerd Of deze groep wel of niet is geselecteerd
	 * @param selectieToegestaan Of de selectie van dit item is toegestaan
	 * @param subSelectie alles, leerling of ouder
	 */
	public GroepSelectieItem(final Groep groep,
			final boolean geselecteerd,
			final boolean selectieToegestaan,
			final String subSelectie) {
		this.groep = groep;
		this.geselecteerd = geselecteerd;
		this.selectieToegestaan = selectieToegestaan;

		// A null or empty value leaves both flags at the default. A value other than "alles",
		// "leerling" or "ouder" matches no branch and also leaves both flags false, from the field
		// initializers.
		if (subSelectie != null && !subSelectie.isEmpty()) {
			if (subSelectie.equals("alles")) {
				subSelectieLeerlingen = true;
				subSelectieOuders = true;
			} else if (subSelectie.equals("leerling")) {
				subSelectieLeerlingen = true;
				subSelectieOuders = false;
			}

			// This check stands outside the else-if chain, but only one of the three literals can
			// match, so the outcome is the same as with an else-if.
			if (subSelectie.equals("ouder")) {
				subSelectieLeerlingen = false;
				subSelectieOuders = true;
			}
		} else {
			subSelectieLeerlingen = defaultSubSelectieState;
			subSelectieOuders = defaultSubSelectieState;
		}

	}

	@Override
	protected void addMethodToCache(final String methodName, final Method method) {
		if (methodCache != null) {
			methodCache.put(methodName, method);
		}
	}

	@Override
	public int compareTo(final BaseObject object) {
		// The argument is cast to GroepSelectieItem, so comparing with another BaseObject type
		// throws ClassCastException. An item without a group compares equal to everything.
		if (groep != null) {
			return groep.compareTo(((GroepSelectieItem)object).getGroep());
		}

		return 0;
	}

	/**
	 * Geef de groep
	 * 
	 * @return groep De groep
	 */
	public Groep getGroep() {
		return groep;
	}

	/**
	 * Geef het ID van de groep
	 * 
	 * @return Het ID van de groep
	 */
	public int getGroepId() {
		// 0 stands for "no group".
		int groepId = 0;

		if (groep != null) {
			groepId = groep.getVeldid();
		}

		return groepId;
	}

	/**
	 * Geef de subselectie in textvorm
	 * 
	 * @return De subselectie als tekst
	 */
	public String getSubSelectie() {
		// This reverses the mapping in the four-argument constructor. With neither flag set it
		// returns "", which that constructor reads as no sub-selection, so the text round-trips.
		if (subSelectieLeerlingen && subSelectieOuders) {
			return "alles";
		} else if (subSelectieLeerlingen) {
			return "leerling";
		} else if (subSelectieOuders) {
			return "ouder";
		}

		return "";
	}

	/**
	 * Returns null for a name that has not been stored yet.
	 */
	@Override
	protected Method getMethodViaCache(final String methodName) {
		if (methodCache != null) { return methodCache.get(methodName); }
		return null;
	}

	/**
	 * Geef terug of dit item is geselecteerd
	 * 
	 * @return Of dit item is geselecteerd
	 */
	public boolean isGeselecteerd() {
		return geselecteerd;
	}

	/**
	 * Geef terug of de selectie van dit item was toegestaan
	 * 
	 * @return Selectie item was toegestaan
	 */
	public boolean isSelectieToegestaan() {
		return selectieToegestaan;
	}

	/**
	 * Geef terug of er een subselectie actief is
	 * 
	 * @return subselectie actief
	 */
	public boolean isSubSelectie() {
		return subSelectieLeerlingen || subSelectieOuders;
	}

	/**
	 * Geef aan of leerling subselectie is ingeschakeld
	 * 
	 * @return Leerling subselectie ingeschakeld
	 */
	public boolean isSubSelectieLeerlingen() {
		return subSelectieLeerlingen;
	}

	/**
	 * Geef aan of ouder subselectie is ingeschakeld
	 * 
	 * @return Ouder subselectie ingeschakeld
	 */
	public boolean isSubSelectieOuders() {
		return subSelectieOuders;
	}

	/**
	 * Schakel een groep in/uit
	 * 
	 * @param geselecteerd De groep wel/niet geselecteerd
	 */
	public void setGeselecteerd(final boolean geselecteerd) {
		// Only deselecting touches the sub-selection flags. Selecting again leaves them false and
		// does not restore earlier values.
		this.geselecteerd = geselecteerd;

		// Als de groep niet (meer) geselecteerd is, dan
		// zetten we ook de subselectie uit
		if (!geselecteerd) {
			subSelectieLeerlingen = false;
			subSelectieOuders = false;
		}
	}

	/**
	 * Schakel een subselectie in/uit
	 * 
	 * @param actie Id van de gewenste subselectie
	 */
	public void subSelectieActie(final int actie) {
		// actie is compared against view IDs, and any other value does nothing. Each matching ID
		// toggles one flag without looking at geselecteerd, so a flag can be switched on for an
		// unselected item.
		if (actie == R.id.listviewGroepskeuzeItemSubSelectieLeerlingen) {
			subSelectieLeerlingen = !subSelectieLeerlingen;
		} else if (actie == R.id.listviewGroepskeuzeItemSubSelectieOuders) {
			subSelectieOuders = !subSelectieOuders;
		}
	}

}
