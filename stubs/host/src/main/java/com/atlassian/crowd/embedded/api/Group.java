// Stand-in for the host's group (Crowd embedded API).
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
