/*
 * Writes the JSON answer to a servlet settings form directly to the response: a status code, a
 * JSON content type and a small body of fixed shape. The two public methods differ only in status
 * and body, and both go through send.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.json.jsonorg.JSONObject;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public final class HttpUrlUtils {
    private HttpUrlUtils() {
    }

    /** Answers a settings form: 200 with {"saved": true}. */
    public static void sendSaveSuccess(HttpServletResponseFacade response) throws IOException {
        send(response, HttpServletResponse.SC_OK, "{\"saved\":true}");
    }

    /** Answers a settings form that was not saved: 400 with {"saved": false, "message": ...}. */
    public static void sendSaveError(HttpServletResponseFacade response, Exception e) throws IOException {
        // A null exception yields the sentence without a colon. Otherwise the exception's message
        // is appended, so a message bad tab gives "The settings were not saved: bad tab".
        String message = e == null ? "The settings were not saved" : "The settings were not saved: " + e.getMessage();
        send(response, HttpServletResponse.SC_BAD_REQUEST, "{\"saved\":false,\"message\":" + JSONObject.quote(message) + "}");
    }

    private static void send(HttpServletResponseFacade response, int status, String json) throws IOException {
        // The content type is set before getWriter is called, because the servlet API fixes the
        // character encoding once the writer has been obtained.
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().write(json);
    }
}
