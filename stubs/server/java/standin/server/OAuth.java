/*
 * Stand-in for the app's backend server, for tests and local runs (not production code).
 * OAuth: client credentials per device id, access tokens (JWT, RS256) with a self-signed X.509
 * certificate made at start-up, rotating refresh tokens, revocation.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONObject;

final class OAuth {

    /** Access token lifetime in seconds (the app refreshes when less than 60 s are left). */
    static final int ACCESS_TOKEN_SECONDS = Integer.getInteger("standin.accessTokenSeconds", 3600);

    /** One login session: the user, its current access token and refresh token. */
    static final class Session {
        final int userId;
        final String clientId;
        String accessToken;
        String accessTokenId;
        String refreshToken;
        long expiresAtMillis;
        boolean revoked;

        Session(int userId, String clientId) {
            this.userId = userId;
            this.clientId = clientId;
        }

        boolean isValid() {
            return !revoked && System.currentTimeMillis() < expiresAtMillis;
        }
    }

    private final KeyPair keyPair;
    private final String certificatePem;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();

    OAuth() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            keyPair = generator.generateKeyPair();
            byte[] der = selfSignedCertificate(keyPair, "CN=Stand-in server");
            // Checked once here with the same API the app uses.
            X509Certificate check = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            check.verify(keyPair.getPublic());
            certificatePem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the signing key and certificate", e);
        }
    }

    String certificatePem() {
        return certificatePem;
    }

    // ----------------------------------------------------------------- client credentials

    /** Client credentials for a device id: the same pair for the same device. */
    JSONObject clientFor(Store store, String deviceId) {
        for (JSONObject client : store.where("clients", "deviceid", deviceId)) return client;
        JSONObject client = new JSONObject();
        Store.put(client, "deviceid", deviceId);
        Store.put(client, "clientid", "client-" + UUID.randomUUID());
        Store.put(client, "clientsecret", token(24));
        return store.insert("clients", client);
    }

    /** Empty client id is let through (the app may not have asked yet); a given one must match. */
    boolean clientAccepted(Store store, JSONObject envelope) {
        String clientId = envelope.optString("clientid", "");
        if (clientId.isEmpty()) return true;
        for (JSONObject client : store.where("clients", "clientid", clientId)) {
            return client.optString("clientsecret").equals(envelope.optString("clientsecret", ""));
        }
        return false;
    }

    // ----------------------------------------------------------------- tokens

    Session login(JSONObject user, String clientId) {
        Session session = new Session(user.optInt("veldid"), clientId);
        sessions.add(session);
        issue(session, user);
        return session;
    }

    /** Rotates: the old refresh token and access token stop working. Null when unknown or used. */
    Session refresh(String refreshToken, JSONObject user) {
        Session session = byRefreshToken.get(refreshToken);
        if (session == null || session.revoked || user == null) return null;
        byRefreshToken.remove(refreshToken);
        byAccessToken.remove(session.accessToken);
        issue(session, user);
        return session;
    }

    Session sessionForRefreshToken(String refreshToken) {
        Session session = byRefreshToken.get(refreshToken);
        return session == null || session.revoked ? null : session;
    }

    /** The session of a valid access token, or null (unknown, expired or revoked). */
    Session check(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) return null;
        Session session = byAccessToken.get(accessToken);
        return session != null && session.isValid() ? session : null;
    }

    void revoke(Session session) {
        session.revoked = true;
        byAccessToken.remove(session.accessToken);
        byRefreshToken.remove(session.refreshToken);
    }

    void expireAccessTokens() {
        for (Session session : sessions) session.expiresAtMillis = 0;
    }

    /** The "oauth" object of a token response. */
    JSONObject tokenObject(Session session) {
        JSONObject oauth = new JSONObject();
        Store.put(oauth, "tokentype", "Bearer");
        Store.put(oauth, "accesstoken", session.accessToken);
        Store.put(oauth, "accesstokenid", session.accessTokenId);
        Store.put(oauth, "refreshtoken", session.refreshToken);
        Store.put(oauth, "certificate", certificatePem);
        return oauth;
    }

    private void issue(Session session, JSONObject user) {
        long now = System.currentTimeMillis();
        session.expiresAtMillis = now + ACCESS_TOKEN_SECONDS * 1000L;
        session.accessTokenId = "at-" + UUID.randomUUID();
        List<String> scopes = new ArrayList<>();
        if (user.optJSONArray("scopes") != null) {
            for (int i = 0; i < user.optJSONArray("scopes").length(); i++) scopes.add(user.optJSONArray("scopes").optString(i));
        }
        session.accessToken = Jwts.builder()
                .setId(session.accessTokenId)
                .setSubject(String.valueOf(session.userId))
                .setIssuedAt(new Date(now))
                .setExpiration(new Date(session.expiresAtMillis))
                .claim("scopes", scopes)
                .signWith(SignatureAlgorithm.RS256, keyPair.getPrivate())
                .compact();
        session.refreshToken = "rt-" + token(32);
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ----------------------------------------------------------------- self-signed X.509 (DER)

    private static final byte[] SHA256_WITH_RSA = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] COMMON_NAME = {0x55, 0x04, 0x03};

    static byte[] selfSignedCertificate(KeyPair keys, String dn) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, SHA256_WITH_RSA), new byte[]{0x05, 0x00});
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, COMMON_NAME),
                der(0x0C, dn.substring(3).getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30,
                der(0x17, utc.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 10L * 365 * 86_400_000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30,
                der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                algorithm, name, validity, name,
                keys.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        return der(0x30, tbs, algorithm, der(0x03, bitString));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part, 0, part.length);
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] len = BigInteger.valueOf(length).toByteArray();
            int start = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - start));
            out.write(len, start, len.length - start);
        }
        out.write(content.toByteArray(), 0, length);
        return out.toByteArray();
    }
}
