package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** One user to change: a group to toggle the membership of, or none to toggle the active flag. */
public class ExecuteSingleUserAttributes {
    private final String user;
    private final String group;

    @JsonCreator
    public ExecuteSingleUserAttributes(@JsonProperty("user") String user,
                                       @JsonProperty("group") String group) {
        this.user = user;
        this.group = group;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }
}
