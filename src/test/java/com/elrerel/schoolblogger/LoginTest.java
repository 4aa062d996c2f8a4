package com.elrerel.schoolblogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/** Log in, forgotten password, token refresh and forced logout, and the token rules. */
public class LoginTest extends SessionSteps {

    /** A seeded user logs in; the signed token names the user, the user is stored, the PIN setup opens. */
    @Test
    public void logInOpensPinSetup() {
        Activity main = launch(TOKEN).get();
        type(main, R.id.fragmentStandaardInloggenEmail, JAN);
        type(main, R.id.fragmentStandaardInloggenWachtwoord, JAN_PW);
        click(main, R.id.fragmentStandaardInloggenKnop);
        Activity pincode = follow();
        expectScreen(pincode, PincodeInstellenActivity.class);
        waitForTekst(pincode, 31);
        assertEquals(101, Factory.getoAuthHandler().getAccessTokenUserId());
        assertTrue(Factory.getBlogBeheerderHandler().getObjectByID(101) != null);
        assertFalse(prefs().getString("oauth_request_access_token", "").isEmpty());
    }

    /** Login errors: empty fields list what is missing (AppTekst 8); a wrong password shows AppTekst 5 and nothing opens. */
    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() {
        Activity main = launch(TOKEN).get();
        click(main, R.id.fragmentStandaardInloggenKnop);
        waitForTekst(main, 8);
        assertTrue(screenText(main), shows(main, "- E-mailadres") && shows(main, "- Wachtwoord"));
        tapText(main, string(R.string.ok));

        type(main, R.id.fragmentStandaardInloggenEmail, JAN);
        click(main, R.id.fragmentStandaardInloggenKnop);
        waitForTekst(main, 8);
        assertTrue(shows(main, "- Wachtwoord") && !shows(main, "- E-mailadres"));
        tapText(main, string(R.string.ok));

        type(main, R.id.fragmentStandaardInloggenWachtwoord, "Verkeerd-1");
        click(main, R.id.fragmentStandaardInloggenKnop);
        waitForTekst(main, 5);
        assertEquals(0, Factory.getoAuthHandler().getAccessTokenUserId());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(main.findViewById(R.id.fragmentStandaardInloggenEmail) != null);

        // The button works again after a failure: the right password goes on.
        tapText(main, string(R.string.ok));
        type(main, R.id.fragmentStandaardInloggenWachtwoord, JAN_PW);
        click(main, R.id.fragmentStandaardInloggenKnop);
        expectScreen(follow(), PincodeInstellenActivity.class);
    }

    /** The forgotten-password screen sends the request (AppTekst 48) and refuses an empty field (AppTekst 8). */
    @Test
    public void forgottenPassword() {
        Activity main = launch(TOKEN).get();
        tapText(main, "Wachtwoord vergeten");
        waitForTekst(main, 47);
        tapText(main, "Wachtwoord opvragen");
        waitForTekst(main, 8);
        assertTrue(shows(main, "- E-mailadres"));
        tapText(main, string(R.string.ok));

        type(main, R.id.fragmentStandaardWachtwoordVergetenEmail, MARIEKE);
        tapText(main, "Wachtwoord opvragen");
        waitForTekst(main, 48);
        assertTrue(server.list("wachtwoordmails").stream().anyMatch(m -> m.optInt("user_id") == 102));
        tapText(main, string(R.string.ok));
        waitFor("back on the login screen", () -> main.findViewById(R.id.fragmentStandaardInloggenEmail) != null);
    }

    /** Forgotten password, error path: an address the server does not know gives AppTekst 8 without a field list. */
    @Test
    public void forgottenPasswordForAnUnknownAddress() {
        Activity main = launch(TOKEN).get();
        tapText(main, "Wachtwoord vergeten");
        type(main, R.id.fragmentStandaardWachtwoordVergetenEmail, "onbekend@regenboog.example");
        tapText(main, "Wachtwoord opvragen");
        waitForTekst(main, 8);
        assertFalse(shows(main, "- E-mailadres"));
        assertTrue(server.list("wachtwoordmails").stream().noneMatch(m -> m.optString("email").startsWith("onbekend")));
    }

    /** A call whose access token the server no longer takes first gets a new token, then is sent (here UPDATE_PUSH at a start). */
    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallSent() {
        signIn(JAN, JAN_PW, PIN);
        String before = prefs().getString("oauth_request_access_token", "");
        server.expireAccessTokens();
        coldStart("push-token-device-1c");
        waitFor("UPDATE_PUSH after the refresh", () -> server.list("devices").stream().anyMatch(
                d -> d.optString("token").equals("push-token-device-1c") && d.optInt("user_id") == 101));
        assertNotEquals(before, prefs().getString("oauth_request_access_token", ""));
        assertEquals(101, Factory.getoAuthHandler().getAccessTokenUserId());
    }

    /** When the refresh is refused (the refresh token was used elsewhere), the app logs out to StartActivity. */
    @Test
    public void refusedRefreshLogsOut() throws Exception {
        signIn(JAN, JAN_PW, PIN);
        JSONObject used = post(new JSONObject().put("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN", new org.json.JSONArray()
                .put(new JSONObject().put("refreshtoken", prefs().getString("oauth_request_refresh_token", "")))));
        assertEquals("ok", used.getJSONObject("notificationsOrErrors").getJSONArray("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN").getString(0));
        server.expireAccessTokens();
        coldStart(TOKEN);
        Intent[] next = new Intent[1];
        waitFor("StartActivity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(StartActivity.class.getName()));
        assertEquals(0, Factory.getoAuthHandler().getAccessTokenUserId());
        assertEquals("", prefs().getString("oauth_request_access_token", "x"));
    }

    /**
     * Token rules at start: a well-signed token past its expiry still names the user and is refreshed;
     * a token whose signature does not match the certificate counts as not logged in.
     */
    @Test
    public void storedTokenIsCheckedAgainstTheCertificate() throws Exception {
        signIn(JAN, JAN_PW, PIN);
        closeTheApp();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String certificate = pem(keys);
        String expired = Jwts.builder().setSubject("101").setExpiration(new Date(System.currentTimeMillis() - 3600_000L))
                .claim("scopes", Collections.singletonList("blog_chat")).signWith(SignatureAlgorithm.RS256, keys.getPrivate()).compact();
        prefs().edit().putString("oauth_request_access_token", expired).putString("oauth_request_certificate", certificate).commit();
        Activity main = coldStart(TOKEN).get();
        expectScreen(main, MainActivity.class);
        waitFor("the refreshed token", () -> !prefs().getString("oauth_request_access_token", "").equals(expired));
        assertEquals(101, Factory.getoAuthHandler().getAccessTokenUserId());
        assertTrue(Factory.getoAuthHandler().isModuleAllowed("blog_push_versturen")); // scopes of the new token
        expectScreen(follow(), PincodeControleActivity.class);

        closeTheApp();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String forged = Jwts.builder().setSubject("101").setExpiration(new Date(System.currentTimeMillis() + 3600_000L))
                .signWith(SignatureAlgorithm.RS256, other.getPrivate()).compact();
        prefs().edit().putString("oauth_request_access_token", forged).putString("oauth_request_certificate", certificate)
                .putString("oauth_request_refresh_token", "").commit();
        main = coldStart(TOKEN).get();
        assertEquals(0, Factory.getoAuthHandler().getAccessTokenUserId());
        waitForTekst(main, 1);
    }

    /** A self-signed certificate for the keys, made with the stand-in's own certificate code. */
    private static String pem(KeyPair keys) throws Exception {
        java.lang.reflect.Method make = Class.forName("standin.server.OAuth").getDeclaredMethod("selfSignedCertificate", KeyPair.class, String.class);
        make.setAccessible(true);
        byte[] der = (byte[]) make.invoke(null, keys, "CN=Test");
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }

    /** Another client talks to the stand-in directly. */
    private static JSONObject post(JSONObject envelope) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/request.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
