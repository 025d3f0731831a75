/*
 * Finds users whose last login is older than a rule's number of days and either deactivates them
 * or removes them from a group; a dry run only reports them. cleanup reads the mode's rule from
 * the settings as JSON, tests each host user with isInactive, acts through HostApp and writes one
 * result file per run. getCleanupLog reads those files back, newest first, and clearCleanupLogFile
 * deletes one of them. Every log path is built by logFile as mode/type/id.json under logDirectory.
 */
package org.obredor.atlaskerb.cleanup;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupLogAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.CleanupRule;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupAction;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the cleanup of inactive users and keeps its log: one JSON file per run, in a folder per mode and result
 * type under the host's home.
 */
public class InactiveUserCleaner {
    private static final Logger log = LoggerFactory.getLogger(InactiveUserCleaner.class);

    /**
     * A mode's run state. HostApp stores it by name in the settings and reports NOT_RUN when
     * nothing is stored.
     */
    public enum CleanupStatus {
        NOT_RUN, RUNNING, SUCCESS, FAILED
    }

    /** The kind of run that a log file holds. */
    public enum CleanupResultType {
        /**
         * Its string form is the middle folder of a log path, which keeps dry runs apart from real
         * runs.
         */
        DRY_RUN, CLEANUP
    }

    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final JsonWrapper jsonWrapper;
    /**
     * Root of the log tree; HostApp passes the atlaskerb/cleanup folder under the host's home
     * directory.
     */
    private final File logDirectory;
    /**
     * A fixed pool with as many threads as there are cleanup modes, so a run of each mode can
     * proceed at the same time.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(CleanupMode.values().length);

    public InactiveUserCleaner(HostApp hostApp, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper, File logDirectory) {
        this.hostApp = hostApp;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
        this.logDirectory = logDirectory;
    }

    public ExecutorService getWorkers() {
        return workers;
    }

    /**
     * Deactivates the user by rewriting them in the given directory with the same name, display
     * name and email and with active set to false. A failure is logged and returned as false
     * instead of being thrown, so one user's error does not end the run.
     */
    public boolean deactivateUser(Directory directory, User user) {
        try {
            hostApp.updateUser(directory, user.getName(), user.getDisplayName(), user.getEmailAddress(), false);
            return true;
        } catch (RuntimeException e) {
            log.error("Could not deactivate user " + user.getName(), e);
            return false;
        }
    }

    /**
     * Applies the stored rule of the mode to every user that it finds inactive at the run's start; a dry run only
     * reports them. Writes the run's log file.
     */
    public void cleanup(DryRunAttributes dryRunAttributes, DateTime runStartTime, String runId) throws IOException {
        // getCleanupMode accepts null, but the isDryRun calls below need dryRunAttributes to be
        // non-null.
        CleanupMode cleanupMode = CleanupUtilsShared.getCleanupMode(dryRunAttributes);
        String json = kerbConfManager.getCleanupRuleJSONString(cleanupMode);
        // A mode with no stored rule, or JSON that reads as null, stops the run here before any
        // user is touched.
        CleanupRule rule = json == null ? null : jsonWrapper.objectReader().readValue(json, CleanupRule.class);
        if (rule == null) throw new IllegalStateException("No cleanup rule is stored for " + cleanupMode);
        // The cutoff is the run start minus the rule's inactive days, in epoch milliseconds, to
        // match the stored last-login millis. For 90 days, only a last login earlier than 90 days
        // before the start can qualify.
        long cutoff = runStartTime.minusDays(rule.getInactiveDays()).getMillis();
        // Directories are keyed by id so that each user's directory is found from its directory
        // id; Collectors.toMap throws on a duplicate id.
        Map<Long, Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories().stream()
                .collect(Collectors.toMap(Directory::getId, Function.identity()));

        List<UserSummary> affectedUsers = new ArrayList<>();
        for (User user : hostApp.getCrowdService().findAllUsers()) {
            // The last-login attribute needs the user fetched with attributes, so each user costs
            // a second lookup. Null means the user never logged in.
            Long lastLogin = hostApp.getLastLoginMillisFromUserWithAttributes(hostApp.getCrowdService().getUserWithAttributes(user.getName()));
            Directory directory = directories.get(user.getDirectoryId());
            if (!isInactive(rule, user, directory, lastLogin, cutoff)) continue;
            // A dry run changes nothing but still reports the user below.
            if (!dryRunAttributes.isDryRun()) {
                // Any action other than REMOVE_FROM_GROUP deactivates the user.
                if (rule.getCleanupAction() == CleanupAction.REMOVE_FROM_GROUP)
                    hostApp.removeUserFromGroup(user, rule.getGroupToRemove());
                else
                    deactivateUser(directory, user);
            }
            // The summary is built after the action, so its active flag, fetched afresh, and its
            // membership show the state after the change. In a dry run they show the state before
            // it.
            affectedUsers.add(new UserSummary(user.getName(), user.getDisplayName(), lastLogin,
                    hostApp.getCrowdService().getUser(user.getName()).isActive(),
                    hostApp.isUserInGroup(user.getName(), rule.getGroupToRemove()), hostApp.canLogin(user, null)));
        }

        // The run id fills the first two fields. The rule's group, action and days are copied in,
        // so each log entry stands on its own.
        UserCleanupResult result = new UserCleanupResult(runId, runId, runStartTime.toString(), dryRunAttributes.isDryRun(),
                dryRunAttributes.isSimulateCronDate(), affectedUsers.toArray(new UserSummary[0]), rule.getGroupToRemove(),
                rule.getCleanupAction(), rule.getInactiveDays());
        // The result lands at mode/DRY_RUN or mode/CLEANUP, then the run id and ".json".
        File file = logFile(runId, dryRunAttributes.isDryRun() ? CleanupResultType.DRY_RUN : CleanupResultType.CLEANUP, cleanupMode);
        // The temporary name ends in ".tmp", so the ".json" filter in getCleanupLog skips it while
        // it is being written.
        File written = new File(file.getPath() + ".tmp");
        // Creates the mode and type folders on their first run; if they cannot be made, writeValue
        // fails with an IOException.
        file.getParentFile().mkdirs();
        jsonWrapper.objectWriter().writeValue(written, result);
        // Moved into place whole, so that a log read during the run never meets a half-written file.
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * An active user, last logged in before the cutoff (or never, when the rule includes those), outside the rule's
     * user and group exceptions, inside its directories when it names some, and for a group removal in that group.
     */
    private boolean isInactive(CleanupRule rule, User user, Directory directory, Long lastLogin, long cutoff) {
        // Users who are already inactive are never picked, whichever action the rule has.
        if (!user.isActive()) return false;
        // A null last login qualifies only when the rule includes never-logged-in users; otherwise
        // a login at or after the cutoff keeps the user. Example: with cutoff 1000, a login at 999
        // goes on and a login at 1000 returns false.
        if (lastLogin == null ? !rule.isIncludeNeverLoggedIn() : lastLogin >= cutoff) return false;
        // User exceptions match the username exactly, case included.
        if (rule.getUserExceptions() != null && Arrays.asList(rule.getUserExceptions()).contains(user.getName())) return false;
        // Costs one membership lookup per excepted group and stops at the first group the user
        // belongs to.
        if (rule.getGroupExceptions() != null
                && Arrays.stream(rule.getGroupExceptions()).anyMatch(group -> hostApp.isUserInGroup(user.getName(), group)))
            return false;
        // An absent or empty directory list means every directory. Otherwise the user's directory
        // must be named in the list, and a user whose directory id is unknown is left out.
        if (rule.getDirectories() != null && rule.getDirectories().length > 0
                && (directory == null || !Arrays.asList(rule.getDirectories()).contains(directory.getName())))
            return false;
        // For a group removal only members of that group qualify. A null group makes isUserInGroup
        // false, so that rule picks nobody.
        return rule.getCleanupAction() != CleanupAction.REMOVE_FROM_GROUP || hostApp.isUserInGroup(user.getName(), rule.getGroupToRemove());
    }

    /** The mode's log entries of the asked kinds, newest first, at most maxEntries of them unless allEntries. */
    public UserCleanupResult[] getCleanupLog(CleanupLogAttributes cleanupLogAttributes) {
        // cleanupLogAttributes must not be null.
        CleanupMode cleanupMode = cleanupLogAttributes.isJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS;
        List<UserCleanupResult> results = new ArrayList<>();
        for (CleanupResultType type : CleanupResultType.values()) {
            // Each kind is read only when its include flag is set; with both flags off the result
            // is empty.
            if (type == CleanupResultType.DRY_RUN ? !cleanupLogAttributes.isIncludeDryRuns() : !cleanupLogAttributes.isIncludeCleanups()) continue;
            // An empty id serves only to name the kind's folder, and the ".json" filter skips
            // ".tmp" files.
            File[] files = logFile("", type, cleanupMode).getParentFile().listFiles((dir, name) -> name.endsWith(".json"));
            // listFiles gives null when the folder does not exist yet, as before a mode's first
            // run of that kind.
            if (files == null) continue;
            for (File file : files) {
                try {
                    results.add(jsonWrapper.objectReader().forType(UserCleanupResult.class).readValue(file));
                } catch (IOException e) {
                    // One unreadable file fails the whole listing.
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Both kinds are merged and sorted by their parsed run start, newest first; a start time
        // that cannot be parsed makes DateTime.parse throw.
        results.sort(Comparator.comparing((UserCleanupResult result) -> DateTime.parse(result.getRunStartTime())).reversed());
        // Example: maxEntries 5 with 12 files gives the 5 newest entries. allEntries ignores
        // maxEntries, and a negative maxEntries makes limit throw.
        return results.stream()
                .limit(cleanupLogAttributes.isAllEntries() ? Long.MAX_VALUE : cleanupLogAttributes.getMaxEntries())
                .toArray(UserCleanupResult[]::new);
    }

    public boolean clearCleanupLogFile(String filenameId, CleanupResultType cleanupResultType, CleanupMode cleanupMode) {
        // False when the file was absent or could not be deleted.
        return logFile(filenameId, cleanupResultType, cleanupMode).delete();
    }

    private File logFile(String filenameId, CleanupResultType type, CleanupMode cleanupMode) {
        // Builds the path from each enum's string form and the id as given.
        return new File(logDirectory, cleanupMode + "/" + type + "/" + filenameId + ".json");
    }
}
