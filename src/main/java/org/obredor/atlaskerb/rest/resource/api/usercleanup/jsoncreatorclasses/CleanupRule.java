/*
 * Stored cleanup rule of one mode, read and written as JSON by Jackson through the annotated
 * constructor and the getters. Absent primitive properties read as 0 or false and absent object
 * properties as null, which is why the tests can store rules that set only a few keys. In the
 * tests, the users picked are those inactive for inactiveDays counted back from the run start.
 * Excepted users and members of excepted groups are dropped, the pick is limited to the listed
 * directories when any are given, and users who never logged in count only on request.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** The rule of a cleanup mode: users inactive for inactiveDays, where and whom it spares, and what it does. */
public class CleanupRule {
    /**
     * Counted back from the run start, not from today. With a 30-day rule the tests pick three
     * users for a start of now, but only one for a start 100 days back.
     */
    private final int inactiveDays;
    /**
     * False by default, and then a user with no last login is left out. The tests pick such a user
     * only when this flag is set.
     */
    private final boolean includeNeverLoggedIn;
    private final String createdBy;
    private final CleanupMode cleanupMode;
    /**
     * REMOVE_FROM_GROUP works together with groupToRemove: the tests see the picked users taken
     * out of that group while their accounts stay active.
     */
    private final CleanupAction cleanupAction;
    private final String groupToRemove;
    /**
     * When null, no directory limit applies. The tests' default rule omits this property and still
     * picks a user from the read-only directory.
     */
    private final String[] directories;
    /**
     * Members of these groups are spared. Naming a different group here, as one test does, lets
     * members of the default excepted group be picked.
     */
    private final String[] groupExceptions;
    private final String[] userExceptions;
    /**
     * Null when the JSON carries no schedule; none of the tests' rules sets one.
     */
    private final CronAttributes cronAttributes;

    @JsonCreator
    public CleanupRule(@JsonProperty("inactiveDays") int inactiveDays,
                       @JsonProperty("includeNeverLoggedIn") boolean includeNeverLoggedIn,
                       @JsonProperty("createdBy") String createdBy,
                       @JsonProperty("cleanupMode") CleanupMode cleanupMode,
                       @JsonProperty("cleanupAction") CleanupAction cleanupAction,
                       @JsonProperty("groupToRemove") String groupToRemove,
                       @JsonProperty("directories") String[] directories,
                       @JsonProperty("groupExceptions") String[] groupExceptions,
                       @JsonProperty("userExceptions") String[] userExceptions,
                       @JsonProperty("cronAttributes") CronAttributes cronAttributes) {
        this.inactiveDays = inactiveDays;
        this.includeNeverLoggedIn = includeNeverLoggedIn;
        this.createdBy = createdBy;
        this.cleanupMode = cleanupMode;
        this.cleanupAction = cleanupAction;
        this.groupToRemove = groupToRemove;
        this.directories = directories;
        this.groupExceptions = groupExceptions;
        this.userExceptions = userExceptions;
        this.cronAttributes = cronAttributes;
    }

    public int getInactiveDays() {
        return inactiveDays;
    }

    public boolean isIncludeNeverLoggedIn() {
        return includeNeverLoggedIn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public CleanupMode getCleanupMode() {
        return cleanupMode;
    }

    public CleanupAction getCleanupAction() {
        return cleanupAction;
    }

    public String getGroupToRemove() {
        return groupToRemove;
    }

    public String[] getDirectories() {
        return directories;
    }

    public String[] getGroupExceptions() {
        return groupExceptions;
    }

    public String[] getUserExceptions() {
        return userExceptions;
    }

    public CronAttributes getCronAttributes() {
        return cronAttributes;
    }
}
