/*
 * Extends the public user profile with a following count and an approval-pending flag.
 */
package net.wellevo.matchup.models;

public class AccountDTO extends PublicUserDTO {
    public int AmountOfFollowing;
    public boolean IsWaitingForApproval;
}
