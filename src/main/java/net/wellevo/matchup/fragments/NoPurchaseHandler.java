/*
 * Shows an upgrade prompt inside a results list once the user has scrolled far enough without the
 * extra purchase. The constructor subscribes to the results view model for scroll events. Init
 * inflates the prompt into the root, wires its trial button to the upgrade prompt, applies the
 * first visibility and subscribes to the preferences view model for purchase changes. Every event
 * it handles leads to handlePurchaseStatusChanged, which recomputes visibility from the current
 * state.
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
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.PreferencesViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class NoPurchaseHandler implements PropertyChangeListener {
    private final ResultsViewModelBase viewModel;
    private View view = null;

    public NoPurchaseHandler(ResultsViewModelBase viewModel)
    {
        this.viewModel = viewModel;
        viewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel));
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("scrollIndex") ||
                event.getPropertyName().equals("visibleItemCount")) {
            handlePurchaseStatusChanged();
        }

        if (event.getPropertyName() == "isMatchupExtraAvailable") {
            handlePurchaseStatusChanged();
        }
    }

    /**
     * The prompt is visible only when the extra is not available, the scroll index is above 85 and
     * the extra check passes. For example, index 86 without the purchase shows it, index 85 hides
     * it, and once the extra is available it stays hidden. Nothing happens before Init sets view.
     */
    protected void handlePurchaseStatusChanged() {
        if (view != null) {
            PreferencesViewModel preferencesViewModel = MainViewModel.getInstance().getPreferencesViewModel();
            view.setVisibility(
                    (!preferencesViewModel.getIsMatchupExtraAvailable() &&
                            viewModel.getScrollIndex() > 85 &&
                            evaluateExtraFunc()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hook for subclasses; the default adds no condition.
     */
    protected boolean evaluateExtraFunc()
    {
        return true;
    }

    public void Init(int listResourceId, View root) {
        // The layout is attached to root, so the prompt view is then found under root.
        LayoutInflater.from(ContextProvider.getActivityContext()).inflate(listResourceId, (ViewGroup) root, true);
        final View v = root.findViewById(R.id.accountNoPurchaseMessage);
        v.findViewById(R.id.trial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppPurchaseDialogFragment.promptForUpgrade();
            }
        });

        view = v;
        // Applies the current state right away instead of waiting for the first event.
        handlePurchaseStatusChanged();

        registerToPropertyChanged();
    }

    /**
     * Subscribes to the preferences view model so that "isMatchupExtraAvailable" changes reach
     * propertyChange.
     */
    protected void registerToPropertyChanged()
    {
        PreferencesViewModel preferencesViewModel = MainViewModel.getInstance().getPreferencesViewModel();
        preferencesViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, preferencesViewModel));
    }
}
