/*
 * Plain holder of a user id and a text string, in public fields.
 */
package net.wellevo.matchup.data;

public class AddGossipRequest {
    public String UserId;
    public String Text;
}
