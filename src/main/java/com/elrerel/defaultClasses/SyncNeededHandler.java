/*
 * Keeps a store of SyncNeeded records in the inherited objects map, each naming a static Factory
 * method, up to three string-encoded arguments with their type names, a handler method name and a
 * target object given by server id or app id. getNewSyncNeeded and removeSyncNeeded find a record
 * by target object and handler method name, and isServerSyncNeededForHandler asks whether any
 * stored record matches a factory class and leading argument values. startSync replays each
 * record: getMethodForSyncNeeded finds the Factory method by reflection, getBaseHandler calls it
 * with rebuilt arguments to get a handler, the target object is loaded from that handler, and the
 * named handler method is invoked with it. Each read of the shared map shown here runs inside
 * synchronized(syncObjectObjects).
 */
package com.elrerel.defaultClasses;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This is the handler class that extends the default handler class
 * It keeps track of the objects for which a sync is still needed
 * see also {@link BaseHandler}
 * see also {@link SyncNeeded}
 * The methods on the syncNeededhandler are used to add a new object if it needs to be synced later
 */
public class SyncNeededHandler extends BaseHandler
{

    /**
     * Passes the key, SyncNeeded as the stored class and the string "appId" to BaseHandler.
     */
    public SyncNeededHandler(String handlerKey)
    {
        super(handlerKey, SyncNeeded.class, "appId");
    }

    /**
     * This method returns the existing SyncNeeded object for the given baseObject and handler method name,
     * or creates and returns a new one when there is none
     * @param baseObject
     * @return
     */
    public SyncNeeded getNewSyncNeeded(BaseObject baseObject, String handlerMethodName)
    {
        // A null baseObject skips the lookup, so it yields a fresh record.
        SyncNeeded syncNeeded = null;

        if(baseObject != null)
            syncNeeded = getSyncNeededWithBaseObjectAndHandlerMethodName(baseObject, handlerMethodName);

        if(syncNeeded == null)
        {
            //There was not syncNeeded object already existing for this baseObject, create a new one
            syncNeeded = new SyncNeeded();
            // The new record gets a random app id but is not put into the objects map by this
            // method, so calling again with the same arguments before it is stored returns another
            // new record.
            syncNeeded.setAppId(BaseModel.getRandomUniqeID());
        }

        return syncNeeded;
    }

    /**
     * Finds the Factory method, calls it to get a handler, loads the target from that handler,
     * then calls handlerMethodName(target) on the handler by reflection. Any missing piece ends
     * the attempt without a call, reflection failures are only printed, and the record stays in
     * the map here whatever the outcome.
     */
    public void invokeSyncForSyncNeededObject(SyncNeeded syncNeeded)
    {
        if(syncNeeded != null)
        {
            Method medthodForSyncNeeded = getMethodForSyncNeeded(syncNeeded);
            BaseHandler baseHandler = getBaseHandler(medthodForSyncNeeded, syncNeeded);
            if(baseHandler != null)
            {
                BaseObject baseObject = null;
                // A positive server id takes precedence; zero or less falls back to the app id,
                // and if neither is set baseObject stays null, getBaseHandlerMethod returns null
                // and nothing is invoked.
                if(syncNeeded.getObjectVeldid() > 0)
                {
                    baseObject = baseHandler.getObjectByID(syncNeeded.getObjectVeldid());
                }
                else if(syncNeeded.getObjectAppId() != null && !syncNeeded.getObjectAppId().isEmpty())
                {
                    baseObject = baseHandler.getObjectByObject(syncNeeded.getObjectAppId());
                }

                // getMethod matches parameter types exactly, so the handler needs a public method
                // of that name declared with the target's runtime class as its single parameter.
                Method methodToInvoke = getBaseHandlerMethod(baseHandler, baseObject, syncNeeded.getHandlerMethodName());
                if(methodToInvoke != null)
                {
                    try
                    {
                        // Exceptions thrown inside the handler method arrive wrapped in
                        // InvocationTargetException and are only printed.
                        methodToInvoke.invoke(baseHandler, baseObject);
                    }
                    catch(InvocationTargetException e)
                    {
                        e.printStackTrace();
                    }
                    catch(IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This method invokes the sync for all SyncNeeded objects in this handler
     */
    public void startSync()
    {
        //Check for every object in the handler if there is any sync needed
        ArrayList<BaseObject> objectsCopy = null;
        // The values are copied under the lock so the replay loop below runs without holding it
        // and is not affected by records added to or removed from the map meanwhile.
        synchronized(syncObjectObjects)
        {
            objectsCopy = new ArrayList<BaseObject>(objects.values());
        }

        if(objectsCopy.size() > 0)
        {
            for(BaseObject baseObject : objectsCopy)
            {
                SyncNeeded syncNeeded = (SyncNeeded) baseObject;
                invokeSyncForSyncNeededObject(syncNeeded);
            }
        }
    }

    /**
     * This method removes the sync needed object for the given baseobject and handler method name, if there is one
     *
     * @param baseObject
     */
    @Override
    public void removeSyncNeeded(BaseObject baseObject, String handlerMethodName)
    {
        // Only the first record matching the object and method name is removed; any further match
        // stays.
        SyncNeeded syncNeeded = null;

        if(baseObject != null)
            syncNeeded = getSyncNeededWithBaseObjectAndHandlerMethodName(baseObject, handlerMethodName);

        if(syncNeeded != null)
        {
            removeObject(syncNeeded.getObjectID(), true);
            // The "SYNC_ON_A_OBJECT" completion is reported only when a record was found and
            // removed.
            actionCompletedSuccesfully("SYNC_ON_A_OBJECT", "ok");
        }
    }

    /**
     * Returns true when a stored record has the factory method name "get" plus the class's simple
     * name and agrees with the given arguments as a prefix, compared as strings. Example: class
     * Foo with arguments (7, null, "x") searches "getFoo" with variable1 "7" and variable2 "x",
     * because null arguments are dropped.
     */
    public boolean isServerSyncNeededForHandler(Class<?> factoryClass, Object... methodVariables)
    {
        boolean isServerSyncNeeded = false;
        if(factoryClass != null)
        {
            //Create the method name that must be searched for
            String searchedMethodName = getFactoryMethodName(factoryClass);

            //Create the method variables that must be searched for
            String factoryMethodVariable1 = null;
            String factoryMethodVariable2 = null;
            String factoryMethodVariable3 = null;
            if(methodVariables != null)
            {
                int varCount = 0;
                for(Object variable : methodVariables)
                {
                    if(variable != null)
                    {
                        // varCount counts only non-null arguments, so nulls close up instead of
                        // leaving gaps, and any non-null argument after the third is ignored.
                        switch(varCount)
                        {
                            case 0:
                                factoryMethodVariable1 = String.valueOf(variable);
                                break;
                            case 1:
                                factoryMethodVariable2 = String.valueOf(variable);
                                break;
                            case 2:
                                factoryMethodVariable3 = String.valueOf(variable);
                                break;
                        }

                        varCount++;
                    }
                }
            }

            //Search the hashmap with objects to be synced for matching data
            synchronized(syncObjectObjects)
            {
                // Comparison stops at the first search value left null: with only variable1 given,
                // a record with that name and variable1 matches whatever its other variables hold;
                // with no arguments, the name alone decides.
                for(BaseObject baseObject : objects.values())
                {
                    SyncNeeded currentSyncOBject = (SyncNeeded) baseObject;
                    if(currentSyncOBject.getFactoryMethodName().equals(searchedMethodName))
                    {
                        if(factoryMethodVariable1 != null)
                        {
                            if(factoryMethodVariable1.equals(currentSyncOBject.getFactoryMethodVariable1()))
                            {
                                if(factoryMethodVariable2 != null)
                                {
                                    if(factoryMethodVariable2.equals(currentSyncOBject.getFactoryMethodVariable2()))
                                    {
                                        if(factoryMethodVariable3 != null)
                                        {
                                            if(factoryMethodVariable3.equals(currentSyncOBject.getFactoryMethodVariable3()))
                                            {
                                                isServerSyncNeeded = true;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            isServerSyncNeeded = true;
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    isServerSyncNeeded = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            isServerSyncNeeded = true;
                            break;
                        }
                    }
                }
            }
        }
        return isServerSyncNeeded;
    }

    /**
     * It returns the factory method name for the given class
     *
     * @param factoryClass
     * @return
     */
    public String getFactoryMethodName(Class<?> factoryClass)
    {
        String methodName = null;
        if(factoryClass != null)
        {
            // Stored factory method names are compared with this exact string, e.g. a class named
            // Foo gives "getFoo" whatever its package.
            methodName = "get" + factoryClass.getSimpleName();
        }

        return methodName;
    }

    /**
     * This method returns the BaseHandler method for the given method name if it exists
     *
     * @param baseHandler
     * @param reflectionBaseObject
     * @return
     */
    private Method getBaseHandlerMethod(BaseHandler baseHandler, BaseObject reflectionBaseObject, String methodName)
    {
        Method baseHandlerMethod = null;
        // Returns null when the target could not be loaded, when no method name is stored, or when
        // no public method of that name takes exactly the target's runtime class.
        if(baseHandler != null && reflectionBaseObject != null && methodName != null)
        {
            try
            {
                Class<?> objectClass = reflectionBaseObject.getClass();
                baseHandlerMethod = baseHandler.getClass().getMethod(methodName, objectClass);
            }
            catch(NoSuchMethodException e)
            {
                e.printStackTrace();
            }
        }

        return baseHandlerMethod;
    }

    /**
     * Calls the static Factory method with a null receiver, picking the argument count from the
     * highest non-empty stored variable: variable3 set gives three arguments, else variable2 two,
     * else variable1 one, else none. This is the same rule getMethodForSyncNeeded uses to pick
     * parameter types, so the two must change together or invoke gets the wrong number of
     * arguments.
     */
    private BaseHandler getBaseHandler(Method method, SyncNeeded syncNeeded)
    {
        BaseHandler baseHandler = null;
        // A null method, from a failed Factory lookup, gives a null handler and the caller skips
        // the sync.
        if(method != null)
        {
            try
            {
                if(syncNeeded.getFactoryMethodVariable3() != null && !syncNeeded.getFactoryMethodVariable3().isEmpty())
                    baseHandler = (BaseHandler) method.invoke(null, getMethodVariableFromString(syncNeeded.getFactoryMethodVariable1(), syncNeeded.getFactoryMethodVariable1Type()), getMethodVariableFromString(syncNeeded.getFactoryMethodVariable2(), syncNeeded.getFactoryMethodVariable2Type()), getMethodVariableFromString(syncNeeded.getFactoryMethodVariable3(), syncNeeded.getFactoryMethodVariable3Type()));
                else if(syncNeeded.getFactoryMethodVariable2() != null && !syncNeeded.getFactoryMethodVariable2().isEmpty())
                    baseHandler = (BaseHandler) method.invoke(null, getMethodVariableFromString(syncNeeded.getFactoryMethodVariable1(), syncNeeded.getFactoryMethodVariable1Type()), getMethodVariableFromString(syncNeeded.getFactoryMethodVariable2(), syncNeeded.getFactoryMethodVariable2Type()));
                else if(syncNeeded.getFactoryMethodVariable1() != null && !syncNeeded.getFactoryMethodVariable1().isEmpty())
                    baseHandler = (BaseHandler) method.invoke(null, getMethodVariableFromString(syncNeeded.getFactoryMethodVariable1(), syncNeeded.getFactoryMethodVariable1Type()));
                else
                    baseHandler = (BaseHandler) method.invoke(null);
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        return baseHandler;
    }

    /**
     * Rebuilds an argument from its stored string through a public constructor of its class.
     * Example: ("42", "java.lang.Integer") gets int from getClassFromString, is switched back to
     * Integer with a String parameter, and calls the Integer(String) constructor; ("abc",
     * "java.lang.String") calls String(String). Any failure prints and returns null.
     */
    private Object getMethodVariableFromString(String variableValue, String variableClass)
    {
        Object methodVariable = null;
        if(variableValue != null && variableClass != null)
        {
            try
            {
                Class<?> objectClass = getClassFromString(variableClass);
                if(objectClass != null)
                {
                    Class<?> constructorParameterClass = objectClass;
                    // int has no constructor, so the primitive that getClassFromString produced is
                    // mapped back to Integer, taking its value from a String.
                    if(objectClass.equals(int.class))
                    {
                        constructorParameterClass = String.class;
                        objectClass = Integer.class;
                    }
                    // For every class other than int, the constructor looked up takes a parameter
                    // of that same class.
                    Constructor<?> constructor = objectClass.getConstructor(constructorParameterClass);
                    if(constructor != null)
                    {
                        methodVariable = constructor.newInstance(variableValue);
                    }
                }
            }
            catch(NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch(InstantiationException e)
            {
                e.printStackTrace();
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }

        return methodVariable;
    }

    /**
     * Loads a class by fully qualified name, e.g. "java.lang.String". Integer alone is turned into
     * primitive int so that getMethod matches Factory methods declared with int parameters; an
     * unknown name prints the exception and returns null.
     */
    private Class<?> getClassFromString(String classString)
    {
        Class<?> classObject = null;
        if(classString != null)
        {
            try
            {
                classObject = Class.forName(classString);
                if(classObject.equals(Integer.class))
                    classObject = int.class;
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return classObject;
    }

    /**
     * This method get the correct method in the Factory class to execute the given method for the given SyncNeeded Object
     *
     * @param syncNeeded
     * @return
     */
    private Method getMethodForSyncNeeded(SyncNeeded syncNeeded)
    {
        // Only public methods of Factory are found, with parameter types rebuilt from the stored
        // type names; a missing method prints and returns null.
        Method method = null;
        try
        {
            // The highest non-empty stored value decides how many parameter types are passed,
            // matching the argument count later chosen in getBaseHandler.
            if(syncNeeded.getFactoryMethodVariable3() != null && !syncNeeded.getFactoryMethodVariable3().isEmpty())
                method = Factory.class.getMethod(syncNeeded.getFactoryMethodName(), getClassFromString(syncNeeded.getFactoryMethodVariable1Type()), getClassFromString(syncNeeded.getFactoryMethodVariable2Type()), getClassFromString(syncNeeded.getFactoryMethodVariable3Type()));
            else if(syncNeeded.getFactoryMethodVariable2() != null && !syncNeeded.getFactoryMethodVariable2().isEmpty())
                method = Factory.class.getMethod(syncNeeded.getFactoryMethodName(), getClassFromString(syncNeeded.getFactoryMethodVariable1Type()), getClassFromString(syncNeeded.getFactoryMethodVariable2Type()));
            else if(syncNeeded.getFactoryMethodVariable1() != null && !syncNeeded.getFactoryMethodVariable1().isEmpty())
                method = Factory.class.getMethod(syncNeeded.getFactoryMethodName(), getClassFromString(syncNeeded.getFactoryMethodVariable1Type()));
            else
                method = Factory.class.getMethod(syncNeeded.getFactoryMethodName());
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }

        return method;
    }

    /**
     * This method checks if in the handler there is a syncneeded object for the given baseObject and handler method name, if so it returns that one
     *
     * @param baseObject
     * @param handlerMethodName
     * @return
     */
    private SyncNeeded getSyncNeededWithBaseObjectAndHandlerMethodName(BaseObject baseObject, String handlerMethodName)
    {
        // A record matches when its handler method name equals the given one and, for an object
        // already on the server, its stored server id equals the object's; otherwise its stored
        // object app id must equal the object's app id. The first match in map iteration order is
        // returned.
        SyncNeeded syncNeeded = null;

        if(baseObject != null)
        {
            synchronized(syncObjectObjects)
            {
                for(BaseObject baseObjectFromObjects : objects.values())
                {
                    SyncNeeded syncNeededFromObjects = (SyncNeeded) baseObjectFromObjects;
                    if(syncNeededFromObjects.getHandlerMethodName().equals(handlerMethodName))
                    {
                        if(baseObject.isOnServer())
                        {
                            if(syncNeededFromObjects.getObjectVeldid() == baseObject.getVeldid())
                            {
                                syncNeeded = syncNeededFromObjects;
                                break;
                            }
                        }
                        else
                        {
                            if(syncNeededFromObjects.getObjectAppId().equals(baseObject.getAppId()))
                            {
                                syncNeeded = syncNeededFromObjects;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return syncNeeded;
    }
}
