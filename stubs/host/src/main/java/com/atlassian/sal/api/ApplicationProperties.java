// Stand-in for the host's application properties (SAL): only the members the plug-in calls.
package com.atlassian.sal.api;

import java.io.File;

public interface ApplicationProperties {
    String getDisplayName();

    File getHomeDirectory();
}
