/*
 * Runs the upload of a profile image in steps: pick or capture, crop, then upload. The handler
 * registers itself with the current activity through setHandler and moves on as each result
 * reaches onActivityResult. A PICKER_REQUEST_CODE result makes the picker copy the image and
 * starts the crop, and a result with request code 2 passes the cropped UserImageDTO to the
 * listener. The listener set by both static entry points sends a non-null DTO to OnImageChosen,
 * which uploads it as a non-main image.
 */
package net.wellevo.matchup.activities.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.interfaces.IActivityHandler;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class UploadImageHandler implements IActivityHandler {
	private ImagePickerHandler _imagePickerHandler;
	private ImageCropHandler _imageCropHandler;
	private Action<UserImageDTO> listener;
	private boolean isDefaultPrivate;

	/**
	 * Starts from an image URI that is already known, so no picker intent is launched: the image
	 * is copied at once and the crop starts from the copy, if one was made. Any failure is only
	 * printed.
	 */
	public static void ChooseImage(Uri uri) {
		final UploadImageHandler handler = new UploadImageHandler();
		ContextProvider.getActivityContext().setHandler(handler);
		handler.setOnImageChosenListener(new Action<UserImageDTO>() {
			@Override
			public void perform(UserImageDTO userImageDTO) {
				if (userImageDTO != null) {
					handler.OnImageChosen(userImageDTO);
				}
			}
		});
		handler._imagePickerHandler = new ImagePickerHandler();
		handler._imagePickerHandler.setSelectedImageUri(uri);
		try {
			handler._imagePickerHandler.PickImage();
			handler._imageCropHandler = new ImageCropHandler();
			String outputFileUri = handler._imagePickerHandler.getOutputFileUri();
			if (outputFileUri != null) {
				handler._imageCropHandler.PerformCrop(outputFileUri);
			}
			// Cleared so that a later PICKER_REQUEST_CODE result is not routed to this picker.
			handler._imagePickerHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void UploadImage(boolean openChooserIntent) {
		final UploadImageHandler handler = new UploadImageHandler();
		handler.setOnImageChosenListener(new Action<UserImageDTO>() {
			@Override
			public void perform(UserImageDTO userImageDTO) {
				if (userImageDTO != null) {
					handler.OnImageChosen(userImageDTO);
				}
			}
		});
		// Calls the instance method, which registers the handler with the activity before opening
		// the picker.
		handler.ChooseImage(openChooserIntent);
	}

	public void setOnImageChosenListener(Action<UserImageDTO> listener) {
		this.listener = listener;
	}

	private void OnImageChosen(UserImageDTO userImageDTO) {
		userImageDTO.IsMainImage = false;
		// After a successful upload the account view model is made active, unless it already is.
		ImageCommandHandler.AddImage(userImageDTO, this, null, new AsyncCallback<String>() {
			@Override
			public void onSuccess(Object context, String result) {
				if (MainViewModel.getInstance().getActiveViewModel() != MainViewModel.getInstance().getAccountViewModel()) {
					MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getAccountViewModel());
				}
			}
		});
	}

	/**
	 * @param openChooserIntent true to open chooser (camera / gallery), and false to open camera only
	 */
	public void ChooseImage(boolean openChooserIntent) {
		// Registered before launching, since the picker result comes back through the activity.
		ContextProvider.getActivityContext().setHandler(this);
		_imagePickerHandler = new ImagePickerHandler();
		if (openChooserIntent) {
			_imagePickerHandler.openChooserIntent();
		} else {
			_imagePickerHandler.openCameraIntent();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, from the picker or from the crop, calls the listener with null, and
		// the listeners set by the static methods ignore null. The handler stays registered in
		// this case.
		if (resultCode != Activity.RESULT_OK) {
			listener.perform(null);
		} else if (_imagePickerHandler != null && requestCode == ImagePickerHandler.PICKER_REQUEST_CODE) {
			// The picker copies the image first; its path then feeds the crop, which also receives
			// the private-by-default flag.
			_imagePickerHandler.OnActivityResult(requestCode, resultCode, data);

			_imageCropHandler = new ImageCropHandler();
			_imageCropHandler.setIsDefaultPrivate(getIsDefaultPrivate());
			_imageCropHandler.PerformCrop(_imagePickerHandler.getOutputFileUri());
			_imagePickerHandler = null;

		} else if (_imageCropHandler != null && requestCode == 2) {
			// After the cropped DTO is delivered, the DTO, the crop handler and the activity
			// registration are all cleared, which ends the flow.
			_imageCropHandler.OnActivityResult(requestCode, resultCode, data);
			if (listener != null) {
				listener.perform(_imageCropHandler.getUserImageDTO());
			}

			_imageCropHandler.setUserImageDTO(null);

			_imageCropHandler = null;

			ContextProvider.getActivityContext().setHandler(null);
		}
	}

	/**
	 * Passed to the crop handler as its default privacy setting; it is false unless
	 * setIsDefaultPrivate is called before the picker result arrives.
	 */
	public boolean getIsDefaultPrivate() {
		return isDefaultPrivate;
	}

	public void setIsDefaultPrivate(boolean _isDefaultPrivate) {
		this.isDefaultPrivate = _isDefaultPrivate;
	}
}
