/*
 * Holds an image id and a boxed flag, so IsPrivate may be null.
 */
package net.wellevo.matchup.data;

public class ChangeImagePrivacyRequest {
    public String ImageId;
    public Boolean IsPrivate;
}
