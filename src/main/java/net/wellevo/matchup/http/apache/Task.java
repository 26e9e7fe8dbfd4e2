/*
 * Common contract for schedulable work exposing TaskState, execution and cancellation.
 */
package net.wellevo.matchup.http.apache;

import net.wellevo.matchup.common.TaskState;

public interface Task {
  TaskState getTaskState();

  void cancel();

  void run();

  Task execute();
}
