/*
 * Holds one user's image for the UI and raises a property-change event whenever a piece of its
 * state changes. Image and thumbnail bytes are not kept here; they live in the shared ImageFactory
 * cache under the owner and image ids. Init and InitThumbnail choose between serving those cached
 * bytes, asking the server whether a private image may be viewed, or running a lazily built HTTP
 * task that downloads the bytes from storage and writes them back into the cache. InitImageDetails
 * fetches privacy, like count and approval state. Like status comes from a separate task that Init
 * starts.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.commands.ImageLikeCommandHandler;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.CompletedTask;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.http.data.UserImageIdentifier;
import net.wellevo.matchup.models.ImageApprovalState;
import net.wellevo.matchup.models.ImageDetailsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class ImageViewModel extends ViewModelBase {
    /**
     * Owner's user id, set only in the constructor; the storage URLs and the details request are
     * built from it.
     */
    private String _userId;

    private Integer progress = 0;
    private String approvalState = null;
    private Integer amountOfLikes;
    private Boolean isPrivate = false;
    /**
     * Three states: null means not yet asked, while true or false is the answer from the owner
     * check or from ImageCommandHandler.CheckPermission.
     */
    private Boolean hasPermission;
    /**
     * Set to true when a details, permission or download request fails with a ResponseException.
     */
    private Boolean hasRemoved = false;
    private boolean isImageLikesDisplayed;
    private boolean isImageLikesAnimated = true;
    private boolean isLikedByMe = false;

    private LikesViewModel likesViewModel;

    public LikesViewModel getLikesViewModel() {
        return likesViewModel;
    }

    public void setLikesViewModel(final LikesViewModel likesViewModel) {
        final LikesViewModel oldValue = this.likesViewModel;
        this.likesViewModel = likesViewModel;
        firePropertyChange("likesViewModel", oldValue, likesViewModel);
    }

    public boolean getIsLikedByMe() {
        return this.isLikedByMe;
    }

    public void setIsLikedByMe(final Boolean value) {
        final boolean old = this.isLikedByMe;
        this.isLikedByMe = value;
        this.firePropertyChange("isLikedByMe", old, this.isLikedByMe);
    }

    public String getUserId(){
        return _userId;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer value) {
        final Integer old = progress;
        progress = value;
        firePropertyChange("progress", old, value);
    }

    /**
     * Reads from the shared cache on every call, so the result can change when another view model
     * writes the same user and image key.
     */
    public byte[] getImage() {
        final ImageFactory imageFactory = ImageFactory.getInstance();
        final byte[] image = imageFactory.getImage(getUserId(), getImageId());
        return image;
    }

    /**
     * The bytes go into the cache only when firePropertyChanged is true, and the "image" event is
     * raised only if the factory reports that it stored them.
     */
    public void setImage(final byte[] value, final boolean firePropertyChanged) {
        if(firePropertyChanged) {
            final ImageFactory imageFactory = ImageFactory.getInstance();
            final boolean success = imageFactory.setImage(getUserId(), getImageId(), value);
            if (success) {
                firePropertyChange("image", OLD_VALUE, value);
            }
        }
    }

    public String getApprovalState() {
        return approvalState;
    }

    public void setApprovalState(final String value) {
        final String old = approvalState;
        approvalState = value;
        firePropertyChange("approvalState", old, value);
    }

    /**
     * Like getImage, reads the shared cache under the same key and does not store a copy here.
     */
    public byte[] getThumbnail() {
        final ImageFactory imageFactory = ImageFactory.getInstance();
        final byte[] thumbnail = imageFactory.getThumbnail(getUserId(), getImageId());
        return thumbnail;
    }

    /**
     * Same rule as setImage: nothing is written unless firePropertyChanged is true, and the event
     * depends on the factory reporting success.
     */
    public void setThumbnail(final byte[] value, final boolean firePropertyChanged) {
        if(firePropertyChanged) {
            final ImageFactory imageFactory = ImageFactory.getInstance();
            final boolean success = imageFactory.setThumbnail(getUserId(), getImageId(), value);
            if (success) {
                firePropertyChange("thumbnail", null, value);
            }
        }
    }

    public Boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(Boolean value) {
        final Boolean old = isPrivate;
        isPrivate = value;
        firePropertyChange("isPrivate", old, value);
    }

    private String imageId;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String value) {
        final String old = imageId;
        imageId = value;
        firePropertyChange("imageId", old, value);
    }

    public Integer getAmountOfLikes() {
        return amountOfLikes;
    }

    public void setAmountOfLikes(int value) {
        final Integer old = amountOfLikes;
        amountOfLikes = value;
        firePropertyChange("amountOfLikes", old, value);
    }

    /**
     * Fields are set directly, without events. If the id passes the owner check,
     * setHasPermission(true) runs while hasPermission is still null, so InitThumbnail starts
     * during construction, before likesViewModel is assigned.
     */
    public ImageViewModel(final String userId, final String imageId) {
        _userId = userId;
        this.imageId = imageId;
        if (_userId == ServiceProvider.getInstance().getUserId()) {
            setHasPermission(true);
        }
        likesViewModel = new LikesViewModel(userId, imageId);
    }

    /**
     * Example: not removed, private, hasPermission false gives false. Not removed, private,
     * hasPermission null gives true, because permission is still unknown.
     */
    public boolean requiresInitialization() {
        return !getHasRemoved() && (!getIsPrivate() || hasPermission == null || hasPermission == true);
    }

    private RetrieveHttpResultTask<Void, byte[], byte[]> initThumbnailTask;

    /**
     * Returns a task the caller can watch, but the download may not have started yet. It waits
     * when a permission check is still pending and is skipped entirely when permission was
     * refused.
     */
    public RetrieveHttpResultTask<Void, byte[], byte[]> InitThumbnail() {

        // Once the task has been marked initialized, any later call returns it as it is and starts
        // no new request.
        if(getInitThumbnailTask().getTaskState().getIsInitialized()){
            return getInitThumbnailTask();
        }
        else if(getThumbnail() != null && (!getIsPrivate() || getHasPermission() == true)) {
            getInitThumbnailTask().getTaskState().setIsInitialized(true);
            firePropertyChange("thumbnail", null, getThumbnail());
            return getInitThumbnailTask();
        }
        else{

            // Only a private image viewed by someone other than the account's user goes through
            // the permission check.
            if(getIsPrivate() && !MainViewModel.getInstance().getAccountViewModel().getUserId().equals(_userId)) {
                if(hasPermission == null)
                {
                    // The check runs asynchronously. On success the answer is stored and this
                    // method runs again, so the next pass takes the download branch or the refusal
                    // branch.
                    ImageCommandHandler.CheckPermission(this, new AsyncCallback<Boolean>() {
                        @Override
                        public void onSuccess(Object context, Boolean hasPermission) {
                            setHasPermission(hasPermission);
                            InitThumbnail();
                        }

                        @Override
                        public void onError(Object context, Exception exception) {
                            if(exception instanceof ResponseException) {
                                setHasRemoved(true);
                            }
                            super.onError(context, exception);
                        }
                    });
                    // The task is returned unexecuted while the permission answer is still
                    // pending.
                    return getInitThumbnailTask();
                }
                else if(hasPermission == false) {
                    // With permission refused, a CompletedTask stands in so that callers still
                    // receive a task without any download.
                    return new CompletedTask<Void,byte[],byte[]>();
                }
            }

            // Public image, the owner viewing, or permission already granted: the download task
            // runs.
            return (RetrieveHttpResultTask<Void, byte[], byte[]>) getInitThumbnailTask().execute();
        }

    }

    /**
     * True only for a public image whose approval state matches None, ignoring case. A null
     * approval state gives false, because equalsIgnoreCase(null) returns false.
     */
    public boolean isWaitingForApproval() {
        return !getIsPrivate() && ImageApprovalState.None.toString().equalsIgnoreCase(getApprovalState());
    }

    /**
     * Built once and then reused. The URL is fixed when the task is built, from the _userId and
     * imageId values at that moment, so a later setImageId does not change what it downloads.
     */
    public RetrieveHttpResultTask<Void, byte[], byte[]> getInitThumbnailTask() {
        if(initThumbnailTask == null) {
            this.initThumbnailTask = (RetrieveHttpResultTask<Void, byte[], byte[]>)((RetrieveHttpResultTask<Void, byte[], byte[]>)(new HttpResultTask<byte[]>())
                    .setAffectsProgress(false)
                    .setHttpMethod("GET")
                    .setContext(this)
                    .setResultJsonType(byte[].class)
                    .setBaseAddress(net.wellevo.matchup.config.Config.getStorageAddress())
                    .setUrl(getThumbnailsUrl())
                    .continueWith(new AsyncContinuation<byte[]>() {
                        @Override
                        public void startWith(Object context) {
                            ImageViewModel imageViewModel = (ImageViewModel) context;
                            // The dirty flag is cleared when the request starts, not when it
                            // finishes.
                            imageViewModel.setIsDirty(false);
                            super.startWith(context);
                        }

                        @Override
                        public byte[] continueWith(Object context, byte[] thumbnail) {
                            // A null body leaves the cache untouched. Non-null bytes are cached
                            // through setThumbnail, which can itself raise "thumbnail".
                            if (thumbnail != null) {
                                ImageViewModel imageViewModel = (ImageViewModel) context;
                                imageViewModel.setThumbnail(thumbnail, true);
                            }
                            return thumbnail;
                        }
                    })
                    .addCallback(new AsyncCallback<byte[]>() {

                        @Override
                        public void onSuccess(Object context, byte[] thumbnail) {
                            // Raises "thumbnail" again with the returned bytes, whether or not the
                            // continuation stored them.
                            firePropertyChange("thumbnail", null, thumbnail);
                        }

                        @Override
                        public void onError(Object context, Exception exception) {
                            if (exception instanceof ResponseException) {
                                setHasRemoved(true);
                            }
                        }
                    }));
        }
        return initThumbnailTask;
    }

    /**
     * Example: user "u1" and image "i9" give "u1/images/i9", which is resolved against the storage
     * base address.
     */
    private String getImagesUrl() {
        return String.format("%s/images/%s", _userId, imageId);
    }

    private String getThumbnailsUrl() {
        return String.format("%s/thumbnails/%s", _userId, imageId);
    }

    /**
     * Equality depends only on imageId. When either id is null the result is false, even when an
     * object is compared with itself.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null)
        {
            return false;
        }

        if(!(o instanceof ImageViewModel))
            return false;

        if(getImageId() == null || ((ImageViewModel)o).getImageId() == null)
            return false;

        final boolean result = getImageId().equals(((ImageViewModel)o).getImageId());
        return result;
    }

    /**
     * Runs the shared lazily built task. Its request body was captured from getRequest when the
     * task was first built.
     */
    public RetrieveHttpResultTask<UserImageIdentifier, ImageDetailsDTO, ImageDetailsDTO> InitImageDetails() {
        return getInitImageDetailsTask().execute();
    }

    private RetrieveHttpResultTask<UserImageIdentifier, ImageDetailsDTO, ImageDetailsDTO> initImageDetailsTask;

    /**
     * ImagesViewModelBase marks this task's state initialized after copying the same three fields
     * from a page result.
     */
    public RetrieveHttpResultTask<UserImageIdentifier, ImageDetailsDTO, ImageDetailsDTO> getInitImageDetailsTask() {
        if(initImageDetailsTask == null) {
            initImageDetailsTask = (RetrieveHttpResultTask<UserImageIdentifier, ImageDetailsDTO, ImageDetailsDTO>)
                    (new HttpResultTask<ImageDetailsDTO>())
                            .setAffectsProgress(false)
                            .setContext(this)
                            .setContent(getRequest())
                            .setResultJsonType(ImageDetailsDTO.class)
                            .setHasAuthorization(true)
                            .setUrl("api/Images/GetDetails")
                            .addCallback(new AsyncCallback<ImageDetailsDTO>() {

                                @Override
                                public void onSuccess(Object context, ImageDetailsDTO img) {
                                    // A null body changes nothing. Otherwise each setter raises
                                    // its own change event.
                                    if (img != null) {
                                        final ImageViewModel imageVM = (ImageViewModel) context;
                                        imageVM.setIsPrivate(img.IsPrivate);
                                        imageVM.setAmountOfLikes(img.AmountOfLikes);
                                        imageVM.setApprovalState(img.ApprovalState);
                                    }
                                }

                                @Override
                                public void onError(Object context, Exception exception) {
                                    if (exception instanceof ResponseException) {
                                        setHasRemoved(true);
                                    }

                                }
                            });
        }
        return initImageDetailsTask;
    }

    private RetrieveHttpResultTask<Void, byte[], byte[]> initImageTask;

    /**
     * Follows the same steps as InitThumbnail for the full image. It also starts the like-status
     * check on a cache hit and when a download starts.
     */
    public RetrieveHttpResultTask<Void, byte[], byte[]> Init() {

        if(getInitImageTask().getTaskState().getIsInitialized()){
            return getInitImageTask();
        }
        else if(getImage() != null && (!getIsPrivate() || getHasPermission() == true)){
            getInitImageTask().getTaskState().setIsInitialized(true);
            // The like status is requested before the "image" event is raised from the cached
            // bytes.
            InitIsLikedByMe();
            firePropertyChange("image", null, getImage());
            return getInitImageTask();
        }
        else{

            if(getIsPrivate() && !MainViewModel.getInstance().getAccountViewModel().getUserId().equals(_userId)) {
                if(hasPermission == null)
                {
                    ImageCommandHandler.CheckPermission(this, new AsyncCallback<Boolean>() {
                        @Override
                        public void onSuccess(Object context, Boolean hasPermission) {
                            setHasPermission(hasPermission);
                            Init();
                        }

                        @Override
                        public void onError(Object context, Exception exception) {
                            if(exception instanceof ResponseException) {
                                setHasRemoved(true);
                            }
                            super.onError(context, exception);
                        }
                    });
                    return getInitImageTask();
                }
                else if(hasPermission == false) {
                    return new CompletedTask<Void,byte[],byte[]>();
                }
            }

            return (RetrieveHttpResultTask<Void, byte[], byte[]>) getInitImageTask().execute();
        }
    }

    private synchronized void InitIsLikedByMe() {
        getInitIsLikedByMeTask().execute();
    }

    public RetrieveHttpResultTask<Void, byte[], byte[]> getInitImageTask() {
        if(initImageTask == null) {
            initImageTask = (RetrieveHttpResultTask<Void, byte[], byte[]>)((RetrieveHttpResultTask<Void, byte[], byte[]>)(new HttpResultTask<byte[]>())
                    .setAffectsProgress(false)
                    .setHttpMethod("GET")
                    .setContext(this)
                    .setResultJsonType(byte[].class)
                    .setBaseAddress(net.wellevo.matchup.config.Config.getStorageAddress())
                    .setUrl(getImagesUrl())
                    .continueWith(new AsyncContinuation<byte[]>() {
                        @Override
                        public void startWith(Object context){
                            ImageViewModel imageViewModel = (ImageViewModel) context;
                            imageViewModel.setIsDirty(false);
                            // The like-status check starts together with the image download rather
                            // than after it finishes.
                            imageViewModel.InitIsLikedByMe();
                            super.startWith(context);
                        }

                        @Override
                        public byte[] continueWith(Object context, byte[] htr) {
                            ((ImageViewModel)context).setImage(htr, true);
                            return htr;
                        }
                    })
                    .addCallback(new AsyncCallback<byte[]>() {

                        @Override
                        public void onSuccess(Object context, byte[] img) {
                        }

                        @Override
                        public void onProgress(Object context, Integer progress){
                            // Download progress is forwarded to the "progress" property.
                            setProgress(progress);
                        }

                        @Override
                        public void onError(Object context, Exception exception) {
                            if(exception instanceof ResponseException)
                            {
                                setHasRemoved(true);
                            }
                        }
                    }));
        }
        return initImageTask;
    }

    private String getInitImageUrl() {
        return "api/Images/" + (getIsPrivate() ? "Private" : "Public");
    }

    /**
     * Maps an unknown permission (null) to false. Code that must tell unknown apart from refused
     * reads the field directly.
     */
    public Boolean getHasPermission() {
        if(hasPermission == null) {
            return false;
        }
        return hasPermission;
    }

    /**
     * The checks below compare against the old value, before it is replaced.
     */
    public void setHasPermission(Boolean value) {
        // The first real answer starts InitThumbnail. This runs before the new value is stored, so
        // InitThumbnail still sees the old null.
        if(hasPermission == null && value != null) {
            InitThumbnail();
        }
        // When a known permission is cleared or refused, null is passed to setImage for this
        // image's cache entry.
        if(hasPermission != null &&(value == null || value == false)) {
            setImage(null, true);
        }
        final Boolean old = hasPermission;
        hasPermission = value;
        firePropertyChange("hasPermission", old, value);
    }

    public Boolean getHasRemoved() {
        return hasRemoved;
    }

    public void setHasRemoved(Boolean value) {
        final Boolean old = hasRemoved;
        hasRemoved = value;
        firePropertyChange("hasRemoved", old, value);
    }

    /**
     * A new request object is built on each call from the current owner and image ids.
     */
    public UserImageIdentifier getRequest() {
        UserImageIdentifier request = new UserImageIdentifier();
        request.UserId = this._userId;
        request.ImageId = this.getImageId();
        return request;
    }

    public boolean getIsImageLikesDisplayed() {
        return this.isImageLikesDisplayed;
    }

    public void setIsImageLikesDisplayed(boolean value) {
        Boolean b = this.isImageLikesDisplayed;
        this.isImageLikesDisplayed = value;
        this.firePropertyChange("isImageLikesDisplayed", b, value);
    }

    public boolean getIsImageLikesAnimated() {
        return this.isImageLikesAnimated;
    }

    public void setIsImageLikesAnimated(boolean value) {
        Boolean b = this.isImageLikesAnimated;
        this.isImageLikesAnimated = value;
        this.firePropertyChange("isImageLikesAnimated", b, value);
    }

    private Task initIsLikedByMeTask;

    /**
     * Created once by ImageLikeCommandHandler.Check, and the same task is run on every
     * InitIsLikedByMe.
     */
    public Task getInitIsLikedByMeTask() {
        if(initIsLikedByMeTask == null) {
            initIsLikedByMeTask = ImageLikeCommandHandler.Check(this);
        }
        return initIsLikedByMeTask;
    }
}
