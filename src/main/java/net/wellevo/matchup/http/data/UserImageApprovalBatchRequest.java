/*
 * Wraps an array of single approval requests into one record.
 */
package net.wellevo.matchup.http.data;

/**
 * Several approval decisions sent in one request.
 */
public class UserImageApprovalBatchRequest {
    public UserImageApprovalRequest[] Requests;
}
