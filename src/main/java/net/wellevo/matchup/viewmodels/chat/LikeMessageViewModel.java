/*
 * Like message holding liked image ids as an array. Arrays compare by identity, so any new array
 * fires likedImageIds even with equal contents.
 */
package net.wellevo.matchup.viewmodels.chat;

public class LikeMessageViewModel extends MessageViewModelBase {

    private String[] likedImageIds;

    public LikeMessageViewModel() {
    }

    public String[] getLikedImageIds() {
        return likedImageIds;
    }

    public void setLikedImageId(String[] likedImageIds) {
        String[] old = this.likedImageIds;
        this.likedImageIds = likedImageIds;
        firePropertyChange("likedImageIds", old, likedImageIds);
    }
}
