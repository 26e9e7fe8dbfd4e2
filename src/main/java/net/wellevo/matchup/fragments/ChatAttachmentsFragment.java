/*
 * A dialog that lets the user pick private images to send in a chat, or upload a new one. Show
 * stores the host fragment, hides the keyboard, pushes a back-stack entry and shows the dialog
 * through the host's child fragment manager. onViewCreated builds a ChoosePrivateImagesViewModel,
 * gives it to the user's ChatViewModel and binds it to the grid through an adapter. The adapter's
 * selection action mode swaps the bottom buttons between upload and delete plus send. onStart and
 * onStop set the ChatViewModel's showAttachments flag, and propertyChange closes the dialog when
 * that flag turns false.
 */
package net.wellevo.matchup.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.adapters.AccountPrivateImageAdapter;
import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.helpers.GridViewHelper;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ChoosePrivateImagesViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.chat.ChatViewModel;

@SuppressLint("ValidFragment")
public class ChatAttachmentsFragment  extends DialogFragmentBase implements PropertyChangeListener
{
	/**
	 * User id string kept both here and in the arguments Bundle; getUserViewModel refills it from
	 * the Bundle when the field is null.
	 */
	private String _userViewModel;
	private View _uploadFromCameraView;
	private View _sendPhotoView;
	private View _deletePhotoView;
	/**
	 * Which button set is in the bottom layout: true means delete and send, false means upload. It
	 * starts false, so a first UpdateBottomIcons(false) changes nothing.
	 */
	private boolean _showSendButton;
	/**
	 * Host fragment given to Show. onViewCreated reads its activity for the adapter, so Show must
	 * run before the view is created.
	 */
	private Fragment _childFragment;
	private ViewGroup _attachmentOperationsLayout;
	
	public ChatAttachmentsFragment()
	{
		
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {	
        super.onCreateView(inflater, container, savedInstanceState);
	    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_app_color)));
        View view = inflater.inflate(R.layout.matchup_chatattachments, container, false);

        // The layout must be assigned before InitDeletePhoto and InitSendPhoto run, because they
        // pass it as the inflate parent to get matching layout params.
        _attachmentOperationsLayout = (ViewGroup) view.findViewById(R.id.attachmentOperationsLayout);
        // The transition animates the button swaps made later by UpdateBottomIcons.
        LayoutTransition lt = TransitionHelper.getLayoutTransition((int)(150));
		_attachmentOperationsLayout.setLayoutTransition(lt);

        // Delete and send are inflated detached and only added once selection starts; the upload
        // view already sits in the inflated layout.
        _deletePhotoView = InitDeletePhoto();
        _sendPhotoView = InitSendPhoto();
        _uploadFromCameraView = InitUploadFromGallery(view);

		return view;
    }
    
    /**
     * After the fragment is recreated the field is null, and the id comes back from the saved
     * arguments.
     */
    public String getUserViewModel()
    {
    	if(_userViewModel ==null)
    	{
    		_userViewModel = getArguments().getString("userViewModel");
    	}
    	return _userViewModel;
    }

    /**
     * The id is stored in the arguments so it survives recreation. Returning this allows chaining,
     * as in new ChatAttachmentsFragment().setUserViewModel(id).Show(host).
     */
    public DialogFragmentBase setUserViewModel(String userViewModel)
    {
		Bundle args = new Bundle();
		args.putString("userViewModel", userViewModel);
		this.setArguments(args);

		_userViewModel = userViewModel;
		return this;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
        // A new chooser view model is made each time the view is created and registered on the
        // user's ChatViewModel, so the chat and this grid share the same selection model.
        final ChoosePrivateImagesViewModel privateImagesChooserViewModel = new ChoosePrivateImagesViewModel(getUserViewModel());
        privateImagesChooserViewModel.Init();
        UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel()).getChatViewModel().setChoosePrivateImagesViewModel(privateImagesChooserViewModel);

        PullToRefreshGridView gridview = (PullToRefreshGridView) view.findViewById(R.id.privateImagesGridView);
        GridViewHelper.adaptItemSize(gridview,150);

        gridview.getRefreshableView().setLoadingView(view.findViewById(R.id.privateImagesGridView_loading_view));

        // Starting the selection action mode shows delete and send, and ending it brings back
        // upload. finishActionMode also closes the whole dialog before the adapter's own cleanup.
        AccountPrivateImageAdapter adapter = new AccountPrivateImageAdapter(_childFragment.getActivity(), gridview, privateImagesChooserViewModel)
        {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				UpdateBottomIcons(true);
				
				return super.onCreateActionMode(mode, menu);
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				UpdateBottomIcons(false);
				
				super.onDestroyActionMode(mode);
			}
			
			@Override
			protected void finishActionMode()
			{
				ChatAttachmentsFragment.this.dismissAllowingStateLoss();
				
				super.finishActionMode();
			}
        };
        
        gridview.setAdapter(adapter);

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The back-stack entry and the shown dialog share the class name as their key, which onDismiss
	 * later uses to remove the entry. A back press that deactivates the entry dismisses the
	 * dialog.
	 */
	public void Show(Fragment childFragment)
	{
		_childFragment = childFragment;

        View currentFocus = ContextProvider.getActivityContext().getCurrentFocus();
        // The keyboard is hidden only when a view holds focus, since its window token is needed.
        if (currentFocus != null)
        {
	        InputMethodManager imm = (InputMethodManager) ContextProvider.getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(ChatAttachmentsFragment.class.toString())
        {
			@Override
			public void onDeactivate()
			{
				ChatAttachmentsFragment.this.dismissAllowingStateLoss();
				super.onActivate();
			}
		});
        ChatAttachmentsFragment.this.show(_childFragment.getChildFragmentManager(), ChatAttachmentsFragment.class.toString());
	}
	
	@Override
	public void onStop()
	{
       	// Mirrors onStart: the listener is released and showAttachments is cleared when the dialog
       	// leaves the screen.
       	ChatViewModel chatViewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel()).getChatViewModel();

       	chatViewModel.removePropertyChangeListener(new WeakPropertyChangeListener(this, chatViewModel));
       	chatViewModel.setShowAttachments(false);
		
		super.onStop();
	}
	 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The window is sized to the main frame's width and height at this moment, so the dialog
		// covers the same area as the app content.
		Dialog d = super.onCreateDialog(savedInstanceState);

        View v = getActivity().getWindow().getDecorView().findViewById(R.id.mainFrameLayout);
        int dialogWidth = v.getWidth();
        int dialogHeight = v.getHeight();

        d.getWindow().setLayout(dialogWidth, dialogHeight); // set custom height and width

        return d;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        View view = getView();
        if (view != null)
        {
        	// Grid item size is recomputed for the new screen width after rotation.
        	GridViewHelper.adaptItemSize((PullToRefreshGridView) view.findViewById(R.id.feedGridView),150);
        	
        	super.onConfigurationChanged(newConfig);
        }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
       	// Registering a weak listener and setting showAttachments to true lets any later change of
       	// that flag to false close this dialog through propertyChange.
       	ChatViewModel chatViewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel()).getChatViewModel();

       	chatViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, chatViewModel));
       	chatViewModel.setShowAttachments(true);
	}

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        // Removes the entry pushed in Show, so a later back press does not target a dialog that is
        // already gone.
        ServiceProvider.getInstance().getBackStackService().remove(ChatAttachmentsFragment.class.toString());

        super.onDismiss(dialog);
    }

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Only a showAttachments change whose new value is false closes the dialog. Other
		// properties, and a change to true, are ignored.
		if ((event.getPropertyName().equals("showAttachments")) && (!((ChatViewModel) event.getSource()).getShowAttachments()))
		{
			ChatAttachmentsFragment.this.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Does nothing when the state is unchanged, so a view is never added twice. Adding a view that
	 * already has a parent would throw IllegalStateException. With true, upload is removed and
	 * delete then send are appended. With false, the reverse happens.
	 */
	private void UpdateBottomIcons(boolean showSendButton)
	{
		if(showSendButton != _showSendButton)
		{
			_showSendButton = showSendButton;
			if(_showSendButton)
			{
				_attachmentOperationsLayout.removeView(_uploadFromCameraView);
				_attachmentOperationsLayout.addView(_deletePhotoView);
				_attachmentOperationsLayout.addView(_sendPhotoView);
			}
			else
			{
				_attachmentOperationsLayout.removeView(_deletePhotoView);
				_attachmentOperationsLayout.removeView(_sendPhotoView);
				_attachmentOperationsLayout.addView(_uploadFromCameraView);
			}
		}
	}
	
	private View InitUploadFromGallery(View parent)
	{
		View view = parent.findViewById(R.id.uploadPhotoImageView);
		view.setSoundEffectsEnabled(false);
		view.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                // The chosen image is uploaded as private by default, and the result goes to a
                // listener bound to this user. The dialog closes right away, without waiting for
                // the choice.
                UploadImageHandler uploadImageHandler = new UploadImageHandler();
                uploadImageHandler.setIsDefaultPrivate(true);
                uploadImageHandler.setOnImageChosenListener(new ChatAttachmentsActionListener(getUserViewModel()));
                uploadImageHandler.ChooseImage(true);
                ChatAttachmentsFragment.this.dismissAllowingStateLoss();
			}
		});
		
		return view;
	}
	
	private View InitSendPhoto()
	{
		View view = LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.layout_sendphoto, _attachmentOperationsLayout, false);
		view.setSoundEffectsEnabled(false);
		view.setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				// Sends the adapter's current selection, then closes the dialog.
				getAdapter().sendSelectedItems();
				ChatAttachmentsFragment.this.dismissAllowingStateLoss();
			}
		});
		
		return view;
	}
	
	/**
	 * Looks the adapter up from the grid on each call, so the fragment view must exist.
	 */
	private AccountPrivateImageAdapter getAdapter()
	{
		PullToRefreshGridView gridView = (PullToRefreshGridView) getView().findViewById(R.id.privateImagesGridView);
		return ((AccountPrivateImageAdapter) gridView.getRefreshableView().getAdapter());
	}
	
	private View InitDeletePhoto()
	{
		View view = LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.layout_deletephoto, _attachmentOperationsLayout, false);
		view.setSoundEffectsEnabled(false);
		
		view.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Drops the selected items; unlike send, the dialog stays open.
				getAdapter().discardSelectedItems();
			}
		});
		
		return view;
	}
}
