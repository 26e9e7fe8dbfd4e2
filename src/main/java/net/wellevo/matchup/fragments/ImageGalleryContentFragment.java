/*
 * Shows one user's images as a swipeable gallery with a like bar, kept in step with the
 * SingleImageViewModel resolved from the key returned by getUserViewModel(). onViewCreated builds
 * the pager, then the owner-dependent menu icon and the like bar. Swiping writes the new selection
 * into the view model, and propertyChange reacts to "selectedImage" by rebuilding the like bar,
 * aligning the pager and subscribing to the new image. The image's own "isLikedByMe" and
 * "amountOfLikes" events update the icon and count. While started, the fragment hides the
 * enclosing userTabsViewPager, and onStop shows it again.
 */
package net.wellevo.matchup.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import net.wellevo.matchup.activities.controls.ClickableGalleryViewPager;
import net.wellevo.matchup.activities.controls.ImagePagerAdapter;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.ImageLikeCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.viewpager.UnderlinePageIndicator;
import net.wellevo.matchup.dialogs.DialogHelper;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.helpers.LikeSymbolHelper;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.SingleImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

@SuppressLint("ValidFragment")
public class ImageGalleryContentFragment extends UserFragmentBase implements PropertyChangeListener
{
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.fragment_imagegallerycontent, container, false);

		return view;
	}
	
	@Override
	public void onStart()
	{
		// The tab pager is looked up two parents above this fragment's root view. The null check
		// covers layouts that lack it.
		final View userTabsViewPager = ((ViewGroup)getView().getParent().getParent()).findViewById(R.id.userTabsViewPager);
		if (userTabsViewPager != null)
			userTabsViewPager.setVisibility(View.INVISIBLE);
		
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		final View userTabsViewPager = ((ViewGroup)getView().getParent().getParent()).findViewById(R.id.userTabsViewPager);
		if (userTabsViewPager != null)
			userTabsViewPager.setVisibility(View.VISIBLE);
		 
		super.onStop();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		InitGalleryViewPager(view);

		InitLikesDrawer(view);
	}
	
	private void InitLikesDrawer(final View view)
	{
		InitDrawer();
		InitLikes(view);
	}   
	
	private void InitDrawer()
	{
    	// Exactly one of the two dot icons is shown. The owner of the images gets the vertical
    	// icon, which opens the image command dialog. Any other viewer gets the horizontal icon,
    	// which starts a drag-drop of the page view currently displayed.
    	final ClickableGalleryViewPager mViewPager = (ClickableGalleryViewPager)getView().findViewById(R.id.galleryViewPager);
		final UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel());
		final SingleImageViewModel viewModel = userVM.getSingleImageViewModel();
		final View threeDots = getView().findViewById(R.id.vert_dots_icon);
		final View horzthreeDots = getView().findViewById(R.id.horz_dots_icon);
		if (this.getUserViewModel().equals(MainViewModel.getInstance().getAccountViewModel().getUserId()))
		{
			threeDots.setVisibility(View.VISIBLE);
			horzthreeDots.setVisibility(View.GONE);
			threeDots.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) 
				{
					// The selected image is read when the click happens, not at setup, so the
					// dialog acts on whichever page is showing then.
					new ImageCommandsDialogFragment()
						.SetUserViewModel(ImageGalleryContentFragment.this.getUserViewModel())
						.SetImageViewModel(viewModel.getSelectedImage())
						.show(ImageGalleryContentFragment.this.getChildFragmentManager(), viewModel.getSelectedImage());
				}
			});
		}
		else
		{
			threeDots.setVisibility(View.GONE);
			horzthreeDots.setVisibility(View.VISIBLE);
			horzthreeDots.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) 
		    	{
					// The ImageViewModel is resolved at click time, so the drag carries the image
					// that is currently selected.
					DragDropHelper.InitDragDrop(-1, -1, mViewPager.mCurrentView, userVM,
							ImageViewModelResolver.getInstance().getImageViewModel(ImageGalleryContentFragment.this.getUserViewModel(), viewModel.getSelectedImage()), null);
		    	}
			});
		}
		
		getView().findViewById(R.id.matchup_like_image).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(final View v)
	        {
	        	// Clicks are ignored while the image is unresolved or its image is not yet loaded.
	        	// An image already liked is unliked directly. Otherwise the touch is handed to
	        	// LikeSymbolHelper with the fragment's root view.
	        	final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(ImageGalleryContentFragment.this.getUserViewModel(), viewModel.getSelectedImage());
	        	if (selectedImage != null && selectedImage.getImage() != null)
	        	{
	        		if (selectedImage.getIsLikedByMe())
	        			ImageLikeCommandHandler.Unlike(selectedImage);
	        		else
		        		LikeSymbolHelper.HandleLikeSymbolTouch(getView(), selectedImage);
	        	}
	        }
	    });
		
		// Once the views are wired, DialogHelper is asked whether the likes dialog should be
		// reopened for the current selection.
		DialogHelper.ShowImageLikesDialogIfRequired(viewModel.getUserId(), viewModel.getSelectedImage());
	}
	
	@Override
	public void onResume()
	{
		final SingleImageViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getSingleImageViewModel();
		// Each resume registers a new WeakPropertyChangeListener wrapper around this fragment,
		// first on the single-image view model and then on the selected image.
		viewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel));
			
        final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(this.getUserViewModel(), viewModel.getSelectedImage());
		if (selectedImage != null)
		{
	        selectedImage.addPropertyChangeListener(new WeakPropertyChangeListener(this, selectedImage));
	        
	        // Image details are loaded only when the init task's state reports that initialization
	        // is still required.
	        if (!selectedImage.getInitImageDetailsTask().getTaskState().NoInitializationRequired())
	        	selectedImage.InitImageDetails();
		}

		super.onResume();
	}
	
	private void InitGalleryViewPager(final View view)
	{
		final SingleImageViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getSingleImageViewModel();
		final ClickableGalleryViewPager mViewPager = (ClickableGalleryViewPager)getView().findViewById(R.id.galleryViewPager); 
		// The adapter receives the pager itself as well as the user key.
		ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(view.getContext(), this.getUserViewModel(), mViewPager);
		
		// The pager keeps one page on each side of the current page alive.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(pagerAdapter);
	    pagerAdapter.setOnMatrixChangedListener(new Handler.Callback() {
	        @Override
	        public boolean handleMessage(final Message msg) 
	        {
	        	// msg.obj is read as a Float zoom scale. Anything above 1 means zoomed in, so 1.5
	        	// sets full-screen on and 1.0 sets it off. Returning false leaves the message
	        	// unconsumed.
	        	viewModel.setIsFullScreen((Float)msg.obj > 1f);
	        	return false;
	        }
		});
	    
	    // The result is -1 when the list is null or does not contain the selected image. In that
	    // case the pager stays on its default page.
	    final int selectedIndex = viewModel.getImages() == null ? -1 : viewModel.getImages().indexOf(viewModel.getSelectedImage());
	    if (selectedIndex != -1)
	    	mViewPager.setCurrentItem(selectedIndex);
		
		final SingleImageViewModel singleImageViewModel = viewModel;
	    pagerAdapter.setOnItemChangeListener(new ImagePagerAdapter.OnItemChangeListener() {
	        @Override
	        public void onItemChange(final int currentPosition) 
	        {
	    		final List<String> images = singleImageViewModel.getImages();
	    		// A position at or past the end of the list selects null. For example, position 3
	    		// in a list of 3 selects null, and propertyChange ignores a null selection.
	    		singleImageViewModel.setSelectedImage(images.size() > currentPosition ? images.get(currentPosition) : null);
	        }
	    });
		
		final UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator)getView().findViewById(R.id.imageGalleryPageIndicator);
		// The underline indicator follows the gallery pager.
		pageIndicator.setIsAggregative(true);
		pageIndicator.setViewPager(mViewPager);
	}
	
	@Override
	public void dispose()
	{
		final SingleImageViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getSingleImageViewModel();
		// The fragment itself is passed for removal when it is disposed.
		viewModel.removePropertyChangeListener(this);
		super.dispose();
	}
	
	/**
	 * Hides the like bar for a private image, and otherwise shows the like count and the own-like
	 * icon. It runs on view creation and again on each selection change. When the image cannot be
	 * resolved, the bar keeps its previous state.
	 */
	private void InitLikes(final View view)
	{
		final SingleImageViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getSingleImageViewModel();
    	final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(this.getUserViewModel(), viewModel.getSelectedImage()); 
    	if (selectedImage != null)
    	{
	    	if (selectedImage.getIsPrivate())
	    		view.findViewById(R.id.matchup_like_main_layout).setVisibility(View.GONE);
	    	else
	    	{
	    		view.findViewById(R.id.matchup_like_main_layout).setVisibility(View.VISIBLE);
	    		
	    		final TextView likestextview = (TextView)view.findViewById(R.id.matchup_like_text);     
				if (likestextview != null)
        		{
        			final Integer amountOfLikes = selectedImage.getAmountOfLikes();
        			// A null count shows empty grey text (0xFF7F7F7F). A known count such as 5
        			// shows "5" in white.
        			likestextview.setText(amountOfLikes != null ? String.valueOf(amountOfLikes) : "");
        			likestextview.setTextColor(amountOfLikes != null ? Color.WHITE : 0xFF7F7F7F);
        			likestextview.setOnClickListener(new View.OnClickListener() {
    			        @Override
    			        public void onClick(final View v)
    			        {
    			        	// Tapping the count only raises isImageLikesDisplayed. The dialog
    			        	// opens when propertyChange handles that property.
    			        	if (selectedImage != null)
    			        		selectedImage.setIsImageLikesDisplayed(true);
    			        }
    			    });
        			
    				final ImageView likesimageview = (ImageView)view.findViewById(R.id.matchup_like_image);         		
    				likesimageview.setImageDrawable(selectedImage.getIsLikedByMe() ? getResources().getDrawable(R.drawable.matchup_like) : getResources().getDrawable(R.drawable.matchup_like_white));         				
        		}	
	    	}
    	}	    			
	}
	 
	@Override
	public void propertyChange(final PropertyChangeEvent event)
	{
		// Events that arrive while the UI is inactive are dropped, because every branch below
		// works on getView().
		if (!isFragmentUIActive())
			return;

		// The property name is tested against each handled name in turn, so a single event runs
		// whichever branch matches it.
		if (event.getPropertyName().equals("isImageLikesDisplayed"))
		{
			final SingleImageViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getSingleImageViewModel();
			DialogHelper.ShowImageLikesDialogIfRequired(this.getUserViewModel(), viewModel.getSelectedImage());
    	}
		
		if (event.getPropertyName().equals("selectedImage"))
		{
			// A null selection, such as one produced by a swipe past the end of the list, leaves
			// the like bar and the pager unchanged.
			if (!isFragmentUIActive() || ((SingleImageViewModel)event.getSource()).getSelectedImage() == null)
				return;
			
        	InitLikes(getView());
        	
        	final SingleImageViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getSingleImageViewModel();
        	// setCurrentItem is skipped when the pager already shows the image. A selection that
        	// came from a swipe therefore does not reposition the pager.
        	final int selectedItemIndex = viewModel.getImages().indexOf(viewModel.getSelectedImage());
        	final ClickableGalleryViewPager mViewPager = (ClickableGalleryViewPager)getView().findViewById(R.id.galleryViewPager); 
        	
			if (selectedItemIndex != -1 && selectedItemIndex != mViewPager.getCurrentItem())
		    	mViewPager.setCurrentItem(selectedItemIndex);
			
			// The event's old value is the key of the previously selected image. The listener is
			// detached from that image before one is attached to the new selection.
			final ImageViewModel beforeImage = ImageViewModelResolver.getInstance().getImageViewModel(this.getUserViewModel(), (String)event.getOldValue());
			if (beforeImage != null)
				beforeImage.removePropertyChangeListener(new WeakPropertyChangeListener(this, beforeImage));
			
	        final ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(this.getUserViewModel(), viewModel.getSelectedImage());
			if (selectedImage != null)
			{
		        selectedImage.addPropertyChangeListener(new WeakPropertyChangeListener(this, selectedImage));
		        
		        if (!selectedImage.getInitImageDetailsTask().getTaskState().NoInitializationRequired())
		        	selectedImage.InitImageDetails();
			}
        }
		
		// This event and "amountOfLikes" come from the selected ImageViewModel, because this
		// fragment also listens to that image. That is why the source is cast to ImageViewModel.
		if (event.getPropertyName().equals("isLikedByMe"))
        {
			final ImageView likesimageview = (ImageView)getView().findViewById(R.id.matchup_like_image);         
			likesimageview.setImageDrawable(((ImageViewModel)event.getSource()).getIsLikedByMe() ? getResources().getDrawable(R.drawable.matchup_like) : getResources().getDrawable(R.drawable.matchup_like_white));
        }

		if (event.getPropertyName().equals("amountOfLikes"))
        {
			final TextView likestextview = (TextView)getView().findViewById(R.id.matchup_like_text);
			final Integer amountOfLikes = ((ImageViewModel)event.getSource()).getAmountOfLikes(); 
			likestextview.setText(amountOfLikes != null ? String.valueOf(amountOfLikes) : "");
			likestextview.setTextColor(amountOfLikes != null ? Color.WHITE : 0xFF7F7F7F);
		}
	}

	@Override
	public void onDetach()
	{
		// The back-stack entry keyed by the SingleImageViewModel class name is removed when the
		// fragment detaches.
		ServiceProvider.getInstance().getBackStackService().remove(SingleImageViewModel.class.toString());
		super.onDetach();
	}
}
