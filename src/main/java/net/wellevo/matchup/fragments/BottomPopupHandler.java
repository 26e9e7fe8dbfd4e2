/*
 * Shows or hides a message view according to a view model's state. Init inflates the layout into
 * root, finds the bottomRefreshMessage view and sets its visibility once, then listens for
 * property changes. Each event that passes checkCondition runs evaluateExtraFunc again to make the
 * view visible or gone. Subclasses supply both checks and onInitialized.
 */
package net.wellevo.matchup.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public abstract class BottomPopupHandler implements PropertyChangeListener {
    protected View view;
    protected ViewModelBase viewModel;

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (checkCondition(event)) {
            HandleChanged();
        }
    }

    protected void HandleChanged() {
        // view is null when the inflated layout has no bottomRefreshMessage; visibility updates
        // are then skipped.
        if (view != null) {
            view.setVisibility(evaluateExtraFunc() ? View.VISIBLE : View.GONE);
        }
    }

    public void Init(int layout, View root, ViewModelBase viewModel) {
        // With attachToRoot true, inflate returns root itself, so v and the findViewById search
        // cover the whole root.
        View v = LayoutInflater.from(ContextProvider.getActivityContext()).inflate(layout, (ViewGroup) root, true);
        view = v.findViewById(R.id.bottomRefreshMessage);
        this.viewModel = viewModel;
        // Visibility is set before listening starts, so the view matches the current state without
        // waiting for an event.
        HandleChanged();
        viewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel));
        onInitialized(v);
    }

    protected abstract boolean checkCondition(PropertyChangeEvent event);

    protected abstract boolean evaluateExtraFunc();

    protected abstract void onInitialized(View v);
}
