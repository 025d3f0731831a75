/*
 * Serves a GET endpoint that returns one JSON object holding the names of every group, of every
 * directory and of the writable user directories. doGet passes the work through
 * ResponseUtils.sysadminOnly. run repeats the system-admin check itself before it reads anything
 * from the HostApp, which is obtained once at construction. An exception thrown while the names
 * are collected is logged and turned into an empty 500 response, and a JSON serialization failure
 * gives the same status.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupMeta;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-cleanup-meta")
@PublicApi
public class GetCleanupMeta {
    private static final Logger log = LoggerFactory.getLogger(GetCleanupMeta.class);
    UserManager userManager;
    HostApp hostApp;
    JsonWrapper jsonWrapper;

    @Inject
    public GetCleanupMeta(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        // The HostApp is resolved once here and shared by every request this resource handles.
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    private Response run(UserProfile userProfile, UserManager userManager) {
        // This check is made here as well as by the wrapper in doGet; a non-admin reaches the else
        // branch and gets a 403 with a JSON message.
        if (userManager.isSystemAdmin(userProfile.getUserKey())) {
            String[] groupsList = hostApp.getAllGroups().stream().map(Group::getName).toArray(String[]::new);

            String[] writableDirectoriesList = hostApp.getWritableUserDirectories().stream()
                    .map(Directory::getName)
                    .toArray(String[]::new);

            String[] allDirectoriesList = hostApp.getCrowdDirectoryService().findAllDirectories().stream().map(Directory::getName).toArray(String[]::new);

            // The constructor takes all directories before the writable ones, the reverse of the
            // order they are collected above, so swapping these two arguments would mislabel them
            // in the JSON.
            CleanupMeta meta = new CleanupMeta(groupsList, allDirectoriesList, writableDirectoriesList);

            // A serialization failure is logged and replaced by an empty 500 instead of
            // propagating.
            return jsonWrapper.tryBuildJsonString(meta)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                    .getOrElse(Response.serverError().build());
        } else {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request) {
        // Try.of catches any exception thrown by run, logs it and returns an empty 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
                .wrap(profile -> Try.of(() -> run(profile, userManager)).onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rule. ", e)).getOrElse(Response.serverError().build()));
    }
}
