/*
 * Holds one queued request: the action name and parameters that getJSON turns into a UTF-8 request
 * body through CallCollector, the target file name, an identifier used for duplicate checks and
 * equality, and a caller object. The download thread reads the action, body and OAuth flag and
 * writes back the size, byte count and success flag, which listeners then read. deconstruct drops
 * the references once a caller is done.
 */
package com.elrerel.download;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Objects;

public class Download {
    private String fileName;
    private String verstuurdVanuit;
    private String action;
    private long fileSize;
    private long amountDownloadedSoFar;
    private HashMap<String, Object> data;
    private boolean gelukt;
    private Object instance;
    private Object identifier;
    private boolean useingOAuth;
    /**
     * Delegates with OAuth on, so a download built this way is sent only once the access token is
     * valid.
     */
    public Download(final String fileName, final String verstuurdVanuit, final String action, final HashMap<String, Object> data, final Object identifier, final BaseObject instance) {
        this(fileName, verstuurdVanuit, action, data, identifier, instance, true);
    }
    public Download(final String fileName, final String verstuurdVanuit, final String action, final HashMap<String, Object> data, final Object identifier, final BaseObject instance, final boolean useingOAuth) {
        this.fileName = fileName;
        this.verstuurdVanuit = verstuurdVanuit;
        this.action = action;
        this.data = data;
        this.identifier = identifier;
        this.useingOAuth = useingOAuth;
        this.instance = instance;
    }

    /**
     * Clears the caller's map in place, since the constructor keeps the reference rather than a
     * copy; size, progress and the success flag are left as they are.
     */
    public void deconstruct() {
        if(data != null){
            data.clear();
            data = null;
        }
        fileName = null;
        verstuurdVanuit = null;
        instance = null;
        action = null;
        identifier = null;
    }

    public String getAction() {
        return action;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Target path is the model's absolute directory, a slash and the file name, e.g. /x and a.pdf
     * give /x/a.pdf; the runner renames the verified temp file to it.
     */
    public String getFileNameAndDirectory(){
        return BaseModel.getAbsolutePath() + "/" + getFileName();
    }

    /**
     * If parseCall yields null or UTF-8 encoding fails, an empty array comes back and the request
     * goes out with an empty body.
     */
    public byte[] getJSON() {
        final String json = CallCollector.parseCall(this.action, this.data);
        if(json != null) {
            try {
                return json.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return new byte[0];
    }

    public boolean isUseingOAuth(){
        return this.useingOAuth;
    }

    public String getVerstuurdVanuit() {
        return verstuurdVanuit;
    }

    public boolean isGelukt() {
        return gelukt;
    }

    public void setGelukt(final boolean gelukt) {
        this.gelukt = gelukt;
    }

    public Object getInstance() {
        return instance;
    }

    public Download setInstance(Object instance) {
        this.instance = instance;
        return this;
    }

    public Object getIdentifier() {
        return identifier;
    }

    /**
     * Identifiers are compared with their own equals; a non-Download argument falls back to
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Download) {
            final Download aDownload = (Download) o;
            // Two downloads without identifier count as equal, so either can leave the queue.
            return Objects.equals(aDownload.getIdentifier(), this.identifier);
        }
        return super.equals(o);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Called once per chunk read, e.g. reads of 8192, 8192 and 100 bytes leave 16484.
     */
    public void addAmountDownloadedSoFar(long fileSizePart){
        this.amountDownloadedSoFar += fileSizePart;
    }

    public long getAmountDownloadedSoFar() {
        return amountDownloadedSoFar;
    }

    public void setAmountDownloadedSoFar(long amountDownloadedSoFar) {
        this.amountDownloadedSoFar = amountDownloadedSoFar;
    }
}
