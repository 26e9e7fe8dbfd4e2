/*
 * Base for fragments that show interaction results in an InteractionView. Subclasses supply the
 * results view model. init binds and initializes the view before the base init runs. Clicking the
 * title scrolls back to the top and refreshes the results.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.common.InteractionView;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.InteractionResultsViewModelBase;

public abstract class InteractionsFragmentBase extends FragmentBase
{
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
        // The layout is wrapped in an InteractionView rather than inflated directly, so init can
        // cast the view to that type.
        final InteractionView view = new InteractionView(this.getActivity(), R.layout.fragment_interactionslayout);
        return view;
	}

	@Override
	public void init(final View view)
	{
		((InteractionView)view).setViewModel(this.getInteractionResultsViewModel());
		((InteractionView)view).Init();
		
		super.init(view);
	}
	
	public abstract InteractionResultsViewModelBase getInteractionResultsViewModel();
	@Override
	public void onTitleClick() 
	{
        // The scroll position is reset to index 0 before Refresh is called.
        getInteractionResultsViewModel().setScrollIndex(0, true);
        getInteractionResultsViewModel().Refresh();
	}
}
