/*
 * Looks up one user by the username query parameter and returns the last-login time in
 * milliseconds that the HostApp takes from that user's Crowd attributes. doGet passes the request
 * through ResponseUtils.sysadminOnly and runs the lookup inside a Try, so an exception becomes a
 * logged, empty 500.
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-user-last-logged-in-date")
@PublicApi
public class GetUserLastLoggedInDate {
    private static final Logger log = LoggerFactory.getLogger(GetUserLastLoggedInDate.class);
    UserManager userManager;
    HostApp hostApp;

    @Inject
    public GetUserLastLoggedInDate(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory) {
        this.userManager = userManager;
        this.hostApp = hostAppFactory.getInstance();
    }

    private Response run(UserProfile userProfile, UserManager userManager, String username) {
        UserWithAttributes userWithAttributes = hostApp.getCrowdService().getUserWithAttributes(username);
        // An unknown username gets a 404 whose entity is a message string naming the user, and a
        // warning with the same text is logged.
        if (userWithAttributes == null) {
            log.warn("The user " + username + " was not found");
            return Response.status(Response.Status.NOT_FOUND).entity("The user " + username + " was not found").build();
        }

        // The value returned by the HostApp is the whole entity, with no object around it.
        return Response.ok(hostApp.getLastLoginMillisFromUserWithAttributes(userWithAttributes)).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request, @QueryParam("username") String username) {
        // Try.of catches any exception from run, logs it and returns an empty 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
                .wrap(profile -> Try.of(() -> run(profile, userManager, username)).onFailure(e -> log.error("Encountered an exception while atempting to GET cleanup rule. ", e)).getOrElse(Response.serverError().build()));
    }
}
