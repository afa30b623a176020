package io.digital.patterns.keycloak.impersonate;

/**
 * Prints an access token for each user named, as a caller of the library gets it. Arguments: auth URL,
 * realm, client id, client secret, the service account's username and password, then the users.
 */
public class ImpersonateExample {

    /**
     * Fewer than six arguments throws ArrayIndexOutOfBoundsException before any request; exactly
     * six builds the service and prints nothing.
     */
    public static void main(String[] args) {
        KeycloakImpersonateService service = new KeycloakImpersonateService(KeycloakConfiguration.builder()
                .authUrl(args[0])
                .authRealm(args[1])
                .clientId(args[2])
                .clientSecret(args[3])
                .username(args[4])
                .password(args[5])
                .build());
        for (int i = 6; i < args.length; i++) {
            System.out.println(args[i] + ": " + service.generateAccessToken(args[i]));
        }
    }
}
