// Stand-in for the host's authenticator: the session keys under which a logged-in user is kept.
package com.atlassian.seraph.auth;

public final class DefaultAuthenticator {
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    private DefaultAuthenticator() {
    }
}
