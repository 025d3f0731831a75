/*
 * Unlike the real services, its access tokens are random UUIDs held in memory rather than signed
 * JWTs, so only this process's Graph endpoint accepts them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Microsoft sign-in services: Entra ID (login.microsoftonline.com) and Microsoft Graph
 * (graph.microsoft.com), served over TLS on this machine with the build's self-signed certificate. It answers
 * msal4j's instance discovery, the on-behalf-of grant (client id and secret checked against the apps in entra.json,
 * the user taken from the claims of the incoming Teams token) and Graph /v1.0/me for the tokens it issued.
 */
public final class Entra {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, JSONObject> issuedTokens = new ConcurrentHashMap<>();

    private Entra() {
    }

    public static HttpsServer start(int port, String keystore) throws IOException, GeneralSecurityException {
        JSONObject apps = new JSONObject(Host.resource("entra.json")).getJSONObject("apps");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keystore))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, apps);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JSONObject apps) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/common/discovery/instance")) {
            JSONObject cloud = new JSONObject().put("preferred_network", "login.microsoftonline.com")
                    .put("preferred_cache", "login.microsoftonline.com").put("aliases", new JSONArray().put("login.microsoftonline.com"));
            send(exchange, 200, new JSONObject().put("metadata", new JSONArray().put(cloud))
                    .put("tenant_discovery_endpoint", "https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration"));
        } else if (path.endsWith("/oauth2/v2.0/token") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            JSONObject claims = claims(form.get("assertion"));
            // Neither grant_type nor requested_token_use is read, though Entra's token endpoint
            // requires both for an on-behalf-of request.
            if (form.get("client_secret") == null || !form.get("client_secret").equals(apps.optString(form.getOrDefault("client_id", ""), null))) {
                send(exchange, 401, error("invalid_client", "The client id or client secret is not valid."));
            } else if (claims == null) {
                send(exchange, 400, error("invalid_grant", "The assertion is not a token with a upn or preferred_username claim."));
            } else {
                String accessToken = UUID.randomUUID().toString();
                // Entries are never removed, so a token keeps working past the 3600 seconds it
                // advertises, unlike Entra's expiring tokens.
                issuedTokens.put(accessToken, claims);
                send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("scope", form.get("scope"))
                        .put("expires_in", 3600).put("ext_expires_in", 3600).put("access_token", accessToken));
            }
        } else if (path.equals("/v1.0/me")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject claims = issuedTokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (claims == null) {
                send(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken")
                        .put("message", "Access token is empty or not valid.")));
            } else {
                String upn = claims.optString("upn", claims.optString("preferred_username"));
                // Graph's /me returns more fields, such as id and mail; this answers only these
                // two.
                send(exchange, 200, new JSONObject().put("userPrincipalName", upn).put("displayName", claims.optString("name", upn)));
            }
        } else {
            send(exchange, 404, error("not_found", "No such endpoint in the stand-in: " + path));
        }
    }

    /** The claims of a Teams token (header.payload.signature, base64url): those naming a user, else null. */
    private static JSONObject claims(String token) {
        try {
            // Only the payload is decoded; unlike Entra, the signature, issuer, audience and
            // expiry are never checked.
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            return claims.has("upn") || claims.has("preferred_username") ? claims : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JSONObject error(String error, String description) {
        return new JSONObject().put("error", error).put("error_description", description);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
