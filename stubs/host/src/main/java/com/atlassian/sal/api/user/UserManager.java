// Stand-in for the host's user manager (SAL): only the members the plug-in calls.
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    UserProfile getUserProfile(String username);

    boolean isSystemAdmin(UserKey userKey);

    /** Whether the host grants the user the use of the product (active and in one of its licensed groups). */
    boolean isLicensed(UserKey userKey);
}
