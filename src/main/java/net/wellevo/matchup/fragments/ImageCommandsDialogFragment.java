/*
 * Small command popup for one image, placed at the top-left of the window just left of the
 * activity's vertical-dots icon. It holds the user and image view-model keys as strings and keeps
 * them across recreation through the saved-state bundle. It resolves the image through
 * ImageViewModelResolver to decide whether "set main" is enabled. Delete and set-main each open a
 * confirmation MatchupDialog whose OK calls ImageCommandHandler and then dismisses both the
 * confirmation and this popup; Cancel closes only the confirmation.
 */
package net.wellevo.matchup.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.wellevo.matchup.activities.MatchupDialog;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;

/**
 * The chained setters must be called before show(); onCreate replaces their values from
 * savedInstanceState only when the fragment is being recreated.
 */
@SuppressLint("ValidFragment")
public class ImageCommandsDialogFragment extends DialogFragmentBase
{
	public ImageCommandsDialogFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Null on first creation, so the values from the setters are kept.
		if (savedInstanceState != null)
		{
			_userViewModel = savedInstanceState.getString("userViewModel");
			_imageViewModel = savedInstanceState.getString("imageViewModel");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("userViewModel", _userViewModel);
		outState.putString("imageViewModel", _imageViewModel);
	}

	/**
	 * A key string, not a view model; it is passed to the resolver and to the command handler.
	 */
	private String _userViewModel;
	public ImageCommandsDialogFragment SetUserViewModel(String userViewModel) {
		this._userViewModel = userViewModel;
		return this;
	}
	
	
	private String _imageViewModel;	
	public ImageCommandsDialogFragment SetImageViewModel(String imageViewModel) {
		this._imageViewModel = imageViewModel;		
		return this;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The base call only configures the window; its result is discarded.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_imagecommandscontent,container, false);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		InitCommandsDrawer(view);
		
	}	
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The size comes from dimension resources and is set after super.onStart, which shows the
		// dialog.
		getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.image_commands_width),getResources().getDimensionPixelSize(R.dimen.image_commands_height));

		WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();

		// With TOP|LEFT gravity, x and y place the window's top-left corner relative to the
		// screen's top-left.
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		int[] xy = new int[2];

		// Expects the activity's decor view to contain a view with the vert_dots_icon id.
		getActivity().getWindow().getDecorView().findViewById(R.id.vert_dots_icon).getLocationOnScreen(xy);

		// Puts the popup's right edge at the icon's left edge: an icon at x 900 with a 300 px
		// width gives x 600. y lines the popup's top up with the icon's top.
		wmlp.x = xy[0] - getResources().getDimensionPixelSize(R.dimen.image_commands_width);
		wmlp.y = xy[1];

		getDialog().getWindow().setAttributes(wmlp);
		
	}
	
	private void InitCommandsDrawer(View view)
	{		
        InitDrawer(view);
	}
	
	private void InitDrawer(final View view) 
    {
		
    	// The delete listener is attached whether or not the image resolves.
    	view.findViewById(R.id.imagecommand_delete).setOnClickListener(new View.OnClickListener() 
    	{			
    		@Override
			public void onClick(View v) 
			{
				final Dialog myDialog = new MatchupDialog(ContextProvider.getActivityContext());
				myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				myDialog.setContentView(R.layout.matchup_textdialog);
				myDialog.setTitle(null);
				((TextView) myDialog.findViewById(R.id.title)).setText(getString(R.string.delete_photo));
				((TextView) myDialog.findViewById(R.id.text)).setText(getString(R.string.delete_photo_confirmation));
								
				Button cancelButton = (Button) myDialog.findViewById(R.id.cancelButton);
				cancelButton.setOnClickListener(new View.OnClickListener() 
		        {				
					@Override
					public void onClick(View v) 
					{
						myDialog.cancel();
					}
				});						
				
				Button okButton = (Button) myDialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener() 
		        {				
					@Override
					public void onClick(View v) 
					{
						// Here `this` is the OK button's click listener, not the fragment; the
						// other two arguments are null.
						ImageCommandHandler.DeleteImage(_imageViewModel, this,null,null);	
						
						myDialog.dismiss();
						
						// Dismissing with state loss allowed lets this work after the activity has
						// saved its state.
						ImageCommandsDialogFragment.this.dismissAllowingStateLoss();
					}
				});
															
				myDialog.show();
	        }				        
		});
		
		// Looked up by both keys; the result may be null.
		ImageViewModel selectedImage = ImageViewModelResolver.getInstance().getImageViewModel(this._userViewModel, this._imageViewModel);
			
		// When the image does not resolve, the set-main button keeps its layout state and gets no
		// click listener.
		if (selectedImage != null)
		{			
			// Enabled only for an image that is neither private nor waiting for approval.
			getView().findViewById(R.id.imagecommand_setmain).setEnabled(!selectedImage.getIsPrivate() && ! selectedImage.isWaitingForApproval() );
			getView().findViewById(R.id.imagecommand_setmain).setOnClickListener(new View.OnClickListener() 
	    	{			
	    		@Override
				public void onClick(View v) 
				{
					final Dialog myDialog = new MatchupDialog(ContextProvider.getActivityContext());
					myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					myDialog.setContentView(R.layout.matchup_textdialog);
					myDialog.setTitle(null);
					((TextView) myDialog.findViewById(R.id.title)).setText(getString(R.string.set_main_photo));
					((TextView) myDialog.findViewById(R.id.text)).setText(getString(R.string.set_main_photo_confirmation));
									
					Button cancelButton = (Button) myDialog.findViewById(R.id.cancelButton);
					cancelButton.setOnClickListener(new View.OnClickListener() 
			        {				
						@Override
						public void onClick(View v) 
						{
							myDialog.cancel();
						}
					});						
					
					Button okButton = (Button) myDialog.findViewById(R.id.okButton);
					okButton.setOnClickListener(new View.OnClickListener() 
			        {				
						@Override
						public void onClick(View v) 
						{	
							// As with delete, `this` is the click listener and the last two
							// arguments are null.
							ImageCommandHandler.ChangeImageToMain(_imageViewModel, this,null,null);
							
							myDialog.dismiss();
							
							ImageCommandsDialogFragment.this.dismissAllowingStateLoss();
						}
					});
																
					myDialog.show();
		        }				        
			});
		}
    }

	
	
}
