/*
 * Tracks the lifecycle of one initialization task with three flags (waiting, initializing,
 * initialized) and records when it last completed. Only the initializing flag raises a property
 * change, so observers can react to that flag alone.
 */
package net.wellevo.matchup.common;

import java.util.Date;

import net.wellevo.matchup.viewmodels.ViewModelBase;

public class TaskState extends ViewModelBase {

    /**
     * True if any of the three flags is set. For example, a task still waiting to start already
     * counts as needing no new initialization.
     */
    public boolean NoInitializationRequired() {
        return getIsInitializing() || getIsInitialized() || getIsWaitingForInitialization();
    }

    private boolean isWaitingForInitialization;
    private Date lastInitTime;
    public Date getLastInitTime () {
        return lastInitTime;
    }

    /**
     * Clearing the initialized flag here also clears `lastInitTime`.
     */
    public void reset() {
        setIsInitialized(false);
        setIsInitializing(false);
        setIsWaitingForInitialization(false);
    }

    private boolean IsInitialized;
    public boolean getIsInitialized() {
        return IsInitialized;
    }

    /**
     * Setting true stamps the current time, even if the flag was already true; setting false drops
     * the timestamp.
     */
    public void setIsInitialized(boolean value) {
        IsInitialized = value;
        if(IsInitialized) {
            lastInitTime = new Date();
        } else {
            lastInitTime = null;
        }
    }

    private boolean IsInitializing;

    public boolean getIsInitializing() {
        return IsInitializing;
    }

    public void setIsInitializing(boolean value) {
        // Captures the previous value before overwriting it, so the change event carries both the
        // old and the new state.
        Boolean old = IsInitializing;
        IsInitializing = value;
        firePropertyChange("isInitializing", old, value);
    }

    public boolean getIsWaitingForInitialization() {
        return isWaitingForInitialization;
    }

    /**
     * Changes here raise no property-change event, unlike `setIsInitializing`.
     */
    public void setIsWaitingForInitialization(boolean isWaitingForInitialization) {
        this.isWaitingForInitialization = isWaitingForInitialization;
    }
}
