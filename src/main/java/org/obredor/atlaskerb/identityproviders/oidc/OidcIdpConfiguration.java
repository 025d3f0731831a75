/*
 * Adds an OpenID Connect provider's discovery URL and client credentials to the shared identity
 * provider settings. Jackson builds it when the stored JSON's type is "oidc". The shared fields go
 * to the parent constructor, which applies its defaults.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import java.util.List;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class OidcIdpConfiguration extends IdpConfiguration {
    private final String discoveryUrl;
    private final String clientId;
    private final String clientSecret;

    @JsonCreator
    public OidcIdpConfiguration(@JsonProperty("name") String name, @JsonProperty("enabled") boolean enabled,
                                @JsonProperty("userLookupTransform") UserLookupTransform userLookupTransform,
                                @JsonProperty("userTransformationRegexes") List<String> userTransformationRegexes,
                                @JsonProperty("discoveryUrl") String discoveryUrl,
                                @JsonProperty("clientId") String clientId,
                                @JsonProperty("clientSecret") String clientSecret) {
        // The parent fills in PLAIN and an empty list when the transform or the regex list is
        // missing.
        super(name, enabled, userLookupTransform, userTransformationRegexes);
        // The three OIDC fields have no defaults and stay null when they are absent from the JSON.
        this.discoveryUrl = discoveryUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
