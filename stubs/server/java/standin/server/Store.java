/*
 * Stand-in for the app's backend server, for tests and local runs (not production code).
 * Store: the in-memory state (tables of JSON objects, stored files, push outboxes), seeded from
 * stubs/server/seed.json. Keys that start with "_" are server-side only and never sent.
 */
package standin.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** One stored upload: the bytes and the epoch of the version. */
    static final class StoredFile {
        final byte[] data;
        final int epoch;
        final String extension;

        StoredFile(byte[] data, int epoch, String extension) {
            this.data = data;
            this.epoch = epoch;
            this.extension = extension;
        }
    }

    /** Table names (also the names for StandInServer.list). */
    static final String[] TABLES = {"scholen", "users", "groepen_niveaus", "groepen", "accounts", "pushinstellingen",
            "teksten", "berichten", "media", "bestanden", "gesprekken", "chatberichten", "deelnemers", "devices",
            "clients", "pushberichten", "wachtwoordmails"};

    private final Map<String, LinkedHashMap<Integer, JSONObject>> tables = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private int lastEpoch;

    Store() {
        for (String t : TABLES) tables.put(t, new LinkedHashMap<>());
    }

    // ----------------------------------------------------------------- seed

    /** Loads the seed file: each top-level array is a table, "school" is the single school. */
    static Store load(File seedFile) {
        Store store = new Store();
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
            int epoch = store.nextEpoch(); // all seed rows share one stamp
            store.insert("scholen", seed.getJSONObject("school"), epoch);
            Iterator<String> keys = seed.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (seed.get(key) instanceof JSONArray) {
                    if (!store.tables.containsKey(key)) throw new IllegalStateException("unknown table in seed: " + key);
                    JSONArray rows = seed.getJSONArray(key);
                    for (int i = 0; i < rows.length(); i++) store.insert(key, rows.getJSONObject(i), epoch);
                }
            }
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + seedFile + ": " + e, e);
        }
    }

    // ----------------------------------------------------------------- tables

    JSONObject school() {
        return table("scholen").values().iterator().next();
    }

    LinkedHashMap<Integer, JSONObject> table(String name) {
        LinkedHashMap<Integer, JSONObject> t = tables.get(name);
        if (t == null) throw new IllegalArgumentException("unknown entity: " + name);
        return t;
    }

    JSONObject get(String table, int id) {
        return table(table).get(id);
    }

    /** Rows of a table where key equals value (compared as strings). */
    List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : table(table).values()) {
            if (row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value))) result.add(row);
        }
        return result;
    }

    /** Adds a row; gives it a new veldid when it has none (or 0) and a fresh epoch. */
    JSONObject insert(String table, JSONObject row) {
        return insert(table, row, nextEpoch());
    }

    private JSONObject insert(String table, JSONObject row, int epoch) {
        int id = row.optInt("veldid", 0);
        if (id == 0) {
            id = nextId(table);
            put(row, "veldid", id);
        }
        lastIds.merge(table, id, Math::max);
        put(row, "epoch", epoch);
        table(table).put(id, row);
        return row;
    }

    JSONObject remove(String table, int id) {
        return table(table).remove(id);
    }

    /** Raises the row's epoch: every change gets a stamp higher than any before. */
    int touch(JSONObject row) {
        int epoch = nextEpoch();
        put(row, "epoch", epoch);
        return epoch;
    }

    int nextEpoch() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        lastEpoch = Math.max(lastEpoch + 1, now);
        return lastEpoch;
    }

    private int nextId(String table) {
        int last = Math.max(lastIds.getOrDefault(table, 0), 0);
        return last + 1;
    }

    /** Deep copy of all rows, for read-only use by tests. */
    List<JSONObject> copyOf(String table) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : table(table).values()) result.add(copy(row));
        return result;
    }

    // ----------------------------------------------------------------- files

    static String fileKey(String map, String name) {
        return (map == null ? "" : map) + "/" + (name == null ? "" : name);
    }

    void putFile(String map, String name, byte[] data, int epoch, String extension) {
        files.put(fileKey(map, name), new StoredFile(data, epoch, extension));
    }

    StoredFile file(String map, String name) {
        return files.get(fileKey(map, name));
    }

    void removeFile(String map, String name) {
        if (name != null && !name.isEmpty()) files.remove(fileKey(map, name));
    }

    // ----------------------------------------------------------------- outbox

    void queue(String token, Map<String, String> message) {
        outbox.computeIfAbsent(token, k -> new ArrayList<>()).add(message);
    }

    List<Map<String, String>> take(String token) {
        List<Map<String, String>> messages = outbox.remove(token);
        return messages == null ? new ArrayList<>() : messages;
    }

    int pending(String token) {
        List<Map<String, String>> messages = outbox.get(token);
        return messages == null ? 0 : messages.size();
    }

    // ----------------------------------------------------------------- helpers

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSONObject.put without the checked exception of the Android org.json. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy of row with only the given keys (missing ones left out). */
    static JSONObject pick(JSONObject row, String... keys) {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            if (row.has(key)) put(result, key, row.opt(key));
        }
        return result;
    }

    static String sha1Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder(40);
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
