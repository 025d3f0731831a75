package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

/** Which cleanup: of the host's users, or of its service management (JSM) users; each has its own rule and log. */
public enum CleanupMode {
    USERS, JSM
}
