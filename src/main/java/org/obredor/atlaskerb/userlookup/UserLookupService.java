package org.obredor.atlaskerb.userlookup;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.springframework.stereotype.Component;

@Component
public class UserLookupService {
    private final CrowdService crowdService;

    @Inject
    public UserLookupService(@ComponentImport CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /** The host's user of that name; the entry is empty when the host has none. */
    public PrincipalEntry resolveUser(String username) {
        return new PrincipalEntry(crowdService.getUser(username));
    }
}
