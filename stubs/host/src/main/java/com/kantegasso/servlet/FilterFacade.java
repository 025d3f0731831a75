// Stand-in for the servlet facade that the plug-in codes against: a filter whose handlers take the facades.
package com.kantegasso.servlet;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public abstract class FilterFacade implements Filter {
    @Override
    public void init(FilterConfig filterConfig) {
        initKssoFilter(new FilterConfigFacade(filterConfig));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        doFilterKsso(HttpServletRequestFacade.of((HttpServletRequest) request),
                HttpServletResponseFacade.of((HttpServletResponse) response), new FilterChainFacade(chain));
    }

    public abstract void initKssoFilter(FilterConfigFacade filterConfig);

    public abstract void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response,
                                      FilterChainFacade chain) throws IOException;
}
