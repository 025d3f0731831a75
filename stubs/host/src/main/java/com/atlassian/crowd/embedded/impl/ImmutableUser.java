// Stand-in for the host's plain user value (Crowd embedded API), as handed to CrowdService.updateUser.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.User;

/**
 * Unlike Crowd's ImmutableUser, this stub defines no equals or hashCode, so identical fields do
 * not make equal users.
 */
public class ImmutableUser implements User {
    private final long directoryId;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    public ImmutableUser(long directoryId, String name, String displayName, String emailAddress, boolean active) {
        this.directoryId = directoryId;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
