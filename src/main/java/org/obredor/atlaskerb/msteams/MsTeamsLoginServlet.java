/*
 * Signs a Teams user into the host product from a JSON POST that carries the tenant id ("tid") and
 * the user's Teams token. MsalAuthHelper exchanges the token for an on-behalf-of Graph token,
 * first with the Teams client id and secret from KerbConfManager, and the Graph "me" profile is
 * fetched with it. If that profile lacks userPrincipalName, the exchange is retried with the
 * credentials of the first enabled OIDC identity provider whose discovery URL contains the tenant
 * id. The userPrincipalName is then reshaped by that provider's lookup transform and resolved to a
 * local principal. That principal is handed to the product's authentication, and the servlet
 * answers 200 on success or 500 otherwise.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.json.jsonorg.JSONObject;
import com.kantegasso.servlet.http.HttpServletFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.intercept.filter.AtlasKerberosMainAuthFilter;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsLoginServlet extends HttpServletFacade {
    private static final Logger log = LoggerFactory.getLogger(MsTeamsLoginServlet.class);
    private final UserLookupService userLookupService;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;

    /**
     * Graph endpoint that returns the profile of the user the access token was issued for.
     */
    public static final String MS_GRAPH_URL = "https://graph.microsoft.com/v1.0/me";

    MsalAuthHelper msalAuthHelper;

    @Inject
    public MsTeamsLoginServlet(RequireAdminServletDependencyBucket bucket, MsalAuthHelper msalAuthHelper) {
        this.msalAuthHelper = msalAuthHelper;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.hostApp = bucket.getHostApp();
        this.userLookupService = bucket.getUserLookupService();
        this.idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        String tenantId = null;
        String token = null;
        try {
            JSONObject jsonObject = getJsonFromRequestBody(req);
            tenantId = jsonObject.get("tid").toString();
            token = jsonObject.get("token").toString();
        } catch (IOException e) {
            log.error("Problem getting JSON data with tenantId and token from Teams login");
            // An unreadable body ends the request with 400 before any call to Microsoft.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String graphResponse = callMicrosoftAzureAd(kerbConfManager.getMsTeamsClientId(), kerbConfManager.getMsTeamsSecret(), 
                                                    tenantId, token);
        // Needed because tenantId is assigned more than once, and the lambda below may only
        // capture an effectively final variable.
        String finalTenantId = tenantId;
        // Disabled providers and non-OIDC providers are skipped. An OIDC provider matches when its
        // discovery URL contains the tenant id as a substring, and with several matches the first
        // in list order wins.
        Optional<IdpConfiguration> maybeIdpConfiguration = idpConfManager.getIdentityProviders().stream()
                                                                .filter(idpConfiguration -> {
                                                                    if (!idpConfiguration.isEnabled()) return false;
                                                                    if (idpConfiguration instanceof OidcIdpConfiguration oidcIdp) {
                                                                        String discoveryUrl = oidcIdp.getDiscoveryUrl();
                                                                        return StringUtils.contains(discoveryUrl, finalTenantId);
                                                                    }
                                                                    return false;
                                                                })
                                                                .findFirst();
        // A missing match is only logged: idpConfiguration stays null, so the retry and the lookup
        // transforms are skipped and the raw userPrincipalName is searched.
        IdpConfiguration idpConfiguration = maybeIdpConfiguration.orElseGet( () -> {
            log.error("No OIDC IdpConfiguration found for tenantId: "+finalTenantId);
            return null;
        });
        if (idpConfiguration != null && idpConfiguration instanceof OidcIdpConfiguration oidcIdp) {
            // If userPrincipalName is missing, use the same OIDC settings used for the OIDC config, get userPrincipalName 
            // from Graph and then lookup that user
            if ( !containsUserPrincipalName(graphResponse)) {
                graphResponse = callMicrosoftAzureAd(oidcIdp.getClientId(), oidcIdp.getClientSecret(), 
                                                        tenantId, token);
            }
        }
        // Continues only if the first or the retried Graph response carries the key; otherwise
        // control falls through to the 500 status.
        if (containsUserPrincipalName(graphResponse)) {
            JSONObject json = new JSONObject(graphResponse);
            String idpUsername = (String) json.get("userPrincipalName");
            String searchedUsername;
            if (idpConfiguration != null && idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.NAME_PART) {
                String namePart = idpUsername;
                // NAME_PART keeps the text before the first "@", so "u1@domain" becomes "u1", and
                // a name without "@" is used whole.
                if (idpUsername.contains("@")) namePart = idpUsername.substring(0, idpUsername.indexOf("@"));
                searchedUsername = namePart;
            } else if (idpConfiguration != null && idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.REGEX) {
                // Transform username with the configured regexes
                searchedUsername = UserMappingUtils.transformUsername(idpUsername, idpConfiguration.getUserTransformationRegexes()).orElse(idpUsername);
            } else {
                // Used when no provider matched or its transform is neither NAME_PART nor REGEX.
                searchedUsername = idpUsername;
            }

            PrincipalEntry principalEntry = userLookupService.resolveUser(searchedUsername);
            // An unresolved user also falls through to 500.
            if ( principalEntry.getPrincipal().isPresent()) {
                Principal principal = principalEntry.getPrincipal().get();
                // The authenticated event is published before the product session is established.
                hostApp.publishUserAuthenticatedEvent(principal, req, resp);

                AtlasKerberosMainAuthFilter.authenticateWithProduct(req, resp, principal, kerbConfManager, hostApp);
                resp.setStatus(HttpServletResponse.SC_OK);
                return;
            }
        }
        // Did not authenticate with product
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * A plain substring test for the quoted key on the raw JSON text, not a parse; a null response
     * gives false because StringUtils.contains accepts null.
     */
    private boolean containsUserPrincipalName(String graphResponse) {
        return StringUtils.contains(graphResponse, "\"userPrincipalName\"");
    }

    @Nullable
    private String callMicrosoftAzureAd(String clientId, String secret, String tenantId, String token) {
        String graphResponse = null;
        try {
            if (clientId != null && secret != null) {
                // Get access token using the received token from Teams
                String oboAccessToken = msalAuthHelper.getOboToken("https://graph.microsoft.com/User.Read email offline_access openid profile", tenantId, token, clientId, secret);

                // Get user info from Graph 'me' endpoint
                graphResponse = callMicrosoftGraphMeEndpoint(oboAccessToken);
            }
        } catch (Exception e) {
            log.error("Problem calling Microsoft Graph API to get user data during Teams login", e);
        }
        return graphResponse;
    }

    @NotNull
    private JSONObject getJsonFromRequestBody(HttpServletRequestFacade req) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try  {
            InputStream inputStream = req.getInputStream();
            if (inputStream != null) {
                bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                char[] charBuffer = new char[128];
                int charsRead = -1;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((charsRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, charsRead);
                }
            } else {
                stringBuilder.append("");
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    throw ex;
                }
            }
        }
        return new JSONObject(stringBuilder.toString());
    }

    private String callMicrosoftGraphMeEndpoint(String accessToken) throws IOException {
        // A new HTTP client is built for each call.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(MS_GRAPH_URL);
        String authHeader = MessageFormat.format("Bearer {0}", accessToken);
        request.setHeader("Authorization", authHeader);
        request.setHeader("Content-Type", "application/json");
        log.info("callMicrosoftGraphMeEndpoint");
        HttpResponse response = client.execute(request);
        // The body is returned whatever the HTTP status; the caller judges success only through
        // the userPrincipalName check.
        return EntityUtils.toString(response.getEntity());
    }


}
