/*
 * Fills the header of a user's profile page (nickname, online and distance line, thumbnail,
 * follow-state icon and, for the service provider's own user, a camera button) from the
 * UserViewModel that UserViewModelResolver returns for the key from getUserViewModel(). On each
 * resume Initialize registers the fragment for property changes, wires the thumbnail's drag-drop
 * callback, fills every field and sets the commands button. Later events arrive in propertyChange,
 * which re-runs only the refresh that matches the changed property name. Each refresh method looks
 * the view model up again and does nothing when the resolver returns null.
 */
package net.wellevo.matchup.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserWithOnlineOptionView;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class UserProfileTitleFragment extends UserFragmentBase implements PropertyChangeListener{

	@Override
    public void onResume(){
		super.onResume();
        // Setup runs on resume rather than in onCreateView because the helpers search getView(),
        // which only returns the layout once onCreateView has finished.
        Initialize();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.user_title, container, false);
		return v;
	}

    /**
     * Skips all setup when the resolver has no view model for this key; otherwise controls are
     * wired first, then filled, then the commands button gets its handler.
     */
    private void Initialize(){
		 UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		 if(viewModel != null){
			    // Registering through WeakPropertyChangeListener with this fragment and the model
			    // routes the model's later changes to propertyChange.
			    viewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel));

			    InitControls();		
    		 	LoadUserDetails();
    		 	InitCommands();
		    }
    }

    private void InitCommands(){
    	getView().findViewById(R.id.userCommandsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares the fragment's key with the service provider's user id: another user's
				// profile opens UserCommandsDialogFragment for that key, while the own profile
				// opens AccountCommandsDialogFragment. Both dialogs use the key as their fragment
				// tag.
				if(!ServiceProvider.getInstance().getUserId().equals(getUserViewModel())){
					UserCommandsDialogFragment dialogFragment = new UserCommandsDialogFragment().setUserViewModel(getUserViewModel());
						
		        	dialogFragment.show(getActivity().getSupportFragmentManager(),
				    		  getUserViewModel());
				}
				else{
					 AccountCommandsDialogFragment dialogFragment = new AccountCommandsDialogFragment();
					 
				     dialogFragment.show(getActivity().getSupportFragmentManager(),
				    		  getUserViewModel());
				}

			}
    	});
    }
    
    /**
     * Picks the follow icon from two flags. Following and follower gives the double-follow
     * drawable, following only gives the followers drawable, follower only gives the following-me
     * drawable, and neither hides the icon with GONE so it takes no space.
     */
    private void UpdateFollowingTitle(){
		UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());

		if(viewModel != null){
			ImageView iv = (ImageView)getView().findViewById(R.id.followingMeButton);
			
			if(iv != null){
				if(viewModel.getIsFollowing()){
					if(viewModel.getIsFollower())
						iv.setImageResource(R.drawable.matchup_double_follow);	
					else
						iv.setImageResource(R.drawable.matchup_followers_interaction);
					
					iv.setVisibility(View.VISIBLE);
				}
				else if(viewModel.getIsFollower()){
					iv.setImageResource(R.drawable.matchup_following_me_interaction);
					iv.setVisibility(View.VISIBLE);
				}
				else
					iv.setVisibility(View.GONE);
			}
		}
    }
        
    private void UpdateAccountTitle(){
		// Runs only for the own profile, when the key equals the service provider's user id. The
		// camera button is then shown and each tap calls UploadImageHandler.UploadImage(true). For
		// other users the button keeps whatever visibility the layout gives it.
		if(ServiceProvider.getInstance().getUserId().equals(getUserViewModel())){
		    UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		    if(viewModel != null){
		        View v = getView();
	    		if(v != null){
    				ImageView cameraButton = (ImageView)v.findViewById(R.id.cameraButton);

    				if(cameraButton != null){
    					cameraButton.setVisibility(View.VISIBLE);

    					cameraButton.setOnClickListener(new View.OnClickListener() {
				  			  @Override
				  			  public void onClick(View v) {
				  				  UploadImageHandler.UploadImage(true);
				  			  }			
			          	  });
    				}
	    		}
		    }
		}
    }
        
    private void InitControls(){
    		ImageView iv = (ImageView)getView().findViewById(R.id.userthumbnail_imageView);
    		
    		if(iv != null){
    			// The view model is resolved once here and captured, so the supplier passed to
    			// DragDropHelper always returns this instance, even if the resolver later returns
    			// a different one.
    			final UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    			
    			if(viewModel != null){
    				DragDropHelper.Initialize(iv, iv, new Func<UserViewModel>(){
    		          public UserViewModel get(){
    		          	  return viewModel;
    		          }
    		        }, 
    		        new Action<UserViewModel>(){
    		        	public void perform(UserViewModel userViewModel){
    		        		// Acts only when this user's model is MainViewModel's active one, and
    		        		// then toggles: if its images view model is already active the back
    		        		// stack is popped, otherwise the images view model becomes active. For
    		        		// example, a first call from another child shows the images, and a
    		        		// second call pops the back stack.
    		        		if(MainViewModel.getInstance().getActiveViewModel() == userViewModel){
	    		        			if(userViewModel.getActiveViewModel() == userViewModel.getImagesViewModel()){

	    		        				ServiceProvider.getInstance().getBackStackService().pop();
	    		        			}
	    		        			else{
	    		        				userViewModel.setActiveViewModel(userViewModel.getImagesViewModel(), true);
	    		        			}
    		        		}
    		        	}
    		        }, true);
    			}
    		}
    	}
    
    private void UpdateUserTitle()
    {
    	View v = getView();
    	final UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		  
        if(viewModel != null){
            updateNickname();

              // The online line and the distance are written only after the user's init task
              // reports initialized; before that only the nickname, thumbnail, follow icon and
              // camera button are refreshed.
              if(viewModel.getInitUserTask().getTaskState().getIsInitialized()){
            	  UpdateOnlineTitle();
    			
	    		  // The distance group (icon, pipe separator and text) is made visible only when
	    		  // there is distance text; with empty text its visibility stays as it was.
	    		  if(!viewModel.getDistanceText().isEmpty())
	    		  {
	    			  ((TextView)v.findViewById(R.id.gpsText)).setText(viewModel.getDistanceText());
    			
	    			  // The text is white when the online text equals the localized "online" or
	    			  // "available" string, otherwise grey 0xFF808080. UpdateOnlineTitle applies
	    			  // the same rule to the rest of the line.
	    			  String availableText = getActivity().getString(R.string.available);
	    			  String onlineText = getActivity().getString(R.string.online);
    			
	    			  ((TextView)v.findViewById(R.id.gpsText)).setTextColor(viewModel.getOnlineText().equals(onlineText) || viewModel.getOnlineText().equals(availableText) ? Color.WHITE : 0xFF808080);
	    			  v.findViewById(R.id.gpsImage).setVisibility(View.VISIBLE);
	    			  v.findViewById(R.id.pipeText).setVisibility(View.VISIBLE);
	    			  v.findViewById(R.id.gpsText).setVisibility(View.VISIBLE);
	    		  }
    		  }
    		  
    		  UpdateThumbnail();
    		  UpdateFollowingTitle();    		  
    		  UpdateAccountTitle();
    		  
    		  // Two seconds later, if MainViewModel's active model is a UserViewModel with this
    		  // fragment's key, the activity's floating thumbnail is hidden and its animation
    		  // cleared. The header's online image and thumbnail then get full opacity again.
    		  // getView() is read again inside the runnable because the fragment's view may be
    		  // gone by then.
    		  v.postDelayed(new Runnable(){
    			  public void run(){ 		        
		    			//a double-check to remove the floating image if moved back to profile page
		    			ViewModelBase activeViewModel = MainViewModel.getInstance().getActiveViewModel();
		    				
		    			if(activeViewModel instanceof UserViewModel && ((UserViewModel)activeViewModel).getUserId().equals(getUserViewModel())){
		    				ActivityBase activityContext = ContextProvider.getActivityContext();
		    					
		    				if(activityContext != null){
					    			ImageView animView = (ImageView)activityContext.findViewById(R.id.floating_userthumbnail_imageView);
					    			
					    			if(animView != null){
					    				animView.setVisibility(View.GONE);
					    				animView.clearAnimation();
					    				View view = getView();
					    				
					    				if(view != null){
					    					view.findViewById(R.id.onlineImage).setAlpha(1);
					    				    view.findViewById(R.id.userthumbnail_imageView).setAlpha(1);
					    				}
					    			}
		    				    }
					      }			   
				    	}
	    			}, 2000);
        }
    }
    
    /**
     * Sets only the name text, so a "nickname" event can refresh it without redrawing the rest of
     * the header.
     */
    private void updateNickname() {
		View v = getView();
    	UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		  
        if(viewModel != null) {
    		TextView usernameText = (TextView)v.findViewById(R.id.usernameText); 
 			  
		    if(usernameText != null)
				  usernameText.setText(viewModel.getNickNameText());
        }
    }
    
	/**
	 * Writes the online text and colours it, the GPS text and the pipe separator with the
	 * white/grey rule. The GPS icon switches to its offline drawable in the grey case. For
	 * example, an online text equal to "available" gives white text and matchup_profile_location.
	 */
	private void UpdateOnlineTitle() {
		UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		  
		if(viewModel != null){
			String availableText = getActivity().getString(R.string.available);
			String onlineText = getActivity().getString(R.string.online);
						
			((TextView)getView().findViewById(R.id.onlineText)).setText(viewModel.getOnlineText());				
			((TextView)getView().findViewById(R.id.onlineText)).setTextColor(viewModel.getOnlineText().equals(onlineText) || viewModel.getOnlineText().equals(availableText) ? Color.WHITE : 0xFF808080);
			((TextView)getView().findViewById(R.id.gpsText)).setTextColor(viewModel.getOnlineText().equals(onlineText) || viewModel.getOnlineText().equals(availableText) ? Color.WHITE : 0xFF808080);
			((TextView)getView().findViewById(R.id.pipeText)).setTextColor(viewModel.getOnlineText().equals(onlineText) || viewModel.getOnlineText().equals(availableText) ? Color.WHITE : 0xFF808080);
			
			// The small online-state image is set by UserWithOnlineOptionView from the same view
			// model.
			UserWithOnlineOptionView.UpdateLastOnlineImageView((ImageView)getView().findViewById(R.id.onlineImage), viewModel);
			((ImageView)getView().findViewById(R.id.gpsImage)).setImageResource(viewModel.getOnlineText().equals(onlineText) || viewModel.getOnlineText().equals(availableText) ? R.drawable.matchup_profile_location : R.drawable.matchup_profile_location_offline);
		}
	}
    
    private void UpdateThumbnail() {
    	ImageView iv = (ImageView)getView().findViewById(R.id.userthumbnail_imageView);
    	UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		  
        if(iv != null && viewModel != null){
			  // A model without a thumbnail shows the default circle drawable; otherwise
			  // ImageHelper converts the thumbnail into a bitmap sized against the image view.
			  if(viewModel.getThumbnail() == null) {
				  iv.setImageResource(R.drawable.matchup_default_circle);
			  }
			  else
		  		  iv.setImageBitmap(ImageHelper.GetImageAsBitmap(iv, viewModel.getThumbnail(), true));
        }
    }
    
    /**
     * Full refresh, run on each resume and by propertyChange for an empty property name or
     * "thumbnail".
     */
    private void LoadUserDetails() {

    	UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());

        if(viewModel != null) {
	    	  UpdateUserTitle();
	    	  UpdateFollowingTitle();
        	  UpdateShareTitle();
        }
      }
    
    private void UpdateShareTitle() {
    	final UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		  
        if(viewModel != null) {
          getView();
        }
    }
    
    /**
     * Ignores every event while isFragmentUIActive() is false. An empty name or "thumbnail"
     * triggers the full reload, and "thumbnail" then also redraws the thumbnail. The other checks
     * map the follow flags to the follow icon, "nickname" to the name text, and "isTyping" to the
     * online line.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if(isFragmentUIActive())
        { 
			if (evt.getPropertyName() == "" || evt.getPropertyName().equals("thumbnail")) {
				LoadUserDetails();
			}
			
			if(evt.getPropertyName() == "isFollowing" || evt.getPropertyName() == "isFollower"){
				UpdateFollowingTitle();
			}
			
			if(evt.getPropertyName() == "thumbnail") {
				UpdateThumbnail();
			}

			if(evt.getPropertyName() == "nickname") {
				updateNickname();
			}

			if(evt.getPropertyName() == "isTyping") {
				UpdateOnlineTitle();
			}
        }
    }
  
}
