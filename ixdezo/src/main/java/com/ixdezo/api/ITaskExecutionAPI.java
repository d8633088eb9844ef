package com.ixdezo.api;

import com.ixdezo.gui.tasks.TaskExecutionStatus;

import java.util.Map;

/**
 * Interface to the status of running tasks.
 */
public interface ITaskExecutionAPI
{
  /**
   * Clears all script messages from the task execution status object, if any.
   */
  public void clearMessages();

  /**
   * Returns a map of variables to the task, good for passing properties to module task
   *  scripts and parameterized tasks that use file patterns (which can be expanded before being passed as values
   *  to the hash map). Changes to this collection will propagate out to the environment in the desktop application.
   *  Making changes to this collection from scripts like those inside the scripting API is ill-advised, as this
   *  might erroneously affect other parts of the system and cause headaches.
   *  <p>At least one property is defined when running modules using the await templates:
   *  <li>javagen.rootpackage - this is the entered root package string for the creation run</li>
   *  </p>
   * @return
   */
  public Map<String, Object> getProperties();

  /**
   * Returns the executing task status, which may cause some failures to be recoverable if the task can open).
   * @return
   */
  public TaskExecutionStatus getStatus();
}
