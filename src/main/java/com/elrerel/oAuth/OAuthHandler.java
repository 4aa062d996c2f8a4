/*
 * Keeps the OAuth client credentials and tokens, and runs the OAuth actions (login, logout, token
 * refresh, forgotten password, client credentials) through the CallCollector. All fields are
 * loaded from SharedPreferences in setup and written back after each token response. The access
 * token is parsed as a JWT, checked against the stored X.509 certificate, to get its expiration,
 * user id and scopes. Server results come back through the CallCollectorListener built in
 * setCallCollectorListener, which updates the tokens and tells the registered OAuthListeners to
 * proceed or to stop and force a logout. The isCallActive flag allows at most one refresh request
 * at a time; methods that need preferences do nothing until setup has run.
 */
package com.elrerel.oAuth;

import android.content.SharedPreferences;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.impl.DefaultClaims;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Beheert de OAuth tokens en de OAuth calls naar de server
 */
public class OAuthHandler extends BaseHandler {
    //Listeners
    private static final Object syncObjectOAuthListeners = new Object();
    /**
     * Null until setup creates it and again after instanceWillBeTerminated, so add, remove and
     * broadcasts are then no-ops. It is guarded by a static lock that every instance shares.
     */
    private List<OAuthListener> oAuthListeners;

    //OAuth fields
    private final String KEY_REQUEST_ACCESS_TOKEN = "oauth_request_access_token";
    /**
     * Sent as "accesstoken" by addOauthFieldsToCall; parseAccessToken derives expiration,
     * accessTokenUserId and scopes from it.
     */
    private String requestAccessToken;

    private final String KEY_REQUEST_ACCESS_TOKEN_ID = "oauth_request_access_token_id";
    /**
     * Compared with the "OAuthId" of a response in checkOAuthStatusInResponse to decide whether a
     * rejection concerns the current token.
     */
    private String requestAccessTokenId;

    private final String KEY_REQUEST_CLIENT_ID = "oauth_request_client_id";
    /**
     * Set by the constructor, by setDataFromPreferences (which falls back to "") and by a
     * successful OAUTH_GET_CREDENTIALS response.
     */
    private String requestClientId;

    private final String KEY_REQUEST_CLIENT_SECRET = "oauth_request_client_secret";
    private String requestClientSecret;

    private final String KEY_REQUEST_REFRESH_TOKEN = "oauth_request_refresh_token";
    /**
     * Sent only by startRefreshTokenRequest; when it is null or empty, getNewAccessToken forces a
     * logout instead of refreshing.
     */
    private String requestRefreshToken;

    private final String KEY_REQUEST_CERTIFICATE = "oauth_request_certificate";
    /**
     * Certificate text parsed as X.509 in parseAccessToken; its public key verifies the access
     * token signature.
     */
    private String requestCertificate;

    private final String KEY_REQUEST_SCOPE = "oauth_request_scope";
    /**
     * Stored and loaded with the other fields, defaulting to "user:full" when the preference is
     * absent.
     */
    private String requestScope;

    private final String KEY_REQUEST_TOKEN_TYPE = "oauth_request_token_type";
    private String requestTokenType;

    /**
     * Filled from BaseModel.getUniqueAppDeviceId in setDataFromPreferences;
     * getClientCredentialsFromTheServer does nothing while it is null or empty.
     */
    private String requestUniqueId;

    //Preferences
    private SharedPreferences preferences;

    /**
     * Set by startRefreshTokenRequest and cleared only by resetIsCallActive, so a second refresh
     * cannot be queued while one is outstanding.
     */
    private boolean isCallActive;
    /**
     * Expiry of the access token in epoch milliseconds, taken from the JWT claims; 0 means no
     * usable token and makes isAccessTokenValid fail.
     */
    private long expiration;
    /**
     * Numeric JWT subject, or 0 when there is no valid token; isLoggedIn treats any value above 0
     * as logged in.
     */
    private int accessTokenUserId;
    /**
     * Raw list from the "scopes" claim, or an empty list after any parse failure; isModuleAllowed
     * searches it.
     */
    private ArrayList scopes;

    /**
     * Primaire constuctor
     */
    public OAuthHandler(String subModelName){
        super(subModelName);
    }

    /**
     * Secundaire constructor
     */
    public OAuthHandler(String subModelName, String requestClientId, String requestClientSecret) {
        super(subModelName);
        // A null argument leaves the matching field unset.
        if(requestClientId != null) this.requestClientId = requestClientId;
        if(requestClientSecret != null) this.requestClientSecret = requestClientSecret;
    }

    /**
     * Voeg de oauth velden toe aan een {@link JSONObject}
     */
    public void addOauthFieldsToCall(JSONObject callJSON){
        // A null callJSON is ignored; the five values are added as they stand, even when null or
        // empty.
        if(callJSON!=null){
            JSON.addObjectToJSONObject(callJSON, "clientid", requestClientId);
            JSON.addObjectToJSONObject(callJSON, "clientsecret", requestClientSecret);
            JSON.addObjectToJSONObject(callJSON, "accesstoken", requestAccessToken);
            JSON.addObjectToJSONObject(callJSON, "accesstokenid", requestAccessTokenId);
            JSON.addObjectToJSONObject(callJSON, "tokentype", requestTokenType);
        }
    }

    /**
     * Voegt een oauthlistener toe aan de lijst.
     */
    public void addOAuthListener(OAuthListener anOAuthListener){
        synchronized (syncObjectOAuthListeners) {
            if(anOAuthListener!=null && oAuthListeners!=null)oAuthListeners.add(anOAuthListener);
        }
    }

    /**
     * Checkt de OAuthStatus uit de results. Bij status 'nok' voor de huidige access token id wordt een nieuwe token
     * aangevraagd, anders mogen de listeners verder gaan.
     *
     * @return Alleen returnt deze true als de oauth status 'ok' was
     */
    public boolean checkOAuthStatusInResponse(JSONObject resultOfAnyCall) {
        // Responses without "OAuthStatus" return false. Any status other than "ok" or "nok" also
        // returns false with no further action.
        if(resultOfAnyCall!=null && resultOfAnyCall.has("OAuthStatus")) {
            String status  = JSON.getStringFromJSONObject(resultOfAnyCall, "OAuthStatus");
            String oauthId = JSON.getStringFromJSONObject(resultOfAnyCall, "OAuthId");
            if (status.equals("ok")) {
                return true;
            } else if (status.equals("nok")) {
                // A rejection for the current token id starts a refresh. A rejection for another
                // id means the token was already replaced, so listeners may retry. Both paths
                // still return false.
                if(oauthId.equals(requestAccessTokenId)) {
                    startRefreshTokenRequest();
                } else {
                    broadcastCanProceed();
                }
            }
        }
        return false;
    }

    /**
     * Het id van de huidige toegangstoken of 0
     */
    public int getAccessTokenUserId(){
        return accessTokenUserId;
    }

    /**
     * Krijg nieuwe clientcredentials via de {@link CallCollector}
     */
    public void getClientCredentialsFromTheServer(){
        // The request is keyed on the device id loaded in setDataFromPreferences.
        if(requestUniqueId!=null && !requestUniqueId.isEmpty()) {
            HashMap<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("deviceid", requestUniqueId);
            CallCollector.addAction("OAUTH_GET_CREDENTIALS", dataMap, 5.0f, false, false);
        }
    }

    /**
     * Reset al zijn dataverbindingen
     */
    @Override
    public void instanceWillBeTerminated() {
        // Clearing oAuthListeners also stops all later broadcasts from this instance.
        requestAccessToken = requestAccessTokenId = null;
        requestClientId = requestClientSecret = null;
        requestRefreshToken = requestCertificate = null;
        requestScope = requestTokenType = null;
        preferences = null;
        oAuthListeners = null;
        super.instanceWillBeTerminated();
    }

    /**
     * Checkt of de Access Token is verlopen, en vraagt anders een nieuwe aan.
     *
     * @returns Of de access token niet binnen een minuut verloopt.
     */
    public boolean isAccessTokenValid() {
        // Requires at least one minute of validity. Example: expiration = now + 30000 gives now +
        // 60000 > expiration, so the token counts as invalid. An invalid result also calls
        // getNewAccessToken, which starts a refresh or forces a logout.
        if(requestAccessToken!=null && !requestAccessToken.isEmpty() && expiration > 0 && (System.currentTimeMillis() + 60000) < expiration ) {
            return true;
        } else {
            getNewAccessToken();
            return false;
        }
    }

    /**
     * Controlleer of de module is aangevuld met de juiste scope (dus de juiste toestemming)
     * @param moduleID het id om de vergelijking te doen
     * @return Of men toegang heeft tot deze specifieke module
     */
    public boolean isModuleAllowed(String moduleID){
        // Matches the module id exactly against the scope entries of the token.
        return scopes != null && scopes.size()>0 && scopes.contains(moduleID);
    }

    /**
     * @return of de gebruiker is ingelogd
     */
    public boolean isLoggedIn(){
        return accessTokenUserId > 0;
    }

    /**
     * Verwijdert een oauthlistener uit de lijst.
     */
    public void removeOAuthListener(OAuthListener anOAuthListener){
        synchronized (syncObjectOAuthListeners) {
            if(anOAuthListener!=null && oAuthListeners!=null)oAuthListeners.remove(anOAuthListener);
        }
    }

    /**
     * Als een gebruiker een wachtwoord is vergeten geaf dit aan de server.
     */
    public void startForgottenPassword(String email) {
        if(email!=null && !email.isEmpty()) {
            HashMap<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("email", email);
            CallCollector.addAction("OAUTH_FORGOTTEN_PASSWORD", dataMap, false);
        }
    }

    /**
     * Start de login handeling
     */
    public void startLogin(String username, String password) {
        // Preferences are only set in setup, so a login before setup is silently dropped.
        if(username != null && !username.isEmpty()  && password != null && !password.isEmpty() && preferences != null) {
            HashMap<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("email", username);
            dataMap.put("wachtwoord", password);
            dataMap.put("scope", "user:full");
            dataMap.put("devicetype", "ANDROID");
            // The push registration id serves as device id; it is "" when no registration is
            // stored.
            dataMap.put("deviceid", preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
            CallCollector.addAction("OAUTH_LOGIN", dataMap, false);
        }
    }

    /**
     * Log de huidige gebruiker uit, en meld dit bij de server als er een push registratie is
     */
    public void logOut() {
        SharedPreferences sharedPrefs = SchoolpraatBloggerModel.getSharedPreferences();
        // A server logout is sent only for a successful push registration with a non-empty id;
        // otherwise the tokens are cleared locally at once.
        if(sharedPrefs!=null && sharedPrefs.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false)) {
            String deviceID = sharedPrefs.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");
            if(!deviceID.isEmpty()) {
                HashMap<String, Object> dataMapOfTheAction = new HashMap<>(3);
                dataMapOfTheAction.put("os", "android");
                dataMapOfTheAction.put("deviceID", deviceID);
                dataMapOfTheAction.put("actief", "n");
                // Tokens are not cleared here; the OAUTH_LOGOUT branch of the listener clears them
                // when the response arrives.
                CallCollector.addAction("OAUTH_LOGOUT", dataMapOfTheAction);
            } else {
                // Passing "nok" blanks every token field, resets the parsed claims to 0 or empty
                // and saves the blanks to preferences.
                parseAccessTokenResponse(null, "nok");
                broadcastShouldForceLogout();
            }
        } else {
            parseAccessTokenResponse(null, "nok");
            broadcastShouldForceLogout();
        }
    }

    public void log(){}

    //==============================================================================================
    //================================== Structuur functies ========================================
    //==============================================================================================

    @Override
    protected void setCallCollectorListener() {
        // Responses are dispatched by action name, and names not handled here are ignored.
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String nameOfTheAction, String status, JSONObject result) {
                // isCallActive is still true when isAccessTokenValid runs below. If the new token
                // is invalid, getNewAccessToken therefore starts no second refresh, and the branch
                // ends in a forced logout.
                if(nameOfTheAction.equals("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN")){
                    parseAccessTokenResponse(result, status);
                    if(status.equals("ok")){
                        if(isAccessTokenValid()){
                            broadcastCanProceed();
                            actionCompletedSuccesfully(nameOfTheAction, status);
                        } else {
                            broadcastShouldForceLogout();
                            actionCompletedFailure(nameOfTheAction, status);
                        }
                    }
                    else {
                        broadcastShouldForceLogout();
                        actionCompletedFailure(nameOfTheAction, status);
                    }
                    // Cleared only after every outcome, so no other refresh can start while this
                    // response is handled.
                    resetIsCallActive();
                }
                else if(nameOfTheAction.equals("OAUTH_LOGIN")){
                    parseAccessTokenResponse(result, status);
                    // Reset before the validity check here, so a failed login lets
                    // isAccessTokenValid act. Example: a non-ok status blanks the refresh token to
                    // "", and getNewAccessToken then broadcasts a forced logout.
                    resetIsCallActive();
                    if(isAccessTokenValid()) {
                        actionCompletedSuccesfully(nameOfTheAction, status);
                    } else {
                        actionCompletedFailure(nameOfTheAction, status);
                    }
                }
                else if(nameOfTheAction.equals("OAUTH_FORGOTTEN_PASSWORD")){
                    handleActionDefaultWay(nameOfTheAction, status);
                }
                else if(nameOfTheAction.equals("OAUTH_LOGOUT")){
                    if(isNotificationOK(status)){
                        // Reports the user id before parseAccessTokenResponse resets
                        // accessTokenUserId to 0.
                        Factory.getBlogBeheerderHandler().blogBeheerderUitgelogd(getAccessTokenUserId());
                        parseAccessTokenResponse(null, "nok");
                        broadcastShouldForceLogout();
                    }
                    handleActionDefaultWay(nameOfTheAction, status);
                }
                else if(nameOfTheAction.equals("OAUTH_GET_CREDENTIALS")){
                    // The new credentials are only written to preferences at the next
                    // saveDataToPreferences.
                    if(status.equals("ok")) {
                        requestClientId = JSON.getStringFromJSONObject(result, "clientid");
                        requestClientSecret = JSON.getStringFromJSONObject(result, "clientsecret");
                        actionCompletedSuccesfully(nameOfTheAction, status);
                    } else {
                        actionCompletedFailure(nameOfTheAction, status);
                    }
                }
            }
            @Override
            public void noInternetConnection(String nameOfTheAction, HashMap<String, Object> dataMap) {
                // Only the five OAuth action names are reported as lacking a connection.
                if(nameOfTheAction.equals("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN") || nameOfTheAction.equals("OAUTH_LOGIN") || nameOfTheAction.equals("OAUTH_FORGOTTEN_PASSWORD")
                        || nameOfTheAction.equals("OAUTH_LOGOUT") || nameOfTheAction.equals("OAUTH_GET_CREDENTIALS")){
                    actionNoInternetConnection(nameOfTheAction);
                }
            }
        };
        super.setCallCollectorListener();
    }

    @Override
    protected void setup(String nameOfSubmodel) {
        // Order matters: preferences must be set before setDataFromPreferences (a no-op on null).
        // Tokens must be loaded before parseAccessToken. The last validity check may start a
        // refresh or a forced logout right at startup.
        super.setup(nameOfSubmodel);
        preferences = BaseModel.getSharedPreferences();
        oAuthListeners = new ArrayList<>(20);
        setDataFromPreferences();
        parseAccessToken();
        isAccessTokenValid();
    }

    //==============================================================================================
    //==================================== Interne functies ========================================
    //==============================================================================================

    /**
     * Alert alle listeners
     */
    private void broadcastCanProceed() {
        // Listeners are called while the shared lock is held, so a listener that adds or removes
        // itself from another thread waits until the loop ends.
        if(oAuthListeners!=null) {
            synchronized (syncObjectOAuthListeners) {
                for (OAuthListener oAuthListener : oAuthListeners) {
                    oAuthListener.canProceed();
                }
            }
        }
    }

    /**
     * Alert alle listeners
     */
    private void broadcastShouldForceLogout() {
        if(oAuthListeners != null) {
            synchronized (syncObjectOAuthListeners) {
                // Every listener gets shouldStop before any gets shouldForceLogout.
                for(OAuthListener listener : oAuthListeners) {
                    if(listener != null) listener.shouldStop();
                }
                for(OAuthListener listener : oAuthListeners) {
                    if(listener != null) listener.shouldForceLogout();
                }
            }
        }
    }

    /**
     * Krijg een nieuwe access token via de refresh token, of forceer een logout als die er niet is
     */
    private synchronized void getNewAccessToken() {
        // On the forced-logout path isCallActive is reset as well, so a later refresh is not
        // blocked.
        if(!isCallActive) {
            if (requestRefreshToken != null && !requestRefreshToken.isEmpty()) {
                startRefreshTokenRequest();
            } else {
                broadcastShouldForceLogout();
                resetIsCallActive();
            }
        }
    }

    /**
     * Leest de gegevens uit de Access Token, gecontroleerd met het certificaat
     */
    private void parseAccessToken() {
        if (this.requestAccessToken != null && !this.requestAccessToken.isEmpty()){
            try {
                JwtParser jwtParser;
                // Any failure in certificate parsing or signature checking falls into the general
                // catch, which resets expiration, user id and scopes.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                InputStream certificateStream = new ByteArrayInputStream(requestCertificate.getBytes());
                X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(certificateStream);
                jwtParser = Jwts.parser().setSigningKey(certificate.getPublicKey());

                Object tokenBody = jwtParser.parse(requestAccessToken).getBody();
                // Only a claims body is used; any other body type is treated as no token.
                if(tokenBody.getClass().equals(DefaultClaims.class)){
                    parseClaims((DefaultClaims) tokenBody);
                } else {
                    expiration = 0;
                    accessTokenUserId = 0;
                    scopes = new ArrayList<>(0);
                }
            } catch (ExpiredJwtException eje){
                // An expired token still yields its claims. Its past expiration makes
                // isAccessTokenValid fail, so a refresh follows, while user id and scopes stay
                // known.
                eje.printStackTrace();
                parseClaims((DefaultClaims)eje.getClaims());
            } catch (Exception e){
                e.printStackTrace();
                expiration = 0;
                accessTokenUserId = 0;
                scopes = new ArrayList<>(0);
            }
        } else {
            expiration = 0;
            accessTokenUserId = 0;
            scopes = new ArrayList<>(0);
        }
    }

    private void parseClaims(DefaultClaims claims) {
        if(claims != null){
            Date date = claims.getExpiration();
            // A token without an expiration claim gets 0, and so always counts as invalid.
            if(date != null) expiration = date.getTime();
            else expiration = 0;
            // The subject must be a decimal integer.
            accessTokenUserId = Integer.valueOf(claims.getSubject());
            scopes = claims.get("scopes", ArrayList.class);
        } else {
            expiration = 0;
            accessTokenUserId = 0;
            scopes = new ArrayList<>(0);
        }
    }

    private void parseAccessTokenResponse(JSONObject result, String status){
        // A non-ok status sets the fields to "" rather than null, so the saved preferences hold
        // empty strings.
        if(status.equals("ok")) {
            JSONObject token = JSON.getJSONObjectFromData(result, "oauth");
            requestTokenType = JSON.getStringFromJSONObject(token, "tokentype");
            requestAccessToken = JSON.getStringFromJSONObject(token, "accesstoken");
            requestAccessTokenId = JSON.getStringFromJSONObject(token, "accesstokenid");
            requestRefreshToken = JSON.getStringFromJSONObject(token, "refreshtoken");
            requestCertificate = JSON.getStringFromJSONObject(token, "certificate");
        } else {
            requestTokenType = requestAccessToken = requestAccessTokenId = requestRefreshToken = requestCertificate = "";
        }
        // Claims are re-derived before saving, so expiration, user id and scopes always match the
        // stored token.
        parseAccessToken();
        saveDataToPreferences();
    }

    private void resetIsCallActive(){
        isCallActive = false;
    }

    /**
     * Slaat de preferences op
     */
    private void saveDataToPreferences() {
        // Client credentials and scope are saved along with the tokens; apply writes in the
        // background.
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_REQUEST_ACCESS_TOKEN, requestAccessToken);
            editor.putString(KEY_REQUEST_ACCESS_TOKEN_ID, requestAccessTokenId);
            editor.putString(KEY_REQUEST_CLIENT_ID, requestClientId);
            editor.putString(KEY_REQUEST_CLIENT_SECRET, requestClientSecret);
            editor.putString(KEY_REQUEST_REFRESH_TOKEN, requestRefreshToken);
            editor.putString(KEY_REQUEST_CERTIFICATE, requestCertificate);
            editor.putString(KEY_REQUEST_SCOPE, requestScope);
            editor.putString(KEY_REQUEST_TOKEN_TYPE, requestTokenType);
            editor.apply();
        }
    }

    /**
     * Vult alle eigenschappen van deze classe met de waarde uit de preferences
     */
    private void setDataFromPreferences() {
        if(preferences != null) {
            // Missing entries load as "", which every token check treats as absent.
            requestAccessToken = preferences.getString(KEY_REQUEST_ACCESS_TOKEN, "");
            requestAccessTokenId = preferences.getString(KEY_REQUEST_ACCESS_TOKEN_ID, "");
            requestClientId = preferences.getString(KEY_REQUEST_CLIENT_ID, "");
            requestClientSecret = preferences.getString(KEY_REQUEST_CLIENT_SECRET, "");
            requestRefreshToken = preferences.getString(KEY_REQUEST_REFRESH_TOKEN, "");
            requestCertificate = preferences.getString(KEY_REQUEST_CERTIFICATE, "");
            requestScope = preferences.getString(KEY_REQUEST_SCOPE, "user:full");
            requestTokenType = preferences.getString(KEY_REQUEST_TOKEN_TYPE, "");
            requestUniqueId = BaseModel.getUniqueAppDeviceId();
        }
    }

    /**
     * Vraagt via de CallCollector een nieuwe access token aan met de refresh token,
     * tenzij er al een call actief is
     */
    private void startRefreshTokenRequest() {
        // Without preferences (before setup) no refresh is sent. The flag is set before queuing so
        // that concurrent callers see it at once.
        if(preferences != null && !isCallActive) {
            isCallActive = true;
            HashMap<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("refreshtoken", requestRefreshToken);
            CallCollector.addAction("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN", dataMap, false);
        }
    }

}
