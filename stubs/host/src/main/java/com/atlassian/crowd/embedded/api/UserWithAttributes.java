// Stand-in for the host's user with its stored attributes (Crowd embedded API).
package com.atlassian.crowd.embedded.api;

public interface UserWithAttributes extends User {
    String getValue(String key);
}
