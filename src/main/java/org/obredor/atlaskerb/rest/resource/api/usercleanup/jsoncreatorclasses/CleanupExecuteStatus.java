/*
 * Bundles what a client needs to show a cleanup mode's state: the run status, recent log entries
 * and the last run id. Jackson builds it through the annotated constructor, and the getters expose
 * the same three values.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** A mode's execute status, its recent log entries and its last run id. */
public class CleanupExecuteStatus {
    private final InactiveUserCleaner.CleanupStatus status;
    private final UserCleanupResult[] cleanupLog;
    private final String lastRunId;

    @JsonCreator
    public CleanupExecuteStatus(@JsonProperty("status") InactiveUserCleaner.CleanupStatus status,
                                @JsonProperty("cleanupLog") UserCleanupResult[] cleanupLog,
                                @JsonProperty("lastRunId") String lastRunId) {
        this.status = status;
        // The array is kept as passed, not copied, and getCleanupLog returns that same array.
        this.cleanupLog = cleanupLog;
        this.lastRunId = lastRunId;
    }

    public InactiveUserCleaner.CleanupStatus getStatus() {
        return status;
    }

    public UserCleanupResult[] getCleanupLog() {
        return cleanupLog;
    }

    public String getLastRunId() {
        return lastRunId;
    }
}
