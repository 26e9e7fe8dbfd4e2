/*
 * Full-screen dialog for creating or editing the user's profile, inflated over a semi-transparent
 * themed background. On creation it sends analytics events chosen by whether the user id is
 * "NON_REGISTERED". Once the view exists it restarts the account init task and, on success, copies
 * birthdate, nickname and description from the account view model into the edit-profile view
 * model. EditProfileHelper attaches its logic to the view on each resume and is notified on
 * dismiss.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import net.wellevo.matchup.activities.helpers.EditProfileHelper;
import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.models.AccountDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class EditProfileFragment extends DialogFragmentBase {

	private EditProfileHelper _helper = new EditProfileHelper();	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The base call sets up the window (no title, dimming); its return value is dropped
		// because this class inflates its own layout.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Replaces the transparent background the base call just set.
		this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.matchuptheme_color_semi_transparent)));
		
		// A "NON_REGISTERED" id sends the account-completed and profile-started pair; any other id
		// sends the update event.
		if (ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED"))
		{
			AnalyticsAgent.getInstance().sendEvent("Create Account Completed");
			AnalyticsAgent.getInstance().sendEvent("Create Profile Started");
		}
		else
		{
			AnalyticsAgent.getInstance().sendEvent("Update Profile Started");
		}
		
		View v = inflater.inflate(R.layout.fragment_editprofile, container, false);
	
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;
		return dialog;
	}

	@Override 
    public void onStart() 
    { 
        super.onStart(); 
        // The layout is set after super.onStart, which shows the dialog; the null check covers the
        // case where the fragment has no dialog.
        if(getDialog()!=null) 
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
    } 

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		
		super.onViewCreated(view, savedInstanceState);
				
				
							AsyncCallback<AccountDTO> initAccountTaskCallback = new AsyncCallback<AccountDTO>()
							{
								@Override
								public void onSuccess(Object context, AccountDTO obj)
								{
									// The loaded account values seed the edit view model, so the
									// form starts from the current data.
									MainViewModel.getInstance().getEditProfileViewModel().setBirthdate(MainViewModel.getInstance().getAccountViewModel().Birthdate);
									
									MainViewModel.getInstance().getEditProfileViewModel().setNickname(MainViewModel.getInstance().getAccountViewModel().getNickname());
									
									MainViewModel.getInstance().getEditProfileViewModel().setDescription(MainViewModel.getInstance().getAccountViewModel().getDescription());
									
									// The callback removes itself, so the copy happens once and
									// the callback does not stay on the shared task.
									MainViewModel.getInstance().getAccountViewModel().getInitAccountTask().removeCallback(this);
									
									super.onSuccess(context, obj);
								}
							};
							
							// The task's state is reset before InitAccount is called again and the
							// callback is attached.
							MainViewModel.getInstance().getAccountViewModel().getInitAccountTask().getTaskState().reset();				
							MainViewModel.getInstance().getAccountViewModel().InitAccount().addCallback(initAccountTaskCallback);
			
						
		
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{		
		// The helper runs before super.onDismiss clears the activity's current dialog.
		_helper.onDismiss();

		super.onDismiss(dialog);
	}

	@Override
	public void onResume()
	{
		// AttachLogic runs on every resume, before super.onResume.
		_helper.AttachLogic(this.getView());
		super.onResume();
	}	
	
		
	
	
}
