/*
 * Admin page for the Teams integration settings. A GET renders the msteams Velocity template from
 * a model built from KerbConfManager values, the configured identity providers and a JVM
 * clickjacking flag. A POST saves whichever form tab was submitted. The stored client secret never
 * reaches the page in clear text: it is replaced by a run of asterisks of the same length, and the
 * POST path compares the submitted value against that same mask to tell an untouched secret field
 * from a new one.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsConfigServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(MsTeamsConfigServlet.class);
    /**
     * JVM system property read below only to tell the template whether clickjacking protection is
     * on.
     */
    private static final String DISABLE_CLICKJACKING_PROTECTION_PROPERTY = "confluence.clickjacking.protection.disable";

    private final TemplateRenderer templateRenderer;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public MsTeamsConfigServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) {
        response.setContentType("text/html");
        Map<String, Object> model = newModel(request);
        model.put("menuItem", "msteams");
        model.put("topMenu", "dark-features");
        model.put("displayName", applicationProperties.getDisplayName());
        // KerbConfManager.
        model.put("msTeamsSecurityHeadersEnabled", kerbConfManager.isMsTeamsSecurityHeadersEnabled() );
        model.put("msTeamsAuthenticationEnabled", kerbConfManager.isMsTeamsAuthenticationEnabled() );
        model.put("msTeamsClientId", kerbConfManager.getMsTeamsClientId());
        // Masked for display: a stored 5-character secret shows as "*****", and a null secret
        // shows as an empty string.
        model.put("msTeamsSecret", makeStars(kerbConfManager.getMsTeamsSecret()));

        // IdpConfManager.
        model.put("identityProviders", idpConfManager.getIdentityProviders());

        // Boolean.getBoolean is true only when the system property equals "true" (any case), so an
        // unset property reports protection as enabled.
        model.put("confluenceClickjackingProtectionEnabled", !Boolean.getBoolean(DISABLE_CLICKJACKING_PROTECTION_PROPERTY));
        try {
            templateRenderer.render("templates/msteams.vm", model, response.getWriter());
        } catch (IOException e) {
            // Wrapped because this override declares no IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        try {
            String tabName = request.getParameter("tab");
            String param = "";
            if (StringUtils.isNotBlank(tabName)) param = "?tab="+tabName;
                // Each tab branch saves only the fields of that tab.
                if (StringUtils.equals(tabName, "client-config")) {
                    kerbConfManager.setMsTeamsClientId(request.getParameter("msTeamsClientId"));
                    // The secret is overwritten only when the submitted value differs from the
                    // mask of the stored one, so a form posted back with the untouched asterisks
                    // keeps the saved secret.
                    if (!StringUtils.equals(makeStars(kerbConfManager.getMsTeamsSecret()), request.getParameter("msTeamsSecret"))) {
                        kerbConfManager.setMsTeamsSecret(request.getParameter("msTeamsSecret") );
                    }
                    HttpUrlUtils.sendSaveSuccess(response);
                } else if (StringUtils.equals(tabName, "settings")) {
                    // Checkbox parameters are sent only when ticked, so a present parameter means
                    // enabled and an absent one means disabled.
                    kerbConfManager.setMsTeamsSecurityHeadersEnabled(request.getParameter("msTeamsSecurityHeadersEnabled") != null);
                    kerbConfManager.setMsTeamsAuthenticationEnabled(request.getParameter("msTeamsAuthenticationEnabled") != null);
                    HttpUrlUtils.sendSaveSuccess(response);
                } else {
                    // A missing or unknown tab saves nothing and reports an error with no
                    // exception attached.
                    HttpUrlUtils.sendSaveError(response, null);
                    log.error("Problem saving Teams settings");
                }
        } catch (Exception e) {
            // Any exception thrown while saving, including one from the config setters, is
            // reported to the client as a save error and logged.
            HttpUrlUtils.sendSaveError(response, e);
            log.error("Problem saving Teams settings", e);
        }
    }

    /**
     * Returns one asterisk per character of secret, or "" for null; the same output is used both
     * for rendering and for the POST comparison.
     */
    private String makeStars(String secret) {
        StringBuilder stars = new StringBuilder();
        if ( secret != null) {
            for (int i = 0; i < secret.length(); i++) {
                stars.append("*");
            }
        }
        return stars.toString();
    }
}
