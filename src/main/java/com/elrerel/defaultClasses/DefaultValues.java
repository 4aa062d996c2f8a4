/*
 * Holds the app's shared settings as static members of a final class with no instance state:
 * language codes, log tags, database settings, push-notification keys and channel ids, request
 * action names, bundle, intent and JSON keys, Android request codes and feature flags. Nearly
 * every member is static final and fixed once the class initialises. BASE_URL is the one value
 * taken from the environment, read from a system property at that moment. The photo and video
 * media-type strings are static but not final, so any code can reassign them while the app runs.
 */
package com.elrerel.defaultClasses;

import java.util.Locale;

/**
 * Turns off unused-member warnings for the whole class, so an IDE does not flag constants that
 * nothing reads.
 */
@SuppressWarnings("unused")
public final class DefaultValues {
    /**
     * Language codes come from Locale instead of being typed in; getLanguage returns the lowercase
     * ISO 639 code, so these two hold "de" and "fr".
     */
    public static final String LANGUAGE_DE = Locale.GERMAN.getLanguage();
    public static final String LANGUAGE_FR = Locale.FRENCH.getLanguage();
    /**
     * Locale has no predefined Dutch constant, so a Locale is built from the code "nl" and its
     * language is read back, giving "nl".
     */
    public static final String LANGUAGE_NL = new Locale("nl").getLanguage();

    public static final int APP_TEXT_ID_DEFAULT_ERROR_MESSAGE = 15;
    public static final int APP_TEXT_ID_NO_INTERNET = 6;
    public static final int APP_TEXT_ID_REQUIRED_FIELDS_NOT_FILLED_IN = 8;
    /**
     * Negative sentinel, so it cannot equal any of the positive text ids above.
     */
    public static final int CLOSE_THE_APP = -1337;

    public static final String TAG = "BASEPROJECT";
    public static final String TAG_QUERYS = "DATABASEQUERY";
    public static final String TAG_CALL_COLLECTOR = "CALLCOLLECTOR";
    public static final String TAG_CALL_COLLECTOR_ENCRYPTOR = "CALLCOLLECTORENCRYPTOR";
    /**
     * The database name is the log tag itself, so changing TAG also changes the database name.
     */
    public static final String DATABASE_NAAM = TAG;
    public static final int DATABASE_VERSION = 7;
    /**
     * Upper limit on PIN code attempts, here 5.
     */
    public static final int MAX_AANTAL_PINCODE_POGINGEN = 5;

    public static final String PUSH_NOTIFICATION_NUMBER = "000000000000";
    /**
     * The value of each of these keys is its own name, so two keys only collide if their names are
     * the same.
     */
    public static final String PUSH_NOTIFICATION_REGISTRATION_COMPLETE = "PUSH_NOTIFICATION_REGISTRATION_COMPLETE";
    public static final String PUSH_NOTIFICATION_RECEIVED = "PUSH_NOTIFICATION_RECEIVED";
    public static final String PUSH_NOTIFICATION_RECEIVED_TITLE = "PUSH_NOTIFICATION_RECEIVED_TITLE";
    public static final String PUSH_NOTIFICATION_RECEIVED_MESSAGE = "PUSH_NOTIFICATION_RECEIVED_MESSAGE";
    public static final String PUSH_NOTIFICATION_RECEIVED_DATA = "PUSH_NOTIFICATION_RECEIVED_DATA";
    /**
     * Lowercase names for the module and data entries of a notification's extra data, unlike the
     * uppercase keys around them; a lookup must match this case exactly.
     */
    public static final String PUSH_NOTIFICATION_EXTRA_DATA_KEY_MODULE = "module";
    public static final String PUSH_NOTIFICATION_EXTRA_DATA_KEY_DATA = "data";

    public static final String PUSH_NOTIFICATION_REGISTRATION_ID = "PUSH_NOTIFICATION_REGISTRATION_ID";
    public static final String PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL = "PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL";

    public static final String PUSH_NOTIFICATION_HANDLE_DATA = "PUSH_NOTIFICATION_HANDLE_DATA";

    /**
     * The old default channel id is kept as a separate constant beside the current one, so code
     * can refer to both.
     */
    public static final String PUSH_NOTIFICATION_REGISTRATION_DEFAULT_CHANNEL_ID = "SchoolBlogger_fixed";
    public static final String PUSH_NOTIFICATION_REGISTRATION_DEFAULT_CHANNEL_ID_OLD = "SchoolBlogger";
    public static final String PUSH_NOTIFICATION_REGISTRATION_CHAT_CHANNEL_ID = "SchoolBlogger_CHAT";

    public static final String EPOCH = "epoch";

    /**
     * Error and not-set markers are strings, not ints, and must be compared with equals; "-1" and
     * "-2" differ, which keeps an unknown error apart from a value that was never set.
     */
    public static final String UNKNOWN_ERROR = "-1";

    public static final int CHAT_GESPREKKEN_POLLING_TIME = 30;

    public static final String CHAT_SOORT_INDIVIDUEEL = "Individueel";
    public static final String CHAT_SOORT_GROEP = "Groep";

    /**
     * These sub-selection values are plain lowercase words; "leerling" is equal to
     * ALGEMEEN_ACCOUNT_ROL_LEERLING, so an equals check cannot tell which of the two sets a string
     * came from.
     */
    public static final String CHAT_SOORT_GROEP_SUB_SELECTIE_ALLES = "alles";
    public static final String CHAT_SOORT_GROEP_SUB_SELECTIE_LEERLING = "leerling";
    public static final String CHAT_SOORT_GROEP_SUB_SELECTIE_OUDER = "ouder";

    public static final String BUNDLE_KEY_CHAT_AANMAKEN_SOORT = "chat_aanmaken_soort";
    public static final String BUNDLE_KEY_CHAT_AANMAKEN_PERSONEN_SELECTIE = "chat_aanmaken_personen_selectie";
    public static final String BUNDLE_KEY_CHAT_AANMAKEN_PERSONEN_SELECTIE_NAMEN = "chat_aanmaken_personen_selectie_namen";
    public static final String BUNDLE_KEY_CHAT_GESPREK_ID = "chat_gesprek_id";

    public static final String CHAT_DEELNEMER_SOORT_DEELNEMER = "Deelnemer";
    public static final String CHAT_DEELNEMER_SOORT_DOCENT = "Docent";


    public static final String OS_ANDROID = "ANDROID";

    public static final String GALLERY_FOLDER_NAME = "SchoolBlogger";

    public static final String PREF_KEY_RESET_NOTIFICATION_CHANNELS = "reset_notification_channels";

    /**
     * These two are not final, so any assignment elsewhere changes the value for every later
     * reader.
     */
    public static String BERICHT_MEDIA_ITEM_SOORT_FOTO = "Foto";
    public static String BERICHT_MEDIA_ITEM_SOORT_VIDEO = "Video";

    public static final String BERICHTEN_GET_ANDROID = "BERICHTEN_GET_ANDROID";
    public static final String BERICHTEN_GET = "BERICHTEN_GET";
    public static final String BERICHTEN_BERICHT_OPSLAAN = "BERICHTEN_BERICHT_OPSLAAN";
    public static final String BERICHTEN_MEDIA_GET = "BERICHTEN_MEDIA_GET";
    public static final String BERICHTEN_MEDIA_OPSLAAN = "BERICHTEN_MEDIA_OPSLAAN";
    public static final String BERICHTEN_MEDIA_DELETE = "BERICHTEN_MEDIA_DELETE";
    public static final String BERICHTEN_BESTANDEN_GET = "BERICHTEN_BESTANDEN_GET";
    public static final String BERICHTEN_BESTANDEN_OPSLAAN = "BERICHTEN_BESTANDEN_OPSLAAN";
    public static final String BERICHTEN_BESTANDEN_DELETE = "BERICHTEN_BESTANDEN_DELETE";
    public static final String BERICHTEN_DELETE = "BERICHTEN_DELETE";

    /**
     * Bundle keys for passing a message id, a media item id and an updated flag between screens;
     * reader and writer must use the same constant.
     */
    public static final String BUNDLE_KEY_BERICHT_ID = "bericht_id";
    public static final String BUNDLE_KEY_BERICHT_MEDIA_ITEM_ID = "bericht_media_item_id";
    public static final String BUNDLE_KEY_BERICHT_BIJGEWERKT = "bericht_bijgewerkt";

    public static final int BERICHT_MEDIA_ITEM_BREEDTE = 1280;
    public static final int BERICHT_MEDIA_ITEM_HOOGTE = 0;

    public static final String NOTIFICATION_GEEN_DEELNEMER_GESPREK = "NOTIFICATION_GEEN_DEELNEMER_GESPREK";
    public static final String NOTIFICATION_GESPREK_AFGESLOTEN = "NOTIFICATION_GESPREK_AFGESLOTEN";
    public static final String NOTIFICATION_GESPREK_NIET_GEVONDEN = "NOTIFICATION_GESPREK_NIET_GEVONDEN";
    public static final String NOTIFICATION_VERPLICHTE_VELDEN_LEEG = "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
    public static final String NOTIFICATION_GEEN_BEHEERDER_VAN_GROEP = "NOTIFICATION_GEEN_BEHEERDER_VAN_GROEP";
    public static final String NOTIFICATION_OBJECT_NIET_GEVONDEN = "NOTIFICATION_OBJECT_NIET_GEVONDEN";
    /**
     * The ok and nok results are short lowercase strings, unlike the other notification values,
     * which equal their uppercase names.
     */
    public static final String NOTIFICATION_NOK = "nok";
    public static final String NOTIFICATION_OK = "ok";
    public static final String NOTIFICATION_UPDATE_VERPLICHT = "NOTIFICATION_UPDATE_VERPLICHT";
    public static final String NOTIFICATION_DEELNEMER_MUTED = "NOTIFICATION_DEELNEMER_MUTED";
    public static final String NOTIFICATION_NOT_SET = "-2";

    public static final String GEBRUIKER_GET_INFO = "GEBRUIKER_GET_INFO";
    public static final String UNIQUE_APP_ID = "UNIQUE_APP_ID";

    /**
     * Keys for values stored per account; the role key pairs with the four role values below it.
     */
    public static final String ACCOUNT_VALUE_KEY_ALGEMEEN_ACCOUNT_ROL = "algemeen_account_rol";
    public static final String ACCOUNT_VALUE_KEY_CHAT_GROEP_AANMELDING = "chat_groep_aanmelding";

    /**
     * Role values are compared as exact lowercase strings, so "Leerling" would not match.
     */
    public static final String ALGEMEEN_ACCOUNT_ROL_LEERLING = "leerling";
    public static final String ALGEMEEN_ACCOUNT_ROL_MOEDER = "moeder";
    public static final String ALGEMEEN_ACCOUNT_ROL_VADER = "vader";
    public static final String ALGEMEEN_ACCOUNT_ROL_ANDERS = "anders";

    //mail
    public static final String HELPDESK_EMAIL_ADRESS = "helpdesk@support.example";

    //chat
    public static final String UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN = "UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN";
    public static final String UPDATE_CHAT_GESPREK_DEELNEMER_MUTE = "UPDATE_CHAT_GESPREK_DEELNEMER_MUTE";

    /**
     * Read once when the class initialises; setting the system property later has no effect, so an
     * override must be in place before any member of this class is first touched, and without it
     * the built-in default is used.
     */
    public static final String BASE_URL = System.getProperty("schoolblogger.baseUrl", "https://www.app-server.example/appdatablogger");
    /**
     * Built by plain concatenation, so a base URL that ends in a slash gives a double slash, as in
     * base "a/b/" becoming "a/b//request.php".
     */
    public static final String BASE_URL_CALL_COLLECTOR = BASE_URL + "/request.php";

    //android request codes
    public static final int REQUEST_FILE_SELECT = 4568;
    public static final int REQUEST_IMAGE_SELECT = 13468;
    public static final int REQUEST_IMAGE_CAPTURE = 46813;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_IMAGE_CAPTURE = 23465;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_IMAGE_OPENING = 12665;
    public static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_PHOTO_SELECTION = 458;
    public static final int REQUEST_READ_EXTERNAL_STORAGE_FOR_FILE_SELECTION = 13669;

    public static final int REQUEST_CODE_SAMSUNG_FINGERPRINT = 16569;
    public static final int REQUEST_CODE_PINCODE_CONTROLE = 4;

    /**
     * Keys for the name and the value of the field to loop through, kept as a pair.
     */
    public static final String FIELD_NAME_WICH_TO_LOOP_THROUGH = "veldnaam";
    public static final String FIELD_VALUE_WICH_TO_LOOP_THROUGH = "veldwaarde";

    /**
     * Standard Base64 output can contain '/', which breaks paths and URLs; swapping it for '-' is
     * reversible because '-' is not in the standard alphabet, so "ab/c" becomes "ab-c" and back
     * again.
     */
    public static final String BASE64_SLASH_VERVANGING = "-";

    /**
     * Three distinct action markers for a database change: add, update or delete.
     */
    public static final String DATABASE_ACTION_ADD = "DATABASE_ACTION_ADD";
    public static final String DATABASE_ACTION_UPDATE = "DATABASE_ACTION_UPDATE";
    public static final String DATABASE_ACTION_DELETE = "DATABASE_ACTION_DELETE";

    /**
     * Feature switches fixed in code; changing one means rebuilding the app, since nothing reads
     * them from settings at runtime.
     */
    public static final boolean USE_ENCRYPTION = false;
    public static final boolean USE_FILE_CHECKSUM = true;
    public static final boolean USE_OAUTH = true;

    /**
     * Request action names, each value equal to its constant's name; a name must match the action
     * string the server side accepts.
     */
    public static final String OAUTH_LOGIN = "OAUTH_LOGIN";
    public static final String OAUTH_LOGOUT = "OAUTH_LOGOUT";
    public static final String OAUTH_FORGOTTEN_PASSWORD = "OAUTH_FORGOTTEN_PASSWORD";
    public static final String OAUTH_GET_CREDENTIALS = "OAUTH_GET_CREDENTIALS";
    public static final String OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN = "OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN";
    public static final String SYNC_ON_A_OBJECT = "SYNC_ON_A_OBJECT";
    public static final String CONTROLEER_VERSIE = "CONTROLEER_VERSIE";
    public static final String GET_APP_TEKSTEN = "GET_APP_TEKSTEN";
    public static final String GET_SCHOLEN_ACCOUNTS_VOOR_GROEPEN = "GET_SCHOLEN_ACCOUNTS_VOOR_GROEPEN";
    public static final String GET_FRONTOFFICE_URL = "GET_FRONTOFFICE_URL";
    public static final String GET_FILE_PHPIMG = "GET_FILE_PHPIMG";
    public static final String GET_GROEPEN_NIVEAUS = "GET_GROEPEN_NIVEAUS";
    public static final String GET_AFBEELDING = "GET_AFBEELDING";
    public static final String GET_AFBEELDING_PHPIMG = "GET_AFBEELDING_PHPIMG";
    public static final String CREATE_OR_UPDATE_PUSH_INSTELLING = "CREATE_OR_UPDATE_PUSH_INSTELLING";
    public static final String PUSH_SEND = "PUSH_SEND";
    public static final String GROEPEN_GET = "GROEPEN_GET";
    public static final String GET_CHAT_GESPREKKEN = "GET_CHAT_GESPREKKEN";
    public static final String GET_CHAT_GESPREK_BERICHTEN = "GET_CHAT_GESPREK_BERICHTEN";
    public static final String CREATE_CHAT_GESPREK_BERICHT = "CREATE_CHAT_GESPREK_BERICHT";
    public static final String UPDATE_PUSH = "UPDATE_PUSH";
    public static final String GET_CHAT_GESPREK_DEELNEMERS = "GET_CHAT_GESPREK_DEELNEMERS";
    public static final String UPDATE_CHAT_GESPREK = "UPDATE_CHAT_GESPREK";
    public static final String GET_CHAT_GESPREK_BERICHT_BESTAND="GET_CHAT_GESPREK_BERICHT_BESTAND";
    public static final String CREATE_CHAT_GESPREK = "CREATE_CHAT_GESPREK";
    public static final String DELETE_CHAT_GESPREK_DEELNEMER = "DELETE_CHAT_GESPREK_DEELNEMER";
    public static final String DELETE_CHAT_GESPREK = "DELETE_CHAT_GESPREK";
    public static final String DELETE_CHAT_GESPREK_BERICHT = "DELETE_CHAT_GESPREK_BERICHT";

    /**
     * The chat file types and the blog file types below hold identical strings, so a type value
     * from one set also matches the other under equals.
     */
    public static final String CHAT_BERICHT_BESTAND_TYPE_AFBEELDING = "afbeelding";
    public static final String CHAT_BERICHT_BESTAND_TYPE_PDF = "pdf";
    public static final String CHAT_BERICHT_BESTAND_TYPE_EXCEL = "excel";
    public static final String CHAT_BERICHT_BESTAND_TYPE_WORD = "word";
    public static final String CHAT_BERICHT_BESTAND_TYPE_POWER_POINT = "power_point";

    public static final String BLOG_BERICHT_BESTAND_TYPE_AFBEELDING = "afbeelding";
    public static final String BLOG_BERICHT_BESTAND_TYPE_PDF = "pdf";
    public static final String BLOG_BERICHT_BESTAND_TYPE_EXCEL = "excel";
    public static final String BLOG_BERICHT_BESTAND_TYPE_WORD = "word";
    public static final String BLOG_BERICHT_BESTAND_TYPE_POWER_POINT = "power_point";

    //module selection
    public static final String MODULE_BERICHTEN = "blog_berichten";
    public static final String MODULE_PUSH_VERSTUREN = "blog_push_versturen";
    public static final String MODULE_CHAT = "blog_chat";

    /**
     * Bundle keys carrying a group id and a push setting id.
     */
    public static final String BUNDLE_KEY_GROEP_ID = "groep_id";
    public static final String BUNDLE_KEY_PUSH_INSTELLING_ID = "push_instelling_id";

    //group selection
    public static final String BUNDLE_KEY_GROEP_SELECTIE_BUTTON_NAAM = "groep_selectie_button_naam";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_TEKST_ID = "groep_selectie_tekst_id";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_MEERDERE_GROEPEN_SELECTEREN_TOEGESTAAN = "groep_selectie_meerdere_groepen_selecteren_toegestaan";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_GROEP_ALGEMEEN_TOEGESTAAN = "groep_selectie_groep_algemeen_toegestaan";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_ACTIVE_MODULE = "groep_selectie_active_module";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_FRAGMENT_TO_LOAD = "groep_selectie_fragment_to_load";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_GESELECTEERDE_GROEPEN = "groep_selectie_geselecteerde_groepen";
    public static final String BUNDLE_KEY_GROEP_SELECTIE_SUB_SELECTIE_TOEGESTAAN = "groep_selectie_sub_selectie_toegestaan";
    /**
     * Intent keys are aliases of the bundle keys above, so a value stored under either name is
     * found under the other.
     */
    public static final String INTENT_KEY_GROEP_SELECTIE_BUTTON_NAAM = BUNDLE_KEY_GROEP_SELECTIE_BUTTON_NAAM;
    public static final String INTENT_KEY_GROEP_SELECTIE_TEKST_ID = BUNDLE_KEY_GROEP_SELECTIE_TEKST_ID;
    public static final String INTENT_KEY_GROEP_SELECTIE_MEERDERE_GROEPEN_SELECTEREN_TOEGESTAAN = BUNDLE_KEY_GROEP_SELECTIE_MEERDERE_GROEPEN_SELECTEREN_TOEGESTAAN;
    public static final String INTENT_KEY_GROEP_SELECTIE_GROEP_ALGEMEEN_TOEGESTAAN = BUNDLE_KEY_GROEP_SELECTIE_GROEP_ALGEMEEN_TOEGESTAAN;
    public static final String INTENT_KEY_GROEP_SELECTIE_ACTIVE_MODULE = BUNDLE_KEY_GROEP_SELECTIE_ACTIVE_MODULE;
    public static final String INTENT_KEY_GROEP_SELECTIE_GESELECTEERDE_GROEPEN = BUNDLE_KEY_GROEP_SELECTIE_GESELECTEERDE_GROEPEN;
    public static final String INTENT_KEY_GROEP_SELECTIE_SUB_SELECTIE_TOEGESTAAN = BUNDLE_KEY_GROEP_SELECTIE_SUB_SELECTIE_TOEGESTAAN;
    /**
     * Request code for the group selection result, distinct from the other request codes above.
     */
    public static final int REQUEST_GROEP_SELECTIE = 1566;
    /**
     * Field names for each entry of the selected-groups JSON: the group id and its sub-selection,
     * which holds values such as the CHAT_SOORT_GROEP_SUB_SELECTIE_ ones.
     */
    public static final String JSON_KEY_GROEP_SELECTIE_GESELECTEERDE_GROEPEN_GROEP_ID = "groepid";
    public static final String JSON_KEY_GROEP_SELECTIE_GESELECTEERDE_GROEPEN_SUB_SELECTIE = "sub_selectie";
}
