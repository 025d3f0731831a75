/*
 * One cleanup run as kept in the log and returned by the REST resources. Jackson writes it from
 * the getters and reads stored runs back through the annotated constructor. The affectedUsers
 * array is stored and returned without copying, so changing a UserSummary in it through its
 * setters changes this result.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** One cleanup run: its ids, start, kind, the users it affected and the rule it applied. */
public class UserCleanupResult {
    /**
     * Supplied by the caller of the run. The tests pass a random UUID and then search the log for
     * that value.
     */
    private final String runId;
    /**
     * Names the stored file for deletion, together with the result type. The tests pass a run's
     * runId here, so for their dry runs the two values match.
     */
    private final String filenameId;
    /**
     * Log order follows this start time, not the order in which runs executed. Runs started 3, 1
     * and 2 days back, executed in that order, read back as the 1-, 2- and 3-day runs.
     */
    private final String runStartTime;
    /**
     * Drives the includeDryRuns filter: out of two dry runs and one real run, only the real run
     * comes back when that filter is off.
     */
    private final boolean dryRun;
    private final boolean simulateCronDate;
    private final UserSummary[] affectedUsers;
    private final String groupToRemove;
    private final CleanupAction cleanupAction;
    private final int inactiveDays;

    @JsonCreator
    public UserCleanupResult(@JsonProperty("runId") String runId,
                             @JsonProperty("filenameId") String filenameId,
                             @JsonProperty("runStartTime") String runStartTime,
                             @JsonProperty("dryRun") boolean dryRun,
                             @JsonProperty("simulateCronDate") boolean simulateCronDate,
                             @JsonProperty("affectedUsers") UserSummary[] affectedUsers,
                             @JsonProperty("groupToRemove") String groupToRemove,
                             @JsonProperty("cleanupAction") CleanupAction cleanupAction,
                             @JsonProperty("inactiveDays") int inactiveDays) {
        this.runId = runId;
        this.filenameId = filenameId;
        this.runStartTime = runStartTime;
        this.dryRun = dryRun;
        this.simulateCronDate = simulateCronDate;
        this.affectedUsers = affectedUsers;
        this.groupToRemove = groupToRemove;
        this.cleanupAction = cleanupAction;
        this.inactiveDays = inactiveDays;
    }

    public String getRunId() {
        return runId;
    }

    public String getFilenameId() {
        return filenameId;
    }

    public String getRunStartTime() {
        return runStartTime;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public boolean isSimulateCronDate() {
        return simulateCronDate;
    }

    public UserSummary[] getAffectedUsers() {
        return affectedUsers;
    }

    public String getGroupToRemove() {
        return groupToRemove;
    }

    public CleanupAction getCleanupAction() {
        return cleanupAction;
    }

    public int getInactiveDays() {
        return inactiveDays;
    }
}
