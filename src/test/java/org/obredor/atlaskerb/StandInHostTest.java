/*
 * Drives the plug-in end to end over HTTP, mostly as the seeded system administrator admin and
 * sometimes as the ordinary user alice. It covers the Teams settings page and its form, the
 * cleanup REST resources, the administrator gate, and the Teams sign-in that yields a host
 * session. Each test gets a fresh host from the base class and stops it afterwards, so changes to
 * users, settings and statuses do not carry over. The helpers post forms, poll the cleanup status
 * until a run finishes, list a run's users, sign in with a built token, and extract the session
 * cookie.
 */
package org.obredor.atlaskerb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner.CleanupStatus;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

/** Each job over HTTP against the stand-in host, as the seeded administrator unless said otherwise. */
class StandInHostTest extends HostTestBase {
    /**
     * Servlet path of the Teams page. The settings form posts to the same path, and the sign-in
     * endpoint sits under it.
     */
    private static final String PAGE = "/plugins/servlet/atlaskerb/msteams";
    /**
     * Tenant id that signs in through the Teams app and, according to the fallback test, also
     * through its own identity provider.
     */
    private static final String CONTOSO = "11111111-1111-1111-1111-111111111111";

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private HttpResponse<String> save(String form) throws Exception {
        // Posts a URL-encoded form as admin. The tab field chooses which group of settings is
        // saved, and an unknown tab is refused.
        return call("POST", PAGE, "admin", form, "application/x-www-form-urlencoded");
    }

    private JSONObject status(boolean jsm) throws Exception {
        // Sends the mode under the key isJsmCleanup, which is the name
        // CleanupExecuteStatusAttributes reads.
        return new JSONObject(rest("POST", "get-cleanup-status", "admin", "{\"isJsmCleanup\":" + jsm + "}").body());
    }

    private JSONObject runCleanup(boolean dryRun) throws Exception {
        // The execute answer already carries the new runId while the run finishes in the
        // background, which is why the loop below polls.
        String runId = new JSONObject(rest("POST", "execute", "admin", "{\"dryRun\":" + dryRun + "}").body()).getString("runId");
        JSONObject status = status(false);
        // Polls up to 100 times at 50 ms intervals, about 5 seconds, until the users-mode status
        // is SUCCESS for this very run. Checking lastRunId stops an earlier run's SUCCESS from
        // ending the wait.
        for (int i = 0; i < 100 && !(status.getString("status").equals("SUCCESS") && runId.equals(status.optString("lastRunId"))); i++) {
            Thread.sleep(50);
            status = status(false);
        }
        // Fails if the wait ran out or if the newest log entry belongs to another run. The status
        // log lists the newest run first.
        assertEquals(runId, status.getJSONArray("cleanupLog").getJSONObject(0).getString("runId"));
        return status.getJSONArray("cleanupLog").getJSONObject(0);
    }

    private static String names(JSONObject run) {
        // toList turns each affected user into a Map. Concatenating with an empty string yields
        // the text null for a missing username instead of throwing.
        return run.getJSONArray("affectedUsers").toList().stream().map(user -> ((Map<?, ?>) user).get("username") + "").collect(Collectors.joining(","));
    }

    private HttpResponse<String> signIn(String tenant, String claims) throws Exception {
        // A three-part token: a fixed first segment, the claims encoded in Base64url without
        // padding, and a fixed last segment. The sign-in tests get 200 for known users with such a
        // token.
        String token = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".x";
        // No user credentials are sent, so only the tenant id and the token inside the JSON body
        // can sign the caller in.
        return call("POST", PAGE + "/login", null, new JSONObject().put("tid", tenant).put("token", token).toString(), "application/json");
    }

    private static String session(HttpResponse<String> response) {
        // Keeps only the name=value part of the first Set-Cookie header, and orElseThrow fails if
        // none was set. call sends the value as a cookie only when it starts with JSESSIONID.
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @Test
    void teamsPageShowsStoredSettingsAndIdentityProviders() throws Exception {
        String page = call("GET", PAGE, "admin", null, null).body();
        // The stored client id fills its field, while the secret shows only as twelve stars and
        // its stored value does not appear in the page.
        assertTrue(page.contains("value=\"teams-app\"") && page.contains("value=\"************\"") && !page.contains("teams-secret"));
        assertTrue(page.contains("Contoso Entra ID") && page.contains("Stand-in Host"));
        // alice is logged in but is not a system administrator, so she gets 403; without a user
        // the answer is 401.
        assertEquals(403, call("GET", PAGE, "alice", null, null).statusCode());
        assertEquals(401, call("GET", PAGE, null, null, null).statusCode());
    }

    @Test
    void clientConfigKeepsStoredSecretWhenStarsComeBack() throws Exception {
        KerbConfManager settings = bean(KerbConfManager.class);
        // Twelve stars are the masked value the page shows, so posting them back keeps the stored
        // secret while the client id is updated.
        assertEquals(200, save("tab=client-config&msTeamsClientId=new-app&msTeamsSecret=************").statusCode());
        assertEquals("new-app", settings.getMsTeamsClientId());
        assertEquals("teams-secret", settings.getMsTeamsSecret());
        // Any other value replaces the stored secret.
        save("tab=client-config&msTeamsClientId=new-app&msTeamsSecret=other");
        assertEquals("other", settings.getMsTeamsSecret());
    }

    @Test
    void settingsSwitchTheFramingHeadersAndAnUnknownTabIsNotSaved() throws Exception {
        // By default the page forbids all framing.
        assertEquals("DENY", call("GET", PAGE, "admin", null, null).headers().firstValue("X-Frame-Options").orElseThrow());
        // Saving the settings tab without the authentication checkbox leaves authentication
        // disabled, while the security headers flag is switched on.
        assertEquals(200, save("tab=settings&msTeamsSecurityHeadersEnabled=on").statusCode());
        assertFalse(bean(KerbConfManager.class).isMsTeamsAuthenticationEnabled());
        HttpResponse<String> framed = rest("GET", "get-cleanup-meta", "admin", null);
        // With the security headers flag on, responses, REST responses included, allow framing by
        // the same origin and by the Teams web origin.
        assertEquals("SAMEORIGIN", framed.headers().firstValue("X-Frame-Options").orElseThrow());
        assertEquals("frame-ancestors 'self' https://teams.microsoft.com", framed.headers().firstValue("Content-Security-Policy").orElseThrow());
        // A form naming an unknown tab is refused with 400, and nothing from it is saved, so
        // authentication stays off even though the form sets it on.
        assertEquals(400, save("tab=other&msTeamsAuthenticationEnabled=on").statusCode());
        assertFalse(bean(KerbConfManager.class).isMsTeamsAuthenticationEnabled());
    }

    @Test
    void cleanupRuleIsStoredAsDefaultAndResetWhenUnreadable() throws Exception {
        // A first bodyless read stores the default rule and returns it: 30 days, with
        // administrators excepted.
        JSONObject rule = new JSONObject(rest("GET", "get-cleanup-rule", "admin", null).body());
        assertEquals(30, rule.getInt("inactiveDays"));
        assertEquals(new JSONArray("[\"administrators\"]").toString(), rule.getJSONArray("groupExceptions").toString());
        KerbConfManager settings = bean(KerbConfManager.class);
        // Compared as maps, so key order and formatting in the stored text do not matter.
        assertEquals(rule.toMap(), new JSONObject(settings.getCleanupRuleJSONString(CleanupMode.USERS)).toMap());
        // Reading the users-mode rule stores nothing for the JSM mode.
        assertEquals(null, settings.getCleanupRuleJSONString(CleanupMode.JSM));
        settings.setCleanupRuleJSONString("{\"inactiveDays\":", CleanupMode.JSM);
        // Reading truncated JSON stored for JSM fails with 400, and that failure replaces it with
        // the default rule.
        assertEquals(400, rest("POST", "get-cleanup-rule", "admin", "{\"cleanupMode\":\"JSM\"}").statusCode());
        // The second read therefore succeeds, and the stored JSM rule is now the 30-day default.
        assertEquals(200, rest("POST", "get-cleanup-rule", "admin", "{\"cleanupMode\":\"JSM\"}").statusCode());
        assertEquals(30, new JSONObject(settings.getCleanupRuleJSONString(CleanupMode.JSM)).getInt("inactiveDays"));
    }

    @Test
    void metaListsGroupsAndDirectories() throws Exception {
        // Compares exact text, so the order of keys and of names is pinned too; the directory
        // other than the internal one is listed but is not writable.
        assertEquals("{\"groups\":[\"administrators\",\"users\",\"contractors\"],\"allDirectories\":[\"Internal Directory\",\"Corporate LDAP\"],"
                + "\"writableDirectories\":[\"Internal Directory\"]}", rest("GET", "get-cleanup-meta", "admin", null).body());
    }

    @Test
    void dryRunReportsAndRealRunDeactivatesTheInactiveUsers() throws Exception {
        // Makes sure the default rule is stored before anything runs.
        rest("GET", "get-cleanup-rule", "admin", null);
        JSONObject dryRun = runCleanup(true);
        // The dry run reports the three inactive users but changes no account.
        assertEquals("bob,carol,frank", names(dryRun));
        assertTrue(bean(CrowdService.class).getUser("bob").isActive());
        JSONObject realRun = runCleanup(false);
        // The real run lists the same three users.
        assertEquals("bob,carol,frank", names(realRun));
        // carol, in the writable directory, is deactivated, while frank in the read-only directory
        // stays active although the run lists him.
        assertFalse(bean(CrowdService.class).getUser("carol").isActive());
        assertTrue(bean(CrowdService.class).getUser("frank").isActive(), "read-only directory");
        // A bodyless request reads as null, and the resource then returns only real runs, which
        // here is one entry.
        JSONArray logs = new JSONArray(rest("GET", "get-cleanup-logs", "admin", null).body());
        assertEquals(1, logs.length());
        assertEquals(realRun.getString("runId"), logs.getJSONObject(0).getString("runId"));
        // The status response, by contrast, carries both runs.
        assertEquals(2, status(false).getJSONArray("cleanupLog").length());

        // Blocks two workers for up to 5 seconds so the executes below stay pending. The countdown
        // at the end of the test releases them.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 2; i++)
            bean(HostApp.class).getInactiveUserCleaner().getWorkers().submit(() -> busy.await(5, TimeUnit.SECONDS));
        // The first users-mode execute is accepted, and a second one sent while the first is
        // pending gets 409.
        assertEquals(200, rest("POST", "execute", "admin", "{\"dryRun\":true}").statusCode());
        assertEquals(409, rest("POST", "execute", "admin", "{\"dryRun\":true}").statusCode());
        // A JSM-mode execute is still accepted, because conflicts are checked per mode.
        assertEquals(200, rest("POST", "execute", "admin", "{\"dryRun\":true,\"jsmCleanup\":true}").statusCode());
        busy.countDown();
    }

    @Test
    void logsRefreshCurrentUserDataAndOneLogFileIsDeleted() throws Exception {
        rest("GET", "get-cleanup-rule", "admin", null);
        String runId = runCleanup(true).getString("runId");
        // Toggles bob's active flag after the dry run recorded him as active, which makes him
        // inactive.
        rest("POST", "execute-single-user", "admin", "{\"user\":\"bob\"}");
        // %s becomes false or true so that stored and refreshed data can be compared. The other
        // log query properties take their defaults.
        String query = "{\"maxEntries\":5,\"includeDryRuns\":true,\"fetchCurrentData\":%s}";
        JSONObject stored = new JSONArray(rest("POST", "get-cleanup-logs", "admin", String.format(query, false)).body()).getJSONObject(0);
        JSONObject current = new JSONArray(rest("POST", "get-cleanup-logs", "admin", String.format(query, true)).body()).getJSONObject(0);
        // bob is the first affected user. The stored entry still shows him as active, while the
        // refreshed one shows him as inactive.
        assertTrue(stored.getJSONArray("affectedUsers").getJSONObject(0).getBoolean("isActive"));
        assertFalse(current.getJSONArray("affectedUsers").getJSONObject(0).getBoolean("isActive"));

        // For this dry run, the filenameId equals the runId.
        String file = "{\"filenameId\":\"" + runId + "\",\"cleanupResultType\":\"DRY_RUN\"}";
        assertEquals(200, rest("DELETE", "delete-cleanup-result-file", "admin", file).statusCode());
        assertEquals("[]", rest("POST", "get-cleanup-logs", "admin", String.format(query, false)).body());
        // Deleting the same file a second time gets 500.
        assertEquals(500, rest("DELETE", "delete-cleanup-result-file", "admin", file).statusCode());
        // A body without cleanupResultType gets 400.
        assertEquals(400, rest("DELETE", "delete-cleanup-result-file", "admin", "{\"filenameId\":\"" + runId + "\"}").statusCode());
    }

    @Test
    void singleUserTogglesGroupMembershipOrActiveFlag() throws Exception {
        CrowdService crowd = bean(CrowdService.class);
        // With a group named, the call toggles membership: bob is taken out of contractors, and
        // the same call later adds him back without touching his active flag.
        assertEquals(200, rest("POST", "execute-single-user", "admin", "{\"user\":\"bob\",\"group\":\"contractors\"}").statusCode());
        assertFalse(crowd.isUserMemberOfGroup("bob", "contractors"));
        rest("POST", "execute-single-user", "admin", "{\"user\":\"bob\",\"group\":\"contractors\"}");
        assertTrue(crowd.isUserMemberOfGroup("bob", "contractors") && crowd.getUser("bob").isActive());
        // An empty group toggles the active flag, as a missing group does.
        rest("POST", "execute-single-user", "admin", "{\"user\":\"bob\",\"group\":\"\"}");
        assertFalse(crowd.getUser("bob").isActive());
        rest("POST", "execute-single-user", "admin", "{\"user\":\"bob\"}");
        assertTrue(crowd.getUser("bob").isActive());
        // frank, in the read-only directory, and a user the host does not know both get 400.
        assertEquals(400, rest("POST", "execute-single-user", "admin", "{\"user\":\"frank\"}").statusCode());
        assertEquals(400, rest("POST", "execute-single-user", "admin", "{\"user\":\"nobody\"}").statusCode());
        // While the users-mode status is RUNNING, single-user changes are refused with 400.
        bean(HostApp.class).setUserCleanupExecuteStatus(CleanupStatus.RUNNING);
        assertEquals(400, rest("POST", "execute-single-user", "admin", "{\"user\":\"bob\"}").statusCode());
    }

    @Test
    void lastLoginComesFromTheUsersAttribute() throws Exception {
        // The body is the last login in epoch milliseconds, taken from the user's attribute.
        long millis = Long.parseLong(rest("GET", "get-user-last-logged-in-date?username=carol", "admin", null).body());
        // Integer division by 86,400,000 ms per day gives whole days; carol's seeded login lies
        // 200 days back.
        assertEquals(200, (System.currentTimeMillis() - millis) / (24 * 3600 * 1000));
        // A user the host does not know gets 404.
        assertEquals(404, rest("GET", "get-user-last-logged-in-date?username=nobody", "admin", null).statusCode());
    }

    @Test
    void statusIsResetPerMode() throws Exception {
        HostApp hostApp = bean(HostApp.class);
        // Statuses and the last run id are set directly on the bean, and each status call reports
        // only the mode it asks for.
        hostApp.setUserCleanupExecuteStatus(CleanupStatus.FAILED);
        hostApp.setJsmCleanupExecuteStatus(CleanupStatus.RUNNING);
        hostApp.setJsmCleanupLastRunId("jsm-run");
        assertEquals("RUNNING", status(true).getString("status"));
        assertEquals("jsm-run", status(true).getString("lastRunId"));
        // Resetting JSM sets only the JSM status to NOT_RUN and leaves the users status FAILED
        // until it is reset itself.
        assertEquals(200, rest("POST", "reset-execute-status", "admin", "{\"cleanupMode\":\"JSM\"}").statusCode());
        assertEquals("NOT_RUN", status(true).getString("status"));
        assertEquals("FAILED", status(false).getString("status"));
        rest("POST", "reset-execute-status", "admin", "{\"cleanupMode\":\"USERS\"}");
        assertEquals(CleanupStatus.NOT_RUN, hostApp.getUserCleanupExecuteStatus());
    }

    @Test
    void restIsForSystemAdministratorsOnly() throws Exception {
        // alice is logged in without system administrator rights, so every gated resource answers
        // 403; with no user at all the answer is 401.
        assertEquals(403, rest("GET", "get-cleanup-rule", "alice", null).statusCode());
        assertEquals(403, rest("POST", "execute", "alice", "{\"dryRun\":true}").statusCode());
        assertEquals(401, rest("GET", "get-cleanup-meta", null, null).statusCode());
    }

    @Test
    void teamsSignInGivesASessionThatTheHostAccepts() throws Exception {
        // The cookie from the Teams sign-in alone authenticates the REST call, as admin.
        HttpResponse<String> signedIn = signIn(CONTOSO, "{\"upn\":\"admin@contoso.example\"}");
        assertEquals(200, signedIn.statusCode());
        assertEquals(200, rest("GET", "get-cleanup-meta", session(signedIn), null).statusCode());
    }

    @Test
    void refusedTeamsAppFallsBackToTheIdentityProviderOfTheTenant() throws Exception {
        // With a wrong Teams app secret, sign-in for this tenant still succeeds through its
        // identity provider, while sign-in for the third tenant fails with 500.
        bean(KerbConfManager.class).setMsTeamsSecret("wrong");
        assertEquals(200, signIn(CONTOSO, "{\"upn\":\"admin@contoso.example\"}").statusCode());
        assertEquals(500, signIn("33333333-3333-3333-3333-333333333333", "{\"upn\":\"grace@example.com\"}").statusCode());
    }

    @Test
    void regexAndPlainLookupsFindTheHostUser() throws Exception {
        // On the second tenant, the preferred_username claim is matched to a host user by a regex
        // lookup. That user, olivia, is an administrator and so passes the gate.
        HttpResponse<String> regex = signIn("22222222-2222-2222-2222-222222222222", "{\"preferred_username\":\"olivia@fabrikam.example\"}");
        assertEquals(200, rest("GET", "get-cleanup-meta", session(regex), null).statusCode());
        // The third tenant's plain lookup finds a host user who signs in but is not an
        // administrator, hence 403.
        HttpResponse<String> plain = signIn("33333333-3333-3333-3333-333333333333", "{\"upn\":\"grace@example.com\"}");
        assertEquals(403, rest("GET", "get-cleanup-meta", session(plain), null).statusCode());
        // A upn without a domain matches no host user on that tenant, so sign-in fails with 500.
        assertEquals(500, signIn("33333333-3333-3333-3333-333333333333", "{\"upn\":\"grace\"}").statusCode());
    }

    @Test
    void unknownTeamsUserIsNotSignedIn() throws Exception {
        // A Teams user without a host account is refused with 500, and no session cookie is set.
        HttpResponse<String> refused = signIn(CONTOSO, "{\"upn\":\"nobody@contoso.example\"}");
        assertEquals(500, refused.statusCode());
        assertTrue(refused.headers().firstValue("Set-Cookie").isEmpty());
    }
}
