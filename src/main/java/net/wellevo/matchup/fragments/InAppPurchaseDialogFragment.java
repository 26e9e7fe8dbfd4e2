/*
 * Subscription upsell dialog. promptForUpgrade returns true when the extra tier is already
 * available; otherwise it shows this dialog and returns false. The dialog cannot be cancelled for
 * its first 3000 ms. Prices are fetched in a background task and written to the two checkboxes on
 * the UI thread. Choosing either plan starts the matching billing flow and dismisses the dialog.
 * The trial button and a tap anywhere on the root view both act as the monthly plan. onDismiss
 * reports "accepted" or "dismissed" to analytics depending on wasAccepted.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.ViewEnablerHelper;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class InAppPurchaseDialogFragment extends DialogFragmentBase
{
	/**
	 * Callers should continue only on true. A false result means the upsell dialog has just been
	 * shown instead.
	 */
	public static boolean promptForUpgrade()
	{
		if (MainViewModel.getInstance().getPreferencesViewModel().getIsMatchupExtraAvailable())
			return true;

		new InAppPurchaseDialogFragment().show(ContextProvider.getActivityContext().getSupportFragmentManager(), InAppPurchaseDialogFragment.class.toString());
		return false;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) 
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Back-press and outside taps are blocked at first. The delayed runnable re-enables both
		// after 3000 ms.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
			@Override
			public void run() 
			{
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
			}}, 3000);		

		dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;

		return dialog;
	}
	
	/**
	 * This flag is set only by the two subscription clicks and is read in onDismiss.
	 */
	private boolean wasAccepted;
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		AnalyticsAgent.getInstance().sendEvent("Request in app purchase");
		
		// The checkboxes themselves are made unclickable, so taps are handled by the surrounding
		// subscription layouts.
		ViewEnablerHelper.setViewGroupClickable(view.findViewById(R.id.checkboxes_layout), false);
		
		final Button trial_button = (Button)view.findViewById(R.id.trial_button);
		
		// threeMonthsCheckBox is bound to the yearly checkbox and is given the yearly price.
		final CheckBox threeMonthsCheckBox = (CheckBox)view.findViewById(R.id.checkbox_subscription_yearly);
		final CheckBox oneMonthCheckbox = (CheckBox)view.findViewById(R.id.checkbox_subscription_one_month);
		final View oneMonthSubscriptionLayout = view.findViewById(R.id.one_month_subscription_layout);
		final View threeMonthsSubscriptionLayout = view.findViewById(R.id.yearly_subscription_layout);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {

				// Both price lookups run off the UI thread. The results are applied through
				// runOnUi, because views can only be changed on the UI thread.
				final String _oneMonthSubscriptionPrice = ServiceProvider.getInstance().getBillingService().getOneMonthSubscriptionPrice();
				final String _threeMonthSubscriptionPrice = ServiceProvider.getInstance().getBillingService().getYearlySubscriptionPrice();
				
				ContextProvider.getActivityContext().runOnUi(new Runnable() {
					
					@Override
					public void run() {
						
						threeMonthsCheckBox.setText(_threeMonthSubscriptionPrice);
						oneMonthCheckbox.setText(_oneMonthSubscriptionPrice);
					}
				});
				return null;
			}
		};
		// On the serial executor, this task runs after any tasks already queued there.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		
		threeMonthsSubscriptionLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {

				// wasAccepted is set before the dismissal, so onDismiss logs the purchase as
				// accepted.
				oneMonthCheckbox.setChecked(false);
				wasAccepted = true;
				ServiceProvider.getInstance().getBillingService().subscribeYearlySubscriptionVersion7();
				InAppPurchaseDialogFragment.this.dismissAllowingStateLoss();
			}
		});
		
		oneMonthSubscriptionLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {

				threeMonthsCheckBox.setChecked(false);
				wasAccepted = true;
				ServiceProvider.getInstance().getBillingService().subscribeMonthlySubscriptionVersion7();
				InAppPurchaseDialogFragment.this.dismissAllowingStateLoss();

			}
		});
		
		trial_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The trial button reuses the monthly layout's click, including its billing call
				// and dismissal.
				oneMonthSubscriptionLayout.performClick();
			}
		});
		
		// A tap anywhere on the dialog's root view also starts the monthly subscription.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				oneMonthSubscriptionLayout.performClick();
			}
		});
	}
	
	@Override
	public void onDismiss(final DialogInterface dialog) {
		
		// The event is chosen by whether a plan was clicked. Any other way of closing the dialog
		// is logged as dismissed.
		if (wasAccepted)
		{
			AnalyticsAgent.getInstance().sendEvent("In app purchase accepted");
		}
		else
		{
			AnalyticsAgent.getInstance().sendEvent("In app purchase dismissed");
		}
		
		super.onDismiss(dialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.dialog_app_purchase, container, false);
		return view;
	}	
}
