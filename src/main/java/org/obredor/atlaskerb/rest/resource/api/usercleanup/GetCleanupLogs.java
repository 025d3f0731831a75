/*
 * Returns stored inactive-user cleanup results as JSON, optionally refreshed with each affected
 * user's present state. doPost gates the request, and run repeats the system-admin check, then
 * reads the log from the inactive-user cleaner using the request's attributes. When
 * fetchCurrentData is set, each affected user that still exists has its login, active and group
 * flags overwritten from HostApp before serialization. Users no longer found keep their logged
 * values. doGet builds a fixed attribute set and forwards to doPost, so both verbs share one path.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Principal;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.LoggerFactory;

@Path("get-cleanup-logs")
@PublicApi
public class GetCleanupLogs {

    private final static org.slf4j.Logger log = LoggerFactory.getLogger(GetCleanupLogs.class);

    private final UserManager userManager;
    private final HostApp hostApp;
    private final JsonWrapper jsonWrapper;

    @Inject
    public GetCleanupLogs(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * @param cleanupLogAttributes json
     * @return json
     */
    private Response run(UserProfile user, UserManager userManager, CleanupLogAttributes cleanupLogAttributes, HttpServletRequestFacade req) {
        // This is a second permission check inside the gated call; non-admins get a 403 with a
        // JSON message.
        if (!userManager.isSystemAdmin(user.getUserKey()))
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");

        // The attributes go straight to the cleaner, which decides which results, and how many,
        // are returned.
        UserCleanupResult[] cleanupLog = hostApp.getInactiveUserCleaner().getCleanupLog(cleanupLogAttributes);

        // Without fetchCurrentData, the logged snapshot is serialized exactly as stored, with no
        // per-user lookups.
        if (!cleanupLogAttributes.isFetchCurrentData()) {
            return jsonWrapper.tryBuildJsonString(cleanupLog)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(t -> log.error("Failed to build JSON: ", t))
                    .getOrElse(Response.serverError().build());
        }

        //find and update affected users
        for (UserCleanupResult result : cleanupLog) {
            // The cost grows with results times affected users. Each user triggers a Crowd lookup,
            // a canLogin call and a group check, so 10 results of 50 users each mean 500 of each.
            for (UserSummary affectedUser : result.getAffectedUsers()) {
                // Users that no longer exist come back null and are skipped, so their entries keep
                // the values from the run.
                UserWithAttributes currentUser = hostApp.getCrowdService().getUserWithAttributes(affectedUser.getUsername());
                if (currentUser != null) {

                    //noinspection Convert2Lambda
                    Principal principal = new Principal() {
                        @Override
                        public String getName() {
                            return currentUser.getName();
                        }
                    };
                    // canLogin takes a Principal plus the current admin request. The anonymous
                    // Principal exposes only the affected user's name, and the result is stored
                    // through setIsLicensedGroupMember.
                    affectedUser.setIsLicensedGroupMember(hostApp.canLogin(principal, req));

                    //update active status
                    affectedUser.setIsActive(currentUser.isActive());

                    // Membership is checked against the group that this result's run was set to
                    // remove users from.
                    affectedUser.setInGroup(hostApp.isUserInGroup(currentUser.getName(), result.getGroupToRemove()));
                }
            }
        }
        // If serialization fails, the error is logged and an empty 500 is returned.
        return jsonWrapper.tryBuildJsonString(cleanupLog)
                .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                .onFailure(t -> log.error("Failed to build JSON: ", t))
                .getOrElse(Response.serverError().build());
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, final CleanupLogAttributes cleanupLogAttributes) {
        // The servlet request is wrapped in HttpServletRequestFacade twice: once for the gate and
        // once for the canLogin calls in run.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(user ->
                Try.of(() -> run(user, userManager, cleanupLogAttributes, HttpServletRequestFacade.of(request)))
                        .onFailure(e -> log.error("Encountered an exception while atempting to GET cleanup rule. ", e))
                        .getOrElse(Response.serverError().build())
        );
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGet(@Context HttpServletRequest request) {
        // GET uses a fixed attribute set (10 and five boolean flags) and calls doPost, so the same
        // gate, checks and serialization apply.
        CleanupLogAttributes clAttrs = new CleanupLogAttributes(10, false, false, true, false, false);
        return doPost(request, clAttrs);
    }

}
