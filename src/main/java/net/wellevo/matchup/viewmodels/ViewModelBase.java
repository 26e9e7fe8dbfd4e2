/*
 * Publishes property changes of view models to java.beans listeners, delivering each event through
 * the current activity context's runOnUi. Listeners may be registered directly or inside
 * WeakPropertyChangeListener wrappers. Adding skips a wrapper around an already wrapped listener,
 * and removing clears a listener along with every wrapper around it. Subclass setters read the old
 * value, store the new one and call firePropertyChange, which does nothing when the value is
 * unchanged or no activity context exists.
 */
package net.wellevo.matchup.viewmodels;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.interfaces.IActiveViewModel;

public abstract class ViewModelBase implements IActiveViewModel {

    public static Object OLD_VALUE = new Object();
    public static Object NEW_VALUE = new Object();
    private boolean isDirty;


    /**
     * Events carry this view model as their source.
     */
    protected PropertyChangeSupport propertyChangeSupport
            = new PropertyChangeSupport(this);


    /**
     * Ignores null, any listener equal to one already registered, and a weak wrapper whose inner
     * listener is the same object as that of a registered wrapper. A plain listener is still added
     * when only a wrapper around it is registered.
     */
    public void addPropertyChangeListener(
            PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        for (PropertyChangeListener l : this.propertyChangeSupport
                .getPropertyChangeListeners()) {
            if (l.equals(listener)) {
                return;
            }
            if (l instanceof WeakPropertyChangeListener) {
                if (listener instanceof WeakPropertyChangeListener
                        && ((WeakPropertyChangeListener) l)
                        .getPropertyChangeListener() == ((WeakPropertyChangeListener) listener)
                        .getPropertyChangeListener()) {
                    return;
                }
            }
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(
            PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        // Unwrapping first lets a caller pass either the wrapper or the raw listener and remove
        // both forms.
        if (listener instanceof WeakPropertyChangeListener) {
            listener = ((WeakPropertyChangeListener)
                    listener).getPropertyChangeListener();
        }

        // getPropertyChangeListeners returns a new array, so removing listeners inside the loop
        // does not disturb the iteration.
        for (PropertyChangeListener l : this.propertyChangeSupport
                .getPropertyChangeListeners()) {
            if (l instanceof WeakPropertyChangeListener
                    && (((WeakPropertyChangeListener) l)
                    .getPropertyChangeListener() == listener)) {
                this.propertyChangeSupport
                        .removePropertyChangeListener(l);
            }
        }
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Fires only when the values differ. Both null or equal values return false, while a single
     * null fires. For example ("text", "a", "a") returns false and ("text", null, "") returns
     * true. A true result means the event was queued with runOnUi, not that listeners already ran.
     * Without an activity context the event is dropped and false is returned.
     */
    public boolean firePropertyChange(final String propName,
                                      final Object oldValue, final Object newValue) {
        if ((oldValue != null || newValue != null)
                && (newValue == null || oldValue == null || !newValue
                .equals(oldValue))
                ) {

            if (ContextProvider.getActivityContext() != null) {
                ContextProvider.getActivityContext().runOnUi(
                        new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Exceptions thrown by listeners are printed and swallowed
                                    // inside the posted runnable.
                                    propertyChangeSupport
                                            .firePropertyChange(propName,
                                                    oldValue, newValue);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
            } else {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * A delay of zero delegates straight to firePropertyChange. Otherwise the same change test
     * runs now. After the delay the runnable calls firePropertyChange, which checks the activity
     * context again and adds one more runOnUi hop before listeners see the event.
     */
    public boolean firePropertyChangeDelayed(final String propName,
                                             final Object oldValue, final Object newValue, int delay) {
        if (delay != 0) {
            if ((oldValue != null || newValue != null)
                    && (newValue == null || oldValue == null || !newValue
                    .equals(oldValue))
                    ) {

                if (ContextProvider.getActivityContext() != null) {
                    ContextProvider.getActivityContext().runOnUiDelayed(
                            new Runnable() {

                                @Override
                                public void run() {
                                    firePropertyChange(propName, oldValue,
                                            newValue);
                                }
                            }, delay);
                } else {
                    return false;
                }
                return true;
            }
        } else {
            return firePropertyChange(propName, oldValue, newValue);
        }

        return false;
    }


    public ViewModelBase() {
    }

    public void OnActivated() {

    }

    public void OnDeactivated() {

    }

    public boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(boolean isDirty) {
        Boolean old = this.isDirty;
        this.isDirty = isDirty;
        firePropertyChange("isDirty", old, isDirty);
    }
}
