/*
 * Obtains and caches, per user, an access token issued for that user through impersonation at an
 * OpenID Connect token endpoint. generateAccessToken fills a cache miss through getNewAccessToken,
 * which logs in with the configured account and then exchanges that token for one whose subject is
 * the requested user. Each cached token is checked with a JWT decoder built from the issuer. A
 * token that fails the check is replaced by refreshToken or, if the refresh is rejected, by a new
 * login and exchange, and the result is written back to the cache.
 */
package io.digital.patterns.keycloak.impersonate;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.jwt.JwtDecoders;
import org.springframework.security.oauth2.jwt.JwtTimestampValidator;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class KeycloakImpersonateService {

    private static  final Logger log = Logger.getLogger(KeycloakImpersonateService.class.getName());

    private final RestTemplate restTemplate = new RestTemplate();
    private final KeycloakConfiguration keycloakConfiguration;
    private final NimbusJwtDecoder jwtDecoder;
    private final CacheManager cacheManager;

    /**
     * Kept as a field so the package-private accessor returns the same validator instance the
     * decoder applies.
     */
    private JwtTimestampValidator jwtTimestampValidator;

    /**
     * The name is static and random, so it differs on each class load; each instance still builds
     * its own cache manager holding this one cache.
     */
    private static final String CACHE_NAME = UUID.randomUUID().toString() + "-token-cache";

    public KeycloakImpersonateService(KeycloakConfiguration keycloakConfiguration) {
        this.keycloakConfiguration = keycloakConfiguration;
        String issuerUrl = issuerUrl(keycloakConfiguration);

        // Resolving the decoder reads the issuer's discovery metadata over the network, so
        // construction needs the server to be reachable. setJwtValidator then replaces the
        // decoder's default validation with timestamp checks only, while signature checking stays
        // in place.
        this.jwtDecoder = JwtDecoders.fromOidcIssuerLocation(issuerUrl);
        this.jwtTimestampValidator = new JwtTimestampValidator();
        this.jwtDecoder.setJwtValidator(this.jwtTimestampValidator);

        this.cacheManager = new ConcurrentMapCacheManager(CACHE_NAME);
    }

    /**
     * Without an override, the issuer is built from the base URL and realm. With an override, it
     * is cut at the token path, e.g. "X/realms/r/protocol/openid-connect/token" gives
     * "X/realms/r". An override lacking that suffix makes indexOf return -1, so substring throws
     * and construction fails.
     */
    private String issuerUrl(KeycloakConfiguration keycloakConfiguration) {
        if(keycloakConfiguration.getTokenExchangeUrl() == null
                || keycloakConfiguration.getTokenExchangeUrl().isEmpty()) {
            return String.format(
                    "%s/realms/%s",
                    keycloakConfiguration.getAuthUrl(),
                    keycloakConfiguration.getAuthRealm());
        } else {
            return keycloakConfiguration
                    .getTokenExchangeUrl()
                    .substring(0, keycloakConfiguration.getTokenExchangeUrl().indexOf(
                            "/protocol/openid-connect/token"));
        }
    }

    /**
     * Returns the cached token for the user while it still decodes; otherwise it replaces the
     * token by refresh or by a new login and exchange. A null user fails the assertion with
     * IllegalArgumentException.
     */
    public String generateAccessToken(String user) {
        log.log(Level.FINE,"Initiating access token request");
        Assert.notNull(user, "User cannot be null");

        // There is one entry per user, e.g. "accessToken:u1". The loader runs only on a miss and
        // its result is stored, so the two-request login happens once per user until the entry is
        // replaced.
        String cacheKey = "accessToken:" + user;
        TokenResult tokenResult = Objects.requireNonNull(cacheManager.getCache(CACHE_NAME))
                .get(cacheKey, () -> getNewAccessToken(user));

        if (tokenResult == null) {
            throw new IllegalStateException("Access token is null");
        }

        boolean invalidToken = false;
        try {
            // Decoding checks the signature against the issuer's keys as well as the timestamps,
            // so any failure, not only expiry, leads to the refresh path.
            jwtDecoder.decode(tokenResult.accessToken);
        } catch (Exception e) {
            log.log(Level.WARNING,"Token invalid " + e.getMessage());
            invalidToken = true;
        }

        if (invalidToken) {
            log.log(Level.FINE,"Token has expired. Requesting a new token using refresh token");
            // If the refresh is refused (the refresh token has itself expired), a new login takes
            // its place, so the stale entry is not kept.
            TokenResult updated;
            try {
                updated = refreshToken(tokenResult);
            } catch (RestClientException e) {
                log.log(Level.WARNING,"Refresh refused " + e.getMessage());
                updated = getNewAccessToken(user);
            }
            // Overwriting the entry makes later calls reuse the replacement instead of repeating
            // the refresh.
            Objects.requireNonNull(cacheManager.getCache(CACHE_NAME)).put(cacheKey, updated);
            log.log(Level.FINE,"Token refreshed and stored in cache for later use");
            return updated.accessToken;
        }
        return tokenResult.accessToken;
    }

    /**
     * Sends a refresh_token grant with the client credentials to the same endpoint used for login.
     * An HTTP error response surfaces as a RestClientException, which the caller turns into a
     * fresh login.
     */
    private TokenResult refreshToken(TokenResult tokenResult) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("refresh_token", tokenResult.refreshToken);
        map.add("grant_type", "refresh_token");
        map.add("client_id", keycloakConfiguration.getClientId());
        map.add("client_secret", keycloakConfiguration.getClientSecret());

        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);

        TokenResult updated = restTemplate.exchange(
                tokenExchangeUrl(),
                HttpMethod.POST,
                entity,
                TokenResult.class
        ).getBody();

        // A response without a body gives null here, and the resulting IllegalStateException is
        // not a RestClientException, so the fallback in generateAccessToken does not catch it.
        if (updated == null) {
            throw new IllegalStateException("Updated token is null");
        }
        return updated;
    }

    /**
     * An unset or empty override yields "<authUrl>/realms/<realm>/protocol/openid-connect/token";
     * otherwise the override is used unchanged.
     */
    private String tokenExchangeUrl() {
        if(keycloakConfiguration.getTokenExchangeUrl() == null
                || keycloakConfiguration.getTokenExchangeUrl().equalsIgnoreCase(""))
            return String.format(
                    "%s/realms/%s/protocol/openid-connect/token",
                    keycloakConfiguration.getAuthUrl(),
                    keycloakConfiguration.getAuthRealm());
        else
            return keycloakConfiguration.getTokenExchangeUrl();
    }

    /**
     * The first request ignores the user argument and logs in as the configured account with the
     * password grant. Only the second, token-exchange request names the user, as
     * requested_subject.
     */
    private TokenResult getNewAccessToken(String user) {
        log.info("Getting new access token on initial start...");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("grant_type", "password");
        map.add("username", keycloakConfiguration.getUsername());
        map.add("password", keycloakConfiguration.getPassword());
        String clientId = keycloakConfiguration.getClientId();
        map.add("client_id", clientId);
        String clientSecret = keycloakConfiguration.getClientSecret();
        map.add("client_secret", clientSecret);


        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);

        String tokenUrl = tokenExchangeUrl();

        TokenResult token = restTemplate.exchange(
            tokenUrl,
            HttpMethod.POST,
            entity,
            TokenResult.class
        ).getBody();

        if (token == null) {
            throw new IllegalStateException(String.format("Unable to get token for user %s",user));
        }

        // On behalf of user you want to impersonate
        map = new LinkedMultiValueMap<>();
        // The same form headers are reused, and the login's access token becomes the
        // subject_token. The response to this exchange, not the login token, is what gets cached.
        map.add("grant_type","urn:ietf:params:oauth:grant-type:token-exchange");
        map.add("client_id", clientId);
        map.add("client_secret",clientSecret);
        map.add("subject_token",token.getAccessToken());
        map.add("requested_subject",user);
        map.add("subject_token_type","urn:ietf:params:oauth:token-type:access_token");

        entity = new HttpEntity<>(map,headers);

        token = restTemplate.exchange(
                        tokenUrl,
                        HttpMethod.POST,
                        entity,
                        TokenResult.class)
                .getBody();

        // A missing body here also ends in IllegalStateException, so the loader never yields null.
        // When thrown inside the cache loader, Spring wraps it in Cache.ValueRetrievalException.
        return Optional.ofNullable(token).orElseThrow(() ->
                new IllegalStateException(String.format("Unable to get token for user %s",user)));
    }

    /**
     * Only these two fields of the endpoint's JSON response are bound, by their snake_case names.
     * A refresh result replaces the whole object, including the refresh token.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class TokenResult {
        @JsonProperty("access_token")
        private String accessToken;

        @JsonProperty("refresh_token")
        private String refreshToken;
    }

    /**
     * Package-private accessor for the validator the decoder applies, which is the object that
     * decides which tokens count as expired.
     */
    JwtTimestampValidator jwtTimestampValidator() {
        return jwtTimestampValidator;
    }
}
