/*
 * Task that is finished from the start: each getTaskState call returns a new initialized state,
 * execute returns null, and cancel and run do nothing.
 */
package net.wellevo.matchup.http.apache;

import net.wellevo.matchup.common.TaskState;

public class CompleteTask implements Task{
    @Override
    public TaskState getTaskState() {
        TaskState taskState = new TaskState();
        taskState.setIsInitialized(true);
        return taskState;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Task execute() {
        return null;
    }

    @Override
    public void run() {

    }
}
