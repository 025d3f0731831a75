/*
 * Carries the outcome of one group membership add or removal as a single public final code.
 */
package org.obredor.atlaskerb.identityproviders.model;

public class GroupMembershipChangeResult {
    public enum ResultCode {
        CHANGED, UNCHANGED, FAILED
    }

    public final ResultCode code;

    public GroupMembershipChangeResult(ResultCode code) {
        this.code = code;
    }
}
