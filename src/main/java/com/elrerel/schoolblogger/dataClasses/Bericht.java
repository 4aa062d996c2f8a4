/*
 * Holds one blog message as a BaseObject, which builds it from a Cursor, a JSONObject or a primary
 * key, and caches reflected Method objects by key in this class's own map. The date is kept as a
 * "yyyy-MM-dd" string in datum plus minutes since midnight in tijdstip; getDate, setDate and the
 * display getters convert between that pair and a Date or text. Group membership is a
 * comma-separated id string that isBerichtZichtbaar and getGroepenTekstueel split and match.
 * Removing a message with removeFiles set first clears its media and file items through their
 * handlers, then runs the base removal.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.handlers.BerichtBestandItemHandler;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.handlers.GroepHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class Bericht extends BaseObject {

    /**
     * Static, so every Bericht instance shares one map, and it is kept apart from the maps of the
     * other BaseObject subclasses, so a key here only ever resolves to a Method of this class.
     */
    private static final HashMap<String,Method> methodCache = new HashMap<>(57);

    private String  artikel;
    private String  dagdeel;
    private String  later_versturen;
    /**
     * Date part only, in the "yyyy-MM-dd" form that setDate writes and getDate parses.
     */
    private String  datum;
    private String  groepen;
    private String  pushversturen;
    private String  scholen_blog_berichtenid;
    private String  status;
    /**
     * Minutes since midnight, for example 14:05 is stored as 14 * 60 + 5 = 845.
     */
    private int     tijdstip;
    private String  titel;
    private String  verstuur_push_met_geluid;

    /**
     * Passes "veldid" as the identifier; the other constructors hand their identifier or data
     * source straight to BaseObject.
     */
    public Bericht() { super("veldid"); }
    public Bericht(String identifier) { super(identifier); }
    public Bericht(Cursor cursor) { super(cursor); }
    public Bericht(Cursor cursor, String identifier) { super(cursor, identifier); }
    public Bericht(JSONObject jsonObject) { super(jsonObject); }
    public Bericht(JSONObject jsonObject, String identifier) { super(jsonObject, identifier); }
    public Bericht(Object primaryKeyValue, boolean retrieveDataDirectly) {
        super(primaryKeyValue, retrieveDataDirectly);
    }
    public Bericht(Object primaryKeyValue, String identifier, boolean retrieveDataDirectly) {
        super(primaryKeyValue, identifier, retrieveDataDirectly);
    }

    @Override
    public int compareTo(BaseObject dataObject) {
        // The cast throws ClassCastException when another BaseObject subclass is passed in.
        Bericht berichtToCompare = (Bericht) dataObject;
        // Orders newest first: when the other message's day is later, 1 is returned, so this one
        // sorts after it; messages on the same day fall back to tijdstip, later time first, and 0
        // means same day and same minute.
        long epochDatum = SchoolpraatBloggerModel.getEpochDatumString(this.getDatum());
        long epochDatumToCompare = SchoolpraatBloggerModel.getEpochDatumString(berichtToCompare.getDatum());
        // Nieuwste bericht eerst.
        if (epochDatumToCompare > epochDatum) {
            return 1;
        } else if (epochDatumToCompare < epochDatum) {
            return -1;
        }
        if (berichtToCompare.getTijdstip() > this.getTijdstip()) {
            return 1;
        } else if (berichtToCompare.getTijdstip() < this.getTijdstip()) {
            return -1;
        }
        return 0;
    }

    public String getArtikel() {
        return artikel;
    }

    @SuppressWarnings({"UnnecessaryLocalVariable"})
    public Date getDate() {
        // Locale.US keeps parsing independent of the device locale; the text parsed is datum plus
        // a space plus the "H:mm" time, and a null datum becomes "null ..." which fails to parse.
        SimpleDateFormat formaterEnglishLocale = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Date dateToReturn = null;
        try {
            dateToReturn = formaterEnglishLocale.parse(datum+" "+getTijstipVisueel());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null when parsing failed, so callers must handle a missing Date.
        return dateToReturn;
    }

    public String getDateVisueel() {
        // Day-month-year form from the model helper, followed by the same unpadded-hour time as
        // getTijstipVisueel.
        return SchoolpraatBloggerModel.getDMYDatumVanDatum(datum)+" "+getTijstipVisueel();
    }

    public String getDagdeel() {
        return dagdeel;
    }

    public String getLater_versturen() {
        return later_versturen;
    }

    public String getDatum() {
        return datum;
    }

    public String getGroepen() {
        return groepen;
    }

    public String getPushversturen() {
        return pushversturen;
    }

    public String getScholen_blog_berichtenid() {
        return scholen_blog_berichtenid;
    }

    public String getStatus() {
        return status;
    }

    public int getTijdstip() {
        return tijdstip;
    }

    public String getTijstipVisueel() {
        // Splits minutes into hours and minutes, for example 845 gives 845 / 60 = 14 and 845 - 840
        // = 5, shown as "14:05".
        int tempUurTijdstip = tijdstip/60;
        int tempMinuutTijdstip = tijdstip - (tempUurTijdstip*60);
        // Only minutes get a leading zero, so 545 becomes "9:05", not "09:05".
        return tempUurTijdstip + ":" + ((tempMinuutTijdstip < 10) ? "0" : "") + tempMinuutTijdstip;
    }

    public String getTitel() {
        return titel;
    }

    public String getVerstuur_push_met_geluid() {
        return verstuur_push_met_geluid;
    }

    /**
     * Bepaal of het bericht bij minstens een van de opgegeven groepen hoort.
     * @return true als een van de groep-id's in de groepen van het bericht voorkomt.
     */
    public boolean isBerichtZichtbaar(String[] groepIdArray) {
        // Any missing or empty input on either side means not visible.
        if (groepIdArray == null || groepIdArray.length == 0 || groepen == null || groepen.isEmpty()) {
            return false;
        }
        boolean berichtGeselecteerd = false;
        // Split without trimming, so an entry " 3" does not match the id "3".
        String [] berichtGroepen = groepen.split(",");
        for (String idZoeken : groepIdArray) {
            // Stops at the first id found in the message's groups.
            if (Arrays.asList(berichtGroepen).contains(idZoeken)) {
                berichtGeselecteerd = true;
                break;
            }
        }
        return berichtGeselecteerd;
    }

    @Override
    public void objectIsBeingRemoved(boolean removeFiles) {
        // Media and file items are cleared only when files are to be removed; handlers can be
        // null, in which case that kind is skipped.
        if (removeFiles) {
            BerichtMediaItemHandler berichtMediaItemHandler = Factory.getBerichtMediaItemHandler(this);
            if (berichtMediaItemHandler != null) { berichtMediaItemHandler.removeAllObjects(); }
            BerichtBestandItemHandler berichtBestandItemHandler = Factory.getBerichtBestandItemHandler(this);
            if (berichtBestandItemHandler != null) { berichtBestandItemHandler.removeAllObjects(); }
        }
        super.objectIsBeingRemoved(removeFiles);
    }

    public void setArtikel(String artikel) {
        this.artikel = artikel;
    }

    public void setDate(Date date) {
        // A null date leaves both datum and tijdstip unchanged.
        if (date == null) { return; }
        SimpleDateFormat formaterEnglishLocale = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.setDatum(formaterEnglishLocale.format(date));
        // Uses the default time zone, as the SimpleDateFormat above does, so the date and minute
        // values describe the same moment; 14:05 becomes 845.
        this.setTijdstip((date.getHours() * 60) + date.getMinutes());
    }

    public void setDagdeel(String dagdeel) {
        this.dagdeel = dagdeel;
    }

    public void setLater_versturen(String later_versturen) {
        this.later_versturen = later_versturen;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public void setGroepen(String groepen) {
        this.groepen = groepen;
    }

    public void setPushversturen(String pushversturen) {
        this.pushversturen = pushversturen;
    }

    public void setScholen_blog_berichtenid(String scholen_blog_berichtenid) {
        this.scholen_blog_berichtenid = scholen_blog_berichtenid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTijdstip(int tijdstip) {
        this.tijdstip = tijdstip;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public void setVerstuur_push_met_geluid(String verstuur_push_met_geluid) {
        this.verstuur_push_met_geluid = verstuur_push_met_geluid;
    }

    public String getGroepenTekstueel(BlogBeheerder blogBeheerder) {
        StringBuilder  groepenTekstueel = new StringBuilder(200);
        // Without groups or a beheerder the result is an empty string.
        if (groepen != null && !groepen.isEmpty() && blogBeheerder != null) {
            // Ophalen van object.
            GroepHandler groepHandler = Factory.getGroepHandler(blogBeheerder.getKindid());
            // Lijst samenstellen.
            String [] berichtGroepenIds = groepen.split(",");
            if (berichtGroepenIds.length > 0) {
                ArrayList<Groep> berichtGroepen = new ArrayList<>(berichtGroepenIds.length);
                for (String groepId : berichtGroepenIds) {
                    Groep groep;
                    try {
                        // Non-numeric ids such as " 3" throw NumberFormatException and are
                        // skipped, as are ids the handler does not know.
                        groep = (Groep) groepHandler.getObjectByID(Integer.valueOf(groepId));
                        if (groep != null) {
                            berichtGroepen.add(groep);
                        }
                    } catch (NumberFormatException ignored) { }
                }
                // Sorted by Groep's own ordering before joining, so the text does not follow the
                // order of the stored ids.
                Collections.sort(berichtGroepen);
                // Tekstueel terugschrijven.
                for (Groep groep : berichtGroepen) {
                    // Separator goes only between names, giving for example "A, B" without a
                    // trailing comma.
                    if (groepenTekstueel.length() > 0) { groepenTekstueel.append(", "); }
                    groepenTekstueel.append(groep.getNaamNiveauAfhankelijk(blogBeheerder.getGroepsniveau_aantal()));
                }
            }
        }
        return groepenTekstueel.toString();
    }

    public boolean isPushVersturen() {
        // Compares with the localized "yes" resource text, so the stored value must equal that
        // text exactly, case included.
        return (pushversturen != null && pushversturen.equals(SchoolpraatBloggerModel.getStringFromResources(R.string.yes)));
    }

    @Override
    protected void addMethodToCache(String key, Method methodToCache) {
        if (methodCache != null) {
            // Fills the class-wide cache used by every instance.
            methodCache.put(key, methodToCache);
        }
    }

    @Override
    protected Method getMethodViaCache(String key) {
        if (methodCache != null) {
            // Null for a key not cached yet.
            return methodCache.get(key);
        } else {
            return null;
        }
    }

}
