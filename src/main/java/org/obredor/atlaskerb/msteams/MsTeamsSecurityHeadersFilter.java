/*
 * When the host reports Teams security headers enabled, this filter loosens the framing headers on
 * the response so its pages can be framed by Teams. It appends the Teams origin to an existing
 * Content-Security-Policy and turns an X-Frame-Options of DENY into SAMEORIGIN. The request is
 * then passed down the chain in every case.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.FilterConfigFacade;
import com.kantegasso.servlet.FilterFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public final class MsTeamsSecurityHeadersFilter extends FilterFacade {
    private static final Logger log = LoggerFactory.getLogger(MsTeamsSecurityHeadersFilter.class);
    private final HostApp hostApp;

    @Inject
    public MsTeamsSecurityHeadersFilter(RequireAdminServletDependencyBucket bucket) {
        this.hostApp = bucket.getHostApp();
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {
        // we do not need config
    }


    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {
        // Headers are edited before the chain runs, so only headers already on the response at
        // this point change; any added later in the chain are left untouched.
        if (response != null && hostApp.isMsTeamsSecurityHeadersEnabled()) {
            // No policy is added when none exists; the origin goes on the end of the current value
            // after a space.
            if (response.getHeader("Content-Security-Policy") != null) {
                response.setHeader("Content-Security-Policy", response.getHeader("Content-Security-Policy") + " https://teams.microsoft.com");
            }
            // Only an exact DENY is replaced; an absent header or any other value is left as is.
            if (StringUtils.equals("DENY", response.getHeader("X-Frame-Options"))) {
                response.setHeader("X-Frame-Options", "SAMEORIGIN");
            }
        }

        chain.doFilterKsso(request, response);
    }

    @Override
    public void destroy() {
    }
}
