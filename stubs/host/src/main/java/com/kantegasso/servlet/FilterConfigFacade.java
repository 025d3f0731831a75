// Stand-in for the servlet facade that the plug-in codes against: the filter's configuration.
package com.kantegasso.servlet;

import jakarta.servlet.FilterConfig;

public record FilterConfigFacade(FilterConfig filterConfig) {
}
