/*
 * Holds the settings shared by every identity provider and is the base type that Jackson reads
 * them into. The "type" property picks the class: "oidc" gives OidcIdpConfiguration, and a missing
 * or other type falls back to this class through defaultImpl. The constructor fills in defaults,
 * so the transform and the regex list are never null.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.List;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonSubTypes;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;

/**
 * One configured identity provider, stored as JSON; "type": "oidc" marks an OpenID Connect provider.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = IdpConfiguration.class)
@JsonSubTypes(@JsonSubTypes.Type(value = OidcIdpConfiguration.class, name = "oidc"))
public class IdpConfiguration {
    /** How the identity provider's username becomes the host's username. */
    public enum UserLookupTransform {
        PLAIN, NAME_PART, REGEX
    }

    private final String name;
    /**
     * A missing "enabled" property reads as false, because the parameter is a primitive.
     */
    private final boolean enabled;
    private final UserLookupTransform userLookupTransform;
    private final List<String> userTransformationRegexes;

    @JsonCreator
    public IdpConfiguration(@JsonProperty("name") String name, @JsonProperty("enabled") boolean enabled,
                            @JsonProperty("userLookupTransform") UserLookupTransform userLookupTransform,
                            @JsonProperty("userTransformationRegexes") List<String> userTransformationRegexes) {
        this.name = name;
        this.enabled = enabled;
        // A transform missing from the JSON defaults to PLAIN.
        this.userLookupTransform = userLookupTransform == null ? UserLookupTransform.PLAIN : userLookupTransform;
        // A missing list becomes an empty immutable list; a given list is kept as passed, not
        // copied.
        this.userTransformationRegexes = userTransformationRegexes == null ? List.of() : userTransformationRegexes;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    public List<String> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }
}
