/*
 * Scheduler wrapper that installs QuartzJobFactory as soon as it is built, so each job runs as the
 * QuartzFirer detail itself, and that refuses any later job factory replacement.
 */
package io.toro.martini.endpoint;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;

final class QuartzScheduler
extends DelegatingScheduler {

  QuartzScheduler(Scheduler sched) {
    super(sched);
    try {
      super.setJobFactory(new QuartzJobFactory());
    } catch (SchedulerException e) {
      throw new IllegalStateException(
          "The scheduler '" + this + "' threw an exception while "
          + "trying to replace the JobFactory",
          e);
    }
  }

  @Override
  public void setJobFactory(JobFactory factory) throws SchedulerException {
    throw new UnsupportedOperationException(
        "Set the job factory from the constructor instead");
  }
}
