/*
 * Edits the current user's profile, keeping nickname, birthdate, description and main image id as
 * observable properties, and Save posts them to an account create or update endpoint. After a
 * successful post, a continuation uploads the main image found through the image cache and sends
 * an analytics event; the success callback then clears the busy flag, reloads user info and runs
 * the optional completion action. The only local check is on description length.
 */
package net.wellevo.matchup.viewmodels;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.models.SlimUserDTO;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class EditProfileViewModel extends ViewModelBase {
	private String nickname;
	private Date birthdate;
	private String description;
	private String mainImageId;
	private Action<Void> callback;
	private boolean isBusy;
	
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {	
		String oldNickname = this.nickname;
		this.nickname = nickname;
		firePropertyChange("nickname", oldNickname, nickname);
	}

	public Date getBirthdate() {	
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {	
		Date oldBirthdate = this.birthdate;
		this.birthdate = birthdate; 		
		
		firePropertyChange("birthdate", oldBirthdate, birthdate);
	}

	public String getDescription() {	
		return description;
	}

	public void setDescription(String description) {	
		String old = this.description;
		this.description = description;
		firePropertyChange("description", old, description);
	}

	public String getMainImageId() {	
		return mainImageId;
	}
	
	public void setMainImageId(String mainImageId) {		
		String old = this.mainImageId;
		this.mainImageId = mainImageId;
		firePropertyChange("mainImageId", old, mainImageId);
	}

	public Action<Void> getCallback() {	
		return callback;
	}

	public void setCallback(Action<Void> callback) {
		Action<Void> old = this.callback;
		this.callback = callback;
		firePropertyChange("callback", old, callback);
	}
	
	public boolean getIsBusy() {	
		return isBusy;
	}

	public void setIsBusy(boolean isBusy) {
		Boolean old = this.isBusy;
		this.isBusy = isBusy;
		firePropertyChange("isBusy", old, isBusy);
	}


	/**
	 * Everything runs only when validate passes; exceptions raised while building or starting the
	 * request are logged instead of being shown to the user.
	 */
	public void Save(){	
		if(validate()){
			try {											
		          // A user id of "NON_REGISTERED" selects the Create endpoint and any other id
		          // selects Update; the same flag later picks which analytics event is sent.
		          final boolean isNewUser = ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED");	
		          SlimUserDTO slimUserDTO = new SlimUserDTO();
		          if (birthdate != null){	
		        	  // Formats as day-month-year with 24-hour time, for example midnight on 5
		        	  // March 1990 becomes "05-03-1990 00:00:00"; Birthdate stays null when no
		        	  // date is set.
		        	  slimUserDTO.Birthdate =  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(birthdate);		          
		          }
		          slimUserDTO.Nickname = nickname;
		          slimUserDTO.Description = description;
		          
		          Map<String, String> articleParams = new HashMap<String, String>();
		          articleParams.put("Nickname", slimUserDTO.Nickname );
		          articleParams.put("Age",   slimUserDTO.Birthdate);
		          articleParams.put("Photo", getMainImageId());
		          articleParams.put("Description", slimUserDTO.Description);
		          
		          AnalyticsAgent.getInstance().sendEvent(
		          	    "EditProfileFragment: Save");
		          
		          setIsBusy(true);
				  new HttpResultTask<Void>()
				  .setContext(this)
				  .setUrl("api/Account/" + (isNewUser ? "Create" : "Update"))				
				  .setContent(slimUserDTO)				
				  .setHasAuthorization(true)
				  .setAffectsProgress(true)				
				  .continueWith(new AsyncContinuation<Void>(){
	
						@Override
						public Void continueWith(Object context, Void object) {
							// Reads the image id through the edit-profile instance held by
							// MainViewModel, not through the context object, and passes it as both
							// arguments. Only a resolved model with a non-null image id is
							// uploaded, with thumbnail and full image Base64-encoded and marked as
							// main. The cast of context holds because setContext(this) was set on
							// this task.
							ImageViewModel mainImageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(
									MainViewModel.getInstance().getEditProfileViewModel().getMainImageId(),
									MainViewModel.getInstance().getEditProfileViewModel().getMainImageId());
							if(mainImageViewModel != null && mainImageViewModel.getImageId() != null){				
								final UserImageDTO userImageDTO = new UserImageDTO();
								userImageDTO.Thumbnail =  ImageHelper.ToBase64(mainImageViewModel.getThumbnail());
								userImageDTO.Image = ImageHelper.ToBase64(mainImageViewModel.getImage());
								userImageDTO.IsPrivate = mainImageViewModel.getIsPrivate();
								userImageDTO.IsMainImage = true;
								
								((EditProfileViewModel)context).SaveMainImage(userImageDTO);
							} 
							
							if(isNewUser){   
						          AnalyticsAgent.getInstance().sendEvent(
						        	    "Create Profile Completed");
							} else {
								  AnalyticsAgent.getInstance().sendEvent(
						        	    "Update Profile Completed");								
							}
							return null;
						}
		          
				  })
				  .addCallback(new AsyncCallback<Void>(){
	
						@Override
						public void onError(Object context, Exception exception) {
							setIsBusy(false);
							
							MatchupCrouton.makeText(ContextProvider.getActivityContext(), "An error occurred. Please try again." , Style.ALERT).show();  						
						}
	
						@Override
						public void onSuccess(Object context, Void object) {
							// Order on success: clear busy, reload user info, then run the
							// completion action with null if one is set.
							setIsBusy(false);
							MainViewModel.getInstance().getLoginViewModel().fetchUserInfoAsync();
							if (callback != null)
								callback.perform(null);
							
							super.onSuccess(context, object);
						}
						
						// Overridden with an empty body, so the base class's completion handling
						// does not run for this request.
						@Override
						public void onComplete(Object context) {				
						}
		          	          
				  })
				  .execute();    
		    } catch(Exception ex){
		    	Log.e("Error", ex.toString());
		    } 
		 }
		
	}
	
	/**
	 * Rejects a description longer than 200 characters with an alert, for example 201 characters
	 * fails; null or shorter text passes.
	 */
	private Boolean validate(){
		if(description != null && description.length() > 200){
			MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Say something must be up to 200 letters", Style.ALERT).show();  					
			return false;
		}
		return true;
	}
	
	private void SaveMainImage(UserImageDTO userImageDTO) {
		ImageCommandHandler.AddImage(userImageDTO, this, null, null);
	}
	
}
