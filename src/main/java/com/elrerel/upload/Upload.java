/*
 * Describes one file upload: the file, the call action, the request map the file is added to, an
 * identifier, an owning instance, and progress and outcome fields that the sender fills in. setup
 * must run before getJSONData. It first lets a BaseObject instance process the upload, then
 * requires an existing regular file and a non-empty action, recording the file length and
 * resetting the uploaded count. getJSONData reads the whole file into the data map as Base64 under
 * keyName, adds BaseModel.getSha1FromFile under keyName plus "Checksum", and returns the call
 * string that CallCollector.parseCall builds. deconstruct empties the map and drops every
 * reference.
 */
package com.elrerel.upload;

import android.util.Base64;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class Upload
{
    private boolean setupSuccesful = false;
    private boolean useingOAuth = true;
    private HashMap<String, Object> data;
    private File fileToBeUploaded;
    private String action;
    private Object instance;
    private String keyName;
    private Object identifier;
    private long alreadyUploaded;
    private long fileSize;
    private boolean successful;
    /**
     * Set by the sender when a transfer stops early, and reported to listeners through
     * uploadFailure.
     */
    private float remainingUploadSize;

    public Upload(String path, String keyName, String action, HashMap<String, Object> data, Object identifier, Object instance)
    {
        this(new File(path), keyName, action, data, identifier, instance, true);
    }

    public Upload(File fileToBeUpload, String keyName, String action, HashMap<String, Object> data, Object identifier, Object instance)
    {
        this(fileToBeUpload, keyName, action, data, identifier, instance, true);
    }


    /**
     * Both shorter constructors delegate here with useingOAuth set to true.
     */
    public Upload(File fileToBeUploaded, String keyName, String action, HashMap<String, Object> data, Object identifier, Object instance, boolean useingOAuth)
    {
        this.fileToBeUploaded = fileToBeUploaded;
        this.action = action;
        this.data = data;
        this.identifier = identifier;
        this.keyName = keyName;
        this.instance = instance;
        this.useingOAuth = useingOAuth;
    }

    public void deconstruct()
    {
        if (this.data != null)
        {
            this.data.clear();
        }
        this.action = null;
        this.data = null;
        this.fileToBeUploaded = null;
        this.identifier = null;
        this.keyName = null;
        this.instance = null;
    }

    public String getAction()
    {
        return action;
    }

    public long getAlreadyUploaded()
    {
        return alreadyUploaded;
    }

    public HashMap<String, Object> getData()
    {
        return data;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public File getFileToBeUploaded()
    {
        return fileToBeUploaded;
    }

    public Object getIdentifier()
    {
        return identifier;
    }

    public Object getInstance()
    {
        return instance;
    }

    public String getJSONData()
    {
        // Reads in steps of at most 1024 bytes, each step also bounded by available(), until a
        // read returns no bytes. Example: a 2500-byte file is read as 1024, 1024 and 452 bytes. A
        // read error is only printed, so any bytes not reached stay zero and are still encoded.
        byte[] bytes = new byte[(int) fileToBeUploaded.length()];
        try
        {
            FileInputStream inputStream = new FileInputStream(this.fileToBeUploaded);
            int maximumAvailable = inputStream.available();
            int bytesRead = inputStream.read(bytes, 0, Math.min(maximumAvailable, 1024));
            int currentIndex = 0;
            while (bytesRead > 0)
            {
                currentIndex += bytesRead;
                maximumAvailable = inputStream.available();
                bytesRead = inputStream.read(bytes, currentIndex, Math.min(maximumAvailable, 1024));
            }
            inputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // data must be non-null here, so this cannot run after deconstruct; existing entries under
        // the same keys are overwritten.
        this.data.put(this.keyName, Base64.encodeToString(bytes, Base64.DEFAULT));
        this.data.put(this.keyName + "Checksum", BaseModel.getSha1FromFile(fileToBeUploaded));
        System.gc();

        return CallCollector.parseCall(action, this.data);
    }

    public String getKeyName()
    {
        return keyName;
    }

    public float getRemainingUploadSize()
    {
        return remainingUploadSize;
    }

    public boolean isUseingOAuth()
    {
        return useingOAuth;
    }

    public boolean isSetupSuccesful()
    {
        return setupSuccesful;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    /**
     * Adds to the running total rather than replacing it, and setup resets that total to 0.
     */
    public void addAlreadyUploaded(long alreadyUploaded)
    {
        this.alreadyUploaded += alreadyUploaded;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public void setFileToBeUploaded(String filePath)
    {
        this.fileToBeUploaded = new File(filePath);
    }

    public void setFileToBeUploaded(File fileToBeUploaded)
    {
        this.fileToBeUploaded = fileToBeUploaded;
    }

    public void setInstance(Object instance)
    {
        this.instance = instance;
    }

    public void setRemainingUploadSize(float remainingUploadSize)
    {
        this.remainingUploadSize = remainingUploadSize;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    public void setup()
    {
        boolean succes = false;

        // Every BaseObject, at any depth below it, may process the file.
        if (this.instance instanceof BaseObject)
        {
            ((BaseObject) this.instance).processFileBeforeUpload(this);
        }

        // A null file, a missing path or a directory leaves succes false.
        if (this.fileToBeUploaded != null && this.fileToBeUploaded.isFile())
        {
            succes = true;
            this.alreadyUploaded = 0;
            this.fileSize = this.fileToBeUploaded.length();
        }

        // Short-circuits when the file check failed; otherwise action must be non-null because
        // isEmpty is called on it.
        if (succes && this.action.isEmpty())
        {
            succes = false;
        }

        this.setupSuccesful = succes;
        // A failed setup marks the upload successful, so once UploadRunnable skips sending,
        // listeners receive uploadSuccesful for it.
        if (!succes)
        {
            this.successful = true;
        }
    }
}
