/*
 * Shows a user's profile: counters for photos, chat, gossips, followers and following, a
 * description, and a tabbed ViewPager whose page follows the user's active view model. The key
 * from getUserViewModel() is resolved again through UserViewModelResolver in each method, and each
 * helper does nothing when it resolves to null. onViewCreated wires the controls and fills the
 * counters, onResume registers weak listeners on the user view model and on MainViewModel, and
 * propertyChange then refreshes parts of the screen by property name. When the user's active view
 * model becomes its single-image view model, a gallery child fragment covers the pager and a
 * back-stack entry is pushed; leaving that view model removes both.
 */
package net.wellevo.matchup.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.adapters.UserProfileTabsAdapter;
import net.wellevo.matchup.activities.helpers.AccountProfileViewPagerMapper;
import net.wellevo.matchup.activities.helpers.IUserViewPagerMapper;
import net.wellevo.matchup.activities.helpers.UserProfileViewPagerMapper;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.MatchupTextView;
import net.wellevo.matchup.controls.viewpager.UnderlinePageIndicator;
import net.wellevo.matchup.helpers.FragmentTransactionHelper;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.SingleImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class UserProfileFragment extends UserFragmentBase implements PropertyChangeListener
{	

	/**
	 * Created on the first getMapper call and then kept, so the choice between mappers is made
	 * once per fragment instance.
	 */
	private IUserViewPagerMapper _mapper;
	public IUserViewPagerMapper getMapper(){
		if(_mapper==null){
			_mapper = new UserProfileViewPagerMapper();
			// The account mapper replaces the default only when the user key equals the current
			// user id; if the key is still null on the first call, the default mapper stays for
			// good.
			if(this.getUserViewModel()!=null && this.getUserViewModel().equals(ServiceProvider.getInstance().getUserId())){
				_mapper = new AccountProfileViewPagerMapper();
			}
		}
		return _mapper;
	}
    
    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Registration happens after onViewCreated has built the controls, so the refreshes that
    	// propertyChange triggers find an existing view.
    	Initialize();
    }
    
    public void Initialize(){
    	UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(userViewModel != null) {
	    	// Both listeners are added only when the user view model resolves; each wrapper is
	    	// built from this fragment and its event source.
	    	userViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, userViewModel));
	    	MainViewModel.getInstance().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance()));
    	}
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	// Tells the user's active child view model it is no longer shown, but only if it
    	// implements IActiveViewModel.
    	UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(viewModel != null) {
    		if(viewModel.getActiveViewModel() instanceof IActiveViewModel){
    			((IActiveViewModel)viewModel.getActiveViewModel()).OnDeactivated();
    		}
    	}
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	// Controls and click handlers are set up before the counters are filled; both read
    	// getView(), which is available here because onCreateView has returned a view.
    	InitControls();
    	LoadUserDetails();
    	
    	UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(viewModel != null) {
	    	// Syncs the pager or gallery with the user's current active view model, but only when
	    	// this user is in the foreground.
	    	handleViewModelOnForeground(viewModel);
	        super.onViewCreated(view, savedInstanceState);
    	}
    }
    
    private void handleViewModelOnForeground(UserViewModel ownerVMs){
    	// Reference check: the work runs only when MainViewModel's active view model is this exact
    	// user view model instance. The old value passed is null, so from here the gallery can
    	// only be shown or the pager page set, never torn down.
    	if(MainViewModel.getInstance().getActiveViewModel()==ownerVMs){
			 HandleActiveViewModelChanged(null, ownerVMs.getActiveViewModel());
			 if(ownerVMs.getActiveViewModel() instanceof IActiveViewModel){
	    			((IActiveViewModel)ownerVMs.getActiveViewModel()).OnActivated();
	    		}
	    	}
    }
    
    @SuppressWarnings("deprecation")
	private void HandleActiveViewModelChanged(ViewModelBase oldViewModel, ViewModelBase newViewModel){
    	// UI changes are skipped while the fragment UI is inactive.
    	if(!this.isFragmentUIActive()){
    		return;
    	}
    	
    	UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(ownerVMs == null)
    		return;
    	
    	
		// Any exception in the view work is printed and swallowed, leaving the UI as it was.
		try {
			ViewPager viewPager = (ViewPager)getView().findViewById(R.id.userTabsViewPager);
			UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator) getView().findViewById(R.id.userTabsPageIndicator);
			
			// Opening a single image puts a gallery child fragment into the extension frame with a
			// fade and hides the pager and indicator; INVISIBLE keeps their layout space.
			if(newViewModel==ownerVMs.getSingleImageViewModel()){
				FragmentBase fragment = new ImageGalleryContentFragment().setUserViewModel(getUserViewModel());
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
				transaction.replace(R.id.imagegallery_extension_frame, fragment);
				FragmentTransactionHelper.commit(transaction);
				
				viewPager.setVisibility(View.INVISIBLE);
				pageIndicator.setVisibility(View.INVISIBLE);
				
				// On deactivation the entry switches the user back to the images view model; the
				// resulting activeViewModel event comes back through propertyChange into the else
				// branch below, which removes the gallery. super.onDeactivate runs only if the
				// user view model still resolves.
				ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(getUserViewModel()){
					@Override
					public void onDeactivate() {
						UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(UserProfileFragment.this.getUserViewModel());
						if(ownerVMs != null) {
							ownerVMs.setActiveViewModel(ownerVMs.getImagesViewModel(), true);
							super.onDeactivate();
						}	
					}
				});
			}
			else{
				// Leaving the single image swaps in an empty Fragment, shows the pager again and
				// removes the back-stack entry. The entry's key is the user key's string form
				// followed by the SingleImageViewModel class string, e.g. "42class
				// net.wellevo.matchup.viewmodels.SingleImageViewModel" for key 42.
				if(oldViewModel==ownerVMs.getSingleImageViewModel()){
					FragmentTransaction transaction = FragmentTransactionHelper.createFragmentTransaction(getChildFragmentManager());
					transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
					transaction.replace(R.id.imagegallery_extension_frame, new Fragment());
					FragmentTransactionHelper.commit(transaction);
					
					viewPager.setVisibility(View.VISIBLE);
					pageIndicator.setVisibility(View.VISIBLE);
					
					ServiceProvider.getInstance().getBackStackService().remove(getUserViewModel() + SingleImageViewModel.class.toString());
				}
				// Runs for every other change of active view model: the mapper moves the pager to
				// the page that matches the new view model.
				getMapper().SetCurrentItem(viewPager, getUserViewModel(), newViewModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void LoadUserDetails(){
    	UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(ownerVMs != null){
	    	// Until the user's init task is initialized nothing is filled in; a later event whose
	    	// property name is empty or "thumbnail" calls this again.
	    	if(!ownerVMs.getInitUserTask().getTaskState().getIsInitialized()){
	    		return;
	    	}
	    	
	    	TextView amountTextView = (TextView)getView().findViewById(R.id.photosAmountText);
	    	// A null count leaves whatever the text view already shows.
	    	if(ownerVMs.getAmountOfPublicImages()!=null)
	    		amountTextView.setText(Integer.toString(ownerVMs.getAmountOfPublicImages()));
	    	
	    	TextView chatAmountTextView = (TextView)getView().findViewById(R.id.chatAmountText);
	    	Integer userMessagesCount = ownerVMs.getUserMessagesCount();
	    	if(userMessagesCount!=null)
	    		chatAmountTextView.setText(Integer.toString(userMessagesCount));
	    	
	    	updateDescription();
	    	
	    	UpdateFollowing();
	    	
	    	UpdateChatIcon();
    	}
    }
    
    private void updateDescription(){
    	UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(ownerVMs!=null){
	    	final MatchupTextView descTextView = (MatchupTextView)getView().findViewById(R.id.descriptionText);
	    	// A null or empty description hides the text and skips the click wiring below.
	    	if(ownerVMs.getDescription()==null || "".equals(ownerVMs.getDescription())){
	    		descTextView.setVisibility(View.GONE);
	    		return;
	    	} else {
	    		descTextView.setVisibility(View.VISIBLE);
	    	}
	    	descTextView.setText(ownerVMs.getDescription());
	    	// Each tap toggles the horizontal scroll: at the left edge it scrolls to the text's
	    	// right edge, anywhere else back to 0. This relies on the text's parent being a
	    	// HorizontalScrollView.
	    	descTextView.setTouchable(true);
	    	descTextView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {		
					HorizontalScrollView scrollView = (HorizontalScrollView) descTextView.getParent();
					if(scrollView.getScrollX()==0){						
						scrollView.smoothScrollTo(descTextView.getRight(), 0);
					}
					else{
						scrollView.smoothScrollTo(0, 0);
					}
				}
			});
    	}
    }
    
    private void InitControls(){
    	final UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());

    	if(ownerVMs != null) {
	    	final UnderlinePageIndicator underlinePageIndicator = (UnderlinePageIndicator) getView().findViewById(R.id.userTabsPageIndicator);
	    	final ViewPager underlineViewPager = (ViewPager) getView().findViewById(R.id.userTabsViewPager);
	    	// Adapter setup is delayed by 250 ms, and the runnable first checks that the activity
	    	// still exists and is not finishing or destroyed (isDestroyed exists only from API
	    	// 17). It then binds the indicator at the mapper's index for the current active view
	    	// model and fades the pager to full alpha over 1000 ms.
	    	ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
				
				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					if(activity == null || 
							activity.isFinishing() || 
							(Build.VERSION.SDK_INT >= 17 && 
							activity.isDestroyed()))
						return;
					
			    	underlineViewPager.setAdapter(new UserProfileTabsAdapter(getUserViewModel(), getChildFragmentManager()));
					underlinePageIndicator.setViewPager(underlineViewPager, getMapper().GetIndex(ownerVMs.getActiveViewModel()));
					underlineViewPager.animate().setDuration(1000).alpha(1).start();
				}
			}, 250);
	    	// These settings apply at once, before the delayed adapter is set.
	    	underlineViewPager.setOffscreenPageLimit(1);
	    	
	    	underlinePageIndicator.setFades(false);
	    	
	    	// Swipes go the other way from SetCurrentItem: the mapper turns the selected page
	    	// index into a view model change for this user.
	    	underlinePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int index)
				{
					getMapper().HandlePageChanged(getUserViewModel(), index);
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
	    	
	    	InitFollowing();
	    	
		    InitChat();
		   
		    //Open gossips
		    getView().findViewById(R.id.gossipLayout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						// Each tab tap sets a child view model as active; the activeViewModel
						// event that follows moves the pager through HandleActiveViewModelChanged.
						ownerVMs.setActiveViewModel(ownerVMs.getGossipViewModel(), true);	
				}
			});
		    
		  //Open followers
		    getView().findViewById(R.id.followersLayout).setOnClickListener(new View.OnClickListener() {
			
		    	@Override
		    	public void onClick(View v) {
					ownerVMs.setActiveViewModel(ownerVMs.getFollowerUsersViewModel(), true);	
		    	}
		    });
		    
		    //Open photos
		    getView().findViewById(R.id.photosLayout).setOnClickListener(new View.OnClickListener() {
				
		    	@Override
		    	public void onClick(View v) {
					ownerVMs.setActiveViewModel(ownerVMs.getImagesViewModel(), true);	
		    	}
		    });
	    }
    }
    
    private void InitChat(){
    	final UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(ownerVMs != null){
	    	//Chat
	    	if(ownerVMs == MainViewModel.getInstance().getAccountViewModel()){
	    		getView().findViewById(R.id.chatLayout).setVisibility(View.GONE);
	    	}
	    	else{
	    		View chatLayout = getView().findViewById(R.id.chatLayout);
	    		chatLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {		
						// Tapping chat while chat is already active hides its attachments instead
						// of activating it again.
						if(ownerVMs.getActiveViewModel() == ownerVMs.getChatViewModel()){
							ownerVMs.getChatViewModel().setShowAttachments(false);	
						}
						else {
							ownerVMs.setActiveViewModel(ownerVMs.getChatViewModel(), true);	
						}
					}
				});
	    	}
    	}
    }
    
    private void InitFollowing(){
    	UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	// Only the current user's own profile gets the following entry; for anyone else the method
    	// returns without touching the view.
    	if(!(ownerVMs != null && getUserViewModel().equals(ServiceProvider.getInstance().getUserId()))){
    		return;
    	}
    	
    	final UserViewModel ownerVMsF = ownerVMs;
		View linearLayoutFollowing = getView().findViewById(R.id.followingAccountLayout);
		// The layout may lack this view, so it is checked for null before use.
		if(linearLayoutFollowing != null) {
			linearLayoutFollowing.setVisibility(View.VISIBLE);
			View followingAccountLayout = getView().findViewById(R.id.followingAccountLayout);
	    	followingAccountLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					// The following list comes from the account view model but is set as active on
					// this profile's user view model.
					ownerVMsF.setActiveViewModel(MainViewModel.getInstance().getAccountViewModel().getFollowingUsersViewModel(), true);	
				}
			});
		}
    }
    
    private void UpdateFollowing(){
    	UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
    	if(ownerVMs != null){
    	
		// The gossips count is written only when it is not null.
		if(ownerVMs.getAmountOfGossips()!=null){
			TextView gossipsAmountText = (TextView) getView().findViewById(R.id.gossipsAmountText);
			gossipsAmountText.setText(Integer.toString(ownerVMs.getAmountOfGossips()));
		}

    	TextView followersAmountTextView = (TextView) getView().findViewById(R.id.followersAmountText);
    	followersAmountTextView.setVisibility(View.VISIBLE);
    	followersAmountTextView.setText(Integer.toString(ownerVMs.getAmountOfFollowers()));
    	
    	// Unlike InitChat, this uses equals to detect the account's own profile; only then is the
    	// following count shown.
    	if(ownerVMs.equals(MainViewModel.getInstance().getAccountViewModel())){
	    	TextView followingAmountTextView = (TextView) getView().findViewById(R.id.followingAmountText);
	    	followingAmountTextView.setVisibility(View.VISIBLE);
	    	followingAmountTextView.setText(String.valueOf(MainViewModel.getInstance().getAccountViewModel().getAmountOfFollowing()));
    	}
    	}
    }
        
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	int layout;
    	layout = R.layout.fragment_userprofile_new_dialog;
        View view = inflater.inflate(layout, container, false);
        
        //Empty listener so that clicks do not pass through to the views below
        view.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
			}
		});
        return view;
    }
    	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Every event is ignored while the fragment UI is inactive.
		if(!isFragmentUIActive()){
			return;
		}
		
		// The checks below are separate ifs, not else branches, so one event can run more than one
		// refresh.
		if(evt.getSource() == MainViewModel.getInstance() &&
				evt.getPropertyName() == "activeViewModel"){
			UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
			handleViewModelOnForeground(userVM);
		}
		if(evt.getSource() instanceof UserViewModel && 
				evt.getPropertyName() == "activeViewModel") {
			HandleActiveViewModelChanged((ViewModelBase)evt.getOldValue(), (ViewModelBase)evt.getNewValue());

		}
		// An empty property name or "thumbnail" triggers a full reload of the counters,
		// description and chat icon.
		if(evt.getPropertyName() == "" || evt.getPropertyName().equals("thumbnail")) {
			LoadUserDetails();
		}
		if(evt.getPropertyName() == "amountOfFollowing" || evt.getPropertyName() == "amountOfFollowers"){
			UpdateFollowing();
		}
		if(evt.getPropertyName() == "amountOfGossips") {
			UpdateFollowing();
		}
		if(evt.getPropertyName() == "hasAwaitingMessage"){
			UpdateChatIcon();
		}
		if(evt.getPropertyName() == "userMessagesCount"){
			UpdateChatUnderText();
		}
	}
	
	private void UpdateChatIcon(){
		UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		// The red chat icon marks an awaiting message; otherwise the plain icon is shown.
		if(ownerVMs != null) {
			((ImageView)getView().findViewById(R.id.chatImage)).
			setImageResource(ownerVMs.getHasAwaitingMessage() ? R.drawable.matchup_count_chat_red : R.drawable.matchup_count_chat);
		}
	}
	
	private void UpdateChatUnderText(){
		UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		// Updates only the message count, without the init check that LoadUserDetails applies.
		if(ownerVMs != null) {
		    	TextView chatAmountTextView = (TextView)getView().findViewById(R.id.chatAmountText);
		    	Integer userMessagesCount = ownerVMs.getUserMessagesCount();
		    	if(userMessagesCount!=null)
		    		chatAmountTextView.setText(Integer.toString(userMessagesCount));
		}
	}

	
	@Override
	public void dispose() {	
		UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		if(ownerVMs != null) {
			// Cancels both init tasks of the user view model and then removes the listeners, but
			// only when the user view model resolves.
			ownerVMs.getInitBasicTask().cancel();
			ownerVMs.getInitUserTask().cancel();
	
			ownerVMs.removePropertyChangeListener(this);
			MainViewModel.getInstance().removePropertyChangeListener(this);
		}
	}

	@Override
	public void onTitleClick() {
		UserViewModel ownerVMs = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
		if(ownerVMs != null) {
			// A title click returns the user to the images view model; super.onTitleClick runs
			// only when the user view model resolves.
			ownerVMs.setActiveViewModel(ownerVMs.getImagesViewModel(), true);
			super.onTitleClick();
		}
	}
}
