/*
 * Bundles a FilterUserDTO with an ImageDetailsDTO, in a field named ImageSlimDTO, plus follow and
 * like flags.
 */
package net.wellevo.matchup.data;

import net.wellevo.matchup.models.FilterUserDTO;
import net.wellevo.matchup.models.ImageDetailsDTO;

public class FeedImageResponse {
    public FilterUserDTO BasicUserDTO;
    public ImageDetailsDTO ImageSlimDTO;
    public boolean IsFollowedByMe;
    public boolean IsLikedByMe;
}
