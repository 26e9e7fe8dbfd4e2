/*
 * Sends authorized account-image requests (set main, change privacy, delete, add, check and grant
 * permission) through HttpResultTask builders. On success, most of them patch shared in-memory
 * state: the ImageViewModel resolved for the current account user, the BasicUserDTO cached in
 * ImageFactory, and the AccountViewModel reached through the MainViewModel singleton. A typical
 * method registers the caller's callback and an internal success callback on one task, attaches
 * the caller's continuation, then executes. sendPrivateImages chains a permission grant with the
 * local creation of a chat message announcing the images.
 */
package net.wellevo.matchup.commands;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.data.ChangeImagePrivacyRequest;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.data.UserImagesPermissionsRequest;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.CompletedTask;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.data.UserImageIdentifier;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The image command handler.
 */
public class ImageCommandHandler {
    /// <summary>
    /// Changes an image to the main.
    /// </summary>
    /// <param name="imageId">The image Id.</param>
    /// <param name="context">The context.</param>
    public static void ChangeImageToMain(final String imageId, Object context, final AsyncContinuation<Void> asyncContinuation, AsyncCallback<Void> asyncCallback){
        // An exception thrown while building or starting the task is only logged and dropped, so
        // in that case the caller's callback and continuation may never run.
        try {
            new HttpResultTask<Void>()
                    .setContext(context)
                    .setUrl("api/AccountImages/SetMain")
                    .setContent(imageId)
                    .setHasAuthorization(true)
                    .addCallback(asyncCallback)
                    .addCallback(new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(Object context, Void result){
                            // The view model is looked up by the account user's id plus imageId;
                            // if the resolver returned null, the next line would throw inside
                            // onSuccess.
                            ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), imageId);
                            // The account's thumbnail-privacy flag follows the privacy of
                            // whichever image has just become main.
                            MainViewModel.getInstance().getAccountViewModel().setIsPrivateThumbnail(imageViewModel.getIsPrivate());
                            BasicUserDTO userDTO = ImageFactory.getInstance().getUserDTO(MainViewModel.getInstance().getAccountViewModel().getUserId());
                            // When the new main image is private, the cached user record gets an
                            // empty thumbnail string; otherwise it gets the view model's thumbnail
                            // encoded as Base64.
                            if(imageViewModel.getIsPrivate()){
                                userDTO.Thumbnail = "";
                            }
                            else{
                                userDTO.Thumbnail = ImageHelper.ToBase64(imageViewModel.getThumbnail());
                            }
                            // The DTO is written back under its own UserId so later readers of
                            // ImageFactory see the new thumbnail, and the same string is then
                            // pushed as a property change.
                            ImageFactory.getInstance().setUserDTO(userDTO.UserId, userDTO);
                            MainViewModel.getInstance().getAccountViewModel().setThumbnailPropertyChanged(userDTO.Thumbnail);
                            // The base onSuccess runs only after all local state has been updated.
                            super.onSuccess(context, result);
                        }
                    })
                    .continueWith(asyncContinuation)
                    .execute();
        }
        catch (Exception e){
            Log.e("Error", e.toString());
        }
    }

    /// <summary>
    /// Changes the image privacy.
    /// </summary>
    /// <param name="imageId">The image Id.</param>
    /// <param name="isPrivate">if set to <c>true</c> [is private].</param>
    /// <param name="context">The context.</param>
    public static void ChangeImagePrivacy(final String imageId, final boolean isPrivate, Object context, final AsyncContinuation<Void> asyncContinuation,  final AsyncCallback<Void> asyncCallback){
        // The request carries the image id and the target flag; isPrivate is final so the success
        // callback can apply exactly the value that was sent.
        ChangeImagePrivacyRequest changeImagePrivacyRequest = new ChangeImagePrivacyRequest();
        changeImagePrivacyRequest.ImageId = imageId;
        changeImagePrivacyRequest.IsPrivate = isPrivate;
        try {
            new HttpResultTask<Void>()
                    .setContext(context)
                    .setUrl("api/AccountImages/ChangePrivacy")
                    .setContent(changeImagePrivacyRequest)
                    .setHasAuthorization(true)
                    .addCallback(new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(Object context, Void result){
                            ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), imageId);
                            // The local flag changes only after the server reports success, unlike
                            // the optimistic updates made by the like handlers.
                            imageViewModel.setIsPrivate(isPrivate);
                            // The basic-init task state is reset and InitBasic is then called, the
                            // same reset-then-init pairing DeleteImage and AddImage use for the
                            // account task.
                            MainViewModel.getInstance().getAccountViewModel().getInitBasicTask().getTaskState().reset();
                            MainViewModel.getInstance().getAccountViewModel().InitBasic();
                            super.onSuccess(context, result);
                        }
                    }).addCallback(asyncCallback)
                    .continueWith(asyncContinuation)
                    .execute();
        }
        catch (Exception e){
            Log.e("Error", e.toString());
        }
    }

    /// <summary>
    /// Deletes the image.
    /// </summary>
    /// <param name="imageId">The image Id.</param>
    /// <param name="context">The context.</param>
    public static RetrieveHttpResultTask<String, Void, Void> DeleteImage(final String imageId, Object context, final AsyncContinuation<Void> asyncContinuation, final AsyncCallback<Void> asyncCallback){
        // The built task is returned so callers can keep a handle on the delete request.
        RetrieveHttpResultTask<String, Void, Void> retrieveHttpResultTask;
        try {
            retrieveHttpResultTask = new HttpResultTask<Void>()
                    .setContext(context)
                    .setUrl("api/AccountImages/Delete")
                    .setContent(imageId)
                    .setHasAuthorization(true)
                    .addCallback(asyncCallback)
                    .addCallback(new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(Object context, Void result){
                            ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId(), imageId);
                            // Clearing thumbnail and image, forcing public and marking it removed
                            // changes the shared view model in place, so anything still holding it
                            // sees an emptied, removed image.
                            imageViewModel.setThumbnail(null, true);
                            imageViewModel.setImage(null, true);
                            imageViewModel.setIsPrivate(false);
                            imageViewModel.setHasRemoved(true);
                            // The account task state is reset before Init is called again after a
                            // delete.
                            MainViewModel.getInstance().getAccountViewModel().getInitAccountTask().getTaskState().reset();
                            MainViewModel.getInstance().getAccountViewModel().Init();
                            // The id is taken out of the images list, and that same list is then
                            // made the active view model.
                            MainViewModel.getInstance().getAccountViewModel().getImagesViewModel().remove(imageId);
                            MainViewModel.getInstance().getAccountViewModel().setActiveViewModel(MainViewModel.getInstance().getAccountViewModel().getImagesViewModel(), true);
                            // Drops the stored common message whose key is "Image_" followed by
                            // the deleted id.
                            ServiceProvider.getInstance().getSharedPreferencesService().removeCommonMessage("Image_"+imageId);
                            super.onSuccess(context, result);
                        }
                    })
                    .continueWith(asyncContinuation)
                    .execute();
        }
        catch (Exception e){
            Log.e("Error", e.toString());
            // On failure a CompletedTask is returned, so callers get a task object rather than
            // null.
            retrieveHttpResultTask = new CompletedTask<String, Void, Void>();
        }
        return retrieveHttpResultTask;
    }

    /// <summary>
    /// Adds the specified image.
    /// </summary>
    /// <param name="userImageDTO">The image.</param>
    /// <param name="context">The context.</param>
    public static void AddImage(final UserImageDTO userImageDTO, Object context, final AsyncContinuation<String> asyncContinuation, final AsyncCallback<String> asyncCallback){
        // The String result is used below as the id of the newly stored image.
        try {
            new HttpResultTask<String>()
                    .setContext(context)
                    .setUrl("api/AccountImages/Add")
                    .setContent(userImageDTO)
                    .setResultJsonType(String.class)
                    .setHasAuthorization(true)
                    .addCallback(asyncCallback)
                    .addCallback(new AsyncCallback<String>() {
                        @Override
                        public void onSuccess(Object context, String result) {
                            // Zero means no upload time has been stored yet, so only the first
                            // successful upload records the current epoch-millisecond time; later
                            // uploads leave it unchanged.
                            if (ServiceProvider.getInstance().getSharedPreferencesService().getFirstUploadedImageTime() == 0) {
                                ServiceProvider.getInstance().getSharedPreferencesService().setFirstUploadedImageTime((new Date()).getTime());
                            }
                            // Both full image and thumbnail are decoded from the DTO's Base64
                            // fields and cached under the current user's id (taken from
                            // ServiceProvider) and the new image id, so no download is needed to
                            // show them.
                            ImageFactory.getInstance().setImage(ServiceProvider.getInstance().getUserId(), result, ImageHelper.FromBase64(userImageDTO.Image));
                            ImageFactory.getInstance().setThumbnail(ServiceProvider.getInstance().getUserId(), result, ImageHelper.FromBase64(userImageDTO.Thumbnail));
                            AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
                            // Only this handler guards against a missing AccountViewModel; the
                            // others dereference it directly.
                            if (accountViewModel != null) {
                                accountViewModel.getInitAccountTask().getTaskState().reset();
                                accountViewModel.InitAccount();
                                // After re-initializing the account task, the images list is
                                // refreshed so the new image appears.
                                accountViewModel.getImagesViewModel().Refresh();
                            }
                            super.onSuccess(context, result);
                        }
                    }).continueWith(asyncContinuation)
                    .execute();
        }
        catch (Exception e){
            Log.e("Error", e.toString());
        }
    }

    /// <summary>
    /// Checks the permission.
    /// </summary>
    /// <param name="imageViewModel">The image view model.</param>
    /// <param name="asyncCallback">The async callback.</param>
    public static void CheckPermission(ImageViewModel imageViewModel, AsyncCallback<Boolean> asyncCallback){
        // No context or continuation is set and progress display is off; there is no try block, so
        // an exception from building or executing reaches the caller, and a null imageViewModel
        // throws here.
        UserImageIdentifier userImageIdentifier = new UserImageIdentifier();
        userImageIdentifier.UserId = imageViewModel.getUserId();
        userImageIdentifier.ImageId = imageViewModel.getImageId();
        // The server's answer is parsed as a Boolean and handed only to the caller's callback; no
        // local state is changed.
        new HttpResultTask<Boolean>()
                .setAffectsProgress(false)
                .setContent(userImageIdentifier)
                .setHasAuthorization(true)
                .setResultJsonType(Boolean.class)
                .setUrl("api/ImagePermissions/Check")
                .addCallback(asyncCallback)
                .execute();
    }

    /// <summary>
    /// Add a UserImagePermission.
    /// </summary>
    /// <param name="userImagesPermissionsRequest">An object that wraps the details of a UserImagePermission.</param>
    public static void AddPermission(UserImagesPermissionsRequest userImagesPermissionsRequest, AsyncContinuation<Void> asyncContinuation, AsyncCallback<Void> asyncCallback){
        // Grants permissions with no local side effects; unlike the account-image methods,
        // failures while building or executing are not caught here.
        new HttpResultTask<Void>()
                .setContent(userImagesPermissionsRequest)
                .setHasAuthorization(true)
                .setUrl("api/ImagePermissions/Add")
                .addCallback(asyncCallback)
                .continueWith(asyncContinuation)
                .execute();
    }

    /// <summary>
    /// Adds a UserImagePermission and sends a new message to the recipient of the images.
    /// </summary>
    /// <param name="userImagesPermissionsRequest">An object that wraps the details of the image permissions.</param>
    public static void sendPrivateImages(final UserImagesPermissionsRequest userImagesPermissionsRequest, final Action action) {
        // The background step only starts AddPermission, and the action passed in runs in
        // onPostExecute whatever the permission request's outcome, since nothing ties it to the
        // success callback.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AddPermission(userImagesPermissionsRequest, null, new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Object context, Void result) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        // Builds the outgoing message for the recipient from the granted image
                        // ids.
                        UserMessageRepresentationDTO userMessageRepresentationDTO = ChatFragmentHelper.CreateUserMessageRepresentationDTO(userImagesPermissionsRequest.ToUserId, userImagesPermissionsRequest.ImageIds);
                        // The message is first recorded as a local interaction, then queued as
                        // waiting to be sent, then stored as a common message keyed by its type
                        // and content.
                        MessagingCommandHandler.UpdateNewInteractionReceived(userMessageRepresentationDTO, MessagingOrigin.Local);
                        ChatFragmentHelper.AddMessageWaitingToBeSent(userMessageRepresentationDTO);
                        ServiceProvider.getInstance().getSharedPreferencesService().AddCommonMessage(userMessageRepresentationDTO.Type, userMessageRepresentationDTO.Content);
                    }
                });
                // The null returned here is what onPostExecute receives and passes on to the
                // action.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A null action is allowed and simply skipped.
                if (action != null) {
                    action.perform(aVoid);
                }
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
    }
}
