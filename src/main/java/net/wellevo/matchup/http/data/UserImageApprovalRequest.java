/*
 * Two-string record. The state travels as a name, not as an enum value.
 */
package net.wellevo.matchup.http.data;

/**
 * One approval decision: the approval item's id and the state by name (Approved, Rejected, ...).
 */
public class UserImageApprovalRequest {
    public String Id;
    public String ApprovalState;
}
