// Stand-in for the host's user directory (Crowd embedded API).
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    Set<OperationType> getAllowedOperations();
}
