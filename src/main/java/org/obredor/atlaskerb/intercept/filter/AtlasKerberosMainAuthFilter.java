/*
 * Logs a principal into the host through session state alone, by way of one static helper; the
 * private constructor keeps the class from being instantiated.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.http.HttpSession;

import java.security.Principal;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;

public class AtlasKerberosMainAuthFilter {
    private AtlasKerberosMainAuthFilter() {
    }

    /** Logs the principal into the host's session, where the host's authenticator finds its logged-in user. */
    public static void authenticateWithProduct(HttpServletRequestFacade request, HttpServletResponseFacade response,
                                               Principal principal, KerbConfManager kerbConfManager, HostApp hostApp) {
        // Creates a session when the request has none, so the login attribute always has a session
        // to go into.
        HttpSession session = request.getSession(true);
        session.setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, principal);
        // Removes any logged-out marker left in this session by an earlier logout, so only the new
        // login marker remains.
        session.removeAttribute(DefaultAuthenticator.LOGGED_OUT_KEY);
    }
}
