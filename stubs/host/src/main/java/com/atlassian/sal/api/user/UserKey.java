// Stand-in for the host's user key (SAL).
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String stringValue;

    public UserKey(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
