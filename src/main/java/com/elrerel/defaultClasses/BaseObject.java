package com.elrerel.defaultClasses;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.elrerel.callCollector.JSON;
import com.elrerel.download.Download;
import com.elrerel.image.ImageManager;
import com.elrerel.upload.Upload;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of all data classes. The fields of a data class and the non-static, non-transient fields
 * of this class are the columns of its table (see Database), and they are filled from the
 * database or from the server by name, through the setter "set" + field name with a capital
 * first letter. Values are read back through the getter "get" + field name.
 */
public class BaseObject implements Comparable<BaseObject> {

    /**
     * the id given by the server, 0 as long as the object is not on the server
     */
    protected int veldid;
    /**
     * the veldid of the parent object
     */
    protected int kindid;
    /**
     * the change stamp of the server
     */
    protected int epoch;
    /**
     * the id created by the app for an object that is not on the server yet
     */
    private String appId;
    /**
     * the appId of the parent object, as long as the parent is not on the server
     */
    private String kindAppId;
    /**
     * true while a change of this object still has to be sent to the server
     */
    private boolean serverSyncNeeded;

    /**
     * The fields below are transient, so Database gives them no column.
     */
    private transient String nameOfTheMainIDFieldOfTheClass = "veldid";
    private transient boolean inDatabase = false;
    private transient String databaseAction = DefaultValues.DATABASE_ACTION_ADD;

    /**
     * Creates a new object with "veldid" as the main id field, not in the database
     */
    public BaseObject() {
    }

    /**
     * Creates a new object, not in the database
     * @param nameOfTheMainIDFieldOfTheClass the name of the field that identifies the object
     */
    public BaseObject(String nameOfTheMainIDFieldOfTheClass) {
        this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;
    }

    /**
     * Creates the object from the current row of the cursor, with "veldid" as the main id field
     * @param cursor a cursor on a row of the table of this class
     */
    public BaseObject(Cursor cursor) {
        this(cursor, "veldid");
    }

    /**
     * Creates the object from the current row of the cursor. The cursor is not moved or closed.
     * @param cursor a cursor on a row of the table of this class
     * @param nameOfTheMainIDFieldOfTheClass the name of the field that identifies the object
     */
    public BaseObject(Cursor cursor, String nameOfTheMainIDFieldOfTheClass) {
        this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;
        loadDataWithCursor(cursor);
        // The row comes from the database, so the next save is an UPDATE.
        inDatabase = true;
    }

    /**
     * Creates the object from server data, with "veldid" as the main id field
     * @param jsonObject the object as the server sends it
     */
    public BaseObject(JSONObject jsonObject) {
        this(jsonObject, "veldid");
    }

    /**
     * Creates the object from server data, not in the database
     * @param jsonObject the object as the server sends it, the keys are the field names
     * @param nameOfTheMainIDFieldOfTheClass the name of the field that identifies the object
     */
    public BaseObject(JSONObject jsonObject, String nameOfTheMainIDFieldOfTheClass) {
        this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;
        loadDataWithJSONObject(jsonObject);
    }

    /**
     * Creates the object with the given id value, with "veldid" as the main id field
     * @param primaryKeyValue the value of the main id field
     * @param retrieveDataDirectly if true, the row with this id is loaded from the database
     */
    public BaseObject(Object primaryKeyValue, boolean retrieveDataDirectly) {
        this(primaryKeyValue, "veldid", retrieveDataDirectly);
    }

    /**
     * Creates the object with the given id value
     * @param primaryKeyValue the value of the main id field
     * @param nameOfTheMainIDFieldOfTheClass the name of the field that identifies the object
     * @param retrieveDataDirectly if true, the row with this id is loaded from the database; if there is no such row the object stays new
     */
    public BaseObject(Object primaryKeyValue, String nameOfTheMainIDFieldOfTheClass, boolean retrieveDataDirectly) {
        this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;
        Field field = getFieldFromClass(nameOfTheMainIDFieldOfTheClass);
        if(field != null)
            setValueInObjectWithFieldName(nameOfTheMainIDFieldOfTheClass, field.getType(), primaryKeyValue);

        if(retrieveDataDirectly) {
            Cursor cursor = BaseModel.executeQuery("SELECT * FROM " + getClass().getSimpleName() + " WHERE " + nameOfTheMainIDFieldOfTheClass + " = ?", new String[] { String.valueOf(primaryKeyValue) });
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    loadDataWithCursor(cursor);
                    inDatabase = true;
                }
                cursor.close();
            }
        }
    }

    /**
     * Default order: ascending veldid. Data classes with an order of their own override this.
     */
    @Override
    public int compareTo(BaseObject baseObject) {
        return Integer.compare(veldid, baseObject.getVeldid());
    }

    /**
     * @return true if the object is of the same class and has the same object id
     */
    public boolean equalsBaseObject(BaseObject baseObject) {
        boolean isEqual = false;
        if(baseObject != null && baseObject.getClass().equals(getClass())) {
            Object objectID = getObjectID();
            isEqual = objectID != null && objectID.equals(baseObject.getObjectID());
        }
        return isEqual;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The action Database executes for this object, set by saveDataToDatabase and removeFromDatabase
     */
    public String getDatabaseAction() {
        return databaseAction;
    }

    /**
     * The file name (without directory) of the local file of this object, e.g. "BerichtMediaItem_12",
     * or with the appId while the object is not on the server
     */
    public String getDefaultFileName() {
        return getClass().getSimpleName() + "_" + (isOnServer() ? String.valueOf(veldid) : appId);
    }

    public int getEpoch() {
        return epoch;
    }

    /**
     * Narrows an UPDATE (Database.getUpdateQuery) to this object. An object that is not on the
     * server has veldid 0 like every other local object of its table, so its row is singled out by
     * its appId.
     * @return "" or a clause starting with a space: " AND appId = '...'"
     */
    public String getExtraWhereForSelectQuery() {
        if(!isOnServer())
            return " AND appId = " + BaseModel.escapeStringSQL(appId != null ? appId : "");
        return "";
    }

    /**
     * Narrows a DELETE (Database.deleteWithObjectInDatabasePrivate) to this object, the same way
     * as getExtraWhereForSelectQuery. Database appends it without a separator.
     * @return "" or a clause starting with a space
     */
    public String getExtraWhereForDeleteQuery() {
        return getExtraWhereForSelectQuery();
    }

    /**
     * @return the int value of the main id field, or 0 if it is no int
     */
    public int getID() {
        Object value = getValueFromObjectWithFieldName(nameOfTheMainIDFieldOfTheClass);
        if(value instanceof Integer)
            return (Integer) value;
        return 0;
    }

    public int getKindid() {
        return kindid;
    }

    public String getKindAppId() {
        return kindAppId;
    }

    /**
     * @return the value of the main id field as a long, or 0 if it is no number
     */
    public long getLongID() {
        Object value = getValueFromObjectWithFieldName(nameOfTheMainIDFieldOfTheClass);
        if(value instanceof Number)
            return ((Number) value).longValue();
        return 0;
    }

    public String getNameOfTheMainIDFieldOfTheClass() {
        return nameOfTheMainIDFieldOfTheClass;
    }

    /**
     * The key of this object in its handler: the appId while it is set, otherwise the value of the
     * main id field (an Integer for veldid)
     */
    public Object getObjectID() {
        if(appId != null && !appId.isEmpty())
            return appId;
        return getValueFromObjectWithFieldName(nameOfTheMainIDFieldOfTheClass);
    }

    /**
     * The flag as 1 or 0, the way Database stores a boolean column
     */
    public int getServerSyncNeeded() {
        return serverSyncNeeded ? 1 : 0;
    }

    /**
     * Calls the getter "get" + fieldName (first letter capital) of this object
     * @param fieldName the name of the field
     * @return the value, or null if there is no such getter
     */
    public Object getValueFromObjectWithFieldName(String fieldName) {
        Object value = null;
        Method method = getMethod("get" + BaseModel.getStringWithFirstLetterUpperCase(fieldName));
        if(method != null) {
            try {
                value = method.invoke(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public int getVeldid() {
        return veldid;
    }

    /**
     * Called with a file this object asked to download. Does nothing here, data classes with files override it.
     */
    public void handleDownloadedFile(Download download) {
    }

    /**
     * Called after an upload of this object ended. Does nothing here, data classes with files override it.
     */
    public void handleUploadedFile(Upload upload) {
    }

    public boolean isInDatabase() {
        return inDatabase;
    }

    /**
     * @return true if the server has given the object an id
     */
    public boolean isOnServer() {
        return veldid > 0;
    }

    public boolean isServerSyncNeeded() {
        return serverSyncNeeded;
    }

    /**
     * Called when the object is removed from its handler. Does nothing here.
     * @param removeChildrenAndFiles true if the files and child objects must be removed as well
     */
    public void objectIsBeingRemoved(boolean removeChildrenAndFiles) {
    }

    /**
     * Called by Upload.setup before the file of this object is uploaded. Does nothing here.
     */
    public void processFileBeforeUpload(Upload upload) {
    }

    /**
     * Queues a DELETE of the row of this object
     */
    public void removeFromDatabase() {
        databaseAction = DefaultValues.DATABASE_ACTION_DELETE;
        Database.executeQueryWithObjectInDatabase(this);
    }

    /**
     * Queues an INSERT, or an UPDATE when the object is already in the database
     */
    public void saveDataToDatabase() {
        if(isInDatabase())
            databaseAction = DefaultValues.DATABASE_ACTION_UPDATE;
        else
            databaseAction = DefaultValues.DATABASE_ACTION_ADD;
        Database.executeQueryWithObjectInDatabase(this);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

    public void setInDatabase(boolean inDatabase) {
        this.inDatabase = inDatabase;
    }

    public void setKindAppId(String kindAppId) {
        this.kindAppId = kindAppId;
    }

    public void setKindid(int kindid) {
        this.kindid = kindid;
    }

    public void setServerSyncNeeded(boolean serverSyncNeeded) {
        this.serverSyncNeeded = serverSyncNeeded;
    }

    public void setVeldid(int veldid) {
        this.veldid = veldid;
    }

    /**
     * Updates the fields with the server data
     * @param jsonObject the object as the server sends it
     */
    public void updateObjectWithJSONObject(JSONObject jsonObject) {
        loadDataWithJSONObject(jsonObject);
    }

    /**
     * Hook for the method cache of a data class; without an override nothing is cached
     */
    protected void addMethodToCache(String key, Method method) {
    }

    /**
     * Hook for the method cache of a data class; without an override every lookup goes through reflection
     */
    protected Method getMethodViaCache(String key) {
        return null;
    }

    /**
     * Copies every key of the JSON object that is the exact name of a field (of this class or one
     * of its superclasses) into that field, read as the type of the field. A boolean is a JSON
     * boolean or "j"/"n". Keys without such a field, like "appid", are ignored.
     * @param jsonObject the object as the server sends it
     */
    protected void loadDataWithJSONObject(JSONObject jsonObject) {
        for(Field field : getDataFields()) {
            String fieldName = field.getName();
            if(JSON.hasKey(jsonObject, fieldName)) {
                Class<?> classType = field.getType();
                Object value = JSON.getObjectFromData(jsonObject, fieldName);

                if(JSONObject.NULL.equals(value)) {
                    // A null from the server only clears a text field.
                    if(classType.equals(String.class))
                        setValueInObjectWithFieldName(fieldName, classType, null);
                } else if(classType.equals(int.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, JSON.getIntFromJSONObject(jsonObject, fieldName));
                } else if(classType.equals(String.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, JSON.getStringFromJSONObject(jsonObject, fieldName));
                } else if(classType.equals(boolean.class)) {
                    if(JSON.getJSONClassFromData(jsonObject, fieldName).equals(String.class))
                        setValueInObjectWithFieldName(fieldName, classType, BaseModel.YesNoToBoolean(JSON.getStringFromJSONObject(jsonObject, fieldName)));
                    else
                        setValueInObjectWithFieldName(fieldName, classType, JSON.getBooleanFromJSONObject(jsonObject, fieldName));
                } else if(classType.equals(long.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, JSON.getLongFromJSONObject(jsonObject, fieldName));
                } else if(classType.equals(float.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, JSON.getFloatFromJSONObject(jsonObject, fieldName));
                } else if(classType.equals(double.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, JSON.getDoubleFromJSONObject(jsonObject, fieldName));
                }
            }
        }
    }

    /**
     * Processes an image before it is uploaded: it is scaled (the EXIF rotation applied), written as
     * a JPEG into the files directory of the app and the upload is pointed at that file. If the
     * image cannot be read or written, the upload keeps its file.
     * @param upload the upload of this object
     * @param filePath the image to process
     * @param newFileName the name of the new file, "" for getDefaultFileName()
     * @param width the width to scale to, 0 to follow the height
     * @param height the height to scale to, 0 to follow the width
     * @param widthAndHeightAreFixed see ImageManager.fetchBitmapScaled
     */
    protected void processFileBeforeUpload(Upload upload, String filePath, String newFileName, int width, int height, boolean widthAndHeightAreFixed) {
        if(filePath == null || filePath.isEmpty())
            return;

        Bitmap bitmap = ImageManager.fetchBitmapScaled(filePath, width, height, widthAndHeightAreFixed, false, false);
        if(bitmap != null) {
            String newFilePath = BaseModel.getAbsolutePath() + "/" + (newFileName == null || newFileName.isEmpty() ? getDefaultFileName() : newFileName);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(newFilePath);
                if(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                    fileOutputStream.flush();
                    upload.setFileToBeUploaded(newFilePath);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Deletes the local file
     * @param path the path of the file, may be null or empty
     * @return the new value for the path field: ""
     */
    protected String removeFile(String path) {
        if(path != null && !path.isEmpty())
            BaseModel.removeFile(path);
        return "";
    }

    /**
     * Deletes the local copy of a server file when the file epoch has changed, so it is downloaded again
     * @param oldEpoch the file epoch before the update
     * @param newEpoch the file epoch after the update
     * @param localPath the path of the local copy
     * @param serverFileName the name of the file on the server, downloaded again once the local path is empty
     * @return "" when the file was deleted, otherwise localPath
     */
    protected String removeFileWithEpochCheck(int oldEpoch, int newEpoch, String localPath, String serverFileName) {
        if(oldEpoch != newEpoch)
            return removeFile(localPath);
        return localPath;
    }

    /**
     * Copies every column of the current row of the cursor that has a field of the same name into that field
     */
    private void loadDataWithCursor(Cursor cursor) {
        for(Field field : getDataFields()) {
            String fieldName = field.getName();
            int columnIndex = cursor.getColumnIndex(fieldName);
            if(columnIndex >= 0) {
                Class<?> classType = field.getType();
                if(classType.equals(int.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, cursor.getInt(columnIndex));
                } else if(classType.equals(String.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, cursor.getString(columnIndex));
                } else if(classType.equals(boolean.class)) {
                    // Database stores a boolean as 1 or 0.
                    setValueInObjectWithFieldName(fieldName, classType, cursor.getInt(columnIndex) != 0);
                } else if(classType.equals(long.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, cursor.getLong(columnIndex));
                } else if(classType.equals(float.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, cursor.getFloat(columnIndex));
                } else if(classType.equals(double.class)) {
                    setValueInObjectWithFieldName(fieldName, classType, cursor.getDouble(columnIndex));
                }
            }
        }
    }

    /**
     * The fields that hold data, by the same rule Database uses for columns: the name starts with a
     * letter and the field is not static, native or transient. Fields of this class and its
     * superclasses up to BaseObject are included.
     */
    private List<Field> getDataFields() {
        List<Field> fields = new ArrayList<>();
        Class<?> classToCheck = getClass();
        while(classToCheck != null && BaseObject.class.isAssignableFrom(classToCheck)) {
            for(Field field : classToCheck.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if(Character.isLetter(field.getName().charAt(0)) && !Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers) && !Modifier.isTransient(modifiers))
                    fields.add(field);
            }
            classToCheck = classToCheck.getSuperclass();
        }
        return fields;
    }

    /**
     * @return the field with this name in this class or one of its superclasses up to BaseObject, or null
     */
    private Field getFieldFromClass(String fieldName) {
        Class<?> classToCheck = getClass();
        while(classToCheck != null && BaseObject.class.isAssignableFrom(classToCheck)) {
            try {
                return classToCheck.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                classToCheck = classToCheck.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Looks up a public method of this object, first in the method cache of the data class
     * @return the method, or null if there is none
     */
    private Method getMethod(String methodName, Class<?>... parameterTypes) {
        Method method = getMethodViaCache(methodName);
        if(method == null) {
            try {
                method = getClass().getMethod(methodName, parameterTypes);
                addMethodToCache(methodName, method);
            } catch (NoSuchMethodException e) {
                method = null;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    /**
     * Calls the setter "set" + fieldName (first letter capital) with a parameter of type classType
     */
    private void setValueInObjectWithFieldName(String fieldName, Class<?> classType, Object value) {
        Method method = getMethod("set" + BaseModel.getStringWithFirstLetterUpperCase(fieldName), classType);
        if(method != null) {
            try {
                method.invoke(this, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
