/*
 * One picked user within a cleanup result: the name, the display name, the last login as a boxed
 * Long, and three state flags. The name fields are final, while the flags have setters, so the
 * object can be updated after the run. The tests read isActive refreshed this way when the log is
 * queried with fetchCurrentData.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** One user that a cleanup run picked, with the state it left the user in. */
public class UserSummary {
    private final String username;
    private final String displayName;
    private final Long lastLoginMillis;
    /**
     * The accessors are named getIsActive and setIsActive, so Jackson names this property
     * isActive, matching the constructor. A getter called isActive() would be named active
     * instead, and the same applies to isLicensedGroupMember.
     */
    private boolean isActive;
    /**
     * After a REMOVE_FROM_GROUP run, the tests expect this to be false for a user who was removed.
     */
    private boolean inGroup;
    private boolean isLicensedGroupMember;

    @JsonCreator
    public UserSummary(@JsonProperty("username") String username,
                       @JsonProperty("displayName") String displayName,
                       @JsonProperty("lastLoginMillis") Long lastLoginMillis,
                       @JsonProperty("isActive") boolean isActive,
                       @JsonProperty("inGroup") boolean inGroup,
                       @JsonProperty("isLicensedGroupMember") boolean isLicensedGroupMember) {
        this.username = username;
        this.displayName = displayName;
        this.lastLoginMillis = lastLoginMillis;
        this.isActive = isActive;
        this.inGroup = inGroup;
        this.isLicensedGroupMember = isLicensedGroupMember;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Long getLastLoginMillis() {
        return lastLoginMillis;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean getInGroup() {
        return inGroup;
    }

    public void setInGroup(boolean inGroup) {
        this.inGroup = inGroup;
    }

    public boolean getIsLicensedGroupMember() {
        return isLicensedGroupMember;
    }

    public void setIsLicensedGroupMember(boolean isLicensedGroupMember) {
        this.isLicensedGroupMember = isLicensedGroupMember;
    }
}
