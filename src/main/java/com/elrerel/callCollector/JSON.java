/*
 * Wraps org.json reads and writes so that a JSONException, and for object lookups also a
 * ClassCastException, is caught and printed instead of thrown. Each getter starts from a fallback
 * (false, 0, an empty string, an empty JSONObject or JSONArray, Object.class or a plain Object)
 * and returns it when the input is null or the lookup fails. The one exception is
 * getJSONArrayFromString, which falls back to null. Getters that read from an existing object or
 * array also pass it to BaseModel.logJSONObject on failure. Callers therefore cannot tell a stored
 * default from a failed read.
 */
package com.elrerel.callCollector;

import com.elrerel.defaultClasses.BaseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Helper static functies voor JSON omdat ze zo alot throwsen en dan op alle locaties onhandige try catches moet doen
public class JSON {
    
    /**
     * A null array is skipped, and a JSONException from put is printed and swallowed, so the
     * caller never learns that the write failed.
     */
    public static void addObjectToJSONArray(JSONArray json, int index, Object value) {
        if (json != null) {
            try {
                json.put(index, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * As with the array writer, a null target is skipped, and a JSONException from put is printed
     * but never reaches the caller.
     */
    public static void addObjectToJSONObject(JSONObject json, String key, Object value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static boolean getBooleanFromJSONObject(JSONObject json, String key) {
        // A missing key or a value that can't be read as a boolean yields false, which looks the
        // same as a stored false.
        boolean data = false;
        if (json != null) {
            try {
                data = json.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static double getDoubleFromJSONObject(JSONObject json, String key) {
        // The fallback is 0, so a missing or non-numeric value can't be told from a stored zero.
        double data = 0;
        if (json != null) {
            try {
                data = json.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static float getFloatFromJSONObject(JSONObject json, String key) {
        // This is a narrowing cast: a stored 1e40 becomes Infinity as a float, and digits past
        // float precision are lost.
        return (float) getDoubleFromJSONObject(json, key);
    }
    
    public static int getIntFromJSONArray(JSONArray json, int index) {
        int data = 0;
        if (json != null) {
            try {
                // The fallback is 0; a stored 3.7 comes back as 3 because the number is truncated
                // to an int.
                data = json.getInt(index);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static int getIntFromJSONObject(JSONObject json, String key) {
        int data = 0;
        if (json != null) {
            try {
                data = json.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    /**
     * The fallback is a new empty array, never null, so callers can loop over the result without
     * checking it. A key that holds a non-array value also yields it.
     */
    public static JSONArray getJSONArrayFromData(JSONObject json, String key) {
        JSONArray data = new JSONArray();
        if (json != null) {
            try {
                data = json.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static JSONArray getJSONArrayFromString(String data) {
        // Unlike getJSONObjectFromString, the fallback here is null, so callers must check the
        // result before using it.
        JSONArray json = null;
        try {
            json = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    public static Class<?> getJSONClassFromData(JSONObject json, String key) {
        // Returns the runtime class of the stored value, such as JSONObject, JSONArray or String;
        // a missing key yields Object.class.
        Class<?> data = Object.class;
        if (json != null) {
            try {
                data = json.get(key).getClass();
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static JSONObject getJSONObjectFromData(JSONObject json, int key) {
        // The int is turned into its decimal text, so 5 looks up the key "5".
        return getJSONObjectFromData(json, String.valueOf(key));
    }
    
    public static JSONObject getJSONObjectFromData(JSONObject json, String key) {
        JSONObject data = new JSONObject();
        if (json != null) {
            try {
                // Casting the result of get lets a value that is not an object land in the
                // ClassCastException branch; both failures return the empty object created above.
                data = (JSONObject) json.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            } catch (ClassCastException cce) {
                cce.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static JSONObject getJSONObjectFromJSONArray(JSONArray json, int index) {
        JSONObject data = new JSONObject();
        if (json != null) {
            try {
                // An index out of range or an element that is not an object falls back to the
                // empty object created above.
                data = (JSONObject) json.get(index);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            } catch (ClassCastException cce) {
                cce.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static JSONObject getJSONObjectFromString(String data) {
        // Malformed text yields an empty object, which is printed but not passed to
        // BaseModel.logJSONObject.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    public static long getLongFromJSONObject(JSONObject json, String key) {
        // The fallback is 0, the same as for the int and double readers.
        long data = 0;
        if (json != null) {
            try {
                data = json.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static Object getObjectFromData(JSONObject json, int key) {
        return getObjectFromData(json, String.valueOf(key));
    }
    
    public static Object getObjectFromData(JSONObject json, String key) {
        // The fallback is a new plain Object, not null, so a missing key gives a value that
        // matches none of the JSON types. The has check keeps that case off the exception path.
        Object data = new Object();
        if (json != null) {
            try {
                if (json.has(key)) {
                    data = json.get(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static String getStringFromJSONArray(JSONArray json, int index) {
        // A missing index, or a failed read, yields the empty string.
        String data = "";
        if (json != null) {
            try {
                data = json.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static String getStringFromJSONObject(JSONObject json, String key) {
        String data = "";
        if (json != null) {
            try {
                data = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                BaseModel.logJSONObject(json);
            }
        }
        return data;
    }
    
    public static boolean hasKey(JSONObject json, String key) {
        boolean data = false;
        if (json != null) {
            // has only reports whether the key is present, so no exception handling is needed, and
            // a key mapped to JSON null still counts as present.
            data = json.has(key);
        }
        return data;
    }
}
