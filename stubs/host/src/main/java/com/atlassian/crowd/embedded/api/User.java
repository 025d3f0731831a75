// Stand-in for the host's user (Crowd embedded API): only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {
    long getDirectoryId();

    boolean isActive();

    String getDisplayName();

    String getEmailAddress();
}
