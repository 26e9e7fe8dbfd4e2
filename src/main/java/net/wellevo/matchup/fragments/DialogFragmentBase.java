/*
 * Base for the app's dialog fragments: it removes the dialog window's title, makes its background
 * transparent with 0.7 dimming, and records itself as the activity's current dialog so that show()
 * skips a dialog whose tag matches the one already open. When the view is destroyed it walks the
 * view tree, calling dispose() on each IDisposable view before its own dispose(). An optional back
 * operation, set before the view is created, decides what the Back key does. onDismiss empties the
 * current-dialog slot that show() filled.
 */
package net.wellevo.matchup.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.FalseFuncOperation;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.TrueFuncOperation;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class DialogFragmentBase extends DialogFragment implements IDisposable
{

	public DialogFragmentBase()
	{
		super();
	}

	/**
	 * Depth-first walk; a null view matches neither instanceof check, so nothing happens.
	 */
	public static void DisposeView(View view)
	{
		if (view instanceof IDisposable)
			((IDisposable) view).dispose();

		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				DisposeView(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public boolean isFragmentUIActive()
	{
		return isAdded() && !isDetached() && !isRemoving() && getView() != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// requestFeature must run before the dialog gets its content, which is added after
		// onCreateView returns, so it is called here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setDimAmount(0.7f);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView()
	{
		// Child views are disposed before this fragment's own dispose() while the view tree still
		// exists.
		DisposeView(this.getView());

		dispose();

		super.onDestroyView();
	}

	/**
	 * Null means onViewCreated installs no key listener, so Back keeps the dialog's default
	 * handling.
	 */
	private Func<Boolean> backOperation = null;

	public Func<Boolean> getBackOperation()
	{
		return backOperation;
	}

	public DialogFragmentBase setBackOperation(Func<Boolean> backOperation)
	{
		this.backOperation = backOperation;
		return this;
	}
	
	/**
	 * The two sentinels are matched by reference in onKey, so a separate FalseFuncOperation or
	 * TrueFuncOperation instance counts as a custom operation and dismisses the dialog.
	 */
	public static Func<Boolean> ALLOWED_BACK_OPERATION = new FalseFuncOperation();
	public static Func<Boolean> NOT_ALLOWED_BACK_OPERATION = new TrueFuncOperation();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		final Func<Boolean> backOperation = getBackOperation();
		if (backOperation != null)
		{

			// The root view needs focus for its key listener to receive Back.
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK)
					{
						
						// Only a custom operation dismisses here, and it does so before get()
						// runs; get()'s result then decides whether the key event is consumed.
						if (backOperation != NOT_ALLOWED_BACK_OPERATION && backOperation != ALLOWED_BACK_OPERATION)
							dismissAllowingStateLoss();

						// NOT_ALLOWED sends the whole task to the background instead of closing
						// the dialog.
						if (backOperation == NOT_ALLOWED_BACK_OPERATION)
							ContextProvider.getActivityContext().moveTaskToBack(true);						
							
						return backOperation.get();
					}
					return false;
				}
			});
		}

	}
	
	public int show(FragmentTransaction ft, String tag)
	{
		// Stays 0 when nothing is committed; otherwise it holds the id returned by
		// commitAllowingStateLoss.
		int res = 0;
		final ActivityBase myOwner = ContextProvider.getActivityContext();
		
		if (myOwner != null && !myOwner.isFinishing())
		{			
			Object currentDialog = myOwner.getCurrentDialog();
			
			// Tags are compared with != here, so only the identical String object counts as the
			// same tag.
			if (!(currentDialog instanceof DialogFragmentBase) || (((DialogFragmentBase)currentDialog).getTag() != tag))
			{
				// Registered before the commit, so a second show() with the same tag is skipped
				// even before this fragment attaches.
				myOwner.setCurrentDialog(this);
				
				ft.add(this, tag);
				res = ft.commitAllowingStateLoss();
			}
		}
		
		return res;
	}
	
	public void show(FragmentManager o, String tag)
	{
		final ActivityBase myOwner = ContextProvider.getActivityContext();
		
		if (myOwner != null && !myOwner.isFinishing())
		{			
			Object currentDialog = myOwner.getCurrentDialog();
			
			// A null tag never matches, so dialogs shown without a tag always open.
			if (!(currentDialog instanceof DialogFragmentBase) || tag == null || !tag.equals(((DialogFragmentBase)currentDialog).getTag()))
			{
				myOwner.setCurrentDialog(this);
				
				FragmentTransaction ft = o.beginTransaction();
				ft.add(this, tag);
				ft.commitAllowingStateLoss();
			}
		}
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Cleared only while this fragment is still the current one, so a dialog shown later keeps
		// its slot.
		if (ContextProvider.getActivityContext().getCurrentDialog() == this)
			ContextProvider.getActivityContext().setCurrentDialog(null);
		
		super.onDismiss(dialog);
	}

	@Override
	public void dispose()
	{
	}

}
