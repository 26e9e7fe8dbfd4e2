/*
 * Lets the user take a photo or pick one from the gallery, then copies the chosen image into a
 * local temp file. openCameraIntent and openChooserIntent first make sure camera and storage
 * permissions are granted. When they are not, they ask through Dexter on a background task, and
 * only then fire an intent with PICKER_REQUEST_CODE. Before each launch, init creates a fresh
 * content URI for the camera to write to and stores it in outputFileUriPath. OnActivityResult then
 * chooses either that URI or the URI returned by the gallery, and PickImage copies it to
 * temp_photo.jpg, whose path getOutputFileUri returns.
 */
package net.wellevo.matchup.activities.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.helpers.StringHelper;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class ImagePickerHandler implements Serializable {

	/**
	 * Request code used for both the camera-only intent and the chooser; results are matched
	 * against it.
	 */
	public final static int PICKER_REQUEST_CODE = 1;
	/**
	 * Content URI string of the image to copy; set by OnActivityResult or setSelectedImageUri and
	 * read by PickImage.
	 */
	private String selectedImageUriString;
	/**
	 * Filesystem path of the last successful copy; null until PickImage has finished without an
	 * exception.
	 */
	private String mFileTempPath;
	/**
	 * Content URI string given to the camera as EXTRA_OUTPUT; every call to init rebuilds it, so
	 * it names the file for the latest launch.
	 */
	private String outputFileUriPath;

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read;
	 * neither stream is closed here, so the caller owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Scans every installed application and compares package names exactly; a name that is not
	 * installed gives false.
	 */
	public boolean isPackageExists(String targetPackage) {

		PackageManager pm = ContextProvider.getActivityContext().getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(targetPackage)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The output URI is made first, so it is ready whether the intent is launched now or later
	 * from the permission callback.
	 */
	public void openCameraIntent() {
		init();
		// All three permissions must already be granted to skip the request; a single missing one
		// sends the whole set through Dexter.
		if (ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					// On any denial, a Snackbar on the activity's root view shows the camera
					// message with a button that opens the app settings.
					MultiplePermissionsListener snackbarPermissionListener =
							SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) ContextProvider.getActivityContext().getWindow().getDecorView(), R.string.camera_needed_message)
									.withOpenSettingsButton(R.string.settings)
									.withCallback(new Snackbar.Callback() {
										@Override
										public void onShown(Snackbar snackbar) {

										}

										@Override
										public void onDismissed(Snackbar snackbar, int event) {

										}
									})
									.build();


					Dexter.withActivity(ContextProvider.getActivityContext())
							.withPermissions(Manifest.permission.CAMERA,
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.withListener(new CompositeMultiplePermissionsListener(
									new MultiplePermissionsListener() {
										@Override
										public void onPermissionsChecked(MultiplePermissionsReport report) {
											// The camera is launched only when every requested
											// permission is granted; a partial grant leaves the
											// user with just the snackbar.
											if (report.areAllPermissionsGranted()) {
												onPermissionComplete();

											}
										}

										@Override
										public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
											// Goes straight on to the system permission dialog
											// instead of showing a custom rationale first.
											token.continuePermissionRequest();
										}
									}, snackbarPermissionListener))
							.check();
					return null;
				}
			};

			task.executeOnExecutor(ThreadHelper.ExecutorPolicy);

		} else {
			onPermissionComplete();

		}
	}

	/**
	 * Prefers two specific camera packages by name, in this order, and otherwise uses any activity
	 * that handles ACTION_IMAGE_CAPTURE. Each variant carries the same EXTRA_OUTPUT, so the photo
	 * lands at outputFileUriPath.
	 */
	private void onPermissionComplete() {
		Intent intent;

		if (isPackageExists("com.google.android.camera")) {
			intent = new Intent();
			intent.setPackage("com.google.android.camera");
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(outputFileUriPath));
		} else if (isPackageExists("com.google.android.GoogleCamera")) {
			intent = new Intent();
			intent.setPackage("com.google.android.GoogleCamera");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(outputFileUriPath));
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		} else {
			intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(outputFileUriPath));
		}
		ActivityBase activityContext = ContextProvider.getActivityContext();
		// If the intent cannot be started, for example when no camera activity is available, the
		// user sees a generic try-later message instead of a crash.
		try {
			activityContext.startActivityForResult(intent, PICKER_REQUEST_CODE);
		} catch (Exception e) {
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.error_occurred_try_later), Style.INFO).show();
		}
	}

	public void openChooserIntent() {
		// Same permission flow as openCameraIntent, but with the storage message, and it leads to
		// the chooser instead of the camera.
		if (ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					MultiplePermissionsListener snackbarPermissionListener =
							SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) ContextProvider.getActivityContext().getWindow().getDecorView(), R.string.storage_needed_message)
									.withOpenSettingsButton(R.string.settings)
									.withCallback(new Snackbar.Callback() {
										@Override
										public void onShown(Snackbar snackbar) {

										}

										@Override
										public void onDismissed(Snackbar snackbar, int event) {

										}
									})
									.build();


					Dexter.withActivity(ContextProvider.getActivityContext())
							.withPermissions(Manifest.permission.CAMERA,
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.withListener(new CompositeMultiplePermissionsListener(
									new MultiplePermissionsListener() {
										@Override
										public void onPermissionsChecked(MultiplePermissionsReport report) {
											if (report.areAllPermissionsGranted()) {
												onChooserPermissionComplete();

											}
										}

										@Override
										public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
											token.continuePermissionRequest();
										}
									}, snackbarPermissionListener))
							.check();
					return null;
				}
			};

			task.executeOnExecutor(ThreadHelper.ExecutorPolicy);

		} else {
			onChooserPermissionComplete();
		}
	}

	/**
	 * Builds a chooser whose main target is the gallery, with the camera apps as extra entries.
	 * Unlike openCameraIntent, init runs here only after the permissions are settled.
	 */
	private void onChooserPermissionComplete() {
		init();

		List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = ContextProvider.getActivityContext().getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// One explicit intent per activity that answers ACTION_IMAGE_CAPTURE, each pinned to that
		// activity's component and package and carrying the same output URI. With no camera apps
		// the list stays empty and only gallery targets appear.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(outputFileUriPath));
			cameraIntents.add(intent);
		}

		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// The GET_CONTENT intent for any image type is the chooser's main intent; the camera
		// intents are added in front of it through EXTRA_INITIAL_INTENTS.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		ActivityBase activityContext = ContextProvider.getActivityContext();
		try {
			ContextProvider.getActivityContext().startActivityForResult(chooserIntent, PICKER_REQUEST_CODE);
		} catch (Exception e) {
			MatchupCrouton.makeText(activityContext, activityContext.getString(R.string.error_occurred_try_later), Style.INFO).show();
		}
	}

	/**
	 * Makes a Matchup folder at the root of external storage and a file name of "Matchup_" plus 12
	 * random characters, then turns that file into a content URI through FileProvider. The file
	 * itself is not created here; the camera writes it.
	 */
	private void init() {

		File root = new File(Environment.getExternalStorageDirectory() + File.separator + "Matchup" + File.separator);
		root.mkdirs();
		final String fname = "Matchup_" + StringHelper.getRandomString(12);
		final File sdImageMainDirectory = new File(root, fname);
		// getUriForFile throws IllegalArgumentException when no provider with this authority
		// covers the path.
		Uri photoURI = FileProvider.getUriForFile(ContextProvider.getApplicationContext(), "net.wellevo.matchup.provider", sdImageMainDirectory);
		outputFileUriPath = photoURI.toString();
	}

	/**
	 * Handles only an OK result with PICKER_REQUEST_CODE; anything else leaves the state as it
	 * was. Any exception, including a failed copy, is logged and swallowed, so getOutputFileUri
	 * still returns its previous value.
	 */
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			// Camera is the default, so a null intent and a null data string both mean the photo
			// is at outputFileUriPath.
			boolean isCamera = true;
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == PICKER_REQUEST_CODE) {
					if (data == null) {
						isCamera = true;
					} else {
						// A returned data URI means the image came from the gallery
						final String dataString = data.getDataString();
						if (dataString != null) {
							isCamera = false;
						}
					}
					if (isCamera) {
						selectedImageUriString = outputFileUriPath;
					} else {
						selectedImageUriString = ((data == null) ? null : data.getDataString());
					}
					PickImage();
				}
			}
		} catch (Exception e) {
			Log.e(ImagePickerHandler.class.toString(), "Error while creating temp file", e);
		}
	}

	/**
	 * Copies the image at selectedImageUriString into temp_photo.jpg through the content resolver,
	 * reusing that one name so each call overwrites the previous copy. An IOException propagates
	 * after both streams are closed, and mFileTempPath then stays unchanged.
	 */
	public void PickImage() throws IOException {

		String state = Environment.getExternalStorageState();

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		File mFileTemp = null;

		try {
			// The copy goes to the root of external storage when it is mounted, and otherwise to
			// the app's private files directory.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
			} else {
				mFileTemp = new File(ContextProvider.getActivityContext().getFilesDir(), "temp_photo.jpg");
			}
			inputStream = ContextProvider.getActivityContext().getContentResolver().openInputStream(Uri.parse(selectedImageUriString));
			fileOutputStream = new FileOutputStream(mFileTemp);

			copyStream(inputStream, fileOutputStream);

		} finally {
			// Output is closed before input, and both are closed even when opening or copying
			// fails.
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
		if (mFileTemp != null) {
			mFileTempPath = mFileTemp.getPath();
		}
	}

	/**
	 * Returns a plain filesystem path of the temp copy, not a URI; it is null before any
	 * successful PickImage.
	 */
	public String getOutputFileUri() {
		return mFileTempPath;
	}

	/**
	 * Lets a caller supply an image directly and skip the picker, before calling PickImage.
	 */
	public void setSelectedImageUri(Uri selectedImageUri) {
		selectedImageUriString = selectedImageUri.toString();
	}
}
