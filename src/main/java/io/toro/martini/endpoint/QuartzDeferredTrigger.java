/*
 * Shared base for Quartz-backed deferred triggers: subclasses supply the built Quartz trigger, and
 * this class registers it with its QuartzFirer on a scheduler and later unregisters it. Quartz
 * calls the firer's execute, and fire() is never used. Scheduler exceptions are rethrown
 * unchecked.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

abstract class QuartzDeferredTrigger
implements DeferredTrigger<Void> {

  @VisibleForTesting
  final Scheduler scheduler;

  private final QuartzFirer actualJob;

  QuartzDeferredTrigger(
      QuartzFirer firer,
      Scheduler scheduler) {

    this.actualJob =
        Preconditions.checkNotNull(firer, "null firer");
    this.scheduler = Preconditions.checkNotNull(scheduler, "null scheduler");
  }

  /**
   * Always throws, because the firer passed to the constructor does the firing.
   */
  @Override
  public final Void fire(Context context) {
    throw new UnsupportedOperationException(
        "Actual fire logic should be provided in the '" + actualJob + "'");
  }

  void start() {
    final org.quartz.Trigger trigger = getTrigger();
    try {
      // Adds the job and its trigger in one call.
      scheduler.scheduleJob(actualJob, trigger);
    } catch (SchedulerException e) {
      throw new RuntimeException(
          "The Quartz scheduler '" + scheduler
          + "' threw an exception "
          + "while trying to schedule trigger '" + trigger + "'",
          e);
    }
  }

  abstract org.quartz.Trigger getTrigger();

  public final void stop(Runnable callback) {
    final TriggerKey key = getTrigger().getKey();
    try {
      // If the scheduler does not hold this trigger, the method returns without running the
      // callback; the callback runs only after a successful unschedule.
      if (scheduler.getTrigger(key) == null) {
        return;
      }
      scheduler.unscheduleJob(key);
      callback.run();
    } catch (SchedulerException e) {
      throw new RuntimeException(
          "The Quartz scheduler '" + scheduler
          + "' threw an exception "
          + "while trying to unschedule trigger '" + key + "'",
          e);
    }
  }
}
