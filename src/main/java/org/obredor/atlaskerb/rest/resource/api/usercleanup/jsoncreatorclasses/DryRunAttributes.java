/*
 * Execute request body: whether the run only reports, whether it simulates the cron date, and
 * which mode it targets. Absent flags read as false, so a body of just {"dryRun":true} is a dry
 * run of the users mode.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** How to run a cleanup: dry (reporting only) or real, and of which mode. */
public class DryRunAttributes {
    private final boolean dryRun;
    private final boolean simulateCronDate;
    /**
     * Each mode is checked for conflicts on its own. While the workers are blocked in the tests, a
     * second users-mode execute gets 409, but a JSM-mode execute is still accepted with 200.
     */
    private final boolean jsmCleanup;

    @JsonCreator
    public DryRunAttributes(@JsonProperty("dryRun") boolean dryRun,
                            @JsonProperty("simulateCronDate") boolean simulateCronDate,
                            @JsonProperty("jsmCleanup") boolean jsmCleanup) {
        this.dryRun = dryRun;
        this.simulateCronDate = simulateCronDate;
        this.jsmCleanup = jsmCleanup;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public boolean isSimulateCronDate() {
        return simulateCronDate;
    }

    public boolean isJsmCleanup() {
        return jsmCleanup;
    }
}
