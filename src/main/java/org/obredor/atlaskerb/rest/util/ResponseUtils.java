/*
 * Helpers for REST resources: an error response whose body is a JSON object with one message key,
 * and a per-request gate. sysadminOnly resolves the request's user once, and wrap then picks the
 * status before running a resource's handler.
 */
package org.obredor.atlaskerb.rest.util;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.CheckedFunction1;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public final class ResponseUtils {
    private ResponseUtils() {
    }

    /** A gate for the request's user: wrap runs its function only for a system administrator. */
    public static SysadminOnly sysadminOnly(HttpServletRequestFacade request, UserManager userManager) {
        // SAL returns null here when nobody is logged in, and wrap then answers 401.
        return new SysadminOnly(userManager.getRemoteUser(request), userManager);
    }

    public static Response errorWithMessageInJson(Response.Status status, String message) {
        // JSONObject.quote escapes and encloses the message, so a message Say "hi" becomes
        // {"message":"Say \"hi\""}.
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"message\":" + JSONObject.quote(message) + "}").build();
    }

    public record SysadminOnly(UserProfile user, UserManager userManager) {
        /** 401 without a logged-in user, 403 for one who is not a system administrator. */
        public Response wrap(CheckedFunction1<? super UserProfile, Response> function) {
            if (user == null)
                return errorWithMessageInJson(Response.Status.UNAUTHORIZED, "Not logged in");
            if (!userManager.isSystemAdmin(user.getUserKey()))
                return errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
            // unchecked() rethrows a checked exception from the handler without wrapping it, so
            // the exception leaves wrap and reaches the JAX-RS runtime.
            return function.unchecked().apply(user);
        }
    }
}
