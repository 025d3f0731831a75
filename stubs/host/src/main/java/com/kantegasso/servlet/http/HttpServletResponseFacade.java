// Stand-in for the servlet facade that the plug-in codes against: the host's response.
package com.kantegasso.servlet.http;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseFacade extends HttpServletResponseWrapper {
    private HttpServletResponseFacade(HttpServletResponse response) {
        super(response);
    }

    public static HttpServletResponseFacade of(HttpServletResponse response) {
        return response instanceof HttpServletResponseFacade facade ? facade : new HttpServletResponseFacade(response);
    }
}
