/*
 * Result task that counts as done on construction: its state always reads initialized, and execute
 * does nothing.
 */
package net.wellevo.matchup.http.apache;

import net.wellevo.matchup.common.TaskState;

@SuppressWarnings("unused")
public class CompletedTask<C, T, R> extends RetrieveHttpResultTask<C, T, R> {

    public CompletedTask() {
        execute();
    }

    @Override
    public TaskState getTaskState() {
        TaskState taskState = new TaskState();
        taskState.setIsInitialized(true);
        return taskState;
    }

    @Override
    public RetrieveHttpResultTask<C, T, R> execute() {
        return null;
    }

    @Override
    public RetrieveHttpResultTask<C, T, R> addCallback(AsyncCallback<R> callback) {
        if(callback != null) {
            // Fires onSuccess at once with a null result; returning null means nothing can be
            // chained after this call.
            callback.onSuccess(getContext(), null);
        }
        return null;
    }
}
