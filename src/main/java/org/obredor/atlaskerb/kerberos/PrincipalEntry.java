package org.obredor.atlaskerb.kerberos;

import java.security.Principal;
import java.util.Optional;

/**
 * The outcome of a user lookup: the host's user, when it has one.
 */
public class PrincipalEntry {
    private final Principal principal;

    public PrincipalEntry(Principal principal) {
        this.principal = principal;
    }

    public Optional<Principal> getPrincipal() {
        return Optional.ofNullable(principal);
    }
}
