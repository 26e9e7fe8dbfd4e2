/*
 * Base view model that publishes property changes through a PropertyChangeSupport created in the
 * constructor. Registration collapses duplicates, treating two WeakPropertyChangeListener wrappers
 * as equal when they hold the same inner listener. Removal clears both the plain listener and any
 * wrapper around it. firePropertyChange drops unchanged values and queues delivery on the
 * activity's UI thread, so listeners run after the call returns. isDirty shows the setter pattern
 * the other properties follow: capture the old value, assign, then fire.
 */
package net.wellevo.matchup.translate.viewmodels;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.ContextProvider;

public abstract class ViewModelBase
{
    public static Object OLD_VALUE = new Object();
	public static Object NEW_VALUE = new Object();
	
    /**
     * Wrapper for PropertyChangeSupport, available to subclasses; listeners are fired on the UI thread.
     */
    protected PropertyChangeSupport propertyChangeSupport;

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (listener != null)
        {
            for (PropertyChangeListener propertyChangeListener : propertyChangeSupport
                    .getPropertyChangeListeners())
            {
                // A listener counts as already registered if it equals a registered one, or if
                // both are weak wrappers whose inner listeners are the same object. For example,
                // wrapping listener L twice adds only the first wrapper.
                if (propertyChangeListener.equals(listener) ||
                        (
                                propertyChangeListener instanceof WeakPropertyChangeListener &&
                                        listener instanceof WeakPropertyChangeListener &&
                                        ((WeakPropertyChangeListener) propertyChangeListener)
                                                .getPropertyChangeListener() ==
                                                ((WeakPropertyChangeListener) listener).getPropertyChangeListener()
                        ))
                {
                    return;
                }
            }

            propertyChangeSupport.addPropertyChangeListener(listener);
        }
    }

    public ViewModelBase()
    {
        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (listener != null)
        {
            // Unwrapping first lets a caller pass either the inner listener or any wrapper around
            // it; the loop then removes every registered wrapper that holds that inner listener.
            if (listener instanceof WeakPropertyChangeListener)
                listener = ((WeakPropertyChangeListener) listener).getPropertyChangeListener();

            for (PropertyChangeListener propertyChangeListener : propertyChangeSupport
                    .getPropertyChangeListeners())
            {
                if (propertyChangeListener instanceof WeakPropertyChangeListener &&
                        ((WeakPropertyChangeListener) propertyChangeListener).getPropertyChangeListener() == listener)
                {
                    // Removing inside the loop does not disturb it, because
                    // getPropertyChangeListeners returns a separate array.
                    propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
                }
            }
            propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Returns true once a notification is queued, not when listeners have run. Returns false when
     * both values are null, when they are equal, or when no activity context exists. Example: an
     * old Boolean false and a new false compare equal, so nothing fires.
     */
    public boolean firePropertyChange(final String propName, final Object oldValue, final Object newValue)
    {
        boolean fired = false;
        //Only fire listeners when the property value has changed
        //Using Equals in case of difference instances (e.g. long and Long objects)
        if (oldValue != null || newValue != null)
        {
            if (newValue == null || oldValue == null || !newValue.equals(oldValue))
            {
            	if(ContextProvider.getActivityContext() == null)
            		return false;

                ContextProvider.getActivityContext().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            propertyChangeSupport.firePropertyChange(propName, oldValue, newValue);
                        }
                        catch (Exception ex)
                        {
                            // Listener exceptions are printed and swallowed so they do not escape
                            // the posted runnable.
                            ex.printStackTrace();
                        }
                    }
                });
                fired = true;
            }
        }

        return fired;

    }
    
    private boolean isDirty;

    public boolean getIsDirty()
    {
        return isDirty;
    }

    public void setIsDirty(boolean value)
    {
        Boolean oldValue = isDirty;
        isDirty = value;
        firePropertyChange("isDirty", oldValue, value);
    }

}
