/*
 * Holds one attachment file of a message as a BaseObject, tracked by two names: bestand for the
 * server copy and bestandApp for the local path. When only the server name is known,
 * getDownloadBestand builds a Download whose finished result handleDownloadedFile stores and
 * saves; when only a local path exists, isUploadNodig is true and handleUploadedFile records the
 * uploaded path. processFile copies a picked file into app-private storage under the default file
 * name and deletes the source if it sits in the cache directory. JSON updates are applied only
 * when their epoch is newer, and a changed file epoch drops the local copy.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.content.Context;
import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class BerichtBestandItem extends BaseObject {

    /**
     * Static map shared by all attachment items, separate from the other BaseObject subclasses'
     * caches.
     */
    private static final HashMap<String,Method> methodCache = new HashMap<>(57);

    /**
     * Server-side file name; empty or null while the file has not been uploaded yet.
     */
    private String      bestand;
    /**
     * Local path of the file, null or empty when no local copy exists.
     */
    private String      bestandApp;
    private int         bestandepoch;
    private String      bestand_map;
    private String      bestand_naam;
    private String      bestand_extensie;
    /**
     * One of "word", "pdf", "excel", "power_point" or "afbeelding" when set through
     * setBestand_typeViaExtension.
     */
    private String      bestand_type;
    private int         bestand_grootte;
    private boolean     bestandVerwijderen;
    private String      titel;
    /**
     * Sort key, ascending, used by compareTo.
     */
    private int         volgorde;

    public BerichtBestandItem() { super("veldid"); }
    public BerichtBestandItem(String identifier) { super( identifier); }
    public BerichtBestandItem(Cursor cursor) { super(cursor); }
    public BerichtBestandItem(Cursor cursor, String identifier) { super(cursor, identifier); }
    public BerichtBestandItem(JSONObject jsonObject) {
        super(jsonObject);
    }
    public BerichtBestandItem(JSONObject jsonObject, String identifier) {
        super(jsonObject, identifier);
    }
    public BerichtBestandItem(Object primaryKeyValue, boolean retrieveDataDirectly) {
        super(primaryKeyValue, retrieveDataDirectly);
    }
    public BerichtBestandItem(Object primaryKeyValue, String identifier, boolean retrieveDataDirectly) {
        super(primaryKeyValue, identifier, retrieveDataDirectly);
    }

    @Override
    public int compareTo(BaseObject dataObject) {
        // The cast throws ClassCastException for other BaseObject subclasses.
        BerichtBestandItem berichtBestandItemToCompare = (BerichtBestandItem) dataObject;
        // Oplopend op volgorde.
        if (berichtBestandItemToCompare.getVolgorde() > this.getVolgorde()) {
            return -1;
        } else if (berichtBestandItemToCompare.getVolgorde() < this.getVolgorde()) {
            return 1;
        }
        return 0;
    }

    public String getBestand() {
        return bestand;
    }

    public String getBestandApp() {
        return bestandApp;
    }

    public int getBestandepoch() {
        return bestandepoch;
    }

    public int getBestandIcoon() {
        // A switch on a String needs bestand_type to be non-null; any type not listed returns 0
        // instead of a drawable id.
        switch (bestand_type) {
            case "word":
                return R.drawable.fileicon_word;
            case "pdf":
                return R.drawable.fileicon_pdf;
            case "excel":
                return R.drawable.fileicon_excel;
            case "power_point":
                return R.drawable.fileicon_powerpoint;
            case "afbeelding":
                return R.drawable.fileicon_image;
            default:
                return 0;
        }
    }

    public String getBestand_map() {
        return bestand_map;
    }

    public int getBestandVerwijderen() {
        // Same flag as isBestandVerwijderen, as 1 or 0.
        return (bestandVerwijderen) ? 1 : 0;
    }

    public int getBestand_grootte() {
        return bestand_grootte;
    }

    public String getBestand_grootteString() {
        return SchoolpraatBloggerModel.getBestandGrooteTekstueel(bestand_grootte);
    }

    public String getBestand_type() {
        return bestand_type;
    }

    public String getBestand_extensie() {
        return bestand_extensie;
    }

    public String getBestand_naam() {
        return bestand_naam;
    }

    public Download getDownloadBestand() {
        // A download is offered only when the server name is known and no local path is stored
        // yet, so after a download has been recorded this returns null.
        if (bestand != null && !bestand.isEmpty() && (bestandApp == null || bestandApp.isEmpty())) {
            HashMap<String,Object> downloadData = new HashMap<>(2);
            downloadData.put("map", bestand_map);
            downloadData.put("bestand", bestand);
            // Saved under the default file name and identified by bestand, which
            // handleDownloadedFile checks; map and file name go along as request data, and this
            // object is passed in as well.
            return new Download(getDefaultFileName(), this.getClass().toString(), "GET_AFBEELDING_PHPIMG", downloadData, bestand, this);
        }
        return null;
    }

    public String getTitel() {
        return titel;
    }

    public int getVolgorde() {
        return volgorde;
    }

    @Override
    public void handleDownloadedFile(Download downloadedFile) {
        // Only a successful download whose identifier equals the current bestand is taken, so a
        // download for a file name that has since changed is ignored.
        if (downloadedFile != null && downloadedFile.isGelukt() && downloadedFile.getIdentifier().equals(bestand)) {
            bestandApp = downloadedFile.getFileNameAndDirectory();
            // Persists the new local path right away.
            saveDataToDatabase();
        }
    }

    @Override
    public void handleUploadedFile(Upload uploadedFile) {
        // Uploads are matched by the local path, not by the server name.
        if (uploadedFile != null && uploadedFile.getIdentifier().equals(bestandApp)) {
            // Stores the absolute path of the uploaded file and saves; bestand is not set here.
            bestandApp = uploadedFile.getFileToBeUploaded().getAbsolutePath();
            saveDataToDatabase();
        }
    }

    /**
     * No need to process the file before uploading.
     * @param uploadObject is the to be uploaded file.
     */
    @Override
    public void processFileBeforeUpload(Upload uploadObject) { }

    public boolean isBestandVerwijderen() {
        return bestandVerwijderen;
    }

    public boolean isFileAvailable() {
        // Needs both a stored path and a regular file at that path on disk.
        if (bestandApp == null || bestandApp.isEmpty()) { return false; }
        return new File(bestandApp).isFile();
    }

    public boolean isUploadNodig() {
        // True only when a local file is known but no server name yet.
        return ((bestand == null || bestand.isEmpty()) && (bestandApp != null && !bestandApp.isEmpty()));
    }

    /**
     * Verwijder het item.
     * @param removeFiles geeft aan dat tevens bestanden verwijderd moeten worden.
     */
    @Override
    public void objectIsBeingRemoved(boolean removeFiles) {
        if (removeFiles) {
            // Deletes the local copy before the base removal when files are to be removed.
            removeFile(bestandApp);
        }
        super.objectIsBeingRemoved(removeFiles);
    }

    public void processFile() {
        // Nothing to copy without a local path.
        if (bestandApp == null || bestandApp.isEmpty()) { return; }
        String destinationFileName = this.getDefaultFileName();
        // A path that already contains the default file name counts as copied, so the copy runs
        // once per file.
        if (!bestandApp.contains(destinationFileName)) {
            // Bestand opslaan in interne opslag van de app.
            FileOutputStream downloadFileOutputStream = null;
            FileInputStream bronBestandStream = null;
            try {
                // Copying happens only while an activity is present; otherwise bestandApp stays as
                // it was.
                if (BaseModel.getActivity() != null) {
                    // Nieuw bestand aanmaken en vullen.
                    downloadFileOutputStream = BaseModel.getContext().openFileOutput(destinationFileName, Context.MODE_PRIVATE);
                    bronBestandStream = new FileInputStream(bestandApp);
                    if (downloadFileOutputStream != null) {
                        // Copies in 8 KB chunks until read returns -1 at end of file.
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = bronBestandStream.read(buffer)) != -1) {
                            downloadFileOutputStream.write(buffer, 0, bytesRead);
                        }
                        downloadFileOutputStream.flush();
                        downloadFileOutputStream.close();
                    }
                    bronBestandStream.close();
                    // Tijdelijk aangemaakt bestand verwijderen uit de cache.
                    File bestandToDelete = new File(bestandApp);
                    File cacheDirectory = BaseModel.getCacheDir();
                    // The source is deleted only when its parent directory is exactly the cache
                    // directory, so files picked from elsewhere stay in place.
                    if (bestandToDelete.isFile() && (cacheDirectory != null && bestandToDelete.getParent().equals(cacheDirectory.getAbsolutePath()))) {
                        bestandToDelete.delete();
                    }
                    // Points bestandApp at the private copy inside the app's files directory.
                    bestandApp = BaseModel.getAbsolutePath()+"/"+destinationFileName;
                    // Saves only when veldid is positive; otherwise the new path is held in memory
                    // until the object is saved some other way.
                    if (veldid > 0) {
                        saveDataToDatabase();
                    }
                }
            } catch (FileNotFoundException e) {
                // On failure the error is printed and bestandApp keeps its old value, since it is
                // only reassigned after a full copy.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes what a failed copy left open; closing twice does nothing.
                try {
                    if (downloadFileOutputStream != null) downloadFileOutputStream.close();
                    if (bronBestandStream != null) bronBestandStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Verwijder bestand.
     */
    public void removeBestand() {
        // Takes over whatever removeFile returns as the new local path.
        bestandApp = removeFile(bestandApp);
    }

    public void setBestand(String bestand) {
        this.bestand = bestand;
    }

    public void setBestandApp(String bestandApp) {
        this.bestandApp = bestandApp;
    }

    public void setBestandepoch(int bestandepoch) {
        this.bestandepoch = bestandepoch;
    }

    public void setBestand_map(String bestand_map) {
        this.bestand_map = bestand_map;
    }

    public void setBestandVerwijderen(boolean bestandVerwijderen) {
        this.bestandVerwijderen = bestandVerwijderen;
    }

    public void setBestand_grootte(int bestand_grootte) {
        this.bestand_grootte = bestand_grootte;
    }

    public void setBestand_type(String bestand_type) {
        this.bestand_type = bestand_type;
    }

    public void setBestand_typeViaExtension() {
        // Juiste type toevoegen afhankelijk van extensie.
        if (bestand_extensie != null && !bestand_extensie.isEmpty()) {
            // Case-sensitive matching, so "PDF" or an unlisted extension leaves bestand_type as it
            // was.
            switch (bestand_extensie) {
                case "doc":
                case "docx":
                    this.setBestand_type("word");
                    break;
                case "pdf":
                    this.setBestand_type("pdf");
                    break;
                case "xls":
                case "xlsx":
                    this.setBestand_type("excel");
                    break;
                case "ppt":
                case "pptx":
                    this.setBestand_type("power_point");
                    break;
                case "jpg":
                case "gif":
                case "png":
                case "jpeg":
                    this.setBestand_type("afbeelding");
                    break;
            }
        }
    }

    public void setBestand_extensie(String bestand_extensie) {
        this.bestand_extensie = bestand_extensie;
    }

    public void setBestand_naam(String bestand_naam) {
        this.bestand_naam = bestand_naam;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public void setVolgorde(int volgorde) {
        this.volgorde = volgorde;
    }

    @Override
    protected void loadDataWithJSONObject(JSONObject jsonObject) {
        // The current epochs must be read before the base load overwrites them.
        int epochOriginal = this.epoch;
        int bestandepochOriginal = this.bestandepoch;
        // Applies the JSON only when its epoch is strictly newer, for example local 10 and
        // incoming 10 is ignored, incoming 11 is loaded.
        if (epochOriginal < JSON.getIntFromJSONObject(jsonObject, "epoch")) {
            super.loadDataWithJSONObject(jsonObject);
            // Lokaal bestand verwijderen als de bestandepoch is gewijzigd.
            bestandApp = removeFileWithEpochCheck(bestandepochOriginal, this.bestandepoch, bestandApp, bestand);
        }
    }

    @Override
    protected void addMethodToCache(String key, Method methodToCache) {
        if (methodCache != null) {
            // Fills the cache shared by all attachment items.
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
