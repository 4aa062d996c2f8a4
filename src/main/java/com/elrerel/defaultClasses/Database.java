/*
 * Manages the app's SQLite database: it derives table schemas and INSERT, UPDATE and DELETE
 * statements from the declared fields of data classes and their direct superclass, and runs queued
 * write statements on one background worker thread. Callers hand SQL strings or BaseObjects to the
 * static methods, which append them to a shared synchronized queue and wake the worker. The worker
 * drains that queue inside a BaseModel transaction, then waits on syncObject until notified again.
 * The queue, worker thread and runnable are static state shared by all instances; the queue is
 * created only by the constructor, so enqueue calls do nothing until a Database has been
 * constructed. onCreate and onUpgrade keep the schema in step with the database version.
 */
package com.elrerel.defaultClasses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrerel.callCollector.JSON;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.dataClasses.BerichtBestandItem;
import com.elrerel.schoolblogger.dataClasses.BerichtMediaItem;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.ChatGesprek;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolblogger.dataClasses.ChatGesprekDeelnemer;
import com.elrerel.schoolblogger.dataClasses.Groep;
import com.elrerel.schoolblogger.dataClasses.GroepNiveau;
import com.elrerel.schoolblogger.dataClasses.PushInstelling;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class Database extends SQLiteOpenHelper {

    /**
     * Writable handle opened by the constructor; query, the transaction methods and
     * getDatabaseSize do nothing or return null or 0 when it is null or closed.
     */
    private SQLiteDatabase actievedatabase;

    /**
     * Worker state shared across instances: startRunnable creates runnable and thread together,
     * and the worker's cleanUp resets both to null, with the queue, when it exits.
     */
    private static DatabaseRunnable runnable = null;
    private static Thread thread = null;
    /**
     * Pending SQL strings in FIFO order; null means no Database has been constructed yet or the
     * worker has shut down, and enqueue calls then drop their input.
     */
    private static List<String> queryQueue = null;
    /**
     * Monitor for the wait/notify handshake between the enqueue methods and the worker, and the
     * lock the worker holds while removing an entry.
     */
    private final static Object syncObject = new Object();

    public Database(Context context) {
        super(context, DefaultValues.DATABASE_NAAM, null, DefaultValues.DATABASE_VERSION);

        // Opening the writable database here runs onCreate or onUpgrade when needed; write-ahead
        // logging lets readers continue while the worker writes.
        actievedatabase = getWritableDatabase();
        actievedatabase.enableWriteAheadLogging();

        // Replaces the shared queue with a new empty list; 512 is only an initial capacity, not a
        // limit, and the synchronized wrapper makes each single add, remove or size call atomic.
        queryQueue = Collections.synchronizedList(new ArrayList<String>(512));
    }

    //region Public methoden
    public static void addQueryToQueryQueue(String query) {
        // Null queries, and any query given before a Database exists, are silently dropped.
        if (queryQueue != null && query != null) {
            queryQueue.add(query);
            // startRunnable creates the worker lazily, and notify wakes it if it is waiting;
            // Object.notify must be called while holding the monitor, hence the synchronized
            // block.
            synchronized (syncObject) {
                startRunnable();
                syncObject.notify();
            }
        }
    }

    public static void executeQueryWithObjectInDatabase(BaseObject baseObject) {
        if (queryQueue != null && baseObject != null) {
            // The action string picks the statement; any action other than the three shown
            // enqueues nothing but still wakes the worker.
            if (baseObject.getDatabaseAction().equals("DATABASE_ACTION_DELETE")) {
                queryQueue.add(deleteWithObjectInDatabasePrivate(baseObject));
            } else if (baseObject.getDatabaseAction().equals("DATABASE_ACTION_ADD") ||
                    baseObject.getDatabaseAction().equals("DATABASE_ACTION_UPDATE")) {
                // Chooses INSERT or UPDATE from isInDatabase, and sets that flag while the
                // statement is still only queued, not yet run.
                queryQueue.add(addOrUpdateWithObjectInDatabasePrivate(baseObject));
            }
            synchronized (syncObject) {
                startRunnable();
                syncObject.notify();
            }
        }
    }

    /**
     * Deletes rows whose key column is not among the given ids and returns the positions in
     * classLijst whose key is absent too. Example: ids [3,7], uniekVeldnaam "veldid", class Groep
     * runs "DELETE FROM Groep WHERE veldid NOT IN(3,7)"; a list with keys 3, 5, 7 yields [1]. With
     * an empty array no DELETE runs, yet every list index is returned because no key matches.
     */
    public static ArrayList<Integer> getIndexesToRemoveAndDeleteEntriesInDatabase(JSONArray valideIdsJSONArray, ArrayList<BaseObject> classLijst, String uniekVeldnaam, Class<?> classDatabaseItem) {
        String valideIdsCSV;
        ArrayList<Integer> indexList;
        ArrayList<Integer> valideIds;
        Cursor cursorOud;

        // The DELETE runs right away on the calling thread through BaseModel, not through the
        // worker queue; the flag brackets that use of the database.
        BaseModel.setDatabaseStillNeeded(true);

        valideIdsCSV = getValideIds(valideIdsJSONArray);
        valideIds = getValideIdsArrayList(valideIdsJSONArray);

        if (!valideIdsCSV.isEmpty()) {
            //region Verwijder de niet bestaande
            cursorOud = BaseModel.executeQuery("DELETE FROM " + classDatabaseItem.getSimpleName() + " WHERE " + uniekVeldnaam + " NOT IN(" + valideIdsCSV + ")");
            cursorOud.close();
            //endregion
        }
        BaseModel.setDatabaseStillNeeded(false);

        // Indexes are computed against the full id list whether or not the DELETE ran, and
        // classLijst itself is not modified.
        indexList = getTeVerwijderenIndexen(classLijst, uniekVeldnaam, valideIds);

        return indexList;
    }

    /**
     * Same as the method above, but the DELETE also requires kindid to match, so rows of other
     * kindid values stay; the returned indexes do not look at kindid.
     */
    public static ArrayList<Integer> getIndexesToRemoveAndDeleteEntriesInDatabaseWithKindid(JSONArray valideIdsJSONArray, ArrayList<BaseObject> classLijst, String uniekVeldnaam, Class<?> classDatabaseItem, int kindid) {
        String valideIdsCSV;
        ArrayList<Integer> indexList;
        ArrayList<Integer> valideIds;
        Cursor cursorOud;

        BaseModel.setDatabaseStillNeeded(true);

        valideIdsCSV = getValideIds(valideIdsJSONArray);
        valideIds = getValideIdsArrayList(valideIdsJSONArray);

        if (!valideIdsCSV.isEmpty()) {
            //region Verwijder de niet bestaande
            cursorOud = BaseModel.executeQuery("DELETE FROM " + classDatabaseItem.getSimpleName() + " WHERE " + uniekVeldnaam + " NOT IN(" + valideIdsCSV + ") AND kindid = " + kindid);
            cursorOud.close();
            //endregion
        }
        BaseModel.setDatabaseStillNeeded(false);

        indexList = getTeVerwijderenIndexen(classLijst, uniekVeldnaam, valideIds);

        return indexList;
    }

    /**
     * Only re-enables an existing worker; it starts no thread, so after the worker has exited this
     * does nothing.
     */
    public static void onAppActive() {
        if (runnable != null) {
            runnable.setAllowedToRun(true);
        }
    }

    /**
     * The worker still finishes draining the queue in its current transaction, skips its wait
     * because the flag is false, exits the loop and runs cleanUp, after which enqueue calls are
     * ignored until a new Database is constructed.
     */
    public static void onAppClose() {
        if (runnable != null) {
            runnable.setAllowedToRun(false);
        }
    }
    //endregion

    //region Overrides van SQLiteOpenHelper
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each call builds a table from the class's fields; the third argument names the primary
        // key column (empty gives a table without one) and the optional fourth gets an index named
        // Class_field.
        createTableInDatabaseViaClass(SyncNeeded.class, database, "appId");
        createTableInDatabaseViaClass(AppTekst.class, database, "veldid");
        createTableInDatabaseViaClass(Bericht.class, database, "", "kindid");
        createTableInDatabaseViaClass(BerichtMediaItem.class, database, "", "kindid");
        createTableInDatabaseViaClass(BlogBeheerder.class, database, "veldid");
        createTableInDatabaseViaClass(Groep.class, database, "veldid", "kindid");

        // Extra indexes besides the one made by the create call; each index name must be new,
        // since CREATE INDEX here has no IF NOT EXISTS.
        createTableIndexInDatabaseViaClass(Bericht.class, database, "appId");

        createTableIndexInDatabaseViaClass(BerichtMediaItem.class, database, "kindAppId");
        createTableIndexInDatabaseViaClass(BerichtMediaItem.class, database, "veldid");
        createTableIndexInDatabaseViaClass(BerichtMediaItem.class, database, "appId");

        createTableInDatabaseViaClass(ChatGesprek.class, database, "veldid");
        createTableInDatabaseViaClass(ChatGesprekBericht.class, database, "veldid", "kindid");
        createTableInDatabaseViaClass(ChatGesprekDeelnemer.class, database, "veldid", "kindid");
        createTableInDatabaseViaClass(PushInstelling.class, database, "veldid", "kindid");
        createTableInDatabaseViaClass(GroepNiveau.class, database, "veldid", "kindid");

        createTableInDatabaseViaClass(BerichtBestandItem.class, database, "", "kindid");
        createTableIndexInDatabaseViaClass(BerichtBestandItem.class, database, "kindAppId");
        createTableIndexInDatabaseViaClass(BerichtBestandItem.class, database, "veldid");
        createTableIndexInDatabaseViaClass(BerichtBestandItem.class, database, "appId");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Steps are cumulative: a block runs for every old version at or below its threshold, so a
     * version 2 install runs the blocks for 2 through 6 in this order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //region Aanpassingen voor nieuwe data
        if (oldVersion <= 1) {
            // Rebuilding from the current class fields discards all stored Bericht rows of a
            // version 1 install, and its new table already has every column the class now
            // declares.
            dropTableInDatabaseViaClass(Bericht.class, db);
            createTableInDatabaseViaClass(Bericht.class, db, "", "kindid");

            createTableIndexInDatabaseViaClass(Bericht.class, db, "appId");
        }

        if (oldVersion <= 2) {

            createTableInDatabaseViaClass(ChatGesprek.class, db, "veldid");
            createTableInDatabaseViaClass(ChatGesprekBericht.class, db, "veldid", "kindid");
            createTableInDatabaseViaClass(ChatGesprekDeelnemer.class, db, "veldid", "kindid");

            createTableInDatabaseViaClass(PushInstelling.class, db, "veldid", "kindid");

            // Added columns have no default, so existing rows read NULL for them.
            db.execSQL("ALTER TABLE BlogBeheerder ADD aantalPogingen INTEGER");
            db.execSQL("ALTER TABLE BlogBeheerder ADD pincode TEXT");
        }

        if (oldVersion <= 3) {
            // A version 1 install already has Bericht's later columns from its rebuild above.
            if (oldVersion > 1)
                db.execSQL("ALTER TABLE Bericht ADD verstuur_push_met_geluid TEXT");

            createTableInDatabaseViaClass(GroepNiveau.class, db, "veldid", "kindid");

            db.execSQL("ALTER TABLE Groep ADD groepsniveau_1 INT");
            db.execSQL("ALTER TABLE Groep ADD groepsniveau_2 INT");
            db.execSQL("ALTER TABLE Groep ADD groepsniveau_3 INT");
            db.execSQL("ALTER TABLE BlogBeheerder ADD groepsniveau_aantal INT");
        }

        // Skips version 1 installs for the same reason as the Bericht column in the block above:
        // their Bericht table was rebuilt from the current class fields at the first step.
        if (oldVersion <= 4 && oldVersion > 1) {
            db.execSQL("ALTER TABLE Bericht ADD dagdeel TEXT");
            db.execSQL("ALTER TABLE Bericht ADD later_versturen TEXT");
        }

        if (oldVersion <= 5) {
            // Matches onCreate: no primary key, a kindid index from the create call, and three
            // further indexes.
            createTableInDatabaseViaClass(BerichtBestandItem.class, db, "", "kindid");

            createTableIndexInDatabaseViaClass(BerichtBestandItem.class, db, "kindAppId");
            createTableIndexInDatabaseViaClass(BerichtBestandItem.class, db, "veldid");
            createTableIndexInDatabaseViaClass(BerichtBestandItem.class, db, "appId");
        }

        if (oldVersion <= 6) {
            //vanaf versie 7 zijn de velden groepen_algemeen/blog/chat toegevoegd aan BlogBeheerder
            db.execSQL("ALTER TABLE BlogBeheerder ADD groepen_algemeen TEXT");
            db.execSQL("ALTER TABLE BlogBeheerder ADD groepen_blog TEXT");
            db.execSQL("ALTER TABLE BlogBeheerder ADD groepen_chat TEXT");
        }
        //endregion
    }

    /**
     * Returns null for an empty query, a missing or closed handle, or a constraint violation;
     * other SQLite exceptions propagate. query must not be null, and the caller owns and closes
     * the cursor.
     */
    public Cursor query(String query, String[] args) {
        Cursor cursor = null;
        if (query.length() > 0 && actievedatabase != null && actievedatabase.isOpen()) {
            try {
                cursor = actievedatabase.rawQuery(query, args);
                if (cursor != null) {
                    // Positions the cursor on the first row so callers can read it without moving
                    // it first.
                    cursor.moveToFirst();
                }
            } catch (SQLiteConstraintException exception) {
                exception.printStackTrace();
                cursor = null;
            }
        }
        return cursor;
    }

    public void beginTransaction() {
        if (actievedatabase != null && actievedatabase.isOpen()) {
            // Starts an immediate transaction that still lets write-ahead-log readers proceed;
            // begin, setTransactionSuccessful and endTransaction must be called in that order on
            // the same thread, and ending without marking success rolls the work back.
            actievedatabase.beginTransactionNonExclusive();
        }
    }

    public void setTransactionSuccessful() {
        if (actievedatabase != null && actievedatabase.isOpen()) {
            actievedatabase.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (actievedatabase != null && actievedatabase.isOpen()) {
            actievedatabase.endTransaction();
        }
    }
    //endregion

    //region Private methoden
    private static String addFieldNameToToevoegQuery(Field field) {
        Class classType;
        String result = "";

        classType = field.getType();

        if (classType.equals(int.class) ||
                classType.equals(boolean.class) ||
                classType.equals(String.class) ||
                classType.equals(float.class) ||
                classType.equals(long.class) ||
                classType.equals(double.class)) {
            result = field.getName() + ",";
        }

        return result;
    }

    /**
     * Size in bytes is page_count times page size; for example 250 pages of 4096 bytes gives
     * 1,024,000. Returns 0 when the handle or the cursor is null.
     */
    public long getDatabaseSize() {
        long size = 0;

        if (actievedatabase != null) {
            Cursor cursor = BaseModel.executeQuery("PRAGMA page_count;");
            if (cursor != null) {
                //je krijgt maar 1 kolom
                cursor.moveToFirst();
                size = cursor.getLong(0);
                cursor.close();

                size *= actievedatabase.getPageSize();
            }
        }
        return size;
    }

    /**
     * Maps int and boolean to INTEGER, String to TEXT, and float, long and double to REAL; other
     * types produce no column. Example: int field veldid with uniekVeldnaam "veldid" gives "veldid
     * INTEGER primary key,". The primary key marker is added only in the INTEGER branch.
     */
    private String addFieldToQuery(Field field, String uniekVeldnaam) {
        String result = "";
        Class classType;

        classType = field.getType();

        String primaryKey = (field.getName().equals(uniekVeldnaam) ? "primary key" : "");

        if (classType.equals(int.class) || classType.equals(boolean.class)) {
            result = field.getName() + " INTEGER " + primaryKey + ",";
        } else if (classType.equals(String.class)) {
            result = field.getName() + " TEXT,";
        } else if (classType.equals(float.class) ||
                classType.equals(long.class) ||
                classType.equals(double.class)) {
            result = field.getName() + " REAL,";
        }
        return result;
    }

    /**
     * Produces "name = value," with the same type mapping; String values go through
     * BaseModel.escapeStringSQL and booleans are written as the integer from
     * getBooleanValueFromMethod.
     */
    private static String addFieldToUpdateQuery(Field field, BaseObject baseObject) {
        String result = "";
        Class classType;

        classType = field.getType();

        if (classType.equals(int.class)) {
            result = field.getName() + " = " + getIntValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(boolean.class)) {
            result = field.getName() + " = " + getBooleanValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(String.class)) {
            result = field.getName() + " = " + BaseModel.escapeStringSQL(getStringValueFromMethod(field.getName(), baseObject)) + ",";
        } else if (classType.equals(float.class)) {
            result = field.getName() + " = " + getFloatValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(long.class)) {
            result = field.getName() + " = " + getLongValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(double.class)) {
            result = field.getName() + " = " + getDoubleValueFromMethod(field.getName(), baseObject) + ",";
        }
        return result;
    }

    /**
     * Value counterpart of addFieldNameToToevoegQuery; both must keep the same type list and order
     * so the nth value fills the nth column.
     */
    private static String addFieldValueToToevoegQuery(Field field, BaseObject baseObject) {
        String result = "";
        Class classType;

        classType = field.getType();

        if (classType.equals(int.class)) {
            result = getIntValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(boolean.class)) {
            result = getBooleanValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(String.class)) {
            result = BaseModel.escapeStringSQL(getStringValueFromMethod(field.getName(), baseObject)) + ",";
        } else if (classType.equals(float.class)) {
            result = getFloatValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(long.class)) {
            result = getLongValueFromMethod(field.getName(), baseObject) + ",";
        } else if (classType.equals(double.class)) {
            result = getDoubleValueFromMethod(field.getName(), baseObject) + ",";
        }
        return result;
    }

    private static String addOrUpdateWithObjectInDatabasePrivate(BaseObject baseObject) {
        String query = "";

        if (baseObject != null) {

            if (baseObject.isInDatabase()) {
                query = getUpdateQuery(baseObject);
            } else {
                baseObject.setInDatabase(true);
                query = getToevoegQuery(baseObject);
            }
        }

        return query;
    }

    private void createTableInDatabaseViaClass(Class tableClass, SQLiteDatabase database, String uniekVeldnaam) {
        createTableInDatabaseViaClass(tableClass, database, uniekVeldnaam, "");

    }

    /**
     * Builds "CREATE TABLE Name(...)" from the class's own fields and then its direct
     * superclass's; fields of deeper ancestors get no column. Example: int veldid and String naam
     * with key "veldid" give "CREATE TABLE Groep(veldid INTEGER primary key,naam TEXT)".
     */
    private void createTableInDatabaseViaClass(Class tableClass, SQLiteDatabase database, String uniekVeldnaam, String indexVeldnaam) {
        StringBuilder stringBuilder = new StringBuilder(2 * 1024);

        stringBuilder.append("CREATE TABLE ");
        stringBuilder.append(tableClass.getSimpleName());
        stringBuilder.append("(");

        loopFields(tableClass.getDeclaredFields(), stringBuilder, uniekVeldnaam);

        if (tableClass.getSuperclass() != null) {
            loopFields(tableClass.getSuperclass().getDeclaredFields(), stringBuilder, uniekVeldnaam);
        }

        // A builder still ending in "(" means no field produced a column, and then no CREATE runs;
        // otherwise the trailing comma is removed first.
        if (!Character.valueOf(stringBuilder.charAt(stringBuilder.length() - 1)).equals("(".charAt(0))) {
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

            database.execSQL(stringBuilder.append(")").toString());
        }

        // The index is created after the table, since it refers to it.
        if (!indexVeldnaam.isEmpty()) {
            createTableIndexInDatabaseViaClass(tableClass, database, indexVeldnaam);
        }
    }

    private void createTableIndexInDatabaseViaClass(Class tableClass, SQLiteDatabase database, String indexVeldnaam) {
        // Example: BerichtMediaItem with "veldid" runs "CREATE INDEX BerichtMediaItem_veldid ON
        // BerichtMediaItem(veldid);".
        database.execSQL("CREATE INDEX " + tableClass.getSimpleName() + "_" + indexVeldnaam + " ON " + tableClass.getSimpleName() + "(" + indexVeldnaam + ");");
    }

    /**
     * Example: a Groep with key field veldid equal to 12 gives "DELETE FROM Groep WHERE veldid =
     * '12'" plus the extra clause. The key is quoted as text; SQLite applies the column's numeric
     * affinity when comparing, so it still matches an INTEGER column. The key value must not be
     * null, because toString is called on it.
     */
    private static String deleteWithObjectInDatabasePrivate(BaseObject baseObject) {
        StringBuilder builder;

        builder = new StringBuilder(512);

        builder.append("DELETE FROM ");
        builder.append(baseObject.getClass().getSimpleName());
        builder.append(" WHERE ");
        builder.append(baseObject.getNameOfTheMainIDFieldOfTheClass());
        builder.append(" = '");
        // enkele quotes verdubbelen zodat de waarde binnen de SQL-string blijft
        builder.append(getValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject).toString().replace("'", "''"));
        builder.append("'");
        // Appended directly after the closing quote, so the extra clause must supply its own
        // leading space and connector.
        builder.append(baseObject.getExtraWhereForDeleteQuery());

        return builder.toString();
    }

    private void dropTableInDatabaseViaClass(Class tableClass, SQLiteDatabase database) {
        // IF EXISTS turns the drop into a no-op when the table is missing.
        database.execSQL("DROP TABLE IF EXISTS " + tableClass.getSimpleName());
    }

    private void dropTableInDatabaseViaString(String tableName, SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * The value's text is parsed as an integer, so a boolean field must yield something like 0 or
     * 1 from getValueFromObjectWithFieldName; null gives 0.
     */
    private static int getBooleanValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        object = getValueFromMethod(fieldName, baseObject);

        return object != null ? Integer.valueOf(object.toString()) : 0;
    }

    /**
     * Parses the value's text as a double; null gives 0.
     */
    private static double getDoubleValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        object = getValueFromMethod(fieldName, baseObject);

        return object != null ? Double.valueOf(object.toString()) : 0;
    }

    /**
     * Parses the value's text as a float; null gives 0.
     */
    private static float getFloatValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        object = getValueFromMethod(fieldName, baseObject);

        return object != null ? Float.valueOf(object.toString()) : 0;
    }

    /**
     * Looks in the object's own class and then its direct superclass only; returns null when
     * neither declares the field or when a SecurityException occurs, and a SecurityException on
     * the first lookup skips the superclass.
     */
    private static Field getFieldFromObject(String fieldName, BaseObject baseObject) {
        try {
            return baseObject.getClass().getDeclaredField(fieldName);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            try {
                return baseObject.getClass().getSuperclass().getDeclaredField(fieldName);
            } catch (SecurityException superclassException) {
                superclassException.printStackTrace();
            } catch (NoSuchFieldException superclassException) {
                superclassException.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The value must be an Integer for this cast; null gives 0.
     */
    private static int getIntValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        object = getValueFromMethod(fieldName, baseObject);

        return object != null ? (Integer) object : 0;
    }

    /**
     * The value must be a Long for this cast; null gives 0.
     */
    private static long getLongValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        object = getValueFromMethod(fieldName, baseObject);

        return object != null ? (Long) object : 0;
    }

    private static String getStringValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        object = getValueFromMethod(fieldName, baseObject);

        // Integers are turned into text, any other non-null value must already be a String, and
        // null becomes the empty string.
        return object != null ? (object.getClass().equals(Integer.class) ? String.valueOf(object) : (String) object) : "";
    }

    /**
     * Collects the positions, not the ids, of entries whose key is missing from valideIds; a
     * linear contains per entry makes this O(n·m).
     */
    private static ArrayList<Integer> getTeVerwijderenIndexen(ArrayList<BaseObject> classLijst, String uniekVeldnaam, ArrayList<Integer> valideIds) {
        ArrayList<Integer> resultIntList = new ArrayList<Integer>(512);
        int classLijstSize = classLijst.size();

        for (int i = 0; i < classLijstSize; i++) {
            int valideId = getIntValueFromMethod(uniekVeldnaam, classLijst.get(i));
            if (!valideIds.contains(valideId)) {
                resultIntList.add(i);
            }
        }
        return resultIntList;
    }

    /**
     * Builds the INSERT in two passes over the same fields, names first and values second, for
     * example "INSERT INTO Groep ( veldid,naam ) VALUES (3,escaped naam )". Column names are
     * listed explicitly, so the table's column order does not matter.
     */
    private static String getToevoegQuery(BaseObject baseObject) {
        StringBuilder builder;

        builder = new StringBuilder(2 * 1024);

        builder.append("INSERT INTO ");
        builder.append(baseObject.getClass().getSimpleName());
        builder.append(" ( ");

        loopFieldsForToevoegQuery(baseObject.getClass().getDeclaredFields(), "veldnaam", builder, baseObject);

        if (baseObject.getClass().getSuperclass() != null) {
            loopFieldsForToevoegQuery(baseObject.getClass().getSuperclass().getDeclaredFields(), "veldnaam", builder, baseObject);
        }

        // Removes only the trailing comma; with no usable fields the text ends in "( " and stays
        // unchanged.
        if (Character.valueOf(builder.charAt(builder.length() - 1)).equals(",".charAt(0))) {
            builder.delete(builder.length() - 1, builder.length());
        }

        builder.append(" ) VALUES (");

        loopFieldsForToevoegQuery(baseObject.getClass().getDeclaredFields(), "veldwaarde", builder, baseObject);

        if (baseObject.getClass().getSuperclass() != null) {
            loopFieldsForToevoegQuery(baseObject.getClass().getSuperclass().getDeclaredFields(), "veldwaarde", builder, baseObject);
        }

        if (Character.valueOf(builder.charAt(builder.length() - 1)).equals(",".charAt(0))) {
            builder.delete(builder.length() - 1, builder.length());
        }

        builder.append(" )");

        return builder.toString();
    }

    /**
     * Sets every supported field, the key included, then matches the row on the key value
     * formatted by its field type, followed by the class's extra select clause rather than its
     * delete clause.
     */
    private static String getUpdateQuery(BaseObject baseObject) {
        StringBuilder builder;
        Field field;
        Class classType;
        // Stays 0 when the key field cannot be found or has an unsupported type, so the WHERE then
        // compares the key with 0.
        Object object = 0;

        builder = new StringBuilder(2 * 1024);

        builder.append("UPDATE ");
        builder.append(baseObject.getClass().getSimpleName());
        builder.append(" SET ");

        loopFieldsForUpdateQuery(baseObject.getClass().getDeclaredFields(), builder, baseObject);

        if (baseObject.getClass().getSuperclass() != null) {
            loopFieldsForUpdateQuery(baseObject.getClass().getSuperclass().getDeclaredFields(), builder, baseObject);
        }

        // Drops the comma left by the last "name = value," pair before the WHERE is added.
        if (Character.valueOf(builder.charAt(builder.length() - 1)).equals(",".charAt(0))) {
            builder.delete(builder.length() - 1, builder.length());
        }

        field = getFieldFromObject(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject);

        if (field != null) {
            classType = field.getType();
            if (classType.equals(int.class)) {
                object = getIntValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject);
            } else if (classType.equals(boolean.class)) {
                object = getBooleanValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject);
            } else if (classType.equals(String.class)) {
                object = BaseModel.escapeStringSQL(getStringValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject));
            } else if (classType.equals(float.class)) {
                object = getFloatValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject);
            } else if (classType.equals(long.class)) {
                object = getLongValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject);
            } else if (classType.equals(double.class)) {
                object = getDoubleValueFromMethod(baseObject.getNameOfTheMainIDFieldOfTheClass(), baseObject);
            }
        }

        builder.append(" WHERE ");
        builder.append(baseObject.getNameOfTheMainIDFieldOfTheClass());
        builder.append(" = ");
        builder.append(object);
        builder.append(" ");
        builder.append(baseObject.getExtraWhereForSelectQuery());

        return builder.toString();
    }

    private static Object getValueFromMethod(String fieldName, BaseObject baseObject) {
        Object object = null;

        if (baseObject != null) {
            // Field values come from the object's own getValueFromObjectWithFieldName, not from
            // reflection on the Field objects; a null object yields null.
            object = baseObject.getValueFromObjectWithFieldName(fieldName);
        }

        return object;
    }

    /**
     * Joins the ids into a comma list for the NOT IN clause, for example [3,7,12] becomes "3,7,12"
     * and an empty array becomes "".
     */
    private static String getValideIds(JSONArray valideIdsJSONArray) {

        StringBuilder valideIdsBuilder = new StringBuilder(1024);

        int valideIdsSize = valideIdsJSONArray.length();

        for (int i = 0; i < valideIdsSize; i++) {
            if (valideIdsBuilder.length() > 0) {
                valideIdsBuilder.append(",");
            }
            valideIdsBuilder.append(JSON.getIntFromJSONArray(valideIdsJSONArray, i));
        }

        return valideIdsBuilder.toString();
    }

    /**
     * Same ids as a list, used for the per-entry membership check in getTeVerwijderenIndexen.
     */
    private static ArrayList<Integer> getValideIdsArrayList(JSONArray valideIdsJSONArray) {
        ArrayList<Integer> valideIds = new ArrayList<Integer>();

        int valideIdsSize = valideIdsJSONArray.length();

        for (int i = 0; i < valideIdsSize; i++) {
            valideIds.add(JSON.getIntFromJSONArray(valideIdsJSONArray, i));
        }

        return valideIds;
    }

    private void loopFields(Field[] fields, StringBuilder stringBuilder, String uniekVeldnaam) {
        for (Field field : fields) {
            // Skips fields whose name does not start with a letter, and static, native or
            // transient ones; marking a field transient is how it stays out of the table.
            if (Character.isLetter(field.getName().charAt(0))) {
                int modifiers = field.getModifiers();

                if (!Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers) && !Modifier.isTransient(modifiers)) {
                    stringBuilder.append(addFieldToQuery(field, uniekVeldnaam));
                }
            }
        }
    }

    /**
     * Applies the same filter as loopFields so INSERT columns match the table; typeMethod
     * "veldnaam" appends names, "veldwaarde" appends values, and any other string appends nothing.
     */
    private static void loopFieldsForToevoegQuery(Field[] fields, String typeMethod, StringBuilder stringBuilder, BaseObject object) {
        for (Field field : fields) {
            if (Character.isLetter(field.getName().charAt(0))) {
                int modifiers = field.getModifiers();

                if (!Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers) && !Modifier.isTransient(modifiers)) {
                    switch (typeMethod) {
                        case "veldnaam":
                            stringBuilder.append(addFieldNameToToevoegQuery(field));
                            break;
                        case "veldwaarde":
                            stringBuilder.append(addFieldValueToToevoegQuery(field, object));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same filter again, so the SET list covers exactly the columns the table was built with.
     */
    private static void loopFieldsForUpdateQuery(Field[] fields, StringBuilder stringBuilder, BaseObject baseObject) {
        for (Field field : fields) {
            if (Character.isLetter(field.getName().charAt(0))) {
                int modifiers = field.getModifiers();

                if (!Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers) && !Modifier.isTransient(modifiers)) {
                    stringBuilder.append(addFieldToUpdateQuery(field, baseObject));
                }
            }
        }
    }

    /**
     * Synchronized on the class and guarded by the thread null check, so at most one worker
     * exists; thread returns to null only through the worker's cleanUp, after which the next
     * enqueue starts a fresh worker. Callers hold syncObject here, giving a fixed lock order of
     * syncObject then the class.
     */
    private static synchronized void startRunnable() {
        if (thread == null)
        {
            runnable = new DatabaseRunnable();
            thread = new Thread(runnable, "DatabaseRunnable");
            thread.start();
        }
    }
    //endregion

    private static class DatabaseRunnable implements Runnable {
        /**
         * Cleared by setAllowedToRun(false); the outer loop then ends after the current drain and
         * any pending wait.
         */
        private boolean isAllowedToRun = true;

        public DatabaseRunnable() {
        }

        @Override
        public void run() {
            String query;
            Cursor cursor;

            // Marks the database as in use for the worker's whole lifetime; cleared only when the
            // loop exits.
            BaseModel.setDatabaseStillNeeded(true);

            while (isAllowedToRun) {
                if (queryQueue != null) {
                    if (queryQueue.size() > 0) {
                        // Each non-empty drain is one transaction, which also takes in statements
                        // added while draining; the commit happens only after the queue reads
                        // empty.
                        BaseModel.beginTransaction();

                        while (queryQueue.size() > 0) {
                            //zorg dat je een lock krijgt op de queue voor EEN aktie
                            synchronized (syncObject) {
                                // Only this worker removes entries, so the entry counted by the
                                // size check is still there when it is removed.
                                query = queryQueue.remove(0);
                            }

                            // Null or empty entries are skipped, such as the empty string
                            // addOrUpdateWithObjectInDatabasePrivate returns for a null object.
                            if (query != null && !query.isEmpty()) {
                                BaseModel.logQuery(query);
                                cursor = BaseModel.executeQuery(query);

                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }

                        BaseModel.setTransactionSuccessful();
                        BaseModel.endTransaction();
                    }

                    // The worker sleeps only when the queue is empty and it may still run;
                    // addQueryToQueryQueue or setAllowedToRun wakes it.
                    // The check is made under the lock, so an add or stop between it and the wait
                    // still wakes the worker.
                    synchronized (syncObject) {
                        if (queryQueue.size() == 0 && isAllowedToRun) {
                            try {
                                syncObject.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A queue set to null ends the loop instead of waiting on it.
                    isAllowedToRun = false;
                }
            }
            BaseModel.setDatabaseStillNeeded(false);
            // Resets the shared state so the next enqueue either is ignored (no queue) or, after a
            // new construction, starts a new worker.
            cleanUp();
        }

        /**
         * The notify wakes a waiting worker so it rechecks the flag; setting true on a worker that
         * is not waiting changes only the flag.
         */
        public void setAllowedToRun(boolean allowedToRun) {
            isAllowedToRun = allowedToRun;

            if (queryQueue != null) {
                synchronized (syncObject) {
                    syncObject.notify();
                }
            }

        }

        private void cleanUp() {
            // With the queue gone, addQueryToQueryQueue and executeQueryWithObjectInDatabase
            // ignore input until the constructor creates a new queue; clearing thread lets
            // startRunnable create a new worker.
            queryQueue = null;
            thread = null;
            runnable = null;
        }
    }
}
