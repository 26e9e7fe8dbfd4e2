/*
 * Base for the app's content fragments: it initialises each created view once through init(),
 * disposes IDisposable views when the view is destroyed, and clears the support library's private
 * child fragment manager on detach. The first view created by any subclass in the process is
 * initialised after a 350 ms delay, with an optional bottom slide-in; later views are initialised
 * at once with a fade-in. onVisible initialises a view that has not been initialised yet.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import net.wellevo.matchup.helpers.AnimationHelper;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class FragmentBase extends Fragment implements IDisposable {

	/**
	 * Static, so it is shared by every FragmentBase instance; only the delayed runnable clears it.
	 */
	private static boolean mIsFirstTime = true;
	protected boolean mInitialised;
	protected boolean mVisible;
	/**
	 * Read only for the first, delayed init; it stays false unless a subclass sets it.
	 */
	protected boolean mAnimate = false;

	public static void DisposeView(View view) {
		if (view instanceof IDisposable)
			((IDisposable) view).dispose();

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				DisposeView(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Override
	public void onDestroyView() {
		DisposeView(this.getView());

		dispose();

		// Cleared so the next view created for this fragment is initialised again.
		this.mInitialised = false;

		super.onDestroyView();
	}

	@Override
	public void onDetach() {

		super.onDetach();

		// reset the support fragment's private child fragment manager after detaching
		try {
			// The field is found by reflection; if it is missing or inaccessible, the detach fails
			// with a RuntimeException.
			Field mChildFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
			mChildFragmentManagerField.setAccessible(true);
			mChildFragmentManagerField.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty View keeps getView non-null, so onViewCreated and init still run for subclasses
		// that inflate no layout.
		return new View(getActivity());
	}

	public boolean isFragmentUIActive() {
		return isAdded() && !isDetached() && !isRemoving() && getView() != null;
	}

	@Override
	public void dispose() {

	}

	public void onTitleClick() {

	}

	@Override
	public void onViewCreated(final View view,Bundle savedInstanceState) {
		// init() sets mInitialised and onDestroyView clears it, so each new view is initialised once here.
		if (!this.mInitialised) {
			if (FragmentBase.mIsFirstTime)
			{
				ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {

					@Override
					public void run() {

						// The fragment may have lost its activity during the delay; in that case
						// the flag is not cleared and init does not run.
						if (getActivity() != null) {
							FragmentBase.mIsFirstTime = false;

							init(view);

							if (mAnimate)
								AnimationHelper.inFromBottomAnimation(view);

						}
					}
				}, 350);
			}
			else
			{
				
		            init(view);
		            AnimationHelper.AnimateFadeIn(view);
							
			}
		}
	}

	public void onVisible() {
		mVisible = true;

		View view = getView();

		if (!mInitialised && view != null)
		{
	            init(view);
	            AnimationHelper.AnimateFadeIn(view);
					
		}

	}

	public void onHidden() {
		mVisible = false;
	}

	/**
	 * Overrides must call super.init(view); otherwise mInitialised stays false and onVisible
	 * initialises the view again.
	 */
	public void init(View view) {
		mInitialised = true;
	}

}
