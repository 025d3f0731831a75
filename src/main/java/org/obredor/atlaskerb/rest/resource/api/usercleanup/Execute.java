/*
 * Starts an inactive-user cleanup in the background and answers at once with a placeholder result
 * for the run. doPost wraps run in the system-admin gate. run claims the target mode's status
 * under a lock on the shared HostApp, submits a CleanupRunnable to the cleaner's worker pool, and
 * returns JSON with the new run id and start time. The runnable records the run id, performs the
 * cleanup through HostApp, and sets the mode's status to SUCCESS or FAILED. JSM and user cleanups
 * keep separate status and last-run-id slots, so one of each can run concurrently.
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.cleanup.CleanupUtilsShared;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("execute")
@PublicApi
public class Execute {

	private static final Logger log = LoggerFactory.getLogger(Execute.class);

	private final UserManager userManager;
	private final HostApp hostApp;
	private final JsonWrapper jsonWrapper;

	@Inject
	public Execute(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory, JsonWrapper jsonWrapper) {
		this.userManager = userManager;
		hostApp = hostAppFactory.getInstance();
		this.jsonWrapper = jsonWrapper;
	}

	/**
	 * Holds what one background run needs. The cleanup mode is derived once, at construction, so
	 * the statuses written at the start and at the end land in the same slot.
	 */
	class CleanupRunnable implements Runnable {
		private final UUID runId;
		private final DateTime runStartTime;
		private final DryRunAttributes dryRunAttributes;
		private final String username;
		private final CleanupMode cleanupMode;

		public CleanupRunnable(UUID runId, DateTime runStartTime, DryRunAttributes dryRunAttributes, String username) {
			this.runId = runId;
			this.runStartTime = runStartTime;
			this.dryRunAttributes = dryRunAttributes;
			this.username = username;
			this.cleanupMode = CleanupUtilsShared.getCleanupMode(dryRunAttributes);
		}

		@Override
		public void run() {
			try {
				String threadName = Thread.currentThread().getName();
				long threadId = Thread.currentThread().getId();

				log.info(String.format("User cleanup thread starting at %s %s %d %s", runStartTime.toString(), threadName, threadId, runId));

				// This repeats the RUNNING status that run() already set before submitting the
				// task.
				setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.RUNNING);
				// The last-run id is recorded only when the worker starts, so until then HostApp
				// still reports the previous run's id.
				setSameCleanupModeLastRunId(cleanupMode, runId.toString());

				// A null attribute object is replaced by DryRunAttributes(false, false, false)
				// before it is handed to HostApp.
				hostApp.cleanupInactiveUsers(
						username,
						dryRunAttributes != null ? dryRunAttributes : new DryRunAttributes(false, false, false),
						runStartTime,
						runId.toString());

				setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.SUCCESS);

			} catch (Exception e) {
				log.error("User cleanup failed", e);
				setSameCleanupModeExecuteStatus(cleanupMode, InactiveUserCleaner.CleanupStatus.FAILED);
			}
		}
	}

	/**
	 * Writes to the JSM slot for CleanupMode.JSM and to the user-cleanup slot for every other
	 * mode.
	 */
	private void setSameCleanupModeLastRunId(CleanupMode cleanupMode, String runId) {
		if (cleanupMode.equals(CleanupMode.JSM))
			hostApp.setJsmCleanupLastRunId(runId);
		else
			hostApp.setUserCleanupLastRunId(runId);
	}

	private void setSameCleanupModeExecuteStatus(CleanupMode cleanupMode, InactiveUserCleaner.CleanupStatus newStatus) {
		if (cleanupMode.equals(CleanupMode.JSM))
			hostApp.setJsmCleanupExecuteStatus(newStatus);
		else
			hostApp.setUserCleanupExecuteStatus(newStatus);
	}

	/**
	 * Reads only the status slot of the mode this request targets, so a running USERS cleanup does
	 * not block a JSM request, and the reverse.
	 */
	private boolean isSameCleanupModeRunning(DryRunAttributes dryRunAttributes) {
		CleanupMode cleanupMode = CleanupUtilsShared.getCleanupMode(dryRunAttributes);
		if (cleanupMode.equals(CleanupMode.JSM))
			return hostApp.getJsmCleanupExecuteStatus().equals(InactiveUserCleaner.CleanupStatus.RUNNING);
		else
			return hostApp.getUserCleanupExecuteStatus().equals(InactiveUserCleaner.CleanupStatus.RUNNING);
	}


	/**
	 * dryRunAttributes is dereferenced straight away, so a request without a body throws here.
	 * doPost turns that into an empty 500.
	 */
	private Response run(UserProfile user, UserManager userManager, DryRunAttributes dryRunAttributes) {
		UUID runUUID = UUID.randomUUID();
		DateTime runStartTime = DateTime.now();
		boolean dryRun = dryRunAttributes.isDryRun();

		String username = user.getUsername();

		// The check and the RUNNING write sit in one synchronized block on the shared HostApp.
		// This way, two concurrent requests for the same mode cannot both pass the check and both
		// submit a run. The second one gets 409.
		synchronized (hostApp) {
			if (isSameCleanupModeRunning(dryRunAttributes))
				return Response.status(Response.Status.CONFLICT).entity("Conflict: cleanup mode already running").build();
			setSameCleanupModeExecuteStatus(CleanupUtilsShared.getCleanupMode(dryRunAttributes), InactiveUserCleaner.CleanupStatus.RUNNING);
		}

		// Submitting returns immediately, so the HTTP response never waits for the cleanup to
		// finish.
		hostApp.getInactiveUserCleaner().getWorkers().submit(new CleanupRunnable(runUUID, runStartTime, dryRunAttributes, username));

		// The placeholder uses the run UUID for both id fields and has an empty user array, two
		// null fields and -1 as its last argument. Clients can use the id to look up the real
		// result later.
		UserCleanupResult userCleanupResult = new UserCleanupResult(runUUID.toString(), runUUID.toString(), runStartTime.toString(), dryRun, dryRunAttributes.isSimulateCronDate(), new UserSummary[0], null, null, -1);

		// If serialization fails, the error is logged and an empty 500 is returned, although the
		// run has already been submitted and keeps going.
		return jsonWrapper.tryBuildJsonString(userCleanupResult)
				.map(jsonString -> Response.ok(jsonString, MediaType.APPLICATION_JSON_TYPE).build())
				.onFailure(t -> log.error("Failed to build JSON: ", t))
				.getOrElse(Response.serverError().build());
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response doPost(@Context HttpServletRequest request, final DryRunAttributes dryRunAttributes) {
		// Exceptions from run, including a missing body, are logged and turned into an empty 500.
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(user ->
				Try.of(() -> run(user, userManager, dryRunAttributes))
						.onFailure(e -> log.error("Encountered an exception while atempting to cleanup users. ", e))
						.getOrElse(Response.serverError().build())
		);
	}
}
