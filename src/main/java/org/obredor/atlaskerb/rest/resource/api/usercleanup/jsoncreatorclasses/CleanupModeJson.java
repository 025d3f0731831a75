/*
 * Request body naming a cleanup mode. The text is kept raw and is converted only when it is read.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

/** A request body naming a cleanup mode: {"cleanupMode": "USERS"} or "JSM". */
public class CleanupModeJson {
    private final String cleanupMode;

    @JsonCreator
    public CleanupModeJson(@JsonProperty("cleanupMode") String cleanupMode) {
        this.cleanupMode = cleanupMode;
    }

    /**
     * Enum.valueOf is exact and case-sensitive. A name other than USERS or JSM throws
     * IllegalArgumentException, and a missing property throws NullPointerException, both here
     * rather than during deserialization.
     */
    public CleanupMode getCleanupMode() {
        return CleanupMode.valueOf(cleanupMode);
    }
}
