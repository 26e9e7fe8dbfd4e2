/*
 * Extends the no-photos handler with a results view model. It subscribes to that view model in the
 * constructor and works out the visibility again on scroll and visible-item changes. It reloads
 * the results when the public image count goes from 0 to a positive number. An optional
 * caller-supplied Func adds a further visibility condition.
 */
package net.wellevo.matchup.fragments;

import java.beans.PropertyChangeEvent;

import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class NoPhotosHandlerWithExtraVerification extends NoPhotosHandler {
    private final ResultsViewModelBase viewModel;
    private Func<Boolean> func;

    public NoPhotosHandlerWithExtraVerification(ResultsViewModelBase viewmodel) {

        this.viewModel = viewmodel;
        viewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel));
    }

    /**
     * Returns this so the call can be chained after the constructor; the return type is the base
     * class.
     */
    public NoPhotosHandler setExtraVerification(Func<Boolean> func) {
        this.func = func;
        return this;
    }

    @Override
    protected boolean evaluateExtraFunc() {
        // A null func adds no condition, and a func that returns null or false hides the message.
        return func == null ? true : Boolean.TRUE.equals(func.get());
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("scrollIndex") ||
            event.getPropertyName().equals("visibleItemCount")) {
            HandleAmountOfImagesChanged();
        }

        // The first public image was added, so the results are loaded again.
        if (event.getPropertyName() == "amountOfPublicImages" &&
                event.getOldValue() != null && event.getNewValue() != null &&
                ((Integer)event.getOldValue()) == 0 &&
                ((Integer)event.getNewValue()) > 0) {
            // The init task state is reset first so that Init runs the load again. For example, a
            // count going from 0 to 2 reloads, but a count going from 1 to 2 does not.
            viewModel.getInitTask().getTaskState().reset();
            viewModel.Init();
        } else if (event.getPropertyName().equals("accountViewModel")) {
            registerToPropertyChanged();
        }

        // The base class still handles its own events, including the visibility update for
        // "amountOfPublicImages".
        super.propertyChange(event);
    }
}
