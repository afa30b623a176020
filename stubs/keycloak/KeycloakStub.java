/*
 * One RSA key signs and checks tokens for every realm, so a token from one realm passes in
 * another, unlike Keycloak, which keeps separate keys per realm.
 */
package keycloak;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for a Keycloak server, for tests and the example; Keycloak itself is not rebuilt.
 * For any realm it serves the OpenID configuration, its signing key, and the password,
 * token-exchange and refresh grants of one client, on localhost.
 */
public class KeycloakStub {

    /** Grants answered, by grant_type. */
    public final Map<String, Integer> grants = new ConcurrentHashMap<>();
    /** Lifetimes in seconds of the tokens issued; a negative one issues them expired. */
    public volatile long accessTokenLifespan = 300;
    public volatile long refreshTokenLifespan = 1800;

    private final RSAKey key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> users;

    public KeycloakStub(int port, String clientId, String clientSecret, Map<String, String> users) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/realms/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 4);
        String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/realms/" + path[2];
        String rest = path.length > 3 ? path[3] : "";
        try {
            if (rest.equals(".well-known/openid-configuration")) {
                send(exchange, 200, JSONObjectUtils.toJSONString(Map.of("issuer", issuer,
                        "jwks_uri", issuer + "/protocol/openid-connect/certs",
                        "token_endpoint", issuer + "/protocol/openid-connect/token")));
            } else if (rest.equals("protocol/openid-connect/certs")) {
                send(exchange, 200, new JWKSet(key.toPublicJWK()).toString());
            } else if (rest.equals("protocol/openid-connect/token") && exchange.getRequestMethod().equals("POST")) {
                token(exchange, issuer);
            } else {
                send(exchange, 404, error("not_found", rest));
            }
        } catch (Exception e) {
            send(exchange, 500, error("server_error", e.toString()));
        }
    }

    private void token(HttpExchange exchange, String issuer) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String grantType = form.getOrDefault("grant_type", "");
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(exchange, 401, error("unauthorized_client", "Invalid client or Invalid client credentials"));
            return;
        }
        String subject;
        switch (grantType) {
            case "password":
                String password = users.get(form.getOrDefault("username", ""));
                if (password == null || !password.equals(form.get("password"))) {
                    send(exchange, 401, error("invalid_grant", "Invalid user credentials"));
                    return;
                }
                subject = form.get("username");
                break;
            case "urn:ietf:params:oauth:grant-type:token-exchange":
                subject = form.get("requested_subject");
                // Any valid subject token may impersonate any known user here, whereas Keycloak
                // also requires token exchange and impersonation permissions.
                if (verified(form.get("subject_token")) == null || !users.containsKey(subject)) {
                    send(exchange, 400, error("invalid_token", "Invalid token or requested subject"));
                    return;
                }
                break;
            case "refresh_token":
                // Neither the token's type nor its client is checked, so an access token passes as
                // a refresh token, which Keycloak refuses.
                subject = verified(form.get("refresh_token"));
                if (subject == null) {
                    send(exchange, 400, error("invalid_grant", "Invalid refresh token"));
                    return;
                }
                break;
            default:
                send(exchange, 400, error("unsupported_grant_type", grantType));
                return;
        }
        grants.merge(grantType, 1, Integer::sum);
        // Only the two tokens are returned, without the expires_in, refresh_expires_in and
        // token_type fields that Keycloak's token response carries.
        send(exchange, 200, JSONObjectUtils.toJSONString(Map.of(
                "access_token", sign(issuer, subject, accessTokenLifespan),
                "refresh_token", sign(issuer, subject, refreshTokenLifespan))));
    }

    private String sign(String issuer, String subject, long lifespan) throws Exception {
        long now = System.currentTimeMillis();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().issuer(issuer).subject(subject).issueTime(new Date(now))
                        .expirationTime(new Date(now + lifespan * 1000)).jwtID(UUID.randomUUID().toString()).build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /** The subject of a token that this server signed and that has not expired, else null. */
    private String verified(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            Date expires = jwt.getJWTClaimsSet().getExpirationTime();
            return jwt.verify(new RSASSAVerifier(key)) && expires.after(new Date())
                    ? jwt.getJWTClaimsSet().getSubject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String error(String error, String description) {
        return JSONObjectUtils.toJSONString(Map.of("error", error, "error_description", description));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Arguments: port (0 takes a free one), client id, client secret, then users as name:password. */
    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            users.put(user[0], user[1]);
        }
        KeycloakStub stub = new KeycloakStub(Integer.parseInt(args[0]), args[1], args[2], users);
        System.out.println("Keycloak stand-in at " + stub.url() + "; stop it with Ctrl+C");
    }
}
