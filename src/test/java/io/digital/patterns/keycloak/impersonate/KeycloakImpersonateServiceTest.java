/*
 * Runs each KeycloakImpersonateService check against a fresh KeycloakStub that knows one client
 * and the users service, alice and bob. The stub's grants map counts only the grants it answered
 * successfully, so the tests read from it which calls the service made and which it served from
 * its cache. renewedToken moves only the service's token-timestamp clock, not the stub's. That
 * makes a cached token look expired to the service while the stub still accepts the refresh token
 * it issued.
 */
package io.digital.patterns.keycloak.impersonate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import keycloak.KeycloakStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.web.client.HttpClientErrorException;

class KeycloakImpersonateServiceTest {

    private KeycloakStub stub;

    @BeforeEach
    void startStub() throws Exception {
        // Port 0 lets the system pick a free port. "service" is the account the service itself
        // logs in as; alice and bob are the users it impersonates.
        stub = new KeycloakStub(0, "client", "secret", Map.of("service", "pass", "alice", "a", "bob", "b"));
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    private KeycloakConfiguration.KeycloakConfigurationBuilder configuration() {
        // The id, secret, username and password match the stub's, so any error comes from the case
        // under test. The realm "demo" is arbitrary because the stub answers for any realm.
        return KeycloakConfiguration.builder().authUrl(stub.url()).authRealm("demo")
                .clientId("client").clientSecret("secret").username("service").password("pass");
    }

    private static JWTClaimsSet claims(String token) throws Exception {
        return SignedJWT.parse(token).getJWTClaimsSet();
    }

    private static void clockAhead(KeycloakImpersonateService service, Duration ahead) {
        // An offset of one hour passes the stub's 300-second access tokens but not its 1800-second
        // refresh tokens. The stub checks expiry with the real clock anyway, so only the service's
        // view changes.
        service.jwtTimestampValidator().setClock(Clock.offset(Clock.systemUTC(), ahead));
    }

    /** Moves the clock past alice's token and back; the token that took its place stays cached. */
    private static String renewedToken(KeycloakImpersonateService service) throws Exception {
        String first = service.generateAccessToken("alice");
        clockAhead(service, Duration.ofHours(1));
        String renewed = service.generateAccessToken("alice");
        assertNotEquals(first, renewed);
        assertEquals("alice", claims(renewed).getSubject());
        clockAhead(service, Duration.ZERO);
        assertEquals(renewed, service.generateAccessToken("alice"));
        return renewed;
    }

    @Test
    void tokensAreForEachUserAndCached() throws Exception {
        KeycloakImpersonateService service = new KeycloakImpersonateService(configuration().build());
        String alice = service.generateAccessToken("alice");
        assertEquals("alice", claims(alice).getSubject());
        assertEquals("bob", claims(service.generateAccessToken("bob")).getSubject());
        assertEquals(alice, service.generateAccessToken("alice"));
        // With two users and counts of 2 and 2, each user cost one password grant and one token
        // exchange. Alice's repeated request cost nothing.
        assertEquals(2, stub.grants.get("password"));
        assertEquals(2, stub.grants.get("urn:ietf:params:oauth:grant-type:token-exchange"));
    }

    @Test
    void invalidTokenIsRenewedByRefresh() throws Exception {
        renewedToken(new KeycloakImpersonateService(configuration().build()));
        // The expired token was replaced through one refresh grant, with no second password login.
        assertEquals(1, stub.grants.get("refresh_token"));
        assertEquals(1, stub.grants.get("password"));
    }

    @Test
    void refusedRefreshFallsBackToNewLogin() throws Exception {
        // A negative lifespan makes the stub issue refresh tokens that are already expired, so it
        // refuses them.
        stub.refreshTokenLifespan = -1;
        renewedToken(new KeycloakImpersonateService(configuration().build()));
        // Null means no refresh grant was answered, and the count of 2 shows the service logged in
        // again instead.
        assertNull(stub.grants.get("refresh_token"));
        assertEquals(2, stub.grants.get("password"));
    }

    @Test
    void tokenExchangeUrlIssuesAndRefreshes() throws Exception {
        // No auth URL or realm is given, so every call goes to the exchange URL for realm "other".
        // The issuer checks below confirm this for both issuing and refreshing.
        KeycloakImpersonateService service = new KeycloakImpersonateService(KeycloakConfiguration.builder()
                .tokenExchangeUrl(stub.url() + "/realms/other/protocol/openid-connect/token")
                .clientId("client").clientSecret("secret").username("service").password("pass").build());
        assertEquals(stub.url() + "/realms/other", claims(service.generateAccessToken("alice")).getIssuer());
        assertEquals(stub.url() + "/realms/other", claims(renewedToken(service)).getIssuer());
        assertEquals(1, stub.grants.get("refresh_token"));
    }

    @Test
    void errorPaths() {
        KeycloakImpersonateService service = new KeycloakImpersonateService(configuration().build());
        assertThrows(IllegalArgumentException.class, () -> service.generateAccessToken(null));

        KeycloakImpersonateService wrongSecret =
                new KeycloakImpersonateService(configuration().clientSecret("wrong").build());
        // The stub answers a wrong client secret with 401. The service passes that failure out
        // wrapped in the cache's retrieval exception.
        Exception refused = assertThrows(Cache.ValueRetrievalException.class,
                () -> wrongSecret.generateAccessToken("alice"));
        assertInstanceOf(HttpClientErrorException.Unauthorized.class, refused.getCause());
        // Nothing is counted because the stub returns before counting a refused grant.
        assertNull(stub.grants.get("password"));

        // An exchange URL that does not end in /protocol/openid-connect/token makes the
        // constructor itself throw.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new KeycloakImpersonateService(
                configuration().tokenExchangeUrl(stub.url() + "/realms/demo/token").build()));
    }
}
