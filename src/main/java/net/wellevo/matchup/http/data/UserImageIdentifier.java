/*
 * Two-string record with an empty constructor and one that sets both fields.
 */
package net.wellevo.matchup.http.data;

/**
 * Names one image of one user.
 */
public class UserImageIdentifier {
    public String UserId;
    public String ImageId;

    public UserImageIdentifier() {
    }

    public UserImageIdentifier(String userId, String imageId) {
        UserId = userId;
        ImageId = imageId;
    }
}
