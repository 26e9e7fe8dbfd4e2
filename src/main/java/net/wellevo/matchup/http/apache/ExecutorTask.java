/*
 * Task that runs itself on ThreadHelper.ExecutorPolicy and tracks progress in one TaskState.
 * execute submits the task and then marks it waiting, run marks it initialized, and cancel resets
 * the state.
 */
package net.wellevo.matchup.http.apache;

import net.wellevo.matchup.common.TaskState;
import net.wellevo.matchup.common.ThreadHelper;

public abstract class ExecutorTask implements Task, Runnable {
    private TaskState state = new TaskState();

    public TaskState getTaskState() {
        return state;
    }

    @Override
    public void cancel() {
        state.reset();
    }

    @Override
    public void run() {
        state.setIsInitialized(true);
    }

    public Task execute()
    {
        ThreadHelper.ExecutorPolicy.execute(this);

        state.setIsWaitingForInitialization(true);

        return this;
    }
}
