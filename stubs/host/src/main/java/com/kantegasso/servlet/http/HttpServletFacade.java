// Stand-in for the servlet facade that the plug-in codes against: a servlet whose handlers take the facades.
package com.kantegasso.servlet.http;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public abstract class HttpServletFacade extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        serviceKsso(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
    }

    protected void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        // Unlike HttpServlet's own service, HEAD and OPTIONS get 405 here instead of a doGet
        // without body or an Allow list.
        switch (request.getMethod()) {
            case "GET" -> doGetKsso(request, response);
            case "POST" -> doPostKsso(request, response);
            default -> response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    protected void doGetKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
