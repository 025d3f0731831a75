/*
 * Request body naming one stored cleanup result file by its filename id, its result type and its
 * mode. Jackson maps cleanupResultType by enum name, so an unknown name fails deserialization with
 * the default mapper.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** Picks one stored cleanup log file to delete. */
public class DeleteResultAttributes {
    private final String filenameId;
    /**
     * Null when the key is absent. The tests get 400 for a body without it, and get 500 when the
     * same DRY_RUN file is deleted a second time.
     */
    private final InactiveUserCleaner.CleanupResultType cleanupResultType;
    private final boolean jsmCleanup;

    @JsonCreator
    public DeleteResultAttributes(@JsonProperty("filenameId") String filenameId,
                                  @JsonProperty("cleanupResultType") InactiveUserCleaner.CleanupResultType cleanupResultType,
                                  @JsonProperty("jsmCleanup") boolean jsmCleanup) {
        this.filenameId = filenameId;
        this.cleanupResultType = cleanupResultType;
        this.jsmCleanup = jsmCleanup;
    }

    public String getFilenameId() {
        return filenameId;
    }

    public InactiveUserCleaner.CleanupResultType getCleanupResultType() {
        return cleanupResultType;
    }

    public boolean isJsmCleanup() {
        return jsmCleanup;
    }
}
