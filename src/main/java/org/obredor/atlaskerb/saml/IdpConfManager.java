/*
 * Loads the list of identity providers from the identityProviders setting, using the shared
 * mapper. When the setting is unset the result is an empty list. When it cannot be read, the error
 * is logged and an empty list is returned too, so these two cases reach callers as an empty list
 * rather than as null or an exception.
 */
package org.obredor.atlaskerb.saml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The configured identity providers, stored as one JSON array in the plug-in's settings.
 */
@Component
public class IdpConfManager {
    private static final Logger log = LoggerFactory.getLogger(IdpConfManager.class);

    private final KerbConfManager kerbConfManager;
    private final JsonWrapper jsonWrapper;

    @Inject
    public IdpConfManager(KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
    }

    public List<IdpConfiguration> getIdentityProviders() {
        String json = kerbConfManager.getSetting("identityProviders");
        if (json == null) return List.of();
        try {
            // List.of makes the result unmodifiable, so a caller that needs to change the list
            // must copy it first.
            return List.of(jsonWrapper.objectReader().readValue(json, IdpConfiguration[].class));
        } catch (IOException e) {
            log.error("Stored identity providers are not readable", e);
            return List.of();
        }
    }
}
