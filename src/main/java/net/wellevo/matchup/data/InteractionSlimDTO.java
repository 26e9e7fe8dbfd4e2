/*
 * Holds a user id and content; the no-argument constructor leaves both null, and the other sets
 * both.
 */
package net.wellevo.matchup.data;

public class InteractionSlimDTO {
    public String UserId;
    public String Content;

    public InteractionSlimDTO() {
    }

    public InteractionSlimDTO(String userId, String content) {

        UserId = userId;
        Content = content;
    }
}
