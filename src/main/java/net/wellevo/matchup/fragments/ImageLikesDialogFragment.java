/*
 * Dialog listing the users who liked one image. SetImageViewModel must be called before the dialog
 * is shown: it stores the user and image keys, decides from the image whether to animate, and
 * resets the image's likes flags. On view creation, the likes grid is bound to the image's likes
 * view model. Tapping a user pushes a back-stack entry and dismisses the dialog. When that entry
 * is deactivated, it marks the image so the likes dialog reopens without animation.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.wellevo.matchup.activities.adapters.UserWithFollowOptionAdapter;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;

public class ImageLikesDialogFragment extends DialogFragmentBase
{
	/**
	 * The user and image keys are passed to ImageViewModelResolver. Both stay null until
	 * SetImageViewModel runs.
	 */
	private String _imageViewModel;
	private String _userViewModel;
	/**
	 * This default of true remains when the image cannot be resolved.
	 */
	private boolean _animate = true;
	
	public ImageLikesDialogFragment SetImageViewModel(final String userViewModel, final String imageViewModel)
	{
		_userViewModel = userViewModel;
		_imageViewModel = imageViewModel;
		
		final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(_userViewModel, _imageViewModel);
		if (selectedImage != null)
		{
			// The previous animated flag is read before it is overwritten. Displayed is then
			// cleared so the open request is consumed, and animated is set to true so the next
			// ordinary opening animates.
			_animate = selectedImage.getIsImageLikesAnimated();
			selectedImage.setIsImageLikesDisplayed(false);
			selectedImage.setIsImageLikesAnimated(true);
		}
		
		return this;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A value of 0 gives the window no animation.
		dialog.getWindow().getAttributes().windowAnimations = _animate ? R.style.ImageLikesDialogAnimation : 0;
        
        return dialog;
    }
	
	@Override
	public void onStart()
	{
		super.onStart();

		if (getDialog() != null)
		{
			final View v =  getActivity().getWindow().findViewById(R.id.main_frame);
			// The dialog is sized to 95% of main_frame. For example, a 1080x1920 frame gives
			// 1026x1824, with the fractions truncated by the int cast.
			final int dialogWidth = (int)(v.getWidth() * 0.95);
			final int dialogHeight = (int)(v.getHeight() * 0.95);
			
			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);			
		}
	}
  
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.fragment_likescontent, container, false);

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		InitImages(view);
	}

	private void InitImages(final View view)
	{
    	final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(_userViewModel, _imageViewModel);
    	if (selectedImage != null)
    	{
			final PullToRefreshGridView listview = (PullToRefreshGridView)view.findViewById(R.id.matchup_like_list);
	        if (listview != null)
	        {
	        	// The likes view model is initialized before the adapter is built on it.
	        	selectedImage.getLikesViewModel().Init();
	        	listview.getRefreshableView().setLoadingView(view.findViewById(R.id.matchup_like_list_loading_control));
	        	final UserWithFollowOptionAdapter adapter = new UserWithFollowOptionAdapter(getActivity(), listview, selectedImage.getLikesViewModel(), false);
	        	adapter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The entry is named "ImageLikesDialog:" plus the image key. On
						// deactivation, animated is cleared before displayed is raised.
						// SetImageViewModel then reads false and reopens the dialog without
						// animation. The entry also pops itself from the back stack.
						ServiceProvider.getInstance().getBackStackService().push(new BackStackListener("ImageLikesDialog:" + _imageViewModel) {
							@Override
							public void onDeactivate() {
					        	final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(_userViewModel, _imageViewModel);
					        	if (selectedImage != null)
					        	{
									selectedImage.setIsImageLikesAnimated(false);
					        		selectedImage.setIsImageLikesDisplayed(true);	
					        	}
					        	
								ServiceProvider.getInstance().getBackStackService().pop();
								super.onActivate();
							}
						});
						
						// State-loss dismissal lets the dialog close even after the activity has
						// saved its state.
						ImageLikesDialogFragment.this.dismissAllowingStateLoss();
					}
				});
	        	listview.setAdapter(adapter);
	        }
    	}
	}
	
    public void copy(final InputStream in, final File dst)
   		 throws IOException
   	{
   		final OutputStream out = new FileOutputStream(dst);

   		// Transfer bytes from in to out
   		final byte[] buf = new byte[1024];
   		int len;
   		while ((len = in.read(buf)) > 0)
   		{
   			out.write(buf, 0, len);
   		}
   		in.close();
   		out.close();
   	}
}
