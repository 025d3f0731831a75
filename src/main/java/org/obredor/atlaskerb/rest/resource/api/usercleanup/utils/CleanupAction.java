package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

/** What a real cleanup run does to each inactive user. */
public enum CleanupAction {
    DEACTIVATE, REMOVE_FROM_GROUP
}
