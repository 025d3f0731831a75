/*
 * Response body listing the names the cleanup page can offer: groups, every directory, and the
 * directories that can be written to. Jackson writes it through the getters and can read it back
 * through the annotated constructor. The arrays are stored and returned without copying.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** The names of all groups, all directories and the writable user directories. */
public class CleanupMeta {
    private final String[] groups;
    private final String[] allDirectories;
    /**
     * In the tests only the internal directory appears here. A real run leaves a user of the
     * other, read-only directory active even though it lists that user.
     */
    private final String[] writableDirectories;

    @JsonCreator
    public CleanupMeta(@JsonProperty("groups") String[] groups,
                       @JsonProperty("allDirectories") String[] allDirectories,
                       @JsonProperty("writableDirectories") String[] writableDirectories) {
        this.groups = groups;
        this.allDirectories = allDirectories;
        this.writableDirectories = writableDirectories;
    }

    public String[] getGroups() {
        return groups;
    }

    public String[] getAllDirectories() {
        return allDirectories;
    }

    public String[] getWritableDirectories() {
        return writableDirectories;
    }
}
