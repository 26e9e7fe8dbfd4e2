/*
 * Scheduled task that, unless its future exists and was cancelled, performs the set action with a
 * null argument when one is set, and then runs the base task.
 */
package net.wellevo.matchup.http.apache;

import net.wellevo.matchup.common.Action;

public class ActionScheduledTask extends ScheduledTask {
    private Action<Void> _action;

    @SuppressWarnings("unused")
    public void setAction(Action<Void> action)
    {
        _action = action;
    }

    public void run()
    {
        if(getFuture() == null || !getFuture().isCancelled()) {
            if(_action != null)
                _action.perform(null);

            super.run();
        }
    }
}
