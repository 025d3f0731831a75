// Stand-in for the servlet facade that the plug-in codes against: the host's request.
package com.kantegasso.servlet.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {
    private HttpServletRequestFacade(HttpServletRequest request) {
        super(request);
    }

    public static HttpServletRequestFacade of(HttpServletRequest request) {
        return request instanceof HttpServletRequestFacade facade ? facade : new HttpServletRequestFacade(request);
    }
}
