package com.elrerel.defaultClasses;

import android.database.Cursor;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.HandlerListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a lot of the basic functions for saving, loading and loading from the server, most likely needs to be extended for all other functions
 * This class also determines if the data needs to be updated from the server
 */

public class BaseHandler {

    protected BaseHandlerDataChangedListener baseHandlerDataChangedListener;
    protected CallCollectorListener callCollectorListener;
    /**
     * the key given and used for saving this handler to a container class
     */
    private String handlerKey;
    private List<HandlerListener> handlerListeners;
    /**
     * saves all the data sorted by ID (key is object ID)
     */
    protected Map<Object, BaseObject> objects;
    /**
     * Guards handlerListeners for copies and changes.
     */
    protected final Object syncObjectHandlerListeners = new Object();
    /**
     * Guards compound operations on objects such as iteration, copying and sorting.
     */
    protected final Object syncObjectObjects = new Object();

    /**
     * the parentAppId, used if this handler needs a single parent
     */
    protected String parentAppId;
    protected int parentId;

    /**
     * the field name of the IDfield, this needs to be set to provide an easy way to get the value
     */
    protected String nameOfTheMainIDFieldOfTheClass;

    /**
     * Creates a base handler giving and handler key, this can also be created using a factory
     * @param handlerKey String used for identifying this handler within other handlers
     */
    public BaseHandler(String handlerKey) {
        setup(handlerKey);
    }

    /**
     * Creates a base handler giving and handler key, this can also be created using a factory
     * @param handlerKey String used for identifying this handler within other handlers
     * @param classToLoadFrom the class where the data needs to be loaded from (the base DB tablet)
     * @param nameOfTheMainIDFieldOfTheClass the name of the class's ID field (normally this is mainid, but needs to be given)
     */
    public BaseHandler(String handlerKey, Class<?> classToLoadFrom, String nameOfTheMainIDFieldOfTheClass) {
        setup(handlerKey);
        // Loading from the database happens only when both arguments are non-null. Otherwise the
        // handler starts empty.
        if(classToLoadFrom != null && nameOfTheMainIDFieldOfTheClass != null)
            loadFromDatabase(classToLoadFrom, nameOfTheMainIDFieldOfTheClass);
    }

    /**
     * Creates a base handler giving and handler key, this can also be created using a factory
     * @param handlerKey String used for identifying this handler within other handlers
     * @param classToLoadFrom the class where the data needs to be loaded from (the base DB tablet)
     * @param nameOfTheMainIDFieldOfTheClass the name of the class's ID field (normally this is mainid, but needs to be given)
     * @param whereClause the query(partial) used to load the data from the DB
     */
    public BaseHandler(String handlerKey, Class<?> classToLoadFrom, String nameOfTheMainIDFieldOfTheClass, String whereClause) {
        setup(handlerKey);
        // All three arguments must be non-null to load. Otherwise the handler starts empty.
        if(classToLoadFrom != null && nameOfTheMainIDFieldOfTheClass != null && whereClause != null)
            loadFromDatabase(classToLoadFrom, nameOfTheMainIDFieldOfTheClass, whereClause);
    }

    /**
     * Adds an object to the base class, the object gets saved to the database :)
     * @param object the Frisbee object (extends BaseOnbject) that needs to be saved to the array
     */
    public void addObject(BaseObject object) {
        addObject(object, true);
    }

    /**
     * Adds an object to the base class, the object gets saved to the database :)
     * @param object the Frisbee object (extends BaseOnbject) that needs to be saved to the array
     * @param saveToDatabase boolean specifing if it needs to be saved to DB or not
     */
    public void addObject(BaseObject object, boolean saveToDatabase) {
        // A terminated handler (objects == null) silently ignores the add, and then nothing is
        // saved to the database either.
        if(objects != null) {
            synchronized (syncObjectObjects) {
                // The key is whatever getObjectID returns. An object with the same ID replaces the
                // earlier entry.
                objects.put(object.getObjectID(), object);
            }
            if(saveToDatabase)
                object.saveDataToDatabase();
        }
    }

    /**
     * Adds an object to the base class only if its a new object (if a object with the exact ID is not in the array yet)
     * @param object the Frisbee object (extends BaseOnbject) that needs to be saved to the array
     */
    public void addObjectIfItsNew(BaseObject object) {
        // isObject looks up by getID or getLongID depending on the declared ID field type. Objects
        // whose ID field is neither int nor long are always treated as new.
        if(!isObject(object))
            addObject(object);
    }

    /**
     * Returns action data which only contains the highest epoch of this handler
     * @return the action data with the key 'epoch'
     */
    public HashMap<String, Object> getActionDataWithOnlyEpoch() {
        HashMap<String, Object> dataToReturn = new HashMap<>(1);
        // The value is the handler-wide maximum from getHighestEpoch, or 0 when there are no
        // objects.
        dataToReturn.put("epoch", getHighestEpoch());
        return dataToReturn;
    }

    /**
     * Returns a non ordered arraylist with all the objects
     * @return a list with all the data in the handler
     */
    public List<BaseObject> getAllObjects() {
        // objects must be non-null here. This is a new list holding the same BaseObject instances.
        return new ArrayList<>(objects.values());
    }

    /**
     * Returns a non ordered arraylistwith all the objects
     * @return a list with all the data in the handler
     */
    public List<BaseObject> getAllObjectsCloned() {
        // The list is new, but the BaseObject instances are shared with the handler.
        ArrayList<BaseObject> objectsToReturn = new ArrayList<BaseObject>();
        Iterator objectIterator = this.objects.values().iterator();
        while(objectIterator.hasNext()) {
            BaseObject object = (BaseObject)objectIterator.next();
            objectsToReturn.add(object);
        }
        return objectsToReturn;
    }

    /**
     * Returns a ordered list with all the data in the handler
     * Requires the BaseObject to implement Comparable and to create the compareTo method
     * @return a sorted list of all objects in the handler
     */
    public List<BaseObject> getAllObjectsSorted() {
        // Returns null, not an empty list, once the handler has been terminated.
        List<BaseObject> listToReturn = null;
        if(objects != null)
            synchronized (syncObjectObjects) {
                listToReturn = new ArrayList<>(objects.values());
                // Sorting requires BaseObject elements to be mutually Comparable. The copy and
                // sort run under the lock, so a concurrent add cannot change the list mid-sort.
                Collections.sort(listToReturn);
            }
        return listToReturn;
    }

    /**
     * Returns a ordered list with all the data in the handler
     * Requires the BaseObject to implement Comparable and to create the compareTo method
     * @return a list of the all objects in the handler
     */
    public List<BaseObject> getAllObjectsSortedCloned() {
        List<BaseObject> listToReturn = null;
        if(objects != null)
            synchronized (syncObjectObjects) {
                listToReturn = new ArrayList<>();
                Iterator objectIterator = objects.values().iterator();
                while(objectIterator.hasNext()) {
                    BaseObject baseObject = (BaseObject)objectIterator.next();
                    listToReturn.add(baseObject);
                }
                Collections.sort(listToReturn);
            }
        return listToReturn;
    }

    /**
     * Returns the all the objects which are marked as needing a server sync
     * Only returns the objects NOT the SyncNeededs objects
     * @return a list of objects with all the objects marked as server sync needed
     */
    public List<BaseObject> getAllObjectsThatNeedASync() {
        List<BaseObject> listToReturn  = null;
        if(objects != null) {
            synchronized (syncObjectObjects) {
                listToReturn = new ArrayList<>();
                for(BaseObject object : objects.values()) {
                    if(object.isServerSyncNeeded())
                        listToReturn.add(object);
                }
            }
        }
        return listToReturn;
    }

    /**
     * Return the baseHandlerDataChangedListener that was set
     * @return the baseHandlerDataChangedListener that was set with setBaseHandlerDataChangedListener
     */
    public BaseHandlerDataChangedListener getBaseHandlerDataChangedListener() {
        return baseHandlerDataChangedListener;
    }

    /**
     * Gets the data from the server, needs to be overwritten by the extending handler
     */
    public void getDataFromTheServer(boolean needsBlock){
        // Subclasses must override this, because the base version always throws.
        throw new RuntimeException("getDataFromTheServer needs to be overwritten!");
    }

    /**
     * Returns the handlerkey given to this class ("name" to this handler)
     * @return the key given when this handler was created
     */
    public String getHandlerKey() {
        return handlerKey;
    }

    /**
     * Returns a new handlerkey using the Factory for a new chile handler
     * The used class it he classname this fuction is used in
     * Specify the _id of the parent object(s)
     * @return the handler key
     */
    public String getNewChildHandlerKey(Object... parentObjectIDs){
        return Factory.getChildHandlerKey(this.getClass(), parentObjectIDs);
    }

    /**
     * Returns a new handlerkey using the Factory for a new non child handler (master)
     * Class is the classname this fuction is used in
     * @return the handler key
     */
    public String getNewHandlerKey(){
        return Factory.getHandlerKey(this.getClass());
    }

    /**
     * Gets the number of objects in the handler
     * @return number of objects in the handler
     */
    public int getNumberOfObject() {
        int numberOfObjects = 0;
        // Returns 0 after termination.
        if(objects != null)
            numberOfObjects = objects.size();
        return numberOfObjects;
    }

    /**
     * Returns the number of objects which needs a sync to the server
     * @return the number of objects which are marked as needing a sync to the server
     */
    public int getNumberOfObjectThatNeedsASync() {
        int i = 0;
        if(objects != null) {
            synchronized (syncObjectObjects) {
                for(BaseObject object : objects.values()) {
                    if (object.isServerSyncNeeded())
                        i++;
                }
            }
        }
        return i;
    }

    /**
     * Searches and returns a object via the name of the main ID of that object
     * @param id the main Id of the object
     * @return returns a object that met the provided ID
     */
    public BaseObject getObjectByID(int id) {
        BaseObject object = null;
        if(objects != null)
            synchronized (syncObjectObjects) {
                // The int is boxed to an Integer key. An object stored under a Long key with the
                // same number is not found here, because Integer and Long keys are never equal in
                // a HashMap.
                object = objects.get(id);
            }
        return object;
    }

    /**
     * Searches and returns a object via the name of the main ID of that object
     * @param id the main Id of the object
     * @return returns a object that met the provided ID
     */
    public BaseObject getObjectByID(long id) {
        BaseObject object = null;
        if(objects != null) {
            synchronized (syncObjectObjects) {
                // The long is boxed to a Long key. An object stored under an Integer key with the
                // same number is not found, so callers must match the key type that getObjectID
                // produced.
                object = objects.get(id);
            }
        }
        return object;
    }

    /**
     * Returns a object via a sorted list
     * @param index looks for the object wich is located at the provide index in a sorted list
     * @return the object wich is located at the provide index
     */
    public BaseObject getObjectByIndex(int index) {
        BaseObject object = null;
        if(objects != null) {
            synchronized (syncObjectObjects) {
                // syncObjectObjects is reentrant, so the nested lock in getAllObjectsSorted is
                // safe. The list is rebuilt and sorted on every call, so each index lookup costs a
                // full sort.
                List<BaseObject> objectsArray = getAllObjectsSorted();
                if(objectsArray != null && objectsArray.size() > index) {
                    object = objectsArray.get(index);
                }
            }
        }
        return object;
    }

    /**
     * Returns a object with a specific search string (probably the appid but not always)
     * @param searchObject the object on which the search is based, probably the appid but not always
     * @return the object with the app id
     */
    public BaseObject getObjectByObject(Object searchObject) {
        BaseObject object = null;
        if(objects != null)
            synchronized (syncObjectObjects) {
                object = objects.get(searchObject);
            }
        return object;
    }

    /**
     * Returns a list of objects that met the provided IDs
     * @param sortableIds that need to be searched in objects
     * @return the objects found in objects with the ID
     */
    public ArrayList<BaseObject> getObjectsByIDs(String[] sortableIds) {
        return getObjectsByIDs(sortableIds, false);
    }

    /**
     * Returns a list of objects that met the provided IDs
     * @param sortableIds that need to be searched in objects
     * @param needResorting determines if the result needs to be sorted
     * @return the objects found in objects with the ID
     */
    public ArrayList<BaseObject> getObjectsByIDs(String[] sortableIds, boolean needResorting) {
        ArrayList<BaseObject> objectsToReturn = new ArrayList<>();

        int i = 0;
        int j = sortableIds.length;
        while(i < j) {
            String part = sortableIds[i];
            if(part != null)
                objectsToReturn.add(objects.get(Integer.parseInt(part)));
            i++;
        }
        if(needResorting)
            Collections.sort(objectsToReturn);
        return objectsToReturn;
    }

    /**
     * Handles the success or failed communication with the server
     * @param action the action (add, edit, removal) that was executed
     * @param notification status of the the communication with the server (either "ok" on "nok" Strings)
     */
    public void handleActionDefaultWay(String action, String notification) {
        handleActionDefaultWay(action, notification, null);
    }

    /**
     * Handles the success or failed communication with the server
     * @param action the action (add, edit, removal) that was executed
     * @param notification status of the the communication with the server (either "ok" on "nok" Strings)
     * @param data the data that is returned with the same type (add, return the added object), NULL if no data is set
     */
    public void handleActionDefaultWay(String action, String notification, Object data) {
        // notification must not be null. Any value other than exactly "ok", not only "nok", takes
        // the failure path.
        if(notification.equals("ok")) {
            if(data != null) {
                actionCompletedSuccesfully(action, notification, data);
            } else {
                actionCompletedSuccesfully(action, notification);
            }
        } else {
            if(data != null) {
                actionCompletedFailure(action, notification, data);
            } else {
                actionCompletedFailure(action, notification);
            }
        }
    }

    /**
     * Normally used if the handers no longer needs to accept information (updates)
     * SHOULD ONLY BE USED IF THIS OBJECT NEEDS TO BE REMOVED!!!
     */
    public void instanceWillBeTerminated() {
        // After this, every method that checks objects for null does nothing or returns null or 0.
        // Methods without that check, such as getAllObjects and updateObjectsWithKindid, require a
        // live handler.
        if(objects != null) {
            objects = null;
        }
        if(handlerListeners != null) {
            synchronized (syncObjectHandlerListeners) {
                // The listeners are only logged, not notified, before the list is dropped.
                for(HandlerListener handlerListener : handlerListeners) {
                    BaseModel.log("handlerListener: " + handlerListener);
                }
                handlerListeners = null;
            }
        }
        // Unregistering from CallCollector stops further server callbacks from reaching this
        // handler.
        if(callCollectorListener != null) {
            CallCollector.removeCallCollectorListener(callCollectorListener);
            callCollectorListener = null;
        }

        baseHandlerDataChangedListener = null;
        nameOfTheMainIDFieldOfTheClass = null;
        parentAppId = null;
        handlerKey = null;
    }

    /**
     * If the notification equals "nok" we take that as a error
     * @param notification the returns String after the server action
     * @return true if it is found to be a error
     */
    public boolean isNotificationNOK(String notification) {
        // This is not the inverse of isNotificationOK. A value that is neither "ok" nor "nok"
        // makes both return false.
        boolean isNOK = false;
        if(notification != null) {
            isNOK = notification.equals("nok");
        }
        return isNOK;
    }

    /**
     * If the notification does not equal "ok" we take that as a error
     * @param notification the returns String after the server action
     * @return true if no error was found (is ok)
     */
    public boolean isNotificationOK(String notification) {
        boolean isOK = false;
        if(notification != null) {
            isOK = notification.equals("ok");
        }
        return isOK;
    }

    /**
     * Checks the object id to the object list, result: if the id already exists in the object list
     * @param baseObject the object that needs to be compared to the list
     * @return if the object exists in this list based on the object ID
     */
    public boolean isObject(BaseObject baseObject) {
        BaseObject baseObjectReturn = null;
        try {
            // getDeclaredField only sees fields declared on the runtime class itself, not
            // inherited ones. If the ID field is missing there, the method returns false.
            Field field = baseObject.getClass().getDeclaredField(baseObject.getNameOfTheMainIDFieldOfTheClass());
            // Only primitive int and long ID fields are handled. Any other field type gives false.
            if(field.getType().getSimpleName().equals("int")) {
                baseObjectReturn  = getObjectByID(baseObject.getID());
            } else if(field.getType().getSimpleName().equals("long")) {
                baseObjectReturn  = getObjectByID(baseObject.getLongID());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return baseObjectReturn != null;
    }

    /**
     * Returns true if a object in this handler needs to be synced to the server (a add, update or delete needs to do that first)
     * Checks the object in this handler, not the SyncNeeded database table
     * This function does not update or fire any object in the database
     * @return true if a object marked as a object which needs a severCommunication
     */
    public boolean isSyncNeeded() {
        boolean isSyncNeeded = false;
        if(objects != null)
            synchronized (syncObjectObjects) {
                for(BaseObject baseObject : objects.values()) {
                    if(baseObject.isServerSyncNeeded()){
                        isSyncNeeded = true;
                        break;
                    }
                }
            }
        return isSyncNeeded;
    }

    /**
     * Is not supposed to be overwritten but it can be.
     * Notifies the data changed listener that the data set has changed.
     * @param dataToLoadMore what should be loaded more
     */
    public void loadMoreData(Object dataToLoadMore) {
        notifyDatasetHasChanged();
    }

    /**
     * Handles the JSONObjects found in the Action data, and loops thru each object in the field withs the name of the provided parameter fieldname
     * This method also removed the needed objects from the database once the handler can handles this data as needed
     * @param returnData data retuned (returned)from the server after a request
     * @param fieldname the name of the field in the ActionData which contains the executed JSONArray
     * @param classToCreate the classto be loaded from from the ActionDeata
     */
    public void parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(JSONObject returnData, String fieldname, Class<?> classToCreate) {
        parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(returnData, fieldname, classToCreate, true);
    }

    /**
     * Handles the JSONObjects found in the Action data, and loops thru each object in the field withs the name of the provided parameter fieldname
     * This method also removed the needed objects from the database once the handler can handles this data as needed
     * @param returnData data retuned (returned)from the server after a request
     * @param fieldname the name of the field in the ActionData which contains the executed JSONArray
     * @param classToCreate the classto be loaded from from the ActionDeata
     * @param needsIDFieldCheck tells if this method needs to check the valid id's part to delete all object that are out of date (this needes to be true when all object are loaded to the handler, otherwise its false)
     */
    public void parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(JSONObject returnData, String fieldname, Class<?> classToCreate, boolean needsIDFieldCheck) {
        Constructor<?> baseObjectConstructor = null;
        try {
            // Target classes must have a public constructor taking (JSONObject, String). Without
            // one, no objects are created or updated from the array.
            baseObjectConstructor = classToCreate.getConstructor(JSONObject.class, String.class);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if(baseObjectConstructor != null) {
            JSONArray dataArray = JSON.getJSONArrayFromData(returnData, fieldname);
            int j = dataArray.length();
            for(int i = 0; i < j; i++) {
                JSONObject objectJSON = JSON.getJSONObjectFromJSONArray(dataArray, i);
                // The lookup uses the ID as an int, so only objects stored under Integer keys are
                // matched and updated. Any other match falls through to creating a new object.
                BaseObject baseObject = getObjectByID(JSON.getIntFromJSONObject(objectJSON, nameOfTheMainIDFieldOfTheClass));
                if(baseObject == null) {
                    try {
                        baseObject = (BaseObject) baseObjectConstructor.newInstance(objectJSON, nameOfTheMainIDFieldOfTheClass);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    // An element the constructor fails on is skipped; the others are still added.
                    if(baseObject != null)
                        addObject(baseObject);
                } else {
                    // Existing objects are updated in place and saved, so references already held
                    // elsewhere see the new values.
                    baseObject.updateObjectWithJSONObject(objectJSON);
                    baseObject.saveDataToDatabase();
                }
            }
        }
        // With needsIDFieldCheck true, a response without "valideids" counts as an empty list of
        // valid IDs. Every Integer-keyed object is then removed from memory and the database. This
        // check runs even when no constructor was found above.
        if(JSON.hasKey(returnData, "valideids") && needsIDFieldCheck) {
            removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(returnData, "valideids"));
        } else if(!JSON.hasKey(returnData, "valideids") && needsIDFieldCheck) {
            // there is no "valideids" key, so just remove all
            removeObjectsWhereIDsNotInProvidedArray(new JSONArray());
        }
    }

    /**
     * Handles the JSONObjects found in the Action data
     * This method also removed the needed objects from the database once the handler can handles this data as needed
     * @param returnData data retuned (returned)from the server after a request
     * @param fieldname the name of the field in the ActionData which contains the executed JSONArray
     * @param classToCreate the classto be loaded from from the ActionDeata
     */
    public BaseObject parseJSONResponceForDatabaseAndObjectMetJSONObjectInActionData(JSONObject returnData, String fieldname, Class<?> classToCreate) {
        BaseObject baseObject = null;
        Constructor<?> baseObjectConstructor = null;
        try {
            baseObjectConstructor = classToCreate.getConstructor(JSONObject.class, String.class);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if(baseObjectConstructor != null) {
            JSONObject dataObject = JSON.getJSONObjectFromData(returnData, fieldname);
            baseObject = getObjectByID(JSON.getIntFromJSONObject(dataObject, nameOfTheMainIDFieldOfTheClass));
            if(baseObject == null) {
                try {
                    baseObject = (BaseObject) baseObjectConstructor.newInstance(dataObject, nameOfTheMainIDFieldOfTheClass);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // When the constructor fails, nothing is added and null is returned.
                if(baseObject != null)
                    addObject(baseObject);
            } else {
                baseObject.updateObjectWithJSONObject(dataObject);
                baseObject.saveDataToDatabase();
            }
        }
        return baseObject;
    }

    /**
     * Removes all the objects in the object list and also remove them from the base if they have a ID
     */
    public void removeAllObjects() {
        // The flag is raised around database deletes and dropped at the end. Each removeObject
        // call below this level also resets it itself.
        BaseModel.setDatabaseStillNeeded(true);

        if(objects != null)
            synchronized (syncObjectObjects) {
                Iterator<BaseObject> iterator = objects.values().iterator();
                while(iterator.hasNext()) {
                    BaseObject baseObject = iterator.next();
                    // Each object is told it is being removed before its row is deleted. The
                    // values-view iterator removes the entry from the map itself. No
                    // dataset-changed notification is sent.
                    baseObject.objectIsBeingRemoved(true);
                    baseObject.removeFromDatabase();
                    iterator.remove();
                }
            }

        BaseModel.setDatabaseStillNeeded(false);
    }

    /**
     * Makes the listener null so this callBack does not have to be cleared any more
     * @param listener the listener that needs to be removed
     */
    public void removeBaseHandlerDataChangedListener(BaseHandlerDataChangedListener listener) {
        // The comparison is by reference, so only the exact instance that was set is cleared.
        if(baseHandlerDataChangedListener == listener)
            baseHandlerDataChangedListener = null;
    }

    /**
     * If the handler has created a data request to the server (like a scheduled timer) we remove it here
     */
    public void removeDataRequestToTheServer() {
        // Subclasses must override this, because the base version always throws.
        throw new RuntimeException("removeDataRequestToTheServer needs to be overwritten!");
    }

    /**
     * Removes a handler listener from this handler
     * @param handlerListener the listener that should be removed
     */
    public void removeHandlerListener(HandlerListener handlerListener) {
        if(handlerListeners != null) {
            synchronized (syncObjectHandlerListeners) {
                handlerListeners.remove(handlerListener);
            }
        }
    }

    /**
     * Removes the object from the array and also from the database
     * USE THIS WITH CAUTION!!!
     * @param objectIDAttemptToRemoveOrBaseObject the data used to identify the object (an Integer or Long ID, or another key such as the appid)
     * @param removeFromDatabase tells if the object needs to be removed from the database as well
     */
    public void removeObject(Object objectIDAttemptToRemoveOrBaseObject, boolean removeFromDatabase) {
        BaseModel.setDatabaseStillNeeded(true);

        if(objectIDAttemptToRemoveOrBaseObject != null) {
            BaseObject object = null;

            // Dispatch uses the exact runtime class: Integer goes to the int lookup, Long to the
            // long lookup, and anything else, such as an appid String, is used directly as the map
            // key.
            if(objectIDAttemptToRemoveOrBaseObject.getClass().equals(Integer.class))
                object = getObjectByID((Integer)objectIDAttemptToRemoveOrBaseObject);
            else if(objectIDAttemptToRemoveOrBaseObject.getClass().equals(Long.class))
                object = getObjectByID((Long)objectIDAttemptToRemoveOrBaseObject);
            else
                object = getObjectByObject(objectIDAttemptToRemoveOrBaseObject);

            // The static type here is BaseObject, so this resolves to the BaseObject overload
            // rather than recursing into this method.
            removeObject(object, removeFromDatabase);
        }

        BaseModel.setDatabaseStillNeeded(false);
    }

    /**
     * Removes the object from the array and also from the database
     * USE THIS WITH CAUTION!!!
     * @param object the object that needs to be removed
     * @param removeFromDatabase tells if the object needs to be removed from the database as well
     */
    public void removeObject(BaseObject object, boolean removeFromDatabase) {
        BaseModel.setDatabaseStillNeeded(true);

        if(object != null) {
            // The object is notified before it leaves the map and before its row is deleted.
            object.objectIsBeingRemoved(removeFromDatabase);
            if(objects != null)
                synchronized (syncObjectObjects) {
                    objects.remove(object.getObjectID());
                }

            if(removeFromDatabase) {
                object.removeFromDatabase();
            }

            // Listeners get a fresh sorted list after every single removal.
            notifyDatasetHasChanged();
        }

        BaseModel.setDatabaseStillNeeded(false);
    }

    /**
     * ! if there is a order list, this method needs to be ! extended in the different handler
     * @param objectIDAttemptToRemove the ID used to identify the object to be removed
     */
    public void removeObjectByID(int objectIDAttemptToRemove) {
        removeObject(objectIDAttemptToRemove, true);
    }

    /**
     * ! if there is a order list, this method needs to be ! extended in the different handler
     * @param objectIDAttemptToRemove the ID used to identify the object to be removed
     * @param removeFromDatabase tells if the object needs to be removed from the database as well
     */
    public void removeObjectByID(int objectIDAttemptToRemove, boolean removeFromDatabase) {
        if(objects != null)
            synchronized (syncObjectObjects) {
                // syncObjectObjects is held for the whole removal, including the dataset-changed
                // callback, so the listener runs while this lock is held.
                removeObject(objectIDAttemptToRemove, removeFromDatabase);
            }
    }

    /**
     * ! if there is a order list, this method needs to be ! extended in the different handler
     * @param objectIDAttemptToRemove the ID used to identify the object to be removed
     */
    public void removeObjectByID(long objectIDAttemptToRemove) {
        removeObject(objectIDAttemptToRemove, true);
    }

    /**
     * ! if there is a order list, this method needs to be ! extended in the different handler
     * @param objectIDAttemptToRemove the ID used to identify the object to be removed
     * @param removeFromDatabase tells if the object needs to be removed from the database as well
     */
    public void removeObjectByID(long objectIDAttemptToRemove, boolean removeFromDatabase) {
        if(objects != null)
            synchronized (syncObjectObjects) {
                removeObject(objectIDAttemptToRemove, removeFromDatabase);
            }
    }

    /**
     * Removes the object from the array and also from the database
     * USE THIS WITH CAUTION!!!
     * @param objectIDAttemptToRemove the data used to identify the object
     */
    public void removeObjectByObject(Object objectIDAttemptToRemove) {
        removeObject(objectIDAttemptToRemove, true);
    }

    /**
     * Removes the object from the array and also from the database
     * USE THIS WITH CAUTION!!!
     * @param objectIDAttemptToRemove the data used to identify the object
     * @param removeFromDatabase tells if the object needs to be removed from the database as well
     */
    public void removeObjectByObject(Object objectIDAttemptToRemove, boolean removeFromDatabase) {
        if(objects != null)
            synchronized (syncObjectObjects) {
                removeObject(objectIDAttemptToRemove, removeFromDatabase);
            }
    }

    /**
     * Removes the objects from the both the array and from the database if the ids found in the JSONArray are not listed in the handler in the object array (this will removed objects which are removed on the Frisbee database)
     * @param validIDsJSONArray array json obejct which hold the row valid IDs
     */
    public void removeObjectsWhereIDsNotInProvidedArray(JSONArray validIDsJSONArray) {
        ArrayList<Integer> validIDs = new ArrayList<Integer>();
        ArrayList<Integer> invalidIDs = new ArrayList<Integer>();

        int j = validIDsJSONArray.length();
        for(int i = 0; i < j; i++) {
            Integer validID = JSON.getIntFromJSONArray(validIDsJSONArray, i);
            validIDs.add(validID);
        }

        if(objects != null) {
            // Keys are collected first and removed afterwards, outside this loop. Removing while
            // iterating keySet would break the iterator.
            synchronized (syncObjectObjects) {
                Iterator keyIterator = objects.keySet().iterator();
                while(keyIterator.hasNext()) {
                    Object key = keyIterator.next();
                    // Only Integer keys are checked, so objects keyed by Long or String are never
                    // removed here. For example, valid IDs [1, 3] with keys 1, 2, 3 and "abc"
                    // remove only 2.
                    if(key.getClass().equals(Integer.class)) {
                        // contains is a linear scan of validIDs, so the cost grows with the number
                        // of keys times the number of valid IDs.
                        if(!validIDs.contains(key))
                            invalidIDs.add((Integer) key);
                    }
                }
            }
        }
        int i = 0;
        Iterator invalidIDIterator = invalidIDs.iterator();
        while(invalidIDIterator.hasNext()) {
            i = ((Integer)invalidIDIterator.next()).intValue();
            // The int is boxed to Integer and goes through removeObject(Object, boolean), which
            // looks the object up again by its Integer key.
            removeObject(i, true);
        }
    }

    /**
     * Saves all the objects in this object table
     */
    public void saveObjectsToDatabase() {
        if(objects != null)
            synchronized (syncObjectObjects) {
                for(BaseObject baseObject : objects.values()) {
                    baseObject.saveDataToDatabase();
                }
            }
    }

    /**
     * Sets the handlerkey used by the factory which can also be found in this BaseHander
     * @param handlerKey the new handler key
     */
    public void setHandlerKey(String handlerKey) {
        this.handlerKey = handlerKey;
    }

    /**
     * Adds the handler listener to this handler if it was not added yet
     * @param handlerListener the listener that needs to be used
     */
    public void setHandlerListener(HandlerListener handlerListener) {
        // Duplicates are skipped. Once the handler is terminated, new listeners are ignored.
        if(handlerListeners != null && !handlerListeners.contains(handlerListener))
            synchronized (syncObjectHandlerListeners) {
                handlerListeners.add(handlerListener);
            }
    }

    /**
     * Sets the listener which is notified when the data in this handler has changed
     * @param baseHandlerDataChangedListener the listener used to set the data
     */
    public void setBaseHandlerDataChangedListener(BaseHandlerDataChangedListener baseHandlerDataChangedListener) {
        this.baseHandlerDataChangedListener = baseHandlerDataChangedListener;
    }

    /**
     * Sets all object in this handler on the server to kind
     * @param kind the new value
     */
    public void updateObjectsWithKindid(int kind) {
        // This requires a live handler. Every object gets the new kind, has its kind appid
        // cleared, and is saved one at a time.
        synchronized (syncObjectObjects) {
            Iterator objectIterator = objects.values().iterator();

            while(objectIterator.hasNext()) {
                BaseObject baseObject = (BaseObject)objectIterator.next();
                baseObject.setKindid(kind);
                baseObject.setKindAppId("");
                baseObject.saveDataToDatabase();
            }
        }
    }

    /**
     * The action is completed, but we have to call the observer or handler if needed
     * @param actionPerformed the perfomed action (like a add, edit, remove etc...)
     * @param notificationReceived the feedback value from the server (NOK or ok)
     */
    protected void actionCompletedFailure(String actionPerformed, String notificationReceived) {
        if(handlerListeners != null) {
            // The listeners are copied first so callbacks can add or remove listeners without
            // disturbing this loop. Null entries are skipped, and the dataset-changed notification
            // fires even when there are no listeners.
            List<HandlerListener> listenersToSend = null;
            synchronized (syncObjectHandlerListeners) {
                listenersToSend = new ArrayList<HandlerListener>(handlerListeners);
            }
            for(HandlerListener handlerListener : listenersToSend) {
                if(handlerListener != null)
                    handlerListener.onActionCompleted(actionPerformed, notificationReceived, false, null);
            }
        }

        notifyDatasetHasChanged();
    }

    /**
     * The action is completed, but we have to call the observer or handler if needed
     * @param actionPerformed the perfomed action (like a add, edit, remove etc...)
     * @param notificationReceived the feedback value from the server (NOK or ok)
     */
    protected void actionCompletedFailure(String actionPerformed, String notificationReceived, Object changedData) {
        if(handlerListeners != null) {
            List<HandlerListener> listenersToSend = null;
            synchronized (syncObjectHandlerListeners) {
                listenersToSend = new ArrayList<HandlerListener>(handlerListeners);
            }
            for(HandlerListener handlerListener : listenersToSend) {
                if(handlerListener != null)
                    handlerListener.onActionCompleted(actionPerformed, notificationReceived, false, changedData);
            }
        }

        notifyDatasetHasChanged();
    }

    /**
     * The action is completed, but we have to call the observer or handler if needed
     * @param actionPerformed the perfomed action (like a add, edit, remove etc...)
     * @param notificationReceived the feedback value from the server (NOK or ok)
     */
    protected void actionCompletedSuccesfully(String actionPerformed, String notificationReceived) {
        if(handlerListeners != null) {
            List<HandlerListener> listenersToSend = null;
            synchronized (syncObjectHandlerListeners) {
                listenersToSend = new ArrayList<HandlerListener>(handlerListeners);
            }
            for(HandlerListener handlerListener : listenersToSend) {
                if(handlerListener != null)
                    handlerListener.onActionCompleted(actionPerformed, notificationReceived, true, null);
            }
        }

        notifyDatasetHasChanged();
    }

    /**
     * The action is completed, but we have to call the observer or handler if needed
     * @param actionPerformed the perfomed action (like a add, edit, remove etc...)
     * @param notificationReceived the feedback value from the server (NOK or ok)
     */
    protected void actionCompletedSuccesfully(String actionPerformed, String notificationReceived, Object changedData) {
        if(handlerListeners != null) {
            List<HandlerListener> listenersToSend = null;
            synchronized (syncObjectHandlerListeners) {
                listenersToSend = new ArrayList<HandlerListener>(handlerListeners);
            }
            for(HandlerListener handlerListener : listenersToSend) {
                if(handlerListener != null)
                    handlerListener.onActionCompleted(actionPerformed, notificationReceived, true, changedData);
            }
        }

        notifyDatasetHasChanged();
    }

    /**
     * Runs the callback answer for no internet connection
     */
    protected void actionNoInternetConnection(String actionPerformed) {
        if(handlerListeners != null) {
            List<HandlerListener> listenersToSend = null;
            synchronized (syncObjectHandlerListeners) {
                listenersToSend = new ArrayList<HandlerListener>(handlerListeners);
            }
            for(HandlerListener handlerListener : listenersToSend) {
                if(handlerListener != null)
                    handlerListener.noInternetConnection(actionPerformed);
            }
        }
        notifyDatasetHasChanged();
    }

    /**
     * If you need to change the handler key due to creating a new child handler you can do that with this method
     * It uses the Factory which can also be used
     * @param newHandlerKey the new handlerKey that SHOULD be used
     */
    protected void changeHandlerKey(String newHandlerKey) {
        // The local key changes only if Factory accepted the rename.
        if(Factory.changeHandlerKey(handlerKey, newHandlerKey))
            handlerKey = newHandlerKey;
    }

    /**
     * Gets the highest epoch value in this handler
     * This is a synchronized method to the handler is not editing the objects while this method is cycling thru all the objects
     * @return the highest epoch found, 0 if there are no objects
     */
    public int getHighestEpoch() {
        // An empty or terminated handler yields 0.
        int highestEpoch = 0;
        if(objects != null)
            synchronized (syncObjectObjects) {
                highestEpoch = getHighestEpoch(objects.values());
            }
        return highestEpoch;
    }

    /**
     * Gets the highest epoch value in provided array
     * This is a synchronized method to the handler is not editing the objects while this method is cycling thru all the objects
     * @param objectsToCheck which need to be compaired
     * @return the highest epoch found
     */
    protected int getHighestEpoch(Collection<BaseObject> objectsToCheck) {
        int highestEpoch = 0;
        if(objectsToCheck != null) {
            // syncObjectObjects is reentrant, so taking it again when called from
            // getHighestEpoch() does not deadlock.
            synchronized (syncObjectObjects) {
                for (BaseObject objectToCheck : objectsToCheck) {
                    // The base getHighestEpochChild always returns 0, so only subclasses that
                    // override it add child epochs. For example, own epochs 5 and 9 with a child
                    // epoch of 12 give 12.
                    int epochFromObject = getHighestEpochChild(objectToCheck.getID());
                    if (epochFromObject > highestEpoch)
                        highestEpoch = epochFromObject;
                    if (objectToCheck.getEpoch() > highestEpoch)
                        highestEpoch = objectToCheck.getEpoch();
                }
            }
        }
        return highestEpoch;
    }

    /**
     * Return the highest epoch of the child of the provided MainID of the parentObject
     * @param parentObjectMainID the parent object MainIDs which childs needs to be looked at
     * @return the highest epoch of the child objects of this parent ID
     */
    protected int getHighestEpochChild(int parentObjectMainID) {
        // The base handler has no children, so child epochs do not affect the result unless a
        // subclass overrides this.
        return 0;
    }

    /**
     * returns a object that is found using the dataSet
     * @param dataSet the one that is getting resynced
     * @return the object that was loaded in the data set
     */
    protected BaseObject getObjectViaDataSet(HashMap<String, Object> dataSet) {
        BaseObject objectToReturn = null;

        if(dataSet != null) {
            // Both "appid" and "veldid" are read by cast, so veldid must be present as an Integer.
            // A positive veldid takes priority, and the appid is used only when veldid is 0 or
            // less.
            String appid = (String) dataSet.get("appid");
            int veldid = (Integer) dataSet.get("veldid");

            if(veldid > 0)
                objectToReturn = getObjectByID(veldid);
            else
                objectToReturn = getObjectByObject(appid);
        }

        return objectToReturn;
    }

    /**
     * returns a object that is found using the dataSet
     * @param dataSet the changed object returned by the server
     * @return the object that was send back from the server
     */
    protected BaseObject getObjectViaServerData(JSONObject dataSet) {
        BaseObject objectToReturn = null;

        if(dataSet != null) {
            String appid = JSON.getStringFromJSONObject(dataSet, "appid");
            int veldid = JSON.getIntFromJSONObject(dataSet, "veldid");

            // Unlike getObjectViaDataSet, the appid is tried first here, and veldid is only a
            // fallback when the appid lookup finds nothing.
            if(appid != null && !appid.isEmpty())
                objectToReturn = getObjectByObject(appid);
            if(veldid > 0 && objectToReturn == null)
                objectToReturn = getObjectByID(veldid);
        }

        return objectToReturn;
    }

    /**
     * Loads the all the object from this handler from the Database into the arrayList
     * @param classToLoadFrom the class where the data needs to be loaded from (the base DB tablet)
     * @param nameOfTheMainIDFieldOfTheClass the name of the class's ID field (normally this is mainid, but needs to be given)
     */
    protected void loadFromDatabase(Class<?> classToLoadFrom, String nameOfTheMainIDFieldOfTheClass) {
        // An empty where clause loads every row of the table.
        loadFromDatabase(classToLoadFrom, nameOfTheMainIDFieldOfTheClass, "");
    }

    /**
     * Loads the all the object from this handler from the Database into the arrayList
     * @param classToLoadFrom the class where the data needs to be loaded from (the base DB tablet)
     * @param nameOfTheMainIDFieldOfTheClass the name of the class's ID field (normally this is mainid, but needs to be given)
     * @param whereClause the query(partial) used to load the data from the DB
     */
    protected void loadFromDatabase(Class<?> classToLoadFrom, String nameOfTheMainIDFieldOfTheClass, String whereClause) {
        // Only the first load sets the field. Later loads with another ID field name leave it
        // unchanged.
        if(this.nameOfTheMainIDFieldOfTheClass == null)
            this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;

        // whereClause is appended as raw SQL right after the table name. It must be empty or a
        // complete clause such as "WHERE ...". The table name is the simple class name.
        Cursor cursor = BaseModel.executeQuery("SELECT " + classToLoadFrom.getSimpleName() + ".* FROM " + classToLoadFrom.getSimpleName() + " " + whereClause);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                Constructor<?> baseObjectConstructor = null;
                try {
                    // Classes loaded here need a public (Cursor, String) constructor. The
                    // constructor reads the current cursor row.
                    baseObjectConstructor = classToLoadFrom.getConstructor(Cursor.class, String.class);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } finally {
                    // without a constructor the cursor is only moved to the end
                    while (!cursor.isAfterLast()) {
                        if (baseObjectConstructor != null) {
                            BaseObject baseObject = null;
                            try {
                                // The method parameter nameOfTheMainIDFieldOfTheClass is passed,
                                // not the field. The two differ when the field was already set by
                                // an earlier load.
                                baseObject = (BaseObject) baseObjectConstructor.newInstance(cursor, nameOfTheMainIDFieldOfTheClass);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                            // Rows come from the database already, so they are added without
                            // saving them back.
                            addObject(baseObject, false);
                        }
                        cursor.moveToNext();
                    }
                }
            }
            // The cursor is closed whether or not any rows were read.
            cursor.close();
        }
    }

    /**
	 * Notifies the data changed listener if one is set
	 * Note: this needs the <code>Comparable</code> baseObject to be overwritten and return 0 le -1, and ge 1 for this to work!!
	 */
    protected void notifyDatasetHasChanged() {
        // The listener receives a newly built sorted list. Once objects is null, that argument is
        // null.
        if(baseHandlerDataChangedListener != null)
            baseHandlerDataChangedListener.objectArrayHasChanged(getAllObjectsSortedCloned());
    }

    /**
     * Removes a syncFactory from the database which are related to this object
     * @param baseObject the sortable baseClass where the appId has to match to (needs to be NULL OK)
     * @param serverHandlerMethod the handler method on the server that will be called to execute this sync method, normally this is the same a the method that is called to post to the server
     */
    protected void removeSyncNeeded(BaseObject baseObject, String serverHandlerMethod) {
        Factory.getSyncNeededHandler().removeSyncNeeded(baseObject, serverHandlerMethod);
    }

    /**
     * Registers the call collector listener at the CallCollector if one is set
     */
    protected void setCallCollectorListener() {
        if(callCollectorListener != null)
            CallCollector.addCallCollectorListener(callCollectorListener);
    }

    /**
     * Starts the provided method in a new StartCallThread
     * @param methodToLaunch the method that should start
     */
    protected void startCall(Runnable methodToLaunch){
        // Each call starts a separate thread named "startCall", so calls run concurrently with no
        // ordering between them.
        StartCallThread thread = new StartCallThread(methodToLaunch, "startCall");
        thread.start();
    }

    protected void setup(String handlerKey) {
        this.handlerKey = handlerKey;
        // Wrapping the map makes single calls like get, put and size atomic. Anything that
        // iterates, copies or sorts the values must still hold syncObjectObjects, which is why
        // every loop in this class takes that lock.
        objects = Collections.synchronizedMap(new HashMap<Object, BaseObject>());
        handlerListeners = new ArrayList<>();

        // This runs inside the constructor, so only a callCollectorListener that is already
        // non-null at this point gets registered with CallCollector.
        setCallCollectorListener();
    }

    /**
     * Use this to save that this Handler method ### has to be called to sync with the server
     * It creates a SyncNeeded object that is added to the SyncNeededHandler
     *
     * @param baseObject the sortable baseClass where the appId has to match to (needs to be NULL OK)
     * @param serverHandlerMethod the handler method on the server that will be called to execute this sync method, normally this is the same a the method that is called to post to the server
     */
    protected void syncNeeded(BaseObject baseObject, String serverHandlerMethod, Object... variablesToCall) {
        // Both a null object and a null server method return without recording anything.
        if(baseObject == null) {
            return;
        }
        if(serverHandlerMethod == null) {
            return;
        }

        SyncNeededHandler syncNeededHandler = Factory.getSyncNeededHandler();
        SyncNeeded syncNeeded = syncNeededHandler.getNewSyncNeeded(baseObject, serverHandlerMethod);
        syncNeeded.setFactoryMethodName(syncNeededHandler.getFactoryMethodName(getClass()));
        syncNeeded.setHandlerMethodName(serverHandlerMethod);

        // An object known to the server is identified by veldid alone. Otherwise the appid is the
        // only identifier and veldid is stored as 0.
        if(baseObject.isOnServer()) {
            // the object is on the server, so the veldid is used and the appid is left empty
            syncNeeded.setObjectAppId("");
            syncNeeded.setObjectVeldid(baseObject.getVeldid());
        } else {
            // there is only a appid
            syncNeeded.setObjectAppId(baseObject.getAppId());
            syncNeeded.setObjectVeldid(0);
        }

        // All slots are reset to "" first, so unused slots hold empty strings rather than values
        // from getNewSyncNeeded.
        syncNeeded.setFactoryMethodVariable1("");
        syncNeeded.setFactoryMethodVariable2("");
        syncNeeded.setFactoryMethodVariable3("");
        syncNeeded.setFactoryMethodVariable1Type("");
        syncNeeded.setFactoryMethodVariable2Type("");
        syncNeeded.setFactoryMethodVariable3Type("");

        int currentVariable = 0;

        if(variablesToCall != null) {
            // Null arguments are skipped without using a slot, so later values shift forward. For
            // example, (null, 5, "x") stores "5" as java.lang.Integer in slot 1 and "x" as
            // java.lang.String in slot 2. Only three slots exist, so values after the third
            // non-null one are ignored.
            for (Object variable : variablesToCall) {
                if(variable != null) {
                    switch (currentVariable) {
                        case 0:
                            syncNeeded.setFactoryMethodVariable1(String.valueOf(variable));
                            syncNeeded.setFactoryMethodVariable1Type(variable.getClass().getCanonicalName());
                            currentVariable++;
                            break;
                        case 1:
                            syncNeeded.setFactoryMethodVariable2(String.valueOf(variable));
                            syncNeeded.setFactoryMethodVariable2Type(variable.getClass().getCanonicalName());
                            currentVariable++;
                            break;
                        case 2:
                            syncNeeded.setFactoryMethodVariable3(String.valueOf(variable));
                            syncNeeded.setFactoryMethodVariable3Type(variable.getClass().getCanonicalName());
                            currentVariable++;
                            break;
                    }
                }
            }
        }
        syncNeededHandler.addObject(syncNeeded);
    }

    /**
     * Updates the baseObject with its appid to a object using the veldid, when you use the appid to add a object to the database it uses the appid, the veldid in empty
     * this needs to be fixed using this method, this only updates the object by its given parameter, not the object that is saved (where attributes are possible changed)
     * @param baseObject the object to re fill
     */
    protected void updateObjectFromAppIdToVeldIdIfNeeded(BaseObject baseObject) {
        // This applies only when the object has both a server veldid and a non-empty appId, which
        // is the state right after a locally created object was confirmed by the server.
        if(baseObject != null && baseObject.getVeldid() > 0 && baseObject.getAppId() != null && !baseObject.getAppId().isEmpty()) {
            // The object is taken out of the map under its current key without deleting the
            // database row. This also calls objectIsBeingRemoved(false) and fires a
            // dataset-changed notification while the object is absent.
            removeObject(baseObject.getObjectID(), false);
            String queryToExecute = "UPDATE " + baseObject.getClass().getSimpleName() + " SET veldid = "
                    + baseObject.getVeldid() + ", appId = '' WHERE appId = '"
                    + baseObject.getAppId().replace("'", "''") + "'";
            // The update is queued, not run immediately, so the row may still carry the appId for
            // a while after this method returns.
            Database.addQueryToQueryQueue(queryToExecute);
            baseObject.setAppId("");
            // The object is re-added after its appId is cleared, so it is stored under whatever
            // getObjectID returns now. It is not saved again because the queued query updates the
            // row.
            addObject(baseObject, false);
        }
    }
}
