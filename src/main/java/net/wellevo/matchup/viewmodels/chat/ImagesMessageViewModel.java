/*
 * Image message holding a list of strings; only replacing the list with an unequal one fires
 * imageViewModels, not changing it in place.
 */
package net.wellevo.matchup.viewmodels.chat;

import java.util.List;

public class ImagesMessageViewModel extends MessageViewModelBase {


    public ImagesMessageViewModel() {

    }

    public List<String> getImageViewModels() {
        return imageViewModels;
    }

    public void setImageViewModels(List<String> imageViewModels) {
        List<String> old = this.imageViewModels;
        this.imageViewModels = imageViewModels;
        firePropertyChange("imageViewModels", old, imageViewModels);
    }

    private List<String> imageViewModels;
}
