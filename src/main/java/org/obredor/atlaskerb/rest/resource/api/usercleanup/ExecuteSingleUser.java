/*
 * Toggles one user's state from a single admin request. When a group is named, it flips the user's
 * membership in that group. Otherwise it flips the user's active flag. doPost passes the request
 * through the system-admin gate, and run resolves the user through the Crowd service, applies its
 * own checks, and picks a branch. The activation branch finds the user's directory first, because
 * both activateUser and deactivateUser need it. HostApp failures are answered with 400 through
 * ResponseUtils.errorWithMessageInJson.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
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

import java.util.Optional;

import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.ExecuteSingleUserAttributes;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("execute-single-user")
@PublicApi
public class ExecuteSingleUser {

    private static final Logger log = LoggerFactory.getLogger(ExecuteSingleUser.class);

    private final UserManager userManager;
    private final HostApp hostApp;

    @Inject
    public ExecuteSingleUser(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory) {
        this.userManager = userManager;
        hostApp = hostAppFactory.getInstance();
    }

    /**
     * Reactivates by rewriting the user's name, display name and email unchanged, with the active
     * flag true. Any exception becomes a 400, and the exception itself is not logged.
     */
    private Response activateUser(Directory userDirectory, User user) {
        try {
            hostApp.updateUser(userDirectory, user.getName(), user.getDisplayName(), user.getEmailAddress(), true);
            return Response.ok().build();
        } catch (Exception e) {
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to activate user");
        }
    }

    /**
     * Delegates to the inactive-user cleaner, which reports the outcome as a boolean. False
     * becomes a 400.
     */
    private Response deactivateUser(Directory userDirectory, User user) {
        if (! hostApp.getInactiveUserCleaner().deactivateUser(userDirectory, user))
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to deactivate user");
        else
            return Response.ok().build();
    }

    /**
     * Scans every directory from the Crowd directory service and matches on numeric id. It returns
     * null when none matches, and run turns that into a 400.
     */
    private Directory getUserDirectory(User user) {
        Optional<Directory> userDirectory = hostApp.getCrowdDirectoryService().findAllDirectories().stream()
                .filter(dir -> dir.getId().longValue() == user.getDirectoryId())
                .findFirst();
        return userDirectory.orElse(null);
    }

    /**
     * The target user is looked up before any check. The checks then run in a fixed order: system
     * admin (403), a RUNNING user cleanup (400; the JSM status is not consulted), unknown user
     * (400), then the group or activation branch.
     */
    private Response run(UserProfile requestingUser, UserManager userManager, ExecuteSingleUserAttributes executeSingleUserAttributes) {
        User targetUser = hostApp.getCrowdService().getUser(executeSingleUserAttributes.getUser());
        String targetGroup = executeSingleUserAttributes.getGroup();

        //sysadmin only
        if (!userManager.isSystemAdmin(requestingUser.getUserKey()))
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");

        //no changes while cleanup is in progress
        if (hostApp.getUserCleanupExecuteStatus() == InactiveUserCleaner.CleanupStatus.RUNNING)
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Cleanup in progress");

        if (targetUser == null)
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Unspecified user");

        //group member status change
        if (targetGroup != null && !targetGroup.equals("")) {
            // Membership is toggled: a member is removed and a non-member is added, so sending the
            // same request twice restores the original membership. Only a FAILED result code
            // counts as an error; any other code returns 200.
            if (hostApp.isUserInGroup(targetUser.getName(), targetGroup)) {
                if (hostApp.removeUserFromGroup(targetUser, targetGroup).code == GroupMembershipChangeResult.ResultCode.FAILED)
                    return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to remove user " + targetUser.getName() + " from group " + targetGroup);
                else
                    return Response.ok().build();
            } else {
                // Reached only after isUserInGroup returned false for this user and group.
                if (hostApp.addToGroupIfUserNotMember(targetUser, targetGroup).code == GroupMembershipChangeResult.ResultCode.FAILED)
                    return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to add user " + targetUser.getName() + " from group " + targetGroup);
                else
                    return Response.ok().build();
            }
        }

        // Reached only when the group is null or the empty string. In that case the request
        // changes the active flag instead of membership.
        Directory userDirectory = getUserDirectory(targetUser);
        // The current active flag picks the direction: active users are deactivated and inactive
        // ones reactivated, so repeating the request flips the state back.
        if (userDirectory == null)
            return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Unable to find user directory");

        //deactivation
        if (targetUser.isActive())
            return deactivateUser(userDirectory, targetUser);

        //activation
        return activateUser(userDirectory, targetUser);
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPost(@Context HttpServletRequest request, final ExecuteSingleUserAttributes executeSingleUserAttributes) {
        // Exceptions escaping run are logged and answered with an empty 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(user ->
                Try.of(() -> run(user, userManager, executeSingleUserAttributes))
                        .onFailure(e -> log.error("Encountered an exception while attempting to cleanup user. ", e))
                        .getOrElse(Response.serverError().build())
        );
    }
}
