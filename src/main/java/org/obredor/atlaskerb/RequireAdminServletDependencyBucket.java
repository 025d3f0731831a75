/*
 * Collects the host services and plug-in components that servlets need into one injected
 * component, so a subclass constructor takes a single argument instead of seven. Host services
 * arrive by component import, and the plug-in's own managers by plain injection. HostApp is taken
 * from its factory once, at construction. The getters only hand back the references held since
 * then and build nothing on access.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.springframework.stereotype.Component;

/**
 * What the plug-in's servlets and filters need, handed in as one constructor argument.
 */
@Component
public class RequireAdminServletDependencyBucket {
    private final UserManager userManager;
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final UserLookupService userLookupService;

    /**
     * The first three parameters are imported from the host; KerbConfManager, IdpConfManager,
     * HostAppFactory and UserLookupService are the plug-in's own components.
     */
    @Inject
    public RequireAdminServletDependencyBucket(@ComponentImport UserManager userManager,
                                               @ComponentImport TemplateRenderer templateRenderer,
                                               @ComponentImport ApplicationProperties applicationProperties,
                                               KerbConfManager kerbConfManager, IdpConfManager idpConfManager,
                                               HostAppFactory hostAppFactory, UserLookupService userLookupService) {
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
        this.kerbConfManager = kerbConfManager;
        this.idpConfManager = idpConfManager;
        // Resolved once here, so every later getHostApp call returns this same object.
        this.hostApp = hostAppFactory.getInstance();
        this.userLookupService = userLookupService;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    public HostApp getHostApp() {
        return hostApp;
    }

    public UserLookupService getUserLookupService() {
        return userLookupService;
    }
}
