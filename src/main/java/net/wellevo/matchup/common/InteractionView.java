/*
 * Shows a titled grid of interaction results. Init asks the view model to configure itself for the
 * grid, then copies the title and adapter it returns.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.viewmodels.InteractionMetaData;
import net.wellevo.matchup.viewmodels.InteractionResultsViewModelBase;

public class InteractionView extends BindableViewBase<InteractionResultsViewModelBase> {
    public InteractionView(final Context context, final int layoutResourceId) {
        super(context, layoutResourceId);
    }

    @Override
    protected FrameLayout.LayoutParams getItemLayoutParams() { return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT); }

    /**
     * Nothing is bound, because the content comes from the adapter set in Init.
     */
    @Override
    public void Bind() { }

    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    public boolean isInitialized() {
        // Always reports uninitialized, so the base class treats this view as needing Init.
        return false;
    }

    @Override
    public void Init() {
        final TextView title_view = (TextView) findViewById(R.id.title_view);
        final AmazingGridView view = (AmazingGridView) findViewById(R.id.singleExpandableListView);
        // The grid is passed to the view model, which returns the title and adapter for this
        // context.
        InteractionMetaData interactionMetaData = getViewModel().setInteractionMetaDataForContext(view);
        // The title view is optional in the layout; the grid is not, so its adapter is set without
        // a check.
        if(title_view != null) {
            title_view.setText(interactionMetaData.getTitle());
        }
        view.setAdapter(interactionMetaData.getAdapter());
        super.Init();
    }
}
