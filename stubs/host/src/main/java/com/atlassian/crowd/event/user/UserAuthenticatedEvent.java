// Stand-in for the host's event that a user has been authenticated.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.User;

public class UserAuthenticatedEvent {
    private final Object source;
    private final User user;

    public UserAuthenticatedEvent(Object source, User user) {
        this.source = source;
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "UserAuthenticatedEvent[" + user.getName() + " from " + source.getClass().getSimpleName() + "]";
    }
}
