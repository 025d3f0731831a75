/*
 * Wraps the host's user and directory services, user manager and event publisher behind plain
 * methods that the plug-in's servlets and cleanup code call. It keeps the cleanup state in
 * KerbConfManager settings: one execute status and one last run id for user cleanup and for JSM
 * cleanup. It builds its own InactiveUserCleaner and passes itself to it, so the cleaner's user,
 * group and login queries come back through these methods. Membership changes report CHANGED,
 * UNCHANGED or FAILED instead of throwing.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult.ResultCode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The plug-in's one view of the host: its users, groups, directories and events, and the cleanup state that the
 * plug-in keeps in the host's settings.
 */
@Component
public class HostApp {
    private static final Logger log = LoggerFactory.getLogger(HostApp.class);
    /**
     * Returned by getDefaultAdminGroupName only when a group with this name exists.
     */
    private static final String DEFAULT_ADMIN_GROUP = "administrators";
    /**
     * The user attribute read for the last login, parsed as millisecond text.
     */
    private static final String LAST_LOGIN_ATTRIBUTE = "lastAuthenticated";

    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;
    private final UserManager userManager;
    private final EventPublisher eventPublisher;
    private final KerbConfManager kerbConfManager;
    private final InactiveUserCleaner inactiveUserCleaner;

    @Inject
    public HostApp(@ComponentImport CrowdService crowdService, @ComponentImport CrowdDirectoryService crowdDirectoryService,
                   @ComponentImport UserManager userManager, @ComponentImport EventPublisher eventPublisher,
                   @ComponentImport ApplicationProperties applicationProperties, KerbConfManager kerbConfManager,
                   JsonWrapper jsonWrapper) {
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.userManager = userManager;
        this.eventPublisher = eventPublisher;
        this.kerbConfManager = kerbConfManager;
        // The cleaner gets this HostApp as its view of the host, and its logs go under the home
        // directory's atlaskerb/cleanup folder.
        this.inactiveUserCleaner = new InactiveUserCleaner(this, kerbConfManager, jsonWrapper,
                new File(applicationProperties.getHomeDirectory(), "atlaskerb/cleanup"));
    }

    public boolean isMsTeamsSecurityHeadersEnabled() {
        return kerbConfManager.isMsTeamsSecurityHeadersEnabled();
    }

    public void publishUserAuthenticatedEvent(Principal principal, HttpServletRequestFacade request, HttpServletResponseFacade response) {
        // The user is looked up by the principal's name; request and response are not used here.
        eventPublisher.publish(new UserAuthenticatedEvent(this, crowdService.getUser(principal.getName())));
    }

    public InactiveUserCleaner.CleanupStatus getUserCleanupExecuteStatus() {
        return getStatus("userCleanupExecuteStatus");
    }

    public void setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus status) {
        // Stored under its enum name, which getStatus reads back with valueOf.
        kerbConfManager.setSetting("userCleanupExecuteStatus", status.name());
    }

    public InactiveUserCleaner.CleanupStatus getJsmCleanupExecuteStatus() {
        return getStatus("jsmCleanupExecuteStatus");
    }

    public void setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus status) {
        kerbConfManager.setSetting("jsmCleanupExecuteStatus", status.name());
    }

    private InactiveUserCleaner.CleanupStatus getStatus(String key) {
        String status = kerbConfManager.getSetting(key);
        // An absent setting means NOT_RUN; text that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        return status == null ? InactiveUserCleaner.CleanupStatus.NOT_RUN : InactiveUserCleaner.CleanupStatus.valueOf(status);
    }

    public String getUserCleanupLastRunId() {
        return kerbConfManager.getSetting("userCleanupLastRunId");
    }

    public void setUserCleanupLastRunId(String runId) {
        kerbConfManager.setSetting("userCleanupLastRunId", runId);
    }

    public String getJsmCleanupLastRunId() {
        return kerbConfManager.getSetting("jsmCleanupLastRunId");
    }

    public void setJsmCleanupLastRunId(String runId) {
        kerbConfManager.setSetting("jsmCleanupLastRunId", runId);
    }

    public void cleanupInactiveUsers(String username, DryRunAttributes dryRunAttributes, DateTime runStartTime, String runId) throws IOException {
        // The username is recorded only in this log line; the cleaner never receives it.
        log.info("Cleanup {} started by {}", runId, username);
        inactiveUserCleaner.cleanup(dryRunAttributes, runStartTime, runId);
    }

    public InactiveUserCleaner getInactiveUserCleaner() {
        return inactiveUserCleaner;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public CrowdDirectoryService getCrowdDirectoryService() {
        return crowdDirectoryService;
    }

    public void updateUser(Directory directory, String name, String displayName, String emailAddress, boolean active) {
        // Replaces the user's record in that directory with these values. The directory id is read
        // from directory, so directory must not be null.
        crowdService.updateUser(new ImmutableUser(directory.getId(), name, displayName, emailAddress, active));
    }

    public boolean isUserInGroup(String username, String groupName) {
        // A null group name gives false without asking the host.
        return groupName != null && crowdService.isUserMemberOfGroup(username, groupName);
    }

    public GroupMembershipChangeResult removeUserFromGroup(User user, String groupName) {
        return changeMembership(user, groupName, false);
    }

    public GroupMembershipChangeResult addToGroupIfUserNotMember(User user, String groupName) {
        // Checking membership first lets an existing member come back UNCHANGED with no write.
        if (isUserInGroup(user.getName(), groupName)) return new GroupMembershipChangeResult(ResultCode.UNCHANGED);
        return changeMembership(user, groupName, true);
    }

    private GroupMembershipChangeResult changeMembership(User user, String groupName, boolean add) {
        Group group = crowdService.getGroup(groupName);
        // A missing group is reported as FAILED rather than UNCHANGED, so callers can tell it
        // apart from a no-op.
        if (group == null) return new GroupMembershipChangeResult(ResultCode.FAILED);
        try {
            // The host's boolean tells whether membership really changed; false maps to UNCHANGED.
            boolean changed = add ? crowdService.addUserToGroup(user, group) : crowdService.removeUserFromGroup(user, group);
            return new GroupMembershipChangeResult(changed ? ResultCode.CHANGED : ResultCode.UNCHANGED);
        } catch (RuntimeException e) {
            log.error("Could not change the membership of {} in {}", user.getName(), groupName, e);
            return new GroupMembershipChangeResult(ResultCode.FAILED);
        }
    }

    /** The host's answer whether the user may log in: an existing user whom the host grants the use of the product. */
    public boolean canLogin(Principal principal, HttpServletRequestFacade request) {
        // The request is not used. A name with no profile gives false before the licence check.
        UserProfile profile = userManager.getUserProfile(principal.getName());
        return profile != null && userManager.isLicensed(profile.getUserKey());
    }

    public Collection<Group> getAllGroups() {
        return crowdService.findAllGroups();
    }

    public List<Directory> getWritableUserDirectories() {
        // Keeps only directories that allow updating users, the operation updateUser needs.
        return crowdDirectoryService.findAllDirectories().stream()
                .filter(directory -> directory.getAllowedOperations().contains(OperationType.UPDATE_USER))
                .toList();
    }

    /** The last login time that the host keeps as a user attribute; null for a user who never logged in. */
    public Long getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        String millis = user.getValue(LAST_LOGIN_ATTRIBUTE);
        // Text that is not a whole number makes Long.valueOf throw NumberFormatException.
        return millis == null ? null : Long.valueOf(millis);
    }

    public String getDefaultAdminGroupName() {
        // Null when the host has no group by that name.
        return crowdService.getGroup(DEFAULT_ADMIN_GROUP) != null ? DEFAULT_ADMIN_GROUP : null;
    }
}
