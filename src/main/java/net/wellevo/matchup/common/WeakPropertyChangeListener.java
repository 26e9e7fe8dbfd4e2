/*
 * Keeps a view model from holding its listener alive. The view model holds this wrapper strongly,
 * and the wrapper holds the real listener weakly. Clean-up happens only when the source fires an
 * event after the listener is collected. Until then, the wrapper stays registered and costs one
 * call per event.
 */
package net.wellevo.matchup.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import net.wellevo.matchup.viewmodels.ViewModelBase;

/**
 * Registered on a view model in place of a view or screen, so the view model does not keep it
 * alive. Events are passed on while the listener lives; the first event after it is gone removes
 * this wrapper from the source. Serves the view models of the app and of the translate tool.
 */
public class WeakPropertyChangeListener implements PropertyChangeListener {
    /**
     * Weak, so the garbage collector may reclaim the listener even while this wrapper is still
     * registered.
     */
    private final WeakReference<PropertyChangeListener> listenerRef;
    /**
     * Typed as Object so one field can hold either ViewModelBase type. The public constructors
     * limit it to those two.
     */
    private final Object source;

    public WeakPropertyChangeListener(PropertyChangeListener listener, ViewModelBase source) {
        // The cast makes the call pick the private constructor; without it, the call would resolve
        // to this same constructor again.
        this(listener, (Object) source);
    }

    public WeakPropertyChangeListener(PropertyChangeListener listener,
                                      net.wellevo.matchup.translate.viewmodels.ViewModelBase source) {
        this(listener, (Object) source);
    }

    private WeakPropertyChangeListener(PropertyChangeListener listener, Object source) {
        this.listenerRef = new WeakReference<PropertyChangeListener>(listener);
        this.source = source;
    }

    /**
     * The wrapped listener, or null once it has been collected.
     */
    public PropertyChangeListener getPropertyChangeListener() {
        return listenerRef.get();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The reference is read once into a local, so the listener cannot vanish between the null
        // check and the call.
        PropertyChangeListener listener = listenerRef.get();
        if (listener != null) {
            // Removal happens only on this branch. A collected listener whose source never fires
            // again leaves the wrapper registered.
            listener.propertyChange(event);
        } else if (source instanceof ViewModelBase) {
            ((ViewModelBase) source).removePropertyChangeListener(this);
        } else if (source instanceof net.wellevo.matchup.translate.viewmodels.ViewModelBase) {
            ((net.wellevo.matchup.translate.viewmodels.ViewModelBase) source).removePropertyChangeListener(this);
        }
    }
}
