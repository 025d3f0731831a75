/*
 * Sets the execute status of either the user cleanup or the JSM cleanup back to NOT_RUN, chosen by
 * the mode in the POST body. run reads the current status for that mode through getExecuteStatus
 * and writes NOT_RUN through resetExecuteStatus only when the status is something else. Both
 * helpers must therefore map each mode to the same status. The response is an empty 200 whether or
 * not anything changed.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupModeJson;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("reset-execute-status")
@PublicApi
public class ResetExecuteStatus {
    private static final Logger log = LoggerFactory.getLogger(ResetExecuteStatus.class);
    UserManager userManager;
    HostApp hostApp;
    JsonWrapper jsonWrapper;

    @Inject
    public ResetExecuteStatus(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * USERS maps to the user cleanup status, and every other mode falls through to the JSM status;
     * a null mode throws NullPointerException here.
     */
    private InactiveUserCleaner.CleanupStatus getExecuteStatus(CleanupMode cleanupMode) {
        if (cleanupMode.equals(CleanupMode.USERS)) {
            return hostApp.getUserCleanupExecuteStatus();
        }

        return hostApp.getJsmCleanupExecuteStatus();
    }

    /**
     * Uses the same USERS-or-else split as getExecuteStatus, so for a given mode both helpers
     * touch the same status.
     */
    private void resetExecuteStatus(CleanupMode cleanupMode) {
        if (cleanupMode.equals(CleanupMode.USERS)) {
            hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.NOT_RUN);
        } else {
            hostApp.setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.NOT_RUN);
        }
    }

    private Response run(UserProfile userProfile, UserManager userManager, CleanupModeJson cleanupModeJson) {
        // A request without a body throws NullPointerException here, which the Try in doPost logs
        // and turns into an empty 500.
        CleanupMode cleanupMode = cleanupModeJson.getCleanupMode();
        InactiveUserCleaner.CleanupStatus cleanupExecuteStatus = this.getExecuteStatus(cleanupMode);

        // A status that is already NOT_RUN is not written again, so repeated calls leave it
        // unchanged.
        if (cleanupExecuteStatus != InactiveUserCleaner.CleanupStatus.NOT_RUN) {
            this.resetExecuteStatus(cleanupMode);
        }

        // The response is 200 in both cases, so a caller cannot tell from it whether a reset took
        // place.
        return Response.ok().build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(@Context HttpServletRequest request, CleanupModeJson cleanupModeJson) {
        // Try.of catches any exception from run, logs it and returns an empty 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
                .wrap(profile -> Try.of(() -> run(profile, userManager, cleanupModeJson )).onFailure(e -> log.error("Encountered an exception while attempting to reset cleanup execution status. ", e)).getOrElse(Response.serverError().build()));
    }
}
