/*
 * Exercises the inactive user cleanup through the host's Spring beans directly, without HTTP. Each
 * case stores a users-mode rule, starts a run with a chosen start time and a fresh random run id,
 * and then finds that run in the log by its id. The seeded users fix the expected names, and the
 * comparisons depend on the order in which a result lists its users.
 */
package org.obredor.atlaskerb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;

/** The cleanup's rules, through the plug-in's classes as the stand-in host joins them, on its seeded users. */
class InactiveUserCleanupTest extends HostTestBase {
    /**
     * Picks users inactive for 30 days, spares the administrators group and deactivates the users
     * it picks. Properties left out fall back to defaults, so there is no directory limit and
     * users who never logged in are not picked.
     */
    private static final String DEFAULT_RULE = "{\"inactiveDays\":30,\"cleanupAction\":\"DEACTIVATE\",\"groupExceptions\":[\"administrators\"]}";

    @AfterEach
    void stop() throws Exception {
        // Stops the host that the base constructor started for this test.
        host.stop();
    }

    private UserCleanupResult run(String rule, boolean dryRun, DateTime start) throws Exception {
        // Overwrites the users-mode rule, so each run in a test applies the rule it was given.
        // Passing null makes the run throw IllegalStateException, as runWithoutStoredRuleFails
        // checks.
        bean(KerbConfManager.class).setCleanupRuleJSONString(rule, CleanupMode.USERS);
        String runId = UUID.randomUUID().toString();
        // Runs as admin in the users mode, without a simulated cron date. start takes the place of
        // the current time as the point from which inactivity is counted back.
        bean(HostApp.class).cleanupInactiveUsers("admin", new DryRunAttributes(dryRun, false, false), start, runId);
        // Reads every entry, dry runs included, and keeps the one carrying this runId. orElseThrow
        // fails the test with NoSuchElementException when the run left no entry.
        return Arrays.stream(log(10, true, true)).filter(result -> result.getRunId().equals(runId)).findFirst().orElseThrow();
    }

    private UserCleanupResult[] log(int maxEntries, boolean all, boolean dryRuns) {
        // Real runs are always included, while the JSM mode and the refresh of current data are
        // off, so entries show users as they were stored at run time.
        return bean(HostApp.class).getInactiveUserCleaner().getCleanupLog(new CleanupLogAttributes(maxEntries, all, dryRuns, true, false, false));
    }

    private static String names(UserCleanupResult result) {
        // Joins the usernames with commas in the order the result lists them, for example
        // bob,carol,frank.
        return Arrays.stream(result.getAffectedUsers()).map(user -> user.getUsername()).collect(Collectors.joining(","));
    }

    @Test
    void inactiveDaysCountBackFromTheRunStart() throws Exception {
        // olivia is in the excepted group, dave never logged in, erin is deactivated already
        assertEquals("bob,carol,frank", names(run(DEFAULT_RULE, true, DateTime.now())));
        // With a start 100 days back, a user needs 130 days of inactivity before today to be
        // picked. Only carol qualifies: her seeded last login lies 200 days back, as
        // lastLoginComesFromTheUsersAttribute shows.
        assertEquals("carol", names(run(DEFAULT_RULE, true, DateTime.now().minusDays(100))));
    }

    @Test
    void exceptionsDirectoriesAndUsersWhoNeverLoggedIn() throws Exception {
        // Excepting carol by name and contractors by group removes bob, who is a contractor.
        // Because administrators is no longer excepted, olivia is picked, and so is frank.
        assertEquals("olivia,frank", names(run("{\"inactiveDays\":30,\"userExceptions\":[\"carol\"],\"groupExceptions\":[\"contractors\"]}", true, DateTime.now())));
        // Limiting the run to the internal directory drops frank, and includeNeverLoggedIn adds
        // dave.
        assertEquals("bob,carol,dave", names(run("{\"inactiveDays\":30,\"includeNeverLoggedIn\":true,\"directories\":[\"Internal Directory\"],"
                + "\"groupExceptions\":[\"administrators\"]}", true, DateTime.now())));
    }

    @Test
    void realRunRemovesTheInactiveMembersFromTheRulesGroup() throws Exception {
        CrowdService crowd = bean(CrowdService.class);
        // Only inactive members of the rule's group are picked, and here that is bob alone.
        UserCleanupResult removal = run("{\"inactiveDays\":30,\"cleanupAction\":\"REMOVE_FROM_GROUP\",\"groupToRemove\":\"contractors\"}", false, DateTime.now());
        assertEquals("bob", names(removal));
        // Fails if the host still lists bob in contractors, or if the summary records him as still
        // in the group.
        assertFalse(crowd.isUserMemberOfGroup("bob", "contractors") || removal.getAffectedUsers()[0].getInGroup());
        // Removal from the group leaves the account itself active.
        assertTrue(crowd.getUser("bob").isActive());
    }

    @Test
    void logIsReadNewestFirstWithItsFiltersAndDeleted() throws Exception {
        // The runs are started out of date order (3, 1, then 2 days back) and only the second is
        // real, so both the ordering and the dry-run filter can be checked.
        String oldest = run(DEFAULT_RULE, true, DateTime.now().minusDays(3)).getRunId();
        String newest = run(DEFAULT_RULE, false, DateTime.now().minusDays(1)).getRunId();
        String middle = run(DEFAULT_RULE, true, DateTime.now().minusDays(2)).getRunId();
        // Ordered by run start time, not by the order in which the runs executed.
        assertEquals(List.of(newest, middle, oldest), Arrays.stream(log(3, false, true)).map(UserCleanupResult::getRunId).toList());
        // Without dry runs, only the single real run remains.
        assertEquals(List.of(newest), Arrays.stream(log(3, false, false)).map(UserCleanupResult::getRunId).toList());
        assertEquals(1, log(1, false, true).length);
        // allEntries overrides a maxEntries of 1 and returns all three runs.
        assertEquals(3, log(1, true, true).length);
        // The same query in the JSM mode finds nothing, because all three runs were in the users
        // mode.
        assertEquals(0, bean(HostApp.class).getInactiveUserCleaner().getCleanupLog(new CleanupLogAttributes(3, false, true, true, true, false)).length);
    }

    @Test
    void runWithoutStoredRuleFails() {
        // With no rule stored, the run throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run(null, true, DateTime.now()));
    }
}
