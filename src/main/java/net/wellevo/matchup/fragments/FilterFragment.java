/*
 * Shows a filter view model's results in a pull-to-refresh grid with a left-side scrollbar panel
 * that is hidden for a "NON_REGISTERED" account. init wires the adapter, item sizing and the
 * no-photos and no-purchase handlers, then registers for account property changes. propertyChange
 * re-evaluates the scrollbar panel when the "accountViewModel" property changes. Tapping the title
 * scrolls to the top and refreshes.
 */
package net.wellevo.matchup.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.adapters.UserFilterImageAdapter;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.helpers.GridViewHelper;
import net.wellevo.matchup.viewmodels.FilterViewModelBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class FilterFragment extends FragmentBase implements PropertyChangeListener {
	
	public FilterFragment() {
				
		super();
	}
	
	private FilterViewModelBase _filter;
	public FilterViewModelBase getFilter(){
		return _filter;
	}
		public FilterFragment setFilter(FilterViewModelBase v){
		_filter = v;
		return this;		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_filter, container, false);		
		
		return v;
	}	
	
	@Override
	public void init(final View view) {	
				
		PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.filterGridView);
		
		AmazingGridView gv = (AmazingGridView)gridview.getRefreshableView();
		
		// Runs before the adapter is set, so the panel matches the current account from the start.
		updateScrollerVisibility(view);
			
		UserFilterImageAdapter imageAdapter = new UserFilterImageAdapter(getActivity(), gridview, _filter);
		
		GridViewHelper.adaptItemSize(gridview, 150);
		
		gv.setLoadingView(view.findViewById(R.id.loading_view));		
		
		gridview.setAdapter(imageAdapter);
		
	    gv.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
	    
	    // The handlers need a filter; with a null filter the grid is still built but no popups are
	    // installed.
	    if (_filter != null)
	    {
			new NoPhotosHandlerWithExtraVerification(_filter)
            .setExtraVerification(new Func<Boolean>()
                    {
                		@Override
                		public Boolean get() {
                			// Passes when the scroll index is past 30 minus (visible items - 3),
                			// or when there are 30 results or fewer; for example, with 12 visible
                			// items the threshold is 21, so index 22 passes, and 25 results pass
                			// at any index.
                			return _filter.getScrollIndex() > 30 - (_filter.getVisibleItemCount() - 3) 
                					|| _filter.getResults().size() <= 30;
                        }
                  })
            .Init(R.layout.account_nophotos_layout_nearby, view);
			
			new NoPurchaseHandler(_filter).Init(R.layout.account_nopurchase_layout, view);
	    }
		
		// Registered through a WeakPropertyChangeListener wrapper around this fragment rather than
		// directly.
		MainViewModel.getInstance().getAccountViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this , MainViewModel.getInstance().getAccountViewModel()));
		
		super.init(view);
		
	}
	
	private void updateScrollerVisibility(View rootView)
	{
		// Null-safe because propertyChange can fire when the fragment has no view.
		if (rootView != null)
		{
			PullToRefreshGridView gridview = (PullToRefreshGridView)rootView.findViewById(R.id.filterGridView);
			AmazingGridView gv = (AmazingGridView)gridview.getRefreshableView();			
			// INVISIBLE keeps the panel's space in the layout, unlike GONE.
			gv.getScrollBarPanel().setVisibility(MainViewModel.getInstance().getAccountViewModel().getUserId().equals("NON_REGISTERED") ? View.INVISIBLE : View.VISIBLE );
		}
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		View view = this.getView();
		
		if (view != null)
		{
		
			PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.filterGridView);
			
			GridViewHelper.adaptItemSize(gridview, 150);
			
			super.onConfigurationChanged(newConfig);
			
		}
	}
	
	@Override
	public void onTitleClick()
	{
		// Scrolls to index 0, then reloads the filter.
		_filter.setScrollIndex(0, true);
		_filter.Refresh();
	}
	


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{		
		super.onActivityCreated(savedInstanceState);		
	}	
	
		
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Other property names are ignored.
		if (evt.getPropertyName().equals("accountViewModel"))
			this.updateScrollerVisibility(this.getView());
		
	}
	
	
}
