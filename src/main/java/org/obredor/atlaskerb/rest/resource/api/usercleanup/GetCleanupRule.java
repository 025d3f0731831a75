/*
 * Returns the stored cleanup rule for a given cleanup mode as JSON, and creates and stores a
 * default rule the first time one is asked for. POST takes the mode from the request body, and GET
 * runs the POST path with mode USERS. getCleanupRule reads the stored JSON string from
 * KerbConfManager and parses it with the shared JsonWrapper reader. It writes back through the
 * same manager when it must store a default or clear a value it cannot read, so an unreadable
 * value is cleared on one call and replaced by the default on the next.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupModeJson;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CronAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-cleanup-rule")
@PublicApi
public class GetCleanupRule {
    private static final Logger log = LoggerFactory.getLogger(GetCleanupRule.class);
    private final UserManager userManager;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final JsonWrapper jsonWrapper;

    @Inject
    public GetCleanupRule(@ComponentImport UserManager userManager, KerbConfManager kerbConfManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
        this.userManager = userManager;
        this.kerbConfManager = kerbConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Builds the default rule: 30 as the first argument, the requesting user's username, mode
     * USERS and action DEACTIVATE, with the host's default admin group as the only group
     * exception; when the host reports no such group, the exception array is empty rather than
     * null.
     */
    private CleanupRule createInitRule(UserProfile userProfile) {
        String defaultGroupException = hostApp.getDefaultAdminGroupName();
        String[] groupExceptions = defaultGroupException != null ? new String[]{defaultGroupException} : new String[0];
        return new CleanupRule(30, false, userProfile.getUsername(), CleanupMode.USERS, CleanupAction.DEACTIVATE,
                null, null, groupExceptions, null, new CronAttributes(null, null, null, null, null, null,null, false));
    }

    /**
     * A request without a body makes this line throw NullPointerException, which the Try in doPost
     * logs and turns into an empty 500.
     */
    private Response getCleanupRule(UserProfile userProfile, UserManager userManager, CleanupModeJson cleanupModeJson) {
        CleanupMode cleanupMode = cleanupModeJson.getCleanupMode();

        ObjectReader objectReader = jsonWrapper.objectReader();
        ObjectWriter objectWriter = jsonWrapper.objectWriter();

        if (userManager.isSystemAdmin(userProfile.getUserKey())) {
            // The default is built on every admin request, even when a stored rule exists, because
            // both fallback branches below need it.
            CleanupRule initRule = this.createInitRule(userProfile);

            CleanupRule rule;
            try {
                String json = kerbConfManager.getCleanupRuleJSONString(cleanupMode);
                // First request for this mode: the default is serialized and stored, then
                // serialized again through tryBuildJsonString for the response.
                if (json == null) { // Create default and save
                    json = objectWriter.writeValueAsString(initRule);
                    kerbConfManager.setCleanupRuleJSONString(json, cleanupMode);
                    return jsonWrapper.tryBuildJsonString(initRule)
                            .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                            .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                            .getOrElse(Response.serverError().build());
                }

                // The stored string is fetched again rather than reusing json; Jackson maps a
                // stored JSON literal null to a null rule, which the next branch handles.
                rule = objectReader.readValue(kerbConfManager.getCleanupRuleJSONString(cleanupMode), CleanupRule.class);
                if (rule == null) { // Stored rule is null, save default
                    json = objectWriter.writeValueAsString(initRule);
                    kerbConfManager.setCleanupRuleJSONString(json, cleanupMode);
                    return jsonWrapper.tryBuildJsonString(initRule)
                            .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                            .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                            .getOrElse(Response.serverError().build());
                }

            } catch (IOException e) {
                // Any IOException lands here, including a JsonProcessingException from serializing
                // the default. The stored value is set to null, so the request after this 400
                // takes the null branch above and stores a fresh default.
                log.error("Failed to map CleanupRule JSON to Object. Resetting config...", e);
                kerbConfManager.setCleanupRuleJSONString(null, cleanupMode);
                return ResponseUtils.errorWithMessageInJson(Response.Status.BAD_REQUEST, "Failed to map CleanupRule JSON to Object. Resetting config...");
            }

            return jsonWrapper.tryBuildJsonString(rule)
                    .map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
                    .onFailure(throwable -> log.error("Failed to build JSON: ", throwable))
                    .getOrElse(Response.serverError().build());
        } else {
            return ResponseUtils.errorWithMessageInJson(Response.Status.FORBIDDEN, "Missing access privileges");
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response doPost(@Context HttpServletRequest request, CleanupModeJson cleanupModeJson) {
        // Every exception from getCleanupRule is caught by Try.of, logged and turned into an empty
        // 500.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager)
                .wrap(profile -> Try.of(() -> getCleanupRule(profile, userManager, cleanupModeJson)).onFailure(e -> log.error("Encountered an exception while attempting to GET cleanup rule. ", e)).getOrElse(Response.serverError().build()));
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response doGet(@Context HttpServletRequest request) {
        // GET has no body, so it fixes the mode to USERS and runs the POST path, including its
        // sysadminOnly wrapper.
        CleanupModeJson cleanupModeJson = new CleanupModeJson("USERS");
        return doPost(request, cleanupModeJson);
    }
}
