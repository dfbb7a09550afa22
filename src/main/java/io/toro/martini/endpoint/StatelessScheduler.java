/*
 * Scheduler view given to deferred triggers. It overrides both start and both shutdown methods to
 * throw, so a trigger holding it can schedule and unschedule work without starting or stopping the
 * wrapped scheduler.
 */
package io.toro.martini.endpoint;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

final class StatelessScheduler
extends DelegatingScheduler {

  StatelessScheduler(Scheduler scheduler) {
    super(scheduler);
  }

  @Override
  public void start() throws SchedulerException {
    throw new UnsupportedOperationException(
        "This scheduler holds an immutable state");
  }

  @Override
  public void startDelayed(int seconds) throws SchedulerException {
    throw new UnsupportedOperationException(
        "This scheduler holds an immutable state");
  }

  @Override
  public void shutdown() throws SchedulerException {
    throw new UnsupportedOperationException(
        "This scheduler holds an immutable state");
  }

  @Override
  public void shutdown(boolean waitForJobsToComplete)
      throws SchedulerException {

    throw new UnsupportedOperationException(
        "This scheduler holds an immutable state");
  }
}
