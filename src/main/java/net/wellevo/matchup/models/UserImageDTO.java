/*
 * Serializable image record whose privacy and main-image flags default to false rather than null.
 */
package net.wellevo.matchup.models;

import java.io.Serializable;

public class UserImageDTO implements Serializable {

    public Boolean IsPrivate = false;
    public Boolean IsMainImage = false;
    public String ApprovalState;
    public String Image;
    public String Thumbnail;
}
