/*
 * Query body for reading the cleanup log, built by Jackson through the annotated constructor.
 * Every field is a primitive, so a property missing from the JSON arrives as 0 or false with the
 * default mapper. The tests show how the reader uses these values: entries come back newest first,
 * and includeDryRuns and jsmCleanup filter them by run kind and by mode.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** Which cleanup log entries to read: at most maxEntries (unless allEntries), of which kinds and mode. */
public class CleanupLogAttributes {
    /**
     * Caps the number of entries returned unless allEntries is set. Out of three stored runs, a
     * value of 1 returns one entry in the tests, while adding allEntries returns all three.
     */
    private final int maxEntries;
    private final boolean allEntries;
    private final boolean includeDryRuns;
    private final boolean includeCleanups;
    private final boolean jsmCleanup;
    /**
     * When true, the tests see each affected user's state refreshed from the host instead of as
     * stored at run time. For example, a user deactivated after a dry run reads as active with
     * false and as inactive with true.
     */
    private final boolean fetchCurrentData;

    @JsonCreator
    public CleanupLogAttributes(@JsonProperty("maxEntries") int maxEntries,
                                @JsonProperty("allEntries") boolean allEntries,
                                @JsonProperty("includeDryRuns") boolean includeDryRuns,
                                @JsonProperty("includeCleanups") boolean includeCleanups,
                                @JsonProperty("jsmCleanup") boolean jsmCleanup,
                                @JsonProperty("fetchCurrentData") boolean fetchCurrentData) {
        this.maxEntries = maxEntries;
        this.allEntries = allEntries;
        this.includeDryRuns = includeDryRuns;
        this.includeCleanups = includeCleanups;
        this.jsmCleanup = jsmCleanup;
        this.fetchCurrentData = fetchCurrentData;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public boolean isAllEntries() {
        return allEntries;
    }

    public boolean isIncludeDryRuns() {
        return includeDryRuns;
    }

    public boolean isIncludeCleanups() {
        return includeCleanups;
    }

    public boolean isJsmCleanup() {
        return jsmCleanup;
    }

    public boolean isFetchCurrentData() {
        return fetchCurrentData;
    }
}
