/*
 * Base class for admin-only servlets: every request passes an identity check before the subclass's
 * handling runs. The user manager for that check is taken from the shared dependency bucket once,
 * at construction. Subclasses also get a template model that already holds the context path.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A servlet that only system administrators reach: 401 without a logged-in user, 403 for any other user.
 */
public abstract class RequireAdminServlet extends HttpServletFacade {
    private final UserManager userManager;

    protected RequireAdminServlet(RequireAdminServletDependencyBucket bucket) {
        this.userManager = bucket.getUserManager();
    }

    @Override
    protected void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        // Null when the request carries no logged-in user, which is answered with 401 before any
        // admin check.
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (!userManager.isSystemAdmin(user.getUserKey())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            // Reached only by a system administrator; the request then goes on to the parent's
            // normal handling.
            super.serviceKsso(request, response);
        }
    }

    /** A new template model that already holds the request's context path. */
    protected Map<String, Object> newModel(HttpServletRequestFacade request) {
        Map<String, Object> model = new HashMap<>();
        // Lets templates prefix their links with the host's context path.
        model.put("contextPath", request.getContextPath());
        return model;
    }
}
