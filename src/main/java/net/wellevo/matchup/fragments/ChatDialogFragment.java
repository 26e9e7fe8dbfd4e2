/*
 * A chat shown as a floating dialog that hands view building, text sending and user-id storage to
 * a ChatFragmentHelper. When a floating notification exists for this user, onStart places the
 * window near the top of the screen and sizes it from the main frame. Dismissing hides that
 * notification after a short delay. A sent message hides the keyboard and closes the dialog 1.5
 * seconds later.
 */
package net.wellevo.matchup.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.interfaces.IChatFragment;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationViewModel;

public class ChatDialogFragment extends DialogFragmentBase implements IChatFragment
{
	/**
	 * The helper receives this fragment as its IChatFragment and calls onMessageSent back through
	 * it. It also stores the user id.
	 */
	private ChatFragmentHelper _chatFragmentHelper = new ChatFragmentHelper(this);

	public ChatDialogFragment()
	{
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // getDialog is null when the fragment is embedded instead of shown as a dialog. Clearing
        // dim keeps the screen behind it at full brightness.
        if(getDialog() != null)
        	getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return _chatFragmentHelper.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_chatdialog);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();

    	if(getDialog() != null)
    	{
    		// Window placement is only adjusted when this user has a floating notification;
    		// otherwise the default dialog layout stays.
    		FloatingNotificationViewModel notificationViewModel = MainViewModel.getInstance().getFloatingNotificationsViewModel().getUserNotificationByUserId(getUserViewModel());
            	
    		if(notificationViewModel != null)
    		{
    			View floatingView = notificationViewModel.getView();
    	        View v = getActivity().getWindow().findViewById(R.id.main_frame);
    	        
    	        Resources resources = ContextProvider.getActivityContext().getResources();
    	        DisplayMetrics metrics = resources.getDisplayMetrics();
    	        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, metrics);

    	        // Example: a 1080x1920 main frame gives a 1026x768 window, which is 95% of the
    	        // width and 40% of the height.
    	        int dialogWidth = (int)(v.getWidth() * 0.95); 
    	        int dialogHeight = (int)(v.getHeight() * 0.4); 
    	        
    	        Rect r = new Rect();
    	        int[] floatingViewLocationArray = new int[2];
    	        floatingView.getLocationOnScreen(floatingViewLocationArray);
    	        
    	        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    	        params.width = dialogWidth;
    	        params.height = dialogHeight;
    	        // With TOP gravity, y is the distance from the top edge. 130dp at a density of 3
    	        // gives a 390px offset, and the window is centred horizontally.
    	        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    	        params.x = 0;
    	        params.y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, ContextProvider.getActivityContext().getResources().getDisplayMetrics());
    	        	
    	        getDialog().getWindow().setAttributes(params);
    	    }
    	}
    }

	public String getUserViewModel()
	{
		return _chatFragmentHelper.getUserViewModel();
	}
	public ChatDialogFragment setUserViewModel(String userViewModel)
	{
		_chatFragmentHelper.setUserViewModel(userViewModel);
		return this;
	}

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
		// Hiding the notification runs 250 ms after the dismiss call, later than super.onDismiss
		// below. It looks the notification up again at that time and does nothing if it is gone.
		ContextProvider.getActivityContext().runOnUiDelayed(new Runnable()
    	{
			@Override
			public void run()
			{
        		FloatingNotificationViewModel notificationViewModel = MainViewModel.getInstance().getFloatingNotificationsViewModel().getUserNotificationByUserId(getUserViewModel());
        		if (notificationViewModel != null)
        		{
		   			notificationViewModel.setFloatingPosition(FloatingNotificationViewModel.FloatingPosition.Hidden);
        		}
			}
    	}, 250);

        super.onDismiss(dialog);
    }

   	private void SendText()
   	{
   		_chatFragmentHelper.SendText();
   	}

   	private UserMessageRepresentationDTO CreateUserMessageRepresentationDTO(Object message)
   	{
   		return ChatFragmentHelper.CreateUserMessageRepresentationDTO(getUserViewModel(), message);
   	}

   	private void AddMessageWaitingToBeSent(UserMessageRepresentationDTO userMessage)
   	{
   		ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);
   	}

	/**
	 * Failures while hiding the keyboard, such as when no view has focus, are caught and only
	 * printed, so the delayed close below still runs.
	 */
	@Override
	public void onMessageSent()
	{
		try
		{
  	        InputMethodManager inputManager = (InputMethodManager) ContextProvider.getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(ContextProvider.getActivityContext().getWindow().getCurrentFocus().getWindowToken(), 0);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		ContextProvider.getActivityContext().runOnUiDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog closes 1500 ms after sending, leaving the sent message briefly
				// visible.
				ChatDialogFragment.this.dismissAllowingStateLoss();
			}
		}, 1500);
	}
}
