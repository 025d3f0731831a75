/*
 * Exposes a DELETE endpoint that removes one stored user-cleanup log file. The JSON body names the
 * file by id and result type and carries a JSM flag. doDelete passes the request through
 * ResponseUtils.sysadminOnly, whose wrap runs the lambda with the caller's profile. run then
 * checks the body and hands the three values to the host application's inactive-user cleaner. Any
 * exception from run is logged and becomes a plain 500.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DeleteResultAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("delete-cleanup-result-file")
@PublicApi
public class DeleteCleanupLogFile {
	private static final Logger log = LoggerFactory.getLogger(DeleteCleanupLogFile.class);

	UserManager userManager;
	HostApp hostApp;

	@Inject
	public DeleteCleanupLogFile(@ComponentImport UserManager userManager, HostAppFactory hostAppFactory) {
		this.userManager = userManager;
		// The HostApp is obtained once, at construction, and reused for every request this
		// resource handles.
		hostApp = hostAppFactory.getInstance();
	}

	/**
	 * Returns 400 when the file id or the result type is missing, 200 when the cleaner reports
	 * true, and 500 with a text message when it reports false. The JSM flag only selects the mode:
	 * isJsmCleanup() true passes CleanupMode.JSM, and false passes CleanupMode.USERS.
	 */
	private Response run(DeleteResultAttributes deleteResultAttributes) {
		if (deleteResultAttributes.getFilenameId() == null || deleteResultAttributes.getCleanupResultType() == null)
			return Response.status(Response.Status.BAD_REQUEST).build();

		boolean success = hostApp.getInactiveUserCleaner().clearCleanupLogFile(
				deleteResultAttributes.getFilenameId(),
				deleteResultAttributes.getCleanupResultType(),
				deleteResultAttributes.isJsmCleanup() ? CleanupMode.JSM : CleanupMode.USERS);
		if (success)
			return Response.ok().build();
		else
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to delete cleanup log file").build();
	}


	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	public Response doDelete(@Context HttpServletRequest request, final DeleteResultAttributes deleteResultAttributes) {
		// Exceptions thrown inside run are caught by Try, logged, and replaced with an empty 500
		// response.
		return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager).wrap(userProfile ->
				Try.of(() -> run(deleteResultAttributes))
						.onFailure(e -> log.error("Encountered an exception while attempting to set new cleanup rule. ", e))
						.getOrElse(Response.serverError().build())
		);
	}
}
