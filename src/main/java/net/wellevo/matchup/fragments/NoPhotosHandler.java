/*
 * Shows or hides a "no photos" message that is inflated into a given root layout, and a tap on its
 * image starts an upload. Init inflates the layout, keeps the message view, applies its first
 * visibility and subscribes to MainViewModel and to the current AccountViewModel. The visibility
 * is worked out again whenever the public image count changes. When the account view model is
 * replaced, the handler subscribes to the new one. Subclasses can add a condition through
 * evaluateExtraFunc.
 */
package net.wellevo.matchup.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class NoPhotosHandler implements PropertyChangeListener {
    private View view = null;

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName() == "amountOfPublicImages") {
            HandleAmountOfImagesChanged();
        } else if (event.getPropertyName().equals("accountViewModel")) {
            registerToPropertyChanged();
        }
    }

    /**
     * The message is visible only when the account init task is initialized, the public image
     * count equals 0 and the extra check passes. For example, an initialized account with 0 images
     * shows it, 3 images hide it, and a null count hides it. Before Init, view is null and nothing
     * changes.
     */
    protected void HandleAmountOfImagesChanged() {
        if (view != null) {
            AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
            view.setVisibility(
                    (accountViewModel.getInitAccountTask().getTaskState().getIsInitialized() &&
                            Integer.valueOf(0).equals(accountViewModel.getAmountOfPublicImages()) && evaluateExtraFunc()) ? View.VISIBLE : View.GONE);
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
        // Inflating with attach set to true adds the layout to root, which is why the message view
        // is then looked up from root.
        LayoutInflater.from(ContextProvider.getActivityContext()).inflate(listResourceId, (ViewGroup) root, true);
        final View v = root.findViewById(R.id.accountNoPhotosMessage);

        v
                .findViewById(R.id.accountNoPhotosImageView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UploadImageHandler.UploadImage(true);
                    }
                });

        view = v;
        // Applies the current state right away instead of waiting for the first event.
        HandleAmountOfImagesChanged();

        MainViewModel.getInstance().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance()));
        registerToPropertyChanged();
    }

    protected void registerToPropertyChanged() {
        AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
        // An account with the "NON_REGISTERED" user id gets no subscription, so no image count
        // events arrive from it until the account view model changes.
        if (!accountViewModel.getUserId().equals("NON_REGISTERED")) {
            accountViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, accountViewModel));
        }
    }
}
