// Stand-in for the operations a user directory allows (Crowd embedded API).
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    UPDATE_USER
}
