/*
 * View model for an account that extends UserViewModel. Init, getInitBasicTask and getInitUserTask
 * all route to one lazily built task that posts the user id to the account endpoint. A
 * continuation handles the result first: it caches the basic user DTO in ImageFactory, loads the
 * thumbnail, and sets the approved-thumbnail flag once. The success callback then pushes the
 * account into onUserDTOUpdated, analytics, and the waiting-for-approval and following-count
 * properties. A ResponseException logs the user out. Activation marks the model active and
 * triggers loading.
 */
package net.wellevo.matchup.viewmodels;

import android.location.Location;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.LocationHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.models.AccountDTO;
import net.wellevo.matchup.models.UserDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;

public class AccountViewModel extends UserViewModel
{
	public AccountViewModel(String id)
	{
		super(id);
		// The following list is built for the user id from ServiceProvider, not for the id passed
		// in.
		followingUsersViewModel = new FollowingUsersViewModel(ServiceProvider.getInstance().getUserId());
	}

    /**
     * No measured distance is given: NaN here and empty text below.
     */
    @Override
    public float getDistance()
    {
        return Float.NaN;
    }

    @Override
    public String getDistanceText()
    {
        return "";
    }


    @Override
    public String getOnlineText()
    {
        return ContextProvider.getActivityContext().getString(R.string.online);
    }
    
    /**
     * Reuses the task unchanged when its state says no initialization is needed; otherwise runs it
     * again.
     */
    public RetrieveHttpResultTask<String, AccountDTO, AccountDTO> InitAccount()
    {
        if (getInitAccountTask().getTaskState().NoInitializationRequired())
        {
            return getInitAccountTask();
        }
        else
        {
            return getInitAccountTask().execute();
        }
    }

    private RetrieveHttpResultTask<String, AccountDTO, AccountDTO> initAccountTask;
    
    public RetrieveHttpResultTask<String, AccountDTO, AccountDTO> getInitAccountTask()
    {
        if (initAccountTask == null)
        {
        	// The user id is captured as request content once, at creation, so later id changes
        	// are not sent.
        	initAccountTask = (RetrieveHttpResultTask<String, AccountDTO, AccountDTO>) new HttpResultTask<AccountDTO>()
        			.setAffectsProgress(false)
        			.setContext(this)
        			.setHasAuthorization(true)
        			.setContent(getUserId())
        			.setResultJsonType(AccountDTO.class)
        			.setUrl("api/Account/Get")
        			.continueWith(new AsyncContinuation<AccountDTO>()
			        {
        				public void startWith(Object context)
        				{
        					
        				}
        				
						@Override
						public AccountDTO continueWith(Object context, AccountDTO result) 
						{
							// A null result skips the caching and thumbnail work and is passed on
							// unchanged.
							if (result != null)
							{
								// The context is this view model, supplied through
								// setContext(this).
								UserViewModel manager = (UserViewModel)context;
							                                
									ImageFactory.getInstance().setUserDTO(getUserId(), result.asBasicUserDTO());
									manager.InitThumbnail(result.Thumbnail);							    
								
								SharedPreferencesService sharedPreferencesService = ServiceProvider.getInstance().getSharedPreferencesService();
	
								// The approved-thumbnail flag and the preferences video mark are
								// set only the first time a non-empty thumbnail arrives while the
								// flag is still false.
								if (result.Thumbnail != null && !result.Thumbnail.isEmpty() && !sharedPreferencesService.getHasApprovedThumbnail())
							       {
							    	   	sharedPreferencesService.setHasApprovedThumbnail(true);
							    	   	
							    	   	MainViewModel.getInstance().getPreferencesViewModel().setHasVideoMark(true);
							       }
							}
 
			                
							
							return result;
						}
			        	
			        }).addCallback(new AsyncCallback<AccountDTO>()
        			{
			        	@Override
			            public void onSuccess(Object context, AccountDTO result)
			        	{
			        		// The account is wrapped as the Public part of a new UserDTO so the
			        		// inherited update path can consume it.
			        		UserDTO userDTO = new UserDTO();
			        		
			        		userDTO.Public = result;
			        		
			        		onUserDTOUpdated(userDTO);
			        		
			        		AnalyticsAgent.getInstance().setUserId(getUserId());
				        	AnalyticsAgent.getInstance().setAge(Age);
				        	
				        	setWaitingForApproval(result.IsWaitingForApproval);				        			        	
				        	setAmountOfFollowing(result.AmountOfFollowing);
			        	}
			        	@Override
			            public void onError(Object context, Exception exception)
			            {
			            	// A ResponseException is treated as a deleted account, giving an alert
			            	// and then a logout. Every error still reaches the base handler.
			            	if (exception instanceof ResponseException)
			            	{
			            		MatchupCrouton.
			            				makeText(ContextProvider.getActivityContext(), 
			            						ContextProvider.getApplicationContext().getString(R.string.user_deleted_logging_out), 
			            						Style.ALERT).show();
			            		
			            		MainViewModel.getInstance().getLoginViewModel().Logout(null); //if the account is deleted
			            	}
			            	super.onError(context, exception);
			            }
			        });



            }
            return initAccountTask;
        }
    
    @Override
    public Task getInitBasicTask()
    {
        return getInitAccountTask();
    }
    
    @Override
    public void setLocation(String text)
    {
    	// Null or empty text clears the analytics location; otherwise the parsed latitude and
    	// longitude are reported. The base setter always runs last.
    	if(text == null || text.isEmpty())
			AnalyticsAgent.getInstance().clearLocation();
		else{
			Location location = LocationHelper.parseLocation(text);
			AnalyticsAgent.getInstance().setLocation(location.getLatitude(), location.getLongitude(), 0, 0);
		}
		super.setLocation(text);
    }
    
    @Override
    public Task Init()
    {
        return InitAccount();
    }

    @Override
    public Task getInitUserTask()
    {
        return getInitAccountTask();
    }

    private int amountOfFollowing;
    public int getAmountOfFollowing() {return amountOfFollowing;}
    public void setAmountOfFollowing(int value)
    {
    	// Boxing the old value lets firePropertyChange compare by equals and skip unchanged
    	// counts.
    	Integer oldValue = amountOfFollowing; 
		amountOfFollowing = value; 
		firePropertyChange("amountOfFollowing", oldValue, value);
    }
    
    private FollowingUsersViewModel followingUsersViewModel;
    public FollowingUsersViewModel getFollowingUsersViewModel() {return followingUsersViewModel;}
    public void setFollowingUsersViewModel(FollowingUsersViewModel value)
    {
    	FollowingUsersViewModel oldValue = followingUsersViewModel; 
    	followingUsersViewModel = value; 
		firePropertyChange("followingUsersViewModel", oldValue, value);
    }
    
    public void OnActivated()
    {
    	
    	// Order matters here: the bookmark is collapsed, the model is marked active, the account
    	// is loaded, and base activation runs last.
    	MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(false);
    	setIsActive(true);
    	Init();
        super.OnActivated();
    }

    public void OnDeactivated()
    {
        setIsActive(false); 
        super.OnDeactivated();
    }
    
    private boolean isActive;
    public boolean getIsActive() {return isActive;}
    public void setIsActive(boolean value)
    {
    	Boolean oldValue = isActive; 
    	isActive = value; 
		firePropertyChange("isActive", oldValue, value);
    }
    
    
    private boolean isWaitingForApproval;
    public boolean isWaitingForApproval() {return isWaitingForApproval;}
    public void setWaitingForApproval(boolean value) 
    {
    	Boolean oldValue = isWaitingForApproval; 
    	isWaitingForApproval = value; 
		firePropertyChange("isWaitingForApproval", oldValue, value);
    }
}
