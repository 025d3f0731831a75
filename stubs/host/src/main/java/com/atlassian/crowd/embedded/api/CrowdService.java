// Stand-in for the host's user and group service (Crowd embedded API): only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdService {
    User getUser(String name);

    UserWithAttributes getUserWithAttributes(String name);

    Group getGroup(String name);

    List<User> findAllUsers();

    List<Group> findAllGroups();

    boolean isUserMemberOfGroup(String userName, String groupName);

    boolean addUserToGroup(User user, Group group);

    boolean removeUserFromGroup(User user, Group group);

    /** Stores the user's display name, email and active flag; fails when its directory is read-only. */
    User updateUser(User user);
}
