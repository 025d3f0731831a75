/*
 * Exchanges an incoming Teams user token for an access token through the on-behalf-of flow of
 * MSAL4J. MSAL's serialized token cache is kept between calls in the host cache "msgraphtokens".
 * Each call builds a fresh confidential client for the tenant, reloads any cache saved under the
 * hashed incoming token, and acquires the token. On success it writes the updated cache back under
 * that same key.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientSecret;
import com.microsoft.aad.msal4j.OnBehalfOfParameters;
import com.microsoft.aad.msal4j.UserAssertion;

import jakarta.inject.Inject;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MsalAuthHelper {
    private static final Logger log = LoggerFactory.getLogger(MsalAuthHelper.class);

    final CacheManager cacheManager;

    @Inject
    public MsalAuthHelper(@ComponentImport CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public String getOboToken(String scope, String tid, String authToken, String clientId, String secret)
            throws MalformedURLException, NoSuchAlgorithmException {
        // The authority is scoped to the caller's tenant id.
        String authority = MessageFormat.format("https://login.microsoftonline.com/{0}", tid);

        IClientSecret clientCredential = ClientCredentialFactory.createFromSecret(secret);
        ConfidentialClientApplication application = ConfidentialClientApplication
                .builder(clientId, clientCredential)
                .authority(authority)
                .build();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(authToken.getBytes(StandardCharsets.UTF_8));
        // The key is the 64-character hex SHA-256 of the incoming token, so each distinct Teams
        // token gets its own entry without the raw token being used as the key.
        final String cacheKey = Hex.encodeHexString(hash);

        String cachedTokens = cacheManager.<String, String>getCache("msgraphtokens").get(cacheKey);
        if (cachedTokens != null) {
            // The fresh application starts with the tokens saved by an earlier call made with the
            // same incoming token.
            application.tokenCache().deserialize(cachedTokens);
        }

        IAuthenticationResult auth = null;
        OnBehalfOfParameters parameters = OnBehalfOfParameters.builder(
                        Collections.singleton(scope),
                        new UserAssertion(authToken))
                .build();

        try {
            // join blocks on the asynchronous request, and a failure surfaces as an unchecked
            // exception caught below; the cache is written back only after success.
            auth = application.acquireToken(parameters).join();
            cacheManager.<String, String>getCache("msgraphtokens").put(cacheKey, application.tokenCache().serialize());
            return auth.accessToken();
        } catch (RuntimeException e) {
            log.error("Acquiring token from Entra ID was unsuccessful during Teams login", e);
            // A failed acquisition returns null instead of throwing, while MalformedURLException
            // and NoSuchAlgorithmException from earlier steps propagate to the caller.
            return null;
        }
    }
}
