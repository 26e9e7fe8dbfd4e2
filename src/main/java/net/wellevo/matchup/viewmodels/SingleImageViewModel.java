/*
 * Holds display state for one user's image viewer: a user id fixed at construction, the image
 * list, the selected image, and full-screen and drawer flags, each setter firing a change named
 * after its property.
 */
package net.wellevo.matchup.viewmodels;

import java.util.List;

import net.wellevo.matchup.interfaces.IActiveViewModel;

public class SingleImageViewModel extends ViewModelBase implements IActiveViewModel {
    private String userId;

    public String getUserId() {
        return this.userId;
    }

    public SingleImageViewModel(String userId) {
        this.userId = userId;
    }

    private List<String> images;

    public List<String> getImages() {
        return this.images;
    }

    public void setImages(List<String> images) {
        List<String> oldImages = this.images;
        this.images = images;
        this.firePropertyChange("images", oldImages, this.images);
    }

    private String selectedImage;
    public String getSelectedImage() {
        return this.selectedImage;
    }

    public void setSelectedImage(String value) {
        // Compares references, so it returns early only for the same object or both null; an equal
        // but distinct string still fires a change.
        if (this.selectedImage == value) {
            return;
        }

        String oldValue = this.selectedImage;
        this.selectedImage = value;
        this.firePropertyChange("selectedImage", oldValue, value);
    }

    private boolean isFullScreen = false;

    public boolean getIsFullScreen() {
        return this.isFullScreen;
    }

    public void setIsFullScreen(boolean value) {
        // Boxes the previous flag so firePropertyChange receives an object for the old value.
        Boolean oldValue = this.isFullScreen;
        this.isFullScreen = value;
        this.firePropertyChange("isFullScreen", oldValue, value);
    }

    private boolean isDrawerOpened;
    public boolean getIsDrawerOpened() {
        return this.isDrawerOpened;
    }

    public void setIsDrawerOpened(boolean value) {
        // Fires on every call, even when the flag keeps its value.
        Boolean oldIsDrawerOpened = this.isDrawerOpened;
        this.isDrawerOpened = value;
        this.firePropertyChange("isDrawerOpened", oldIsDrawerOpened, this.isDrawerOpened);
    }
}
