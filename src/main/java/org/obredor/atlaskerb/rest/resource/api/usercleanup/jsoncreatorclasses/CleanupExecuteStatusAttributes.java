/*
 * Request body choosing which mode's execute status to report. Jackson fills it through the
 * annotated constructor, and an absent property reads as false, which selects the users mode.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** Which mode's status to report. */
public class CleanupExecuteStatusAttributes {
    private final boolean isJsmCleanup;

    @JsonCreator
    public CleanupExecuteStatusAttributes(@JsonProperty("isJsmCleanup") boolean isJsmCleanup) {
        this.isJsmCleanup = isJsmCleanup;
    }

    /**
     * The name getIsJsmCleanup makes Jackson write the key isJsmCleanup, the same name the
     * constructor reads.
     */
    public boolean getIsJsmCleanup() {
        return isJsmCleanup;
    }
}
