/*
 * Holds one image or video entry of a message as a BaseObject, using the same two-name scheme as
 * file items: afbeelding for the server copy and afbeeldingApp for the local path. A Download is
 * built only when the server name is known and nothing is stored locally, and an upload is needed
 * only when a local image exists without a server name; handleDownloadedFile and
 * handleUploadedFile record the resulting paths and save. Before upload the image goes through the
 * base processing with the media width and height from DefaultValues. A volgorde of -1 marks the
 * main photo, and JSON is applied only when its epoch is newer.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.download.Download;
import com.elrerel.upload.Upload;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class BerichtMediaItem extends BaseObject {

    /**
     * Static map shared by all media items, separate from the other subclasses' caches.
     */
    private static final HashMap<String,Method> methodCache = new HashMap<>(57);

    private String          afbeelding;
    private String          afbeeldingApp;
    private int             afbeeldingepoch;
    private String          afbeeldingmap;
    private boolean         afbeeldingVerwijderen;
    private String          soort;
    private String          titel;
    private String          videourl;
    /**
     * Sort key, ascending; -1 marks the main photo, which therefore sorts before any item with
     * volgorde 0 or more.
     */
    private int             volgorde;

    public BerichtMediaItem() { super("veldid"); }
    public BerichtMediaItem(String identifier) { super(identifier); }
    public BerichtMediaItem(Cursor cursor) { super(cursor); }
    public BerichtMediaItem(Cursor cursor, String identifier) { super(cursor, identifier); }
    public BerichtMediaItem(JSONObject jsonObject) {
        super(jsonObject);
    }
    public BerichtMediaItem(JSONObject jsonObject, String identifier) {
        super(jsonObject, identifier);
    }
    public BerichtMediaItem(Object primaryKeyValue, boolean retrieveDataDirectly) {
        super(primaryKeyValue, retrieveDataDirectly);
    }
    public BerichtMediaItem(Object primaryKeyValue, String identifier, boolean retrieveDataDirectly) {
        super(primaryKeyValue, identifier, retrieveDataDirectly);
    }


    @Override
    public int compareTo(BaseObject dataObject) {
        // The cast throws ClassCastException for other BaseObject subclasses.
        BerichtMediaItem berichtMediaItemToCompare = (BerichtMediaItem) dataObject;
        // Oplopend op volgorde.
        if (berichtMediaItemToCompare.getVolgorde() > this.getVolgorde()) {
            return -1;
        } else if (berichtMediaItemToCompare.getVolgorde() < this.getVolgorde()) {
            return 1;
        }
        return 0;
    }

    public String getAfbeelding() {
        return afbeelding;
    }

    public String getAfbeeldingApp() {
        return afbeeldingApp;
    }

    public int getAfbeeldingepoch() {
        return afbeeldingepoch;
    }

    public String getAfbeeldingmap() {
        return afbeeldingmap;
    }

    public int getAfbeeldingVerwijderen() {
        // Same flag as isAfbeeldingVerwijderen, as 1 or 0.
        return (afbeeldingVerwijderen) ? 1 : 0;
    }

    public Download getDownloadAfbeelding() {
        // Offers a download only while no local image path is stored; otherwise returns null.
        if (afbeelding != null && !afbeelding.isEmpty() && (afbeeldingApp == null || afbeeldingApp.isEmpty())) {
            HashMap<String,Object> downloadData = new HashMap<>(2);
            downloadData.put("map", afbeeldingmap);
            downloadData.put("bestand", afbeelding);
            // Identified by afbeelding, which handleDownloadedFile checks on completion.
            return new Download(getDefaultFileName(), this.getClass().toString(), "GET_AFBEELDING_PHPIMG", downloadData, afbeelding, this);
        }
        return null;
    }

    public String getSoort() {
        return soort;
    }

    public String getTitel() {
        return titel;
    }

    public String getVideourl() {
        return videourl;
    }

    public int getVolgorde() {
        return volgorde;
    }

    @Override
    public void handleDownloadedFile(Download downloadedFile) {
        // Only a successful download matching the current server name is stored, so one for a
        // replaced image is ignored.
        if (downloadedFile != null && downloadedFile.isGelukt() && downloadedFile.getIdentifier().equals(afbeelding)) {
            afbeeldingApp = downloadedFile.getFileNameAndDirectory();
            saveDataToDatabase();
        }
    }

    @Override
    public void handleUploadedFile(Upload uploadedFile) {
        // Uploads are matched by local path; the server name is not set here.
        if (uploadedFile != null && uploadedFile.getIdentifier().equals(afbeeldingApp)) {
            afbeeldingApp = uploadedFile.getFileToBeUploaded().getAbsolutePath();
            saveDataToDatabase();
        }
    }

    /**
     * Verwijder het item.
     * @param removeFiles geeft aan dat tevens bestanden verwijderd moeten worden.
     */
    @Override
    public void objectIsBeingRemoved(boolean removeFiles) {
        if (removeFiles) {
            // Deletes the local image before the base removal when files are to be removed.
            removeFile(afbeeldingApp);
        }
        super.objectIsBeingRemoved(removeFiles);
    }

    @Override
    public void processFileBeforeUpload(Upload uploadObject) {
        // Only an upload of the current local image is processed, to the media width and height
        // from DefaultValues.
        if (uploadObject != null && uploadObject.getIdentifier().equals(afbeeldingApp)) {
            processFileBeforeUpload(uploadObject, afbeeldingApp, "", DefaultValues.BERICHT_MEDIA_ITEM_BREEDTE, DefaultValues.BERICHT_MEDIA_ITEM_HOOGTE, false);
        }
    }

    public boolean isAfbeeldingVerwijderen() {
        return afbeeldingVerwijderen;
    }

    public boolean isHoofdfoto() {
        return (volgorde == -1);
    }

    public boolean isUploadNodig() {
        // True only when a local image exists but no server name yet.
        return ((afbeelding == null || afbeelding.isEmpty()) && (afbeeldingApp != null && !afbeeldingApp.isEmpty()));
    }

    /**
     * Verwijder de opgeslagen afbeelding.
     */
    public void removeAfbeelding() {
        // Takes over whatever removeFile returns as the new local path.
        afbeeldingApp = removeFile(afbeeldingApp);
    }

    public void setAfbeelding(String afbeelding) {
        this.afbeelding = afbeelding;
    }

    public void setAfbeeldingApp(String afbeeldingApp) {
        this.afbeeldingApp = afbeeldingApp;
    }

    public void setAfbeeldingepoch(int afbeeldingepoch) {
        this.afbeeldingepoch = afbeeldingepoch;
    }

    public void setAfbeeldingmap(String afbeeldingmap) {
        this.afbeeldingmap = afbeeldingmap;
    }

    public void setAfbeeldingVerwijderen(boolean afbeeldingVerwijderen) {
        this.afbeeldingVerwijderen = afbeeldingVerwijderen;
    }

    public void setSoort(String soort) {
        this.soort = soort;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public void setVolgorde(int volgorde) {
        this.volgorde = volgorde;
    }

    @Override
    protected void loadDataWithJSONObject(JSONObject jsonObject) {
        // The current epochs are read before the base load replaces them.
        int epochOriginal = this.epoch;
        int afbeeldingepochOriginal = this.afbeeldingepoch;
        // Only strictly newer JSON is loaded; after loading, the old and new image epochs decide
        // whether the local copy is kept.
        if (epochOriginal < JSON.getIntFromJSONObject(jsonObject, "epoch")) {
            super.loadDataWithJSONObject(jsonObject);
            // Lokale afbeelding verwijderen als de afbeeldingepoch is gewijzigd.
            afbeeldingApp = removeFileWithEpochCheck(afbeeldingepochOriginal, this.afbeeldingepoch, afbeeldingApp, afbeelding);
        }
    }

    @Override
    protected void addMethodToCache(String key, Method methodToCache) {
        if (methodCache != null) {
            // Fills the cache shared by all media items.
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
