// Stand-in for the servlet facade that the plug-in codes against: the rest of the filter chain.
package com.kantegasso.servlet;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;

import java.io.IOException;

public record FilterChainFacade(FilterChain chain) {
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        try {
            chain.doFilter(request, response);
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }
}
