/*
 * Builds two untitled dialogs on the current activity context. The report dialog fills a spinner
 * with fixed localized reasons; on OK it passes the chosen reason, the typed text and the caller's
 * ids to SettingsCommandHandler.SendReport. The feedback dialog requires a subject and content
 * before SendFeedback posts them, with authorization, to the feedback endpoint. A failed check
 * shows an alert and keeps the dialog open, and Cancel closes it without sending.
 */
package net.wellevo.matchup.utils;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import net.wellevo.matchup.activities.MatchupDialog;
import net.wellevo.matchup.commands.SettingsCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.data.FeedbackRequest;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class ReportUtils
{	
	public static void showReportDialog(final String _userViewModel,final String imageId,final String extra)
	{
		final Dialog myDialog = new MatchupDialog(ContextProvider.getActivityContext());
		// Window features must be requested before setContentView, or the platform throws.
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.matchup_report);    	
		myDialog.setTitle(null);		
		
		Spinner subjectSpinner = (Spinner)myDialog.findViewById(R.id.subject);
		
		// The order of these resource ids is the order shown in the spinner, and the selected
		// position indexes back into the adapter built from them.
		int[] reasons = {
				R.string.abusive_user,R.string.impersonation,R.string.offensive_profile,R.string.spam,
				R.string.under_age,R.string.other
		};
    	
    	ArrayList<CharSequence> reasonsStrings = new ArrayList<CharSequence>();
    	for(int i : reasons)
    		reasonsStrings.add(ContextProvider.getApplicationContext().getResources().getString(i));
    	
    	final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(myDialog.getContext(), android.R.layout.simple_spinner_item, reasonsStrings);
	   	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   	subjectSpinner.setAdapter(adapter);
		
		Button cancelButton = (Button) myDialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				myDialog.cancel();
			}
		});		
		
		Button okButton = (Button) myDialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The reason is read from the adapter at the spinner's selected position, so it is
				// the localized text rather than a resource id.
				String subject = adapter.getItem(((Spinner)myDialog.findViewById(R.id.subject)).getSelectedItemPosition()).toString();
				String content = ((EditText)myDialog.findViewById(R.id.content)).getText().toString();
				// An empty reason raises an alert and leaves the dialog open; only a non-empty one
				// is sent and closes the dialog.
				if(subject == null || subject.equals(""))
				{
					MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getActivityContext().getString(R.string.please_fill_a_reason), Style.ALERT).show();					
				}
				else
				{
					SettingsCommandHandler.SendReport(_userViewModel,imageId, subject, content,extra);
					myDialog.dismiss();				
				}
			}
		});
		
		
		myDialog.show();
	}
	
	public static void showFeedback()
	{		
		final Dialog myDialog = new MatchupDialog(ContextProvider.getActivityContext());
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.matchup_feedback);    	
		myDialog.setTitle(null);
		
		
		Button cancelButton = (Button) myDialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				myDialog.cancel();
			}
		});
		
		Button okButton = (Button) myDialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String subject = ((EditText)myDialog.findViewById(R.id.subject)).getText().toString();
				String content = ((EditText)myDialog.findViewById(R.id.content)).getText().toString();
				// The subject is checked before the content, so when both are empty only the
				// subject alert appears.
				if(subject == null || subject.equals(""))
				{
					MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Please fill a subject", Style.ALERT).show();					
				}
				else if(content == null || content.equals(""))
				{
					MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Please fill the feedback content", Style.ALERT).show();					
				}
				else
				{
					SendFeedback(subject,content);
					myDialog.dismiss();				
				}
			}
		});
		
		
		myDialog.show();
	}
	
	/**
	 * Fires the request and returns without waiting for a result; success adds nothing beyond the
	 * base callback.
	 */
	public static void SendFeedback(String subject, String content)
	{
		FeedbackRequest request = new FeedbackRequest();
		request.Subject = subject;
		request.Content = content;
		
		new HttpResultTask<Void>()
		.setHasAuthorization(true)
		.setContent(request)
		.setUrl("api/Report/Feedback")
		.addCallback(new AsyncCallback<Void>()
		{
			@Override
			public void onSuccess(Object context, Void result)
			{
				super.onSuccess(context, result);
			}
			
			@Override
			public void onError(Object context, Exception exception)
			{
				// Only ResponseException failures produce an alert; any other exception is ignored
				// silently.
				if (exception instanceof ResponseException)
				{
					MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Send feedback failed. Please try again.", Style.ALERT).show();
				}
			}
		}).execute();
	}
}
