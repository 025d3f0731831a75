/*
 * Reports the current state of either the user cleanup or the JSM cleanup as JSON, together with
 * recent cleanup log entries and the id of the last run. The endpoint is a POST because the
 * choice of cleanup arrives in a JSON body. run checks for system
 * admin, then reads the status, the log and the last run id from the HostApp and its
 * InactiveUserCleaner. All three are chosen by the same isJsmCleanup flag before the bundle is
 * serialized.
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupExecuteStatus;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupExecuteStatusAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-cleanup-status")
@PublicApi
public class GetExecutionStatus {
    private static final Logger log = LoggerFactory.getLogger(GetExecutionStatus.class);
    UserManager userManager;
    HostApp hostApp;
    JsonWrapper jsonWrapper;

    @Inject
    public GetExecutionStatus(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    private Response run(UserProfile userProfile, UserManager userManager, CleanupExecuteStatusAttributes executeStatusAttributes) {
        // The sysadminOnly wrapper makes the same admin check; here a non-admin gets a 403 with a
        // JSON message.
        if (!userManager.isSystemAdmin(userProfile.getUserKey())) {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }

        // The flag picks the source for all three parts of the response: the execute status, the
        // log query and the last run id. A request without a body leaves executeStatusAttributes
        // null, so this line throws NullPointerException, which the Try in doPost logs and turns
        // into an empty 500.
        boolean isJsmCleanup = executeStatusAttributes.getIsJsmCleanup();
        InactiveUserCleaner.CleanupStatus cleanupExecuteStatus;

        if (isJsmCleanup) {
            cleanupExecuteStatus = hostApp.getJsmCleanupExecuteStatus();
        } else {
            cleanupExecuteStatus = hostApp.getUserCleanupExecuteStatus();
        }

        // Only the fifth argument varies between calls; it makes the log query follow the same
        // flag as the status above.
        CleanupLogAttributes cleanupLogAttributes = new CleanupLogAttributes(5, false, true, true, isJsmCleanup, false);

        UserCleanupResult[] userCleanupLog = hostApp.getInactiveUserCleaner().getCleanupLog(cleanupLogAttributes);

        // The last run id is chosen by the same flag as the status, so the status and the id
        // always describe the same kind of cleanup.
        CleanupExecuteStatus status = new CleanupExecuteStatus(cleanupExecuteStatus, userCleanupLog, isJsmCleanup ? hostApp.getJsmCleanupLastRunId() : hostApp.getUserCleanupLastRunId());

         // A serialization failure is logged and answered with an empty 500.
         return jsonWrapper.tryBuildJsonString(status)
                .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                 .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                 .getOrElse(Response.serverError().build());
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(@Context HttpServletRequest request, CleanupExecuteStatusAttributes executeStatusAttributes) {
        // Any exception from run, including one thrown by the host or the cleaner, is caught by
        // Try.of, logged and returned as an empty 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
                .wrap(profile -> Try.of(() -> run(profile, userManager, executeStatusAttributes)).onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup execution status. ", e)).getOrElse(Response.serverError().build()));
    }
}
