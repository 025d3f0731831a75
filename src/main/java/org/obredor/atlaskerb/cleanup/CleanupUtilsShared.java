package org.obredor.atlaskerb.cleanup;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

public final class CleanupUtilsShared {
    private CleanupUtilsShared() {
    }

    /** JSM when the attributes ask for the JSM cleanup, else USERS. */
    public static CleanupMode getCleanupMode(DryRunAttributes dryRunAttributes) {
        return dryRunAttributes != null && dryRunAttributes.isJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS;
    }
}
