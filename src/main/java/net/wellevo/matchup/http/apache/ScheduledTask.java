/*
 * Base class for delayed background work on the shared single-thread scheduler. execute schedules
 * run after the delay (50 ms by default) and marks the state as waiting, and the base run marks it
 * initialized. Subclasses that override run must call super.run to set that flag. cancel stops the
 * future and always resets the state.
 */
package net.wellevo.matchup.http.apache;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.wellevo.matchup.common.TaskState;
import net.wellevo.matchup.common.ThreadHelper;

public abstract class ScheduledTask implements Task, Runnable {
  private ScheduledFuture<?> future;
  private TaskState state;
  private int delay;

  public ScheduledTask() {
    state = new TaskState();
    delay = 50;
  }

  @Override
  public TaskState getTaskState() {
    return state;
  }

  @Override
  public void cancel() {
    if (future != null) {
      future.cancel(true);
    }
    state.reset();
  }

  @Override
  public void run() {
    state.setIsInitialized(true);
  }

  public int getDelay() {
    return delay;
  }

  public ScheduledTask setDelay(int delay) {
    this.delay = delay;
    return this;
  }

  @Override
  public Task execute() {
    future = ThreadHelper.SingleThreadPoolExecutor.schedule(this, delay, TimeUnit.MILLISECONDS);
    state.setIsWaitingForInitialization(true);
    return this;
  }

  public ScheduledFuture<?> getFuture() {
    return future;
  }
}
