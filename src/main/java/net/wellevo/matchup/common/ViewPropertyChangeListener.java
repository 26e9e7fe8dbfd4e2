/*
 * Abstract `PropertyChangeListener` that carries a view and a view model for subclasses to use
 * when reacting to changes. The setters return this, so the listener can be configured in one
 * chained expression.
 */
package net.wellevo.matchup.common;

import android.view.View;

import java.beans.PropertyChangeListener;

public abstract class ViewPropertyChangeListener<VM> implements PropertyChangeListener {
    private View _view;
    private VM _viewModel;

    public View getView() {
        return _view;
    }

    public ViewPropertyChangeListener<VM> setView(View _view) {
        this._view = _view;
        return this;
    }

    public VM getViewModel() {
        return _viewModel;
    }

    public ViewPropertyChangeListener<VM> setViewModel(VM viewModel) {
        this._viewModel = viewModel;

        return this;
    }
}
