/*
 * Represents one chat conversation as a BaseObject subclass, holding its creator, group, subject,
 * closing state, last-message data and two sequence counters used to track reading. compareTo
 * sorts conversations by last-message time, newest first. Display helpers turn the group id, the
 * sub-selection and the last-message time into text through the group handler and
 * SchoolpraatBloggerModel. The seen counter only ever moves upward. Removal with doRemove set
 * first clears the message and participant handlers keyed by this object's veldid, then runs the
 * base removal.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class ChatGesprek extends BaseObject {
    protected String afgesloten;
    protected int aangemaakt_door_id;
    protected String aangemaakt_door_naam;
    protected String aangemaakt_door_soort;
    protected int aangemaakt_epoch;
    protected int afgesloten_epoch;
    protected int bewaard_blijven_tot_epoch;
    protected int groep_id;
    protected int hoogste_doorloopnummer_gezien;
    protected int hoogste_doorloopnummer;
    protected String laatste_bericht_door;
    protected String laatste_bericht;
    protected int laatste_bericht_epoch;
    protected String onderwerp;
    protected String soort;
    protected String sub_selectie;

    @SuppressWarnings("unused")
    private final static HashMap<String, Method> methodCache = new HashMap<>(78);

    public ChatGesprek() {
        super("veldid");
    }
    public ChatGesprek(String primaryKeyFieldName) {
        super(primaryKeyFieldName);
    }
    public ChatGesprek(Cursor dataCursor) {
        super(dataCursor);
    }
    public ChatGesprek(Cursor dataCursor, String primaryKeyFieldName) {
        super(dataCursor, primaryKeyFieldName);
    }
    public ChatGesprek(JSONObject dataJSON) {
        super(dataJSON);
    }
    public ChatGesprek(JSONObject dataJSON, String primaryKeyFieldName) {
        super(dataJSON, primaryKeyFieldName);
    }
    public ChatGesprek(Object primaryKeyValue, boolean retrieveDataDirectly) {
        super(primaryKeyValue, retrieveDataDirectly);
    }
    public ChatGesprek(Object primaryKeyValue, String primaryKeyFieldName, boolean retrieveDataDirectly) {
        super(primaryKeyValue, primaryKeyFieldName, retrieveDataDirectly);
    }

    @Override
    public int compareTo(BaseObject andereObject) {
        //Het 'kleinere' item is hoger in de lijst
        ChatGesprek vergelijkGesprek = (ChatGesprek)andereObject;
        // Subtracts this epoch from the other's, so the later last message sorts first. For
        // example, this object at 200 and the other at 100 gives -100, which places this object
        // ahead. Passing any object that is not a ChatGesprek throws ClassCastException at the
        // cast.
        return vergelijkGesprek.getLaatste_bericht_epoch() - laatste_bericht_epoch;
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

    public int getAangemaakt_door_id() {
        return aangemaakt_door_id;
    }
    public String getAangemaakt_door_soort() {
        return aangemaakt_door_soort;
    }
    public String getAangemaakt_door_naam() {
        return aangemaakt_door_naam;
    }
    public int getAangemaakt_epoch() {
        return aangemaakt_epoch;
    }
    public String getAfgesloten() {
        return afgesloten;
    }
    public int getAfgesloten_epoch() {
        return afgesloten_epoch;
    }
    public int getBewaard_blijven_tot_epoch() {
        return bewaard_blijven_tot_epoch;
    }
    public int getGroep_id() {
        return groep_id;
    }
    public String getGroepNaam(BlogBeheerder blogBeheerder) {
        // A group_id of zero means no group. Otherwise the group is fetched from the handler for
        // kindid, and an unknown id yields "". With a manager, the name depends on that manager's
        // group-level count; without one, the plain name is used.
        if (groep_id != 0) {
            Groep groep = (Groep) Factory.getGroepHandler(kindid).getObjectByID(groep_id);
            if (groep != null) {
                if (blogBeheerder != null) {
                    return groep.getNaamNiveauAfhankelijk(blogBeheerder.getGroepsniveau_aantal());
                } else {
                    return groep.getNaam();
                }
            }
        }
        return "";
    }
    public int getHoogste_doorloopnummer() {
        return hoogste_doorloopnummer;
    }
    public int getHoogste_doorloopnummer_gezien() {
        return hoogste_doorloopnummer_gezien;
    }
    public String getLaatste_bericht() {
        return laatste_bericht;
    }
    public String getLaatste_bericht_door() {
        return laatste_bericht_door;
    }
    public int getLaatste_bericht_epoch() {
        return laatste_bericht_epoch;
    }
    public int getNumberOfOngelezenBerichten() {
        // The unread count is the gap between the two counters, clamped at zero. A highest of 12
        // with a seen of 9 gives 3, and a seen of 14 against 12 gives 0 rather than -2.
        int ongelezen = hoogste_doorloopnummer - hoogste_doorloopnummer_gezien;
        return ongelezen < 0 ? 0 : ongelezen;
    }
    public String getOnderwerp() {
        return onderwerp;
    }
    public String getSoort() {
        return soort;
    }
    public String getSub_selectie() {
        return sub_selectie;
    }
    public String getSub_selectieVisueel() {
        // Turns the stored codes "alles", "leerling" and "ouder" into resource strings, and an
        // unknown code yields "". Only when no sub-selection is set does a soort of exactly
        // "Individueel" come back unchanged.
        if (sub_selectie != null && !sub_selectie.isEmpty()) {
            if (sub_selectie.equals("alles")) return SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_alles);
            if (sub_selectie.equals("leerling")) return SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_leerlingen);
            if (sub_selectie.equals("ouder")) return SchoolpraatBloggerModel.getStringFromResources(R.string.sub_selectie_ouders);
        } else {
            if (soort != null && !soort.isEmpty()) {
                if (soort.equals("Individueel")) return soort;
            }
        }
        return "";
    }
    public String getTijdstipVisueel() {
        // The current time is formatted as a year-month-day string and turned back into an epoch.
        // This means nuEpoch comes from the date alone, in seconds after the division by 1000.
        String nuDatumString = SchoolpraatBloggerModel.getYMDDatumAlleenNummersVanEpoch(System.currentTimeMillis(),"-");
        int nuEpoch = (int) (SchoolpraatBloggerModel.getEpochDatumString(nuDatumString) / 1000);
        int verschil = nuEpoch - laatste_bericht_epoch;
        // A message at or after that point shows the time form from getHIDatumVanEpoch. Within one
        // day before it (for example, verschil 3600), the word for yesterday is shown. Under six
        // days back gives a day name, and anything older gives the full day-month-year date.
        if (verschil <= 0) return SchoolpraatBloggerModel.getHIDatumVanEpoch(laatste_bericht_epoch);
        if (verschil < 60 * 60 * 24) return SchoolpraatBloggerModel.getStringFromResources(R.string.gisteren);
        if (verschil < 60 * 60 * 24 * 6) return SchoolpraatBloggerModel.getDagVanEpoch(laatste_bericht_epoch);
        return SchoolpraatBloggerModel.getDMYDatumAlleenNummersVanEpoch(laatste_bericht_epoch, "-");
    }
    public boolean isAfgesloten() {
        if (afgesloten != null) {
            // Only the exact string "j" means closed. Null or any other value, including "J",
            // counts as open.
            return afgesloten.equals("j");
        } else {
            return false;
        }
    }

    @Override
    public void objectIsBeingRemoved(boolean doRemove) {
        // Child messages and participants are cleared only on a real removal. The base class is
        // notified in both cases, after the children are gone.
        if (doRemove) {
            Factory.getChatGesprekBerichtHandler(veldid).removeAllObjects();
            Factory.getChatGesprekDeelnemerHandler(veldid).removeAllObjects();
        }
        super.objectIsBeingRemoved(doRemove);
    }

    public void setAangemaakt_door_id(int aangemaakt_door_id) {
        this.aangemaakt_door_id = aangemaakt_door_id;
    }
    public void setAangemaakt_door_soort(String aangemaakt_door_soort) {
        this.aangemaakt_door_soort = aangemaakt_door_soort;
    }
    public void setAangemaakt_door_naam(String aangemaakt_door_naam) {
        this.aangemaakt_door_naam = aangemaakt_door_naam;
    }
    public void setAangemaakt_epoch(int aangemaakt_epoch) {
        this.aangemaakt_epoch = aangemaakt_epoch;
    }
    public void setAfgesloten(String afgesloten) {
        this.afgesloten = afgesloten;
    }
    public void setAfgesloten_epoch(int afgesloten_epoch) {
        this.afgesloten_epoch = afgesloten_epoch;
    }
    public void setBewaard_blijven_tot_epoch(int bewaard_blijven_tot_epoch) {
        this.bewaard_blijven_tot_epoch = bewaard_blijven_tot_epoch;
    }
    public void setGroep_id(int groep_id) {
        this.groep_id = groep_id;
    }
    public void setHoogste_doorloopnummer(int hoogste_doorloopnummer) {
        this.hoogste_doorloopnummer = hoogste_doorloopnummer;
    }
    public void setHoogste_doorloopnummer_gezien(int hoogste_doorloopnummer_gezien) {
        // Ignores any value that is not above the current one, so the seen marker never moves
        // backwards. With a current value of 8, passing 5 or 8 leaves it at 8.
        if (hoogste_doorloopnummer_gezien > this.hoogste_doorloopnummer_gezien) {
            this.hoogste_doorloopnummer_gezien = hoogste_doorloopnummer_gezien;
        }
    }
    public boolean setHoogste_doorloopnummer_gezienEnSave(int hoogste_doorloopnummer_gezien) {
        // Follows the same upward-only rule, but writes to storage only when the value actually
        // rises and returns true in that case. A lower or equal value neither changes the field
        // nor saves.
        if (hoogste_doorloopnummer_gezien > this.hoogste_doorloopnummer_gezien) {
            this.setHoogste_doorloopnummer_gezien(hoogste_doorloopnummer_gezien);
            this.saveDataToDatabase();
            return true;
        } else {
            return false;
        }
    }
    public void setLaatste_bericht(String laatste_bericht) {
        this.laatste_bericht = laatste_bericht;
    }
    public void setLaatste_bericht_door(String laatste_bericht_door) {
        this.laatste_bericht_door = laatste_bericht_door;
    }
    public void setLaatste_bericht_epoch(int laatste_bericht_epoch) {
        this.laatste_bericht_epoch = laatste_bericht_epoch;
    }
    public void setOnderwerp(String onderwerp) {
        this.onderwerp = onderwerp;
    }
    public void setSoort(String soort) {
        this.soort = soort;
    }
    public void setSub_selectie(String sub_selectie) {
        this.sub_selectie = sub_selectie;
    }
}
