/*
 * Stand-in for the app's backend server, for tests and local runs (not production code).
 * Actions: what every action of the app's envelope does to the state, and what it answers.
 * Each call gives a status ("ok" or a NOTIFICATION_* string) and one result object; scoping keys
 * (kindid, gesprek_id) are in the result on failures too.
 */
package standin.server;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Actions {

    static final String OK = "ok";
    static final String NOK = "nok";
    static final String LEEG = "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
    static final String NIET_GEVONDEN = "NOTIFICATION_OBJECT_NIET_GEVONDEN";
    static final String GESPREK_NIET_GEVONDEN = "NOTIFICATION_GESPREK_NIET_GEVONDEN";
    static final String GESPREK_AFGESLOTEN = "NOTIFICATION_GESPREK_AFGESLOTEN";
    static final String MUTED = "NOTIFICATION_DEELNEMER_MUTED";
    static final String GEEN_DEELNEMER = "NOTIFICATION_GEEN_DEELNEMER_GESPREK";
    static final String GEEN_BEHEERDER = "NOTIFICATION_GEEN_BEHEERDER_VAN_GROEP";

    static final String BLOG = "blog_berichten", PUSH = "blog_push_versturen", CHAT = "blog_chat";
    static final String DOCENT = "Docent", DEELNEMER = "Deelnemer";
    static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");

    /** Actions that need no access token. */
    static final Set<String> PUBLIC = new LinkedHashSet<>(Arrays.asList("OAUTH_GET_CREDENTIALS", "OAUTH_LOGIN",
            "OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN", "OAUTH_FORGOTTEN_PASSWORD", "GET_APP_TEKSTEN", "GET_FRONTOFFICE_URL"));
    static final Set<String> DOWNLOADS = new LinkedHashSet<>(Arrays.asList("GET_AFBEELDING_PHPIMG", "GET_CHAT_GESPREK_BERICHT_BESTAND"));

    // Keys sent per data class: exactly the Java field names of the app's data classes.
    private static final String[] BASE = {"veldid", "kindid", "epoch"};
    static final String[] TEKST = fields("titel", "tekst");
    static final String[] BEHEERDER = fields("naam", "groepen", "groepsniveau_aantal", "groepen_algemeen", "groepen_blog", "groepen_chat");
    static final String[] PUSHINSTELLING = fields("actief", "dag_nummer", "vanaf_tijdstip", "tot_tijdstip");
    static final String[] GROEP = fields("groepsniveau_1", "groepsniveau_2", "groepsniveau_3", "naam", "volgorde", "scholen_algemene_groepenid");
    static final String[] NIVEAU = fields("naam", "niveau", "relatieid", "volgorde");
    static final String[] BERICHT = fields("artikel", "dagdeel", "later_versturen", "datum", "groepen", "scholen_blog_berichtenid",
            "status", "tijdstip", "titel", "verstuur_push_met_geluid", "pushverstuurd");
    static final String[] MEDIA = fields("afbeelding", "afbeeldingepoch", "afbeeldingmap", "soort", "titel", "videourl", "volgorde");
    static final String[] BESTAND = fields("bestand", "bestandepoch", "bestand_map", "bestand_naam", "bestand_extensie", "bestand_type",
            "bestand_grootte", "titel", "volgorde");
    static final String[] GESPREK = fields("afgesloten", "aangemaakt_door_id", "aangemaakt_door_naam", "aangemaakt_door_soort",
            "aangemaakt_epoch", "afgesloten_epoch", "bewaard_blijven_tot_epoch", "groep_id", "hoogste_doorloopnummer",
            "laatste_bericht", "laatste_bericht_door", "laatste_bericht_epoch", "onderwerp", "soort", "sub_selectie");
    static final String[] CHATBERICHT = fields("aangemaakt_epoch", "bericht", "bestand", "bestand_extensie", "bestand_grootte",
            "bestand_map", "bestand_naam", "bestand_type", "doorloopnummer", "verstuurd_door_id", "verstuurd_door_naam",
            "verstuurd_door_soort", "verwijderd", "app_id");
    static final String[] DEELNEMER_VELDEN = fields("actief", "deelnemer_id", "deelnemer_soort", "hoogste_doorloopnummer_gezien",
            "muted", "naam", "vanaf_bericht_id");
    static final String[] ACCOUNT = {"veldid", "naam", "voornaam", "tussenvoegsel", "achternaam"};

    /** While true, downloads arrive damaged: one byte changed, the checksum still that of the stored file. */
    volatile boolean damageDownloads;

    /** Status plus result object of one call. */
    static final class Reply {
        final String status;
        final JSONObject data;

        Reply(String status, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }

    /** The caller of one request. */
    static final class Caller {
        final JSONObject envelope;
        final OAuth.Session session;
        final JSONObject user;

        Caller(JSONObject envelope, OAuth.Session session, JSONObject user) {
            this.envelope = envelope;
            this.session = session;
            this.user = user;
        }
    }

    private final Store store;
    private final OAuth oauth;

    Actions(Store store, OAuth oauth) {
        this.store = store;
        this.oauth = oauth;
    }

    // =================================================================== dispatch

    Reply run(String action, JSONObject p, Caller c) {
        byte[] upload = null;
        if (p.has("uploadData") && !str(p, "uploadData").isEmpty()) {
            upload = Base64.getMimeDecoder().decode(str(p, "uploadData"));
            if (!Store.sha1Hex(upload).equalsIgnoreCase(str(p, "uploadDataChecksum"))) {
                return uploadRejected(action, p);
            }
        }
        switch (action) {
            case "OAUTH_GET_CREDENTIALS": return credentials(p);
            case "OAUTH_LOGIN": return login(p, c);
            case "OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN": return refresh(p, c);
            case "OAUTH_FORGOTTEN_PASSWORD": return forgottenPassword(p);
            case "OAUTH_LOGOUT": return logout(p, c);
            case "UPDATE_PUSH": return updatePush(p, c);
            case "GET_FRONTOFFICE_URL": return frontoffice(c);
            case "GET_APP_TEKSTEN": return appTeksten(p);
            case "GEBRUIKER_GET_INFO": return gebruikerInfo(p, c);
            case "CREATE_OR_UPDATE_PUSH_INSTELLING": return pushInstelling(p, c);
            case "GROEPEN_GET": return schoolList("groepen", "groepen", GROEP, p);
            case "GET_GROEPEN_NIVEAUS": return schoolList("groepen_niveaus", "groepen_niveaus", NIVEAU, p);
            case "BERICHTEN_GET": return berichtenGet(p);
            case "BERICHTEN_BERICHT_OPSLAAN": return berichtOpslaan(p, c);
            case "BERICHTEN_DELETE": return berichtDelete(p, c);
            case "BERICHTEN_MEDIA_GET": return childList("media", "mediaitems", MEDIA, p);
            case "BERICHTEN_MEDIA_OPSLAAN": return mediaOpslaan(p, c, upload);
            case "BERICHTEN_MEDIA_DELETE": return childDelete("media", p, c);
            case "BERICHTEN_BESTANDEN_GET": return childList("bestanden", "bestanden", BESTAND, p);
            case "BERICHTEN_BESTANDEN_OPSLAAN": return bestandOpslaan(p, c, upload);
            case "BERICHTEN_BESTANDEN_DELETE": return childDelete("bestanden", p, c);
            case "PUSH_SEND": return pushSend(p, c);
            case "GET_CHAT_GESPREKKEN": return gesprekkenGet(p, c);
            case "GET_SCHOLEN_ACCOUNTS_VOOR_GROEPEN": return accountsVoorGroepen(p, c);
            case "CREATE_CHAT_GESPREK": return gesprekCreate(p, c, upload);
            case "UPDATE_CHAT_GESPREK": return gesprekUpdate(p, c);
            case "DELETE_CHAT_GESPREK": return gesprekDelete(p, c);
            case "UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN": return gezien(p, c);
            case "GET_CHAT_GESPREK_BERICHTEN": return chatBerichtenGet(p, c);
            case "CREATE_CHAT_GESPREK_BERICHT": return chatBerichtCreate(p, c, upload);
            case "DELETE_CHAT_GESPREK_BERICHT": return chatBerichtDelete(p, c);
            case "GET_CHAT_GESPREK_DEELNEMERS": return deelnemersGet(p, c);
            case "DELETE_CHAT_GESPREK_DEELNEMER": return deelnemerChange(p, c, true);
            case "UPDATE_CHAT_GESPREK_DEELNEMER_MUTE": return deelnemerChange(p, c, false);
            default: return new Reply(NOK, new JSONObject());
        }
    }

    /** A failed checksum: the scoping keys of the action are echoed so the app sees the failure. */
    private Reply uploadRejected(String action, JSONObject p) {
        JSONObject r = new JSONObject();
        if (action.startsWith("BERICHTEN_")) {
            put(r, "kindid", num(p, "kindid"));
            put(r, "appid", str(p, "appid"));
        } else if (action.equals("CREATE_CHAT_GESPREK")) {
            put(r, "kindid", schoolId());
        } else {
            put(r, "gesprek_id", num(p, "gesprek_id"));
        }
        return new Reply(NOK, r);
    }

    // =================================================================== OAuth and account

    private Reply credentials(JSONObject p) {
        String deviceId = str(p, "deviceid");
        if (deviceId.isEmpty()) return new Reply(LEEG, new JSONObject());
        JSONObject client = oauth.clientFor(store, deviceId);
        return new Reply(OK, Store.pick(client, "clientid", "clientsecret"));
    }

    private Reply login(JSONObject p, Caller c) {
        String email = str(p, "email").trim();
        String wachtwoord = str(p, "wachtwoord");
        if (email.isEmpty() || wachtwoord.isEmpty()) return new Reply(LEEG, new JSONObject());
        JSONObject user = userByEmail(email);
        if (user == null || !user.optString("wachtwoord").equals(wachtwoord) || !oauth.clientAccepted(store, c.envelope)) {
            return new Reply(NOK, new JSONObject());
        }
        OAuth.Session session = oauth.login(user, c.envelope.optString("clientid", ""));
        String deviceId = str(p, "deviceid");
        if (!deviceId.isEmpty()) registerDevice(user.optInt("veldid"), deviceId, str(p, "devicetype"), "j");
        JSONObject r = new JSONObject();
        put(r, "oauth", oauth.tokenObject(session));
        put(r, "userobject", beheerderView(user));
        return new Reply(OK, r);
    }

    private Reply refresh(JSONObject p, Caller c) {
        OAuth.Session old = oauth.sessionForRefreshToken(str(p, "refreshtoken"));
        if (old == null || !oauth.clientAccepted(store, c.envelope)) return new Reply(NOK, new JSONObject());
        OAuth.Session session = oauth.refresh(str(p, "refreshtoken"), store.get("users", old.userId));
        if (session == null) return new Reply(NOK, new JSONObject());
        JSONObject r = new JSONObject();
        put(r, "oauth", oauth.tokenObject(session));
        return new Reply(OK, r);
    }

    private Reply forgottenPassword(JSONObject p) {
        String email = str(p, "email").trim();
        if (email.isEmpty()) return new Reply(LEEG, new JSONObject());
        JSONObject user = userByEmail(email);
        if (user == null) return new Reply(NIET_GEVONDEN, new JSONObject());
        JSONObject mail = new JSONObject();
        put(mail, "email", user.optString("email"));
        put(mail, "user_id", user.optInt("veldid"));
        put(mail, "code", Integer.toHexString(new java.util.Random().nextInt()));
        store.insert("wachtwoordmails", mail);
        return new Reply(OK, new JSONObject());
    }

    private Reply logout(JSONObject p, Caller c) {
        String deviceId = str(p, "deviceID");
        if (!deviceId.isEmpty()) registerDevice(c.session.userId, deviceId, str(p, "os"), "n");
        oauth.revoke(c.session);
        return new Reply(OK, new JSONObject());
    }

    private Reply updatePush(JSONObject p, Caller c) {
        String deviceId = str(p, "deviceID");
        if (deviceId.isEmpty()) return new Reply(LEEG, new JSONObject());
        String actief = str(p, "actief").equals("n") ? "n" : "j";
        registerDevice(c.session.userId, deviceId, str(p, "os"), actief);
        return new Reply(OK, new JSONObject());
    }

    private Reply frontoffice(Caller c) {
        String url = store.school().optString("frontoffice_url");
        if (c.session != null) url += (url.contains("?") ? "&" : "?") + "gebruiker=" + c.session.userId;
        JSONObject r = new JSONObject();
        put(r, "frontoffice_url", url);
        return new Reply(OK, r);
    }

    private Reply appTeksten(JSONObject p) {
        JSONObject r = new JSONObject();
        changedSince(r, "teksten", store.table("teksten").values(), TEKST, p);
        return new Reply(OK, r);
    }

    private Reply gebruikerInfo(JSONObject p, Caller c) {
        JSONObject gebruiker = beheerderView(c.user);
        changedSince(gebruiker, "push_instellingen", store.where("pushinstellingen", "kindid", c.session.userId), PUSHINSTELLING, p);
        JSONObject r = new JSONObject();
        put(r, "gebruiker", gebruiker);
        return new Reply(OK, r);
    }

    private Reply pushInstelling(JSONObject p, Caller c) {
        int veldid = num(p, "veldid");
        JSONObject r = new JSONObject();
        put(r, "veldid", veldid);
        if (p.has("appid")) put(r, "appid", str(p, "appid"));
        String actief = str(p, "actief");
        int vanaf = num(p, "vanaf_tijdstip"), tot = num(p, "tot_tijdstip"), dag = num(p, "dag_nummer");
        if (actief.isEmpty() || dag == 0) return new Reply(LEEG, r);
        if (dag < 1 || dag > 7 || vanaf < 0 || vanaf > 1439 || tot < 0 || tot > 1439 || !(actief.equals("j") || actief.equals("n"))) {
            return new Reply(NOK, r);
        }
        JSONObject instelling;
        if (veldid > 0) {
            instelling = store.get("pushinstellingen", veldid);
            if (instelling == null || instelling.optInt("kindid") != c.session.userId) return new Reply(NIET_GEVONDEN, r);
        } else {
            instelling = new JSONObject();
            put(instelling, "kindid", c.session.userId);
        }
        put(instelling, "actief", actief);
        put(instelling, "vanaf_tijdstip", vanaf);
        put(instelling, "tot_tijdstip", tot);
        put(instelling, "dag_nummer", dag);
        if (veldid > 0) store.touch(instelling); else store.insert("pushinstellingen", instelling);
        JSONObject out = Store.pick(instelling, PUSHINSTELLING);
        if (p.has("appid")) put(out, "appid", str(p, "appid"));
        return new Reply(OK, out);
    }

    // =================================================================== groups

    private Reply schoolList(String table, String key, String[] fields, JSONObject p) {
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        changedSince(r, key, store.where(table, "kindid", schoolId()), fields, p);
        return new Reply(OK, r);
    }

    /** Puts under key the rows changed since the caller's epoch, as these fields, and under valideids the ids of all rows. */
    private static void changedSince(JSONObject r, String key, Iterable<JSONObject> rows, String[] fields, JSONObject p) {
        int epoch = num(p, "epoch");
        JSONArray list = new JSONArray();
        JSONArray ids = new JSONArray();
        for (JSONObject row : rows) {
            ids.put(row.optInt("veldid"));
            if (row.optInt("epoch") > epoch) list.put(Store.pick(row, fields));
        }
        put(r, key, list);
        put(r, "valideids", ids);
    }

    // =================================================================== posts, media, files

    private Reply berichtenGet(JSONObject p) {
        int epoch = num(p, "epoch");
        JSONArray list = new JSONArray();
        JSONArray ids = new JSONArray();
        for (JSONObject bericht : store.where("berichten", "kindid", schoolId())) {
            ids.put(bericht.optInt("veldid"));
            if (bericht.optInt("epoch") > epoch) {
                JSONObject view = Store.pick(bericht, BERICHT);
                JSONObject hoofdfoto = hoofdfoto(bericht.optInt("veldid"));
                if (hoofdfoto != null) put(view, "mediaitem", Store.pick(hoofdfoto, MEDIA));
                list.put(view);
            }
        }
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        put(r, "berichten", list);
        put(r, "valideids", ids);
        return new Reply(OK, r);
    }

    private Reply berichtOpslaan(JSONObject p, Caller c) {
        int veldid = num(p, "veldid");
        String appid = str(p, "appid");
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        put(r, "appid", appid);
        put(r, "veldid", veldid);
        String groep = str(p, "groep");
        if (str(p, "titel").trim().isEmpty() || groep.isEmpty() || str(p, "datum").isEmpty()) return new Reply(LEEG, r);
        if (!managesAll(c.user, BLOG, groep.split(","))) return new Reply(GEEN_BEHEERDER, r);
        JSONObject bericht = null;
        if (veldid > 0) {
            bericht = store.get("berichten", veldid);
            if (bericht == null || bericht.optInt("kindid") != schoolId()) return new Reply(NIET_GEVONDEN, r);
        } else if (!appid.isEmpty()) {
            for (JSONObject b : store.where("berichten", "_appid", appid)) bericht = b;
        }
        boolean nieuw = bericht == null;
        if (nieuw) {
            bericht = new JSONObject();
            put(bericht, "kindid", schoolId());
            put(bericht, "pushverstuurd", "");
            put(bericht, "_appid", appid);
            put(bericht, "_auteur_id", c.session.userId);
        }
        put(bericht, "groepen", groep);
        for (String key : new String[]{"status", "datum", "titel", "artikel", "dagdeel", "later_versturen"}) {
            put(bericht, key, str(p, key));
        }
        put(bericht, "tijdstip", num(p, "tijdstip"));
        put(bericht, "verstuur_push_met_geluid", str(p, "pushgeluid"));
        put(bericht, "_pushversturen", str(p, "pushversturen").equals("j") ? "j" : "");
        if (nieuw) {
            store.insert("berichten", bericht);
            put(bericht, "scholen_blog_berichtenid", String.valueOf(bericht.optInt("veldid")));
        } else {
            store.touch(bericht);
        }
        sendDuePostPushes();
        put(r, "veldid", bericht.optInt("veldid"));
        return new Reply(OK, r);
    }

    private Reply berichtDelete(JSONObject p, Caller c) {
        int veldid = num(p, "veldid");
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        put(r, "veldid", veldid);
        JSONObject bericht = store.get("berichten", veldid);
        if (bericht == null || bericht.optInt("kindid") != schoolId()) return new Reply(NIET_GEVONDEN, r);
        if (!managesAll(c.user, BLOG, bericht.optString("groepen").split(","))) return new Reply(GEEN_BEHEERDER, r);
        for (String child : new String[]{"media", "bestanden"}) {
            for (JSONObject item : store.where(child, "kindid", veldid)) removeChild(child, item);
        }
        store.remove("berichten", veldid);
        return new Reply(OK, r);
    }

    private Reply childList(String table, String key, String[] fields, JSONObject p) {
        int kindid = num(p, "kindid");
        JSONObject r = new JSONObject();
        put(r, "kindid", kindid);
        JSONObject bericht = store.get("berichten", kindid);
        if (bericht == null || bericht.optInt("kindid") != schoolId()) return new Reply(NIET_GEVONDEN, r);
        changedSince(r, key, store.where(table, "kindid", kindid), fields, p);
        return new Reply(OK, r);
    }

    /** Common start of the two child saves: the item to change (new, by veldid, or by appid). */
    private JSONObject childFor(String table, JSONObject p, JSONObject r) {
        int veldid = num(p, "veldid");
        String appid = str(p, "appid");
        if (veldid > 0) {
            JSONObject item = store.get(table, veldid);
            return item != null && item.optInt("kindid") == num(p, "kindid") ? item : null;
        }
        if (!appid.isEmpty()) {
            for (JSONObject item : store.where(table, "_appid", appid)) {
                if (item.optInt("kindid") == num(p, "kindid")) return item;
            }
        }
        JSONObject item = new JSONObject();
        put(item, "veldid", 0);
        put(item, "kindid", num(p, "kindid"));
        put(item, "_appid", appid);
        return item;
    }

    private Reply mediaOpslaan(JSONObject p, Caller c, byte[] upload) {
        int kindid = num(p, "kindid");
        JSONObject r = childReply(p);
        JSONObject bericht = store.get("berichten", kindid);
        if (bericht == null || bericht.optInt("kindid") != schoolId()) return new Reply(NIET_GEVONDEN, r);
        if (!managesAll(c.user, BLOG, bericht.optString("groepen").split(","))) return new Reply(GEEN_BEHEERDER, r);
        String soort = str(p, "soort");
        if (soort.isEmpty() || (soort.equals("Video") && str(p, "videourl").trim().isEmpty())) return new Reply(LEEG, r);
        JSONObject item = childFor("media", p, r);
        if (item == null) return new Reply(NIET_GEVONDEN, r);
        boolean nieuw = item.optInt("veldid") == 0;
        if (nieuw && soort.equals("Foto") && upload == null) return new Reply(LEEG, r);
        put(item, "volgorde", num(p, "volgorde"));
        put(item, "titel", str(p, "titel"));
        put(item, "soort", soort);
        put(item, "videourl", str(p, "videourl"));
        if (nieuw) {
            put(item, "afbeelding", "");
            put(item, "afbeeldingmap", "");
            put(item, "afbeeldingepoch", 0);
            store.insert("media", item);
        }
        if (str(p, "afbeeldingverwijderen").equals("j") || upload != null) {
            store.removeFile(item.optString("afbeeldingmap"), item.optString("afbeelding"));
            put(item, "afbeelding", "");
            put(item, "afbeeldingepoch", store.nextEpoch());
        }
        if (upload != null) {
            int fileEpoch = item.optInt("afbeeldingepoch");
            String map = "berichten/" + kindid;
            String name = "media_" + item.optInt("veldid") + "_" + fileEpoch + ".jpg";
            store.putFile(map, name, upload, fileEpoch, "jpg");
            put(item, "afbeeldingmap", map);
            put(item, "afbeelding", name);
        }
        if (!nieuw) store.touch(item);
        store.touch(bericht); // the post's main photo may have changed
        put(r, "veldid", item.optInt("veldid"));
        put(r, "afbeelding", item.optString("afbeelding"));
        put(r, "afbeeldingepoch", item.optInt("afbeeldingepoch"));
        return new Reply(OK, r);
    }

    private Reply bestandOpslaan(JSONObject p, Caller c, byte[] upload) {
        int kindid = num(p, "kindid");
        JSONObject r = childReply(p);
        JSONObject bericht = store.get("berichten", kindid);
        if (bericht == null || bericht.optInt("kindid") != schoolId()) return new Reply(NIET_GEVONDEN, r);
        if (!managesAll(c.user, BLOG, bericht.optString("groepen").split(","))) return new Reply(GEEN_BEHEERDER, r);
        if (str(p, "bestand_type").isEmpty() || str(p, "bestand_naam").isEmpty()) return new Reply(LEEG, r);
        JSONObject item = childFor("bestanden", p, r);
        if (item == null) return new Reply(NIET_GEVONDEN, r);
        boolean nieuw = item.optInt("veldid") == 0;
        if (nieuw && upload == null) return new Reply(LEEG, r);
        for (String key : new String[]{"titel", "bestand_type", "bestand_naam", "bestand_extensie"}) put(item, key, str(p, key));
        put(item, "volgorde", num(p, "volgorde"));
        if (nieuw) {
            put(item, "bestand", "");
            put(item, "bestand_map", "");
            put(item, "bestandepoch", 0);
            put(item, "bestand_grootte", 0);
            store.insert("bestanden", item);
        }
        if (str(p, "bestandverwijderen").equals("j") || upload != null) {
            store.removeFile(item.optString("bestand_map"), item.optString("bestand"));
            put(item, "bestand", "");
            put(item, "bestand_grootte", 0);
            put(item, "bestandepoch", store.nextEpoch());
        }
        if (upload != null) {
            int fileEpoch = item.optInt("bestandepoch");
            String extension = str(p, "bestand_extensie").replace(".", "");
            String map = "berichten/" + kindid;
            String name = "bestand_" + item.optInt("veldid") + "_" + fileEpoch + (extension.isEmpty() ? "" : "." + extension);
            store.putFile(map, name, upload, fileEpoch, extension);
            put(item, "bestand_map", map);
            put(item, "bestand", name);
            put(item, "bestand_grootte", upload.length);
        }
        if (!nieuw) store.touch(item);
        put(r, "veldid", item.optInt("veldid"));
        put(r, "bestand", item.optString("bestand"));
        put(r, "bestandepoch", item.optInt("bestandepoch"));
        return new Reply(OK, r);
    }

    private Reply childDelete(String table, JSONObject p, Caller c) {
        int kindid = num(p, "kindid");
        int veldid = num(p, "veldid");
        JSONObject r = new JSONObject();
        put(r, "kindid", kindid);
        put(r, "veldid", veldid);
        JSONObject item = store.get(table, veldid);
        JSONObject bericht = store.get("berichten", kindid);
        if (item == null || bericht == null || item.optInt("kindid") != kindid) return new Reply(NIET_GEVONDEN, r);
        if (!managesAll(c.user, BLOG, bericht.optString("groepen").split(","))) return new Reply(GEEN_BEHEERDER, r);
        removeChild(table, item);
        store.touch(bericht);
        return new Reply(OK, r);
    }

    private void removeChild(String table, JSONObject item) {
        if (table.equals("media")) store.removeFile(item.optString("afbeeldingmap"), item.optString("afbeelding"));
        else store.removeFile(item.optString("bestand_map"), item.optString("bestand"));
        store.remove(table, item.optInt("veldid"));
    }

    private JSONObject childReply(JSONObject p) {
        JSONObject r = new JSONObject();
        put(r, "kindid", num(p, "kindid"));
        put(r, "appid", str(p, "appid"));
        put(r, "veldid", num(p, "veldid"));
        return r;
    }

    private JSONObject hoofdfoto(int berichtId) {
        for (JSONObject item : store.where("media", "kindid", berichtId)) {
            if (item.optInt("volgorde") == -1) return item;
        }
        return null;
    }

    /** Sends the push of every post that asked for one and is due (now, or its planned time). */
    void sendDuePostPushes() {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        for (JSONObject bericht : new ArrayList<>(store.table("berichten").values())) {
            if (!bericht.optString("_pushversturen").equals("j") || bericht.optString("pushverstuurd").equals("j")) continue;
            boolean later = bericht.optString("later_versturen").equals("j");
            if (later) {
                ZonedDateTime due = plannedTime(bericht);
                if (due == null || due.isAfter(now)) continue;
            } else if (!bericht.optString("status").isEmpty() && !bericht.optString("status").equals("op_internet")) {
                continue; // a concept is not announced
            }
            put(bericht, "pushverstuurd", "j");
            store.touch(bericht);
            Set<String> groepen = new LinkedHashSet<>(Arrays.asList(bericht.optString("groepen").split(",")));
            JSONObject extra = extraData(BLOG, bericht.optInt("veldid"));
            String sound = isYes(bericht.optString("verstuur_push_met_geluid")) ? "push.wav" : "";
            pushToGroups(groepen, BLOG, bericht.optString("titel"), sound, extra, bericht.optInt("_auteur_id"));
        }
    }

    private static ZonedDateTime plannedTime(JSONObject bericht) {
        try {
            int minuten = bericht.optInt("tijdstip");
            LocalDateTime at = LocalDate.parse(bericht.optString("datum")).atStartOfDay().plusMinutes(minuten);
            return at.atZone(ZONE);
        } catch (Exception e) {
            return null;
        }
    }

    // =================================================================== push message to groups

    private Reply pushSend(JSONObject p, Caller c) {
        String bericht = str(p, "bericht").trim();
        String groep = str(p, "groep");
        if (bericht.isEmpty() || groep.isEmpty()) return new Reply(LEEG, new JSONObject());
        String[] groepen = groep.split(",");
        if (!managesAll(c.user, PUSH, groepen)) return new Reply(GEEN_BEHEERDER, new JSONObject());
        int ontvangers = pushToGroups(new LinkedHashSet<>(Arrays.asList(groepen)), PUSH, bericht, "push.wav",
                extraData(PUSH, 0), c.session.userId);
        JSONObject record = new JSONObject();
        put(record, "kindid", schoolId());
        put(record, "afzender_id", c.session.userId);
        put(record, "bericht", bericht);
        put(record, "groepen", groep);
        put(record, "ontvangers", ontvangers);
        store.insert("pushberichten", record);
        JSONObject r = new JSONObject();
        put(r, "veldid", record.optInt("veldid"));
        put(r, "ontvangers", ontvangers);
        return new Reply(OK, r);
    }

    /** Queues a message for the pupils/parents of the groups and for the other staff of that module. */
    private int pushToGroups(Set<String> groepen, String module, String message, String sound, JSONObject extra, int afzenderId) {
        Set<String> tokens = new LinkedHashSet<>();
        for (JSONObject account : store.table("accounts").values()) {
            if (inAnyGroup(account, groepen) && !account.optString("devicetoken").isEmpty()) tokens.add(account.optString("devicetoken"));
        }
        int count = 0;
        for (String token : tokens) {
            queue(token, message, String.valueOf(store.pending(token) + 1), sound, extra);
            count++;
        }
        for (JSONObject user : store.table("users").values()) {
            int userId = user.optInt("veldid");
            if (userId == afzenderId || !hasScope(user, module)) continue;
            boolean manages = false;
            for (String g : groepen) manages |= groupsOf(user, module).contains(g);
            if (manages) count += pushToUser(userId, message, sound, extra, false);
        }
        return count;
    }

    private int pushToUser(int userId, String message, String sound, JSONObject extra, boolean chat) {
        if (chat && !withinPushTime(userId)) return 0;
        int count = 0;
        for (JSONObject device : store.where("devices", "user_id", userId)) {
            if (!device.optString("actief").equals("j")) continue;
            queue(device.optString("token"), message, String.valueOf(unread(userId)), sound, extra);
            count++;
        }
        return count;
    }

    /** Chat pushes follow the user's push time settings for today (no setting = always). */
    private boolean withinPushTime(int userId) {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        int dag = now.getDayOfWeek().getValue();
        int minuut = now.getHour() * 60 + now.getMinute();
        for (JSONObject instelling : store.where("pushinstellingen", "kindid", userId)) {
            if (instelling.optInt("dag_nummer") != dag) continue;
            if (!instelling.optString("actief").equals("j")) return false;
            return minuut >= instelling.optInt("vanaf_tijdstip") && minuut <= instelling.optInt("tot_tijdstip");
        }
        return true;
    }

    private void queue(String token, String message, String badge, String sound, JSONObject extra) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("message", message);
        data.put("badge", badge);
        if (!sound.isEmpty()) data.put("sound", sound);
        data.put("extraData", extra.toString());
        store.queue(token, data);
    }

    private static JSONObject extraData(String module, int id) {
        JSONObject data = new JSONObject();
        if (id != 0) put(data, "id", id);
        JSONObject extra = new JSONObject();
        put(extra, "module", module);
        put(extra, "data", data);
        return extra;
    }

    // =================================================================== chat

    private Reply gesprekkenGet(JSONObject p, Caller c) {
        int epoch = num(p, "epoch");
        JSONArray list = new JSONArray();
        JSONArray ids = new JSONArray();
        for (JSONObject gesprek : store.where("gesprekken", "kindid", schoolId())) {
            if (staffParticipant(gesprek, c.session.userId) == null) continue;
            ids.put(gesprek.optInt("veldid"));
            JSONObject view = gesprekView(gesprek, c.session.userId);
            if (view.optInt("epoch") > epoch) list.put(view);
        }
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        put(r, "chat_gesprekken", list);
        put(r, "valideids", ids);
        return new Reply(OK, r);
    }

    private Reply accountsVoorGroepen(JSONObject p, Caller c) {
        JSONArray keuze = parseArray(str(p, "groepen"));
        if (keuze == null || keuze.length() == 0) return new Reply(LEEG, new JSONObject());
        Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
        for (int i = 0; i < keuze.length(); i++) {
            JSONObject k = keuze.optJSONObject(i);
            if (k == null) return new Reply(LEEG, new JSONObject());
            String groepId = String.valueOf(num(k, "groepid"));
            if (!groupsOf(c.user, CHAT).contains(groepId)) return new Reply(GEEN_BEHEERDER, new JSONObject());
            for (JSONObject account : accountsIn(groepId, str(k, "sub_selectie"))) accounts.put(account.optInt("veldid"), account);
        }
        JSONArray list = new JSONArray();
        for (JSONObject account : accounts.values()) list.put(Store.pick(account, ACCOUNT));
        JSONObject r = new JSONObject();
        put(r, "scholen_accounts", list);
        return new Reply(OK, r);
    }

    private Reply gesprekCreate(JSONObject p, Caller c, byte[] upload) {
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        String onderwerp = str(p, "onderwerp").trim();
        String soort = str(p, "soort");
        String appId = str(p, "app_id");
        if (onderwerp.isEmpty() || !(soort.equals("Groep") || soort.equals("Individueel"))
                || (str(p, "bericht").trim().isEmpty() && upload == null)) {
            return new Reply(LEEG, r);
        }
        // Idempotent on the first message's app_id.
        if (!appId.isEmpty()) {
            for (JSONObject m : store.where("chatberichten", "app_id", appId)) {
                JSONObject g = store.get("gesprekken", m.optInt("kindid"));
                if (g != null && m.optInt("verstuurd_door_id") == c.session.userId && m.optString("verstuurd_door_soort").equals(DOCENT)) {
                    return new Reply(OK, createdReply(r, g, c.session.userId, 0));
                }
            }
        }
        Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
        int groepId;
        String subSelectie;
        if (soort.equals("Individueel")) {
            groepId = num(p, "groepid");
            String deelnemers = str(p, "deelnemers");
            if (groepId == 0 || deelnemers.isEmpty()) return new Reply(LEEG, r);
            if (!groupsOf(c.user, CHAT).contains(String.valueOf(groepId))) return new Reply(GEEN_BEHEERDER, r);
            for (String id : deelnemers.split(",")) {
                JSONObject account = store.get("accounts", parseInt(id.trim()));
                if (account == null || !inAnyGroup(account, Set.of(String.valueOf(groepId)))) return new Reply(NIET_GEVONDEN, r);
                accounts.put(account.optInt("veldid"), account);
            }
            subSelectie = "";
        } else {
            JSONArray keuze = parseArray(str(p, "groepen"));
            if (keuze == null || keuze.length() == 0) return new Reply(LEEG, r);
            groepId = 0;
            Set<String> subs = new LinkedHashSet<>();
            for (int i = 0; i < keuze.length(); i++) {
                JSONObject k = keuze.optJSONObject(i);
                if (k == null) return new Reply(LEEG, r);
                String g = String.valueOf(num(k, "groepid"));
                if (!groupsOf(c.user, CHAT).contains(g)) return new Reply(GEEN_BEHEERDER, r);
                if (groepId == 0) groepId = num(k, "groepid");
                String sub = str(k, "sub_selectie").isEmpty() ? "alles" : str(k, "sub_selectie");
                subs.add(sub);
                for (JSONObject account : accountsIn(g, sub)) accounts.put(account.optInt("veldid"), account);
            }
            subSelectie = subs.size() == 1 ? subs.iterator().next() : "alles";
        }
        int now = store.nextEpoch();
        JSONObject gesprek = new JSONObject();
        put(gesprek, "kindid", schoolId());
        put(gesprek, "afgesloten", "");
        put(gesprek, "aangemaakt_door_id", c.session.userId);
        put(gesprek, "aangemaakt_door_naam", c.user.optString("naam"));
        put(gesprek, "aangemaakt_door_soort", DOCENT);
        put(gesprek, "aangemaakt_epoch", now);
        put(gesprek, "afgesloten_epoch", 0);
        put(gesprek, "bewaard_blijven_tot_epoch", now + 365 * 86400);
        put(gesprek, "groep_id", groepId);
        put(gesprek, "hoogste_doorloopnummer", 0);
        put(gesprek, "laatste_bericht", "");
        put(gesprek, "laatste_bericht_door", "");
        put(gesprek, "laatste_bericht_epoch", 0);
        put(gesprek, "onderwerp", onderwerp);
        put(gesprek, "soort", soort);
        put(gesprek, "sub_selectie", subSelectie);
        store.insert("gesprekken", gesprek);
        int gesprekId = gesprek.optInt("veldid");
        addParticipant(gesprekId, c.session.userId, DOCENT, c.user.optString("naam"));
        for (JSONObject account : accounts.values()) addParticipant(gesprekId, account.optInt("veldid"), DEELNEMER, account.optString("naam"));
        addMessage(gesprek, c.session.userId, DOCENT, c.user.optString("naam"), str(p, "bericht"), appId, p, upload);
        return new Reply(OK, createdReply(r, gesprek, c.session.userId, 0));
    }

    private JSONObject createdReply(JSONObject r, JSONObject gesprek, int userId, int epoch) {
        JSONObject view = gesprekView(gesprek, userId);
        put(view, "chat_gesprek_berichten", messagesSince(gesprek.optInt("veldid"), epoch));
        JSONArray list = new JSONArray();
        list.put(view);
        put(r, "chat_gesprekken", list);
        return r;
    }

    private Reply gesprekUpdate(JSONObject p, Caller c) {
        JSONObject r = gesprekReply(p);
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        boolean afsluiten = str(p, "afsluiten").equals("j");
        boolean hernoemen = p.has("onderwerp") && p.opt("onderwerp") != JSONObject.NULL;
        if (hernoemen && str(p, "onderwerp").trim().isEmpty()) return new Reply(LEEG, r);
        if (isClosed(gesprek) && (afsluiten || hernoemen)) return new Reply(GESPREK_AFGESLOTEN, r);
        if (afsluiten) {
            put(gesprek, "afgesloten", "j");
            put(gesprek, "afgesloten_epoch", store.nextEpoch());
        }
        if (hernoemen) put(gesprek, "onderwerp", str(p, "onderwerp").trim());
        store.touch(gesprek);
        put(r, "chat_gesprek", gesprekView(gesprek, c.session.userId));
        return new Reply(OK, r);
    }

    private Reply gesprekDelete(JSONObject p, Caller c) {
        JSONObject r = gesprekReply(p);
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        int id = gesprek.optInt("veldid");
        for (JSONObject m : store.where("chatberichten", "kindid", id)) {
            store.removeFile(m.optString("bestand_map"), m.optString("bestand"));
            store.remove("chatberichten", m.optInt("veldid"));
        }
        for (JSONObject d : store.where("deelnemers", "kindid", id)) store.remove("deelnemers", d.optInt("veldid"));
        store.remove("gesprekken", id);
        return new Reply(OK, r);
    }

    private Reply gezien(JSONObject p, Caller c) {
        JSONObject r = gesprekReply(p);
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        JSONObject own = staffParticipant(gesprek, c.session.userId);
        int gezien = Math.min(num(p, "hoogste_doorloopnummer_gezien"), gesprek.optInt("hoogste_doorloopnummer"));
        if (gezien > own.optInt("hoogste_doorloopnummer_gezien")) {
            put(own, "hoogste_doorloopnummer_gezien", gezien);
            store.touch(own);
        }
        put(r, "hoogste_doorloopnummer_gezien", own.optInt("hoogste_doorloopnummer_gezien"));
        return new Reply(OK, r);
    }

    private Reply chatBerichtenGet(JSONObject p, Caller c) {
        JSONObject r = gesprekReply(p);
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        put(r, "chat_gesprek_berichten", messagesSince(gesprek.optInt("veldid"), num(p, "epoch")));
        return new Reply(OK, r);
    }

    private Reply chatBerichtCreate(JSONObject p, Caller c, byte[] upload) {
        JSONObject r = gesprekReply(p);
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout == null && staffParticipant(gesprek, c.session.userId).optString("muted").equals("j")) fout = MUTED;
        if (fout == null && isClosed(gesprek)) fout = GESPREK_AFGESLOTEN;
        if (fout == null && str(p, "bericht").trim().isEmpty() && upload == null) fout = LEEG;
        if (fout != null) return new Reply(fout, r);
        String appId = str(p, "app_id");
        boolean bestaat = false;
        if (!appId.isEmpty()) {
            for (JSONObject m : store.where("chatberichten", "app_id", appId)) bestaat |= m.optInt("kindid") == gesprek.optInt("veldid");
        }
        if (!bestaat) addMessage(gesprek, c.session.userId, DOCENT, c.user.optString("naam"), str(p, "bericht"), appId, p, upload);
        put(r, "chat_gesprek_berichten", messagesSince(gesprek.optInt("veldid"), num(p, "epoch")));
        return new Reply(OK, r);
    }

    private Reply chatBerichtDelete(JSONObject p, Caller c) {
        JSONObject r = gesprekReply(p);
        put(r, "bericht_id", num(p, "bericht_id"));
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        JSONObject bericht = store.get("chatberichten", num(p, "bericht_id"));
        if (bericht == null || bericht.optInt("kindid") != gesprek.optInt("veldid")) return new Reply(NIET_GEVONDEN, r);
        if (bericht.optString("verstuurd_door_soort").equals(DOCENT) && bericht.optInt("verstuurd_door_id") != c.session.userId) {
            return new Reply(NOK, r);
        }
        put(bericht, "verwijderd", "j");
        store.touch(bericht);
        return new Reply(OK, r);
    }

    private Reply deelnemersGet(JSONObject p, Caller c) {
        JSONObject r = gesprekReply(p);
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        List<JSONObject> deelnemers = store.where("deelnemers", "kindid", gesprek.optInt("veldid"));
        deelnemers.removeIf(d -> !d.optString("deelnemer_soort").equals(DEELNEMER));
        changedSince(r, "chat_gesprek_deelnemers", deelnemers, DEELNEMER_VELDEN, p);
        return new Reply(OK, r);
    }

    /** Remove (actief "") or mute/unmute a participant, by record veldid or by account id + soort. */
    private Reply deelnemerChange(JSONObject p, Caller c, boolean verwijderen) {
        JSONObject r = gesprekReply(p);
        put(r, "deelnemer_id", num(p, "deelnemer_id"));
        JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
        String fout = access(gesprek, c);
        if (fout != null) return new Reply(fout, r);
        JSONObject deelnemer = null;
        String soort = str(p, "deelnemer_soort");
        for (JSONObject d : store.where("deelnemers", "kindid", gesprek.optInt("veldid"))) {
            boolean match = soort.isEmpty() ? d.optInt("veldid") == num(p, "deelnemer_id")
                    : d.optInt("deelnemer_id") == num(p, "deelnemer_id") && d.optString("deelnemer_soort").equals(soort);
            if (match) deelnemer = d;
        }
        if (deelnemer == null) return new Reply(NIET_GEVONDEN, r);
        if (deelnemer.optString("deelnemer_soort").equals(DOCENT)) return new Reply(NOK, r);
        if (verwijderen) {
            put(deelnemer, "actief", "");
        } else {
            put(deelnemer, "muted", str(p, "muted").equals("j") ? "j" : "");
        }
        store.touch(deelnemer);
        put(r, "deelnemer_id", deelnemer.optInt("veldid"));
        put(r, "muted", deelnemer.optString("muted"));
        return new Reply(OK, r);
    }

    /** A size as the app words one (SchoolpraatBloggerModel.getBestandGrooteTekstueel), the text that the chat shows. */
    static String sizeText(int bytes) {
        if (bytes <= 0) return "0 kB";
        if (bytes < 1024) return "1 kB";
        int kb = bytes / 1024;
        return kb < 1000 ? kb + " kB" : new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(kb / 1024f) + " mB";
    }

    /** Appends a message to a conversation and pushes the other participants. */
    JSONObject addMessage(JSONObject gesprek, int afzenderId, String afzenderSoort, String afzenderNaam, String tekst,
                          String appId, JSONObject p, byte[] upload) {
        int gesprekId = gesprek.optInt("veldid");
        int nummer = gesprek.optInt("hoogste_doorloopnummer") + 1;
        JSONObject m = new JSONObject();
        put(m, "kindid", gesprekId);
        put(m, "aangemaakt_epoch", (int) (System.currentTimeMillis() / 1000L));
        put(m, "bericht", tekst == null ? "" : tekst);
        put(m, "bestand", "");
        put(m, "bestand_extensie", "");
        put(m, "bestand_grootte", "");
        put(m, "bestand_map", "");
        put(m, "bestand_naam", "");
        put(m, "bestand_type", "");
        put(m, "doorloopnummer", nummer);
        put(m, "verstuurd_door_id", afzenderId);
        put(m, "verstuurd_door_naam", afzenderNaam);
        put(m, "verstuurd_door_soort", afzenderSoort);
        put(m, "verwijderd", "");
        put(m, "app_id", appId == null ? "" : appId);
        store.insert("chatberichten", m);
        if (upload != null && p != null) {
            String extension = str(p, "bestand_extensie").replace(".", "");
            String map = "chat/" + gesprekId;
            String name = "bericht_" + m.optInt("veldid") + (extension.isEmpty() ? "" : "." + extension);
            store.putFile(map, name, upload, m.optInt("epoch"), extension);
            put(m, "bestand", name);
            put(m, "bestand_map", map);
            put(m, "bestand_extensie", str(p, "bestand_extensie"));
            put(m, "bestand_naam", str(p, "bestand_naam"));
            put(m, "bestand_type", str(p, "bestand_type"));
            put(m, "bestand_grootte", sizeText(upload.length));
        }
        String samenvatting = m.optString("bericht").isEmpty() ? m.optString("bestand_naam") : m.optString("bericht");
        put(gesprek, "hoogste_doorloopnummer", nummer);
        put(gesprek, "laatste_bericht", samenvatting);
        put(gesprek, "laatste_bericht_door", afzenderNaam);
        put(gesprek, "laatste_bericht_epoch", m.optInt("aangemaakt_epoch"));
        store.touch(gesprek);
        // The sender has seen its own message; everybody else gets a push.
        JSONObject extra = extraData(CHAT, gesprekId);
        String pushTekst = afzenderNaam + ": " + samenvatting;
        for (JSONObject d : store.where("deelnemers", "kindid", gesprekId)) {
            boolean afzender = d.optInt("deelnemer_id") == afzenderId && d.optString("deelnemer_soort").equals(afzenderSoort);
            if (afzender) {
                put(d, "hoogste_doorloopnummer_gezien", nummer);
                store.touch(d);
            } else if (d.optString("actief").equals("j")) {
                if (d.optString("deelnemer_soort").equals(DOCENT)) {
                    pushToUser(d.optInt("deelnemer_id"), pushTekst, "chat.wav", extra, true);
                } else {
                    JSONObject account = store.get("accounts", d.optInt("deelnemer_id"));
                    String token = account == null ? "" : account.optString("devicetoken");
                    if (!token.isEmpty()) queue(token, pushTekst, String.valueOf(store.pending(token) + 1), "chat.wav", extra);
                }
            }
        }
        return m;
    }

    private void addParticipant(int gesprekId, int id, String soort, String naam) {
        JSONObject d = new JSONObject();
        put(d, "kindid", gesprekId);
        put(d, "actief", "j");
        put(d, "deelnemer_id", id);
        put(d, "deelnemer_soort", soort);
        put(d, "hoogste_doorloopnummer_gezien", 0);
        put(d, "muted", "");
        put(d, "naam", naam);
        put(d, "vanaf_bericht_id", 0);
        store.insert("deelnemers", d);
    }

    /** Null when the caller may act in the conversation, else the status to answer. */
    private String access(JSONObject gesprek, Caller c) {
        if (gesprek == null || gesprek.optInt("kindid") != schoolId()) return GESPREK_NIET_GEVONDEN;
        if (staffParticipant(gesprek, c.session.userId) == null) return GEEN_DEELNEMER;
        return null;
    }

    JSONObject staffParticipant(JSONObject gesprek, int userId) {
        for (JSONObject d : store.where("deelnemers", "kindid", gesprek.optInt("veldid"))) {
            if (d.optInt("deelnemer_id") == userId && d.optString("deelnemer_soort").equals(DOCENT) && d.optString("actief").equals("j")) {
                return d;
            }
        }
        return null;
    }

    private JSONObject gesprekView(JSONObject gesprek, int userId) {
        JSONObject view = Store.pick(gesprek, GESPREK);
        JSONObject own = staffParticipant(gesprek, userId);
        put(view, "hoogste_doorloopnummer_gezien", own == null ? 0 : own.optInt("hoogste_doorloopnummer_gezien"));
        put(view, "epoch", Math.max(gesprek.optInt("epoch"), own == null ? 0 : own.optInt("epoch")));
        return view;
    }

    private JSONArray messagesSince(int gesprekId, int epoch) {
        JSONArray list = new JSONArray();
        for (JSONObject m : store.where("chatberichten", "kindid", gesprekId)) {
            if (m.optInt("epoch") > epoch) list.put(Store.pick(m, CHATBERICHT));
        }
        return list;
    }

    private JSONObject gesprekReply(JSONObject p) {
        JSONObject r = new JSONObject();
        put(r, "kindid", schoolId());
        put(r, "gesprek_id", num(p, "gesprek_id"));
        return r;
    }

    private static boolean isClosed(JSONObject gesprek) {
        return gesprek.optString("afgesloten").equals("j");
    }

    /** Unread chat messages of a staff user, over all conversations (the push badge). */
    int unread(int userId) {
        int total = 0;
        for (JSONObject d : store.where("deelnemers", "deelnemer_id", userId)) {
            if (!d.optString("deelnemer_soort").equals(DOCENT) || !d.optString("actief").equals("j")) continue;
            JSONObject gesprek = store.get("gesprekken", d.optInt("kindid"));
            if (gesprek != null) total += Math.max(0, gesprek.optInt("hoogste_doorloopnummer") - d.optInt("hoogste_doorloopnummer_gezien"));
        }
        return total;
    }

    // =================================================================== downloads

    /** The flat download result: data (base64), checksum, extension, epoch of the stored file. */
    Reply download(String action, JSONObject p, Caller c) {
        String map = str(p, "map"), bestand = str(p, "bestand");
        if (action.equals("GET_CHAT_GESPREK_BERICHT_BESTAND")) {
            JSONObject gesprek = store.get("gesprekken", num(p, "gesprek_id"));
            String fout = access(gesprek, c);
            if (fout != null) return new Reply(fout, new JSONObject());
            JSONObject m = store.get("chatberichten", num(p, "bericht_id"));
            if (m == null || m.optInt("kindid") != gesprek.optInt("veldid") || !m.optString("bestand").equals(bestand)
                    || !m.optString("bestand_map").equals(map)) {
                return new Reply(NIET_GEVONDEN, new JSONObject());
            }
        }
        Store.StoredFile file = store.file(map, bestand);
        if (file == null) return new Reply(NIET_GEVONDEN, new JSONObject());
        JSONObject r = new JSONObject();
        byte[] data = file.data.clone();
        if (damageDownloads && data.length > 0) data[0] ^= 1;
        put(r, "data", Base64.getEncoder().encodeToString(data));
        put(r, "checksum", Store.sha1Hex(file.data));
        put(r, "extension", file.extension);
        put(r, "epoch", file.epoch);
        return new Reply(OK, r);
    }

    // =================================================================== users, groups, devices

    JSONObject userByEmail(String email) {
        for (JSONObject user : store.table("users").values()) {
            if (user.optString("email").equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private JSONObject beheerderView(JSONObject user) {
        return Store.pick(user, BEHEERDER);
    }

    private void registerDevice(int userId, String token, String os, String actief) {
        JSONObject device = null;
        for (JSONObject d : store.where("devices", "token", token)) device = d;
        if (device == null) {
            device = new JSONObject();
            put(device, "token", token);
        }
        put(device, "user_id", userId);
        put(device, "os", os == null || os.isEmpty() ? "android" : os.toLowerCase());
        put(device, "actief", actief);
        if (device.has("veldid")) store.touch(device); else store.insert("devices", device);
    }

    private static boolean hasScope(JSONObject user, String module) {
        JSONArray scopes = user.optJSONArray("scopes");
        for (int i = 0; scopes != null && i < scopes.length(); i++) {
            if (scopes.optString(i).equals(module)) return true;
        }
        return false;
    }

    /** The group ids ("@"-separated in the user record) the user manages for a module. */
    private static List<String> groupsOf(JSONObject user, String module) {
        if (user == null || !hasScope(user, module)) return new ArrayList<>();
        String key = module.equals(BLOG) ? "groepen_blog" : module.equals(CHAT) ? "groepen_chat" : "groepen_algemeen";
        List<String> result = new ArrayList<>();
        for (String id : user.optString(key).split("@")) if (!id.trim().isEmpty()) result.add(id.trim());
        return result;
    }

    private static boolean managesAll(JSONObject user, String module, String[] groepen) {
        List<String> managed = groupsOf(user, module);
        for (String g : groepen) {
            if (!g.trim().isEmpty() && !managed.contains(g.trim())) return false;
        }
        return true;
    }

    /** Accounts of a group (-1 = the whole school), filtered on role by sub_selectie. */
    private List<JSONObject> accountsIn(String groepId, String subSelectie) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject account : store.table("accounts").values()) {
            if (!inAnyGroup(account, Set.of(groepId))) continue;
            if ((subSelectie.equals("leerling") || subSelectie.equals("ouder")) && !account.optString("rol").equals(subSelectie)) continue;
            result.add(account);
        }
        return result;
    }

    private static boolean inAnyGroup(JSONObject account, Set<String> groepen) {
        if (groepen.contains("-1")) return true;
        JSONArray own = account.optJSONArray("groepen");
        for (int i = 0; own != null && i < own.length(); i++) {
            if (groepen.contains(String.valueOf(own.optInt(i)))) return true;
        }
        return false;
    }

    int schoolId() {
        return store.school().optInt("veldid");
    }

    // =================================================================== small helpers

    private static String[] fields(String... own) {
        String[] all = Arrays.copyOf(BASE, BASE.length + own.length);
        System.arraycopy(own, 0, all, BASE.length, own.length);
        return all;
    }

    /** A parameter as a string: missing or null gives "". */
    static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    /** A parameter as an int: numbers and numeric strings, anything else gives 0. */
    static int num(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        if (v instanceof Number) return ((Number) v).intValue();
        return v == null || v == JSONObject.NULL ? 0 : parseInt(v.toString().trim());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONArray parseArray(String text) {
        try {
            return text.isEmpty() ? null : new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isYes(String value) {
        return value.equalsIgnoreCase("j") || value.equalsIgnoreCase("ja") || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    private static void put(JSONObject o, String key, Object value) {
        Store.put(o, key, value);
    }
}
