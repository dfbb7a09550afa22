/*
 * Builds a Quartz simple trigger that repeats forever at a fixed interval, so the firer runs from
 * the builder's start time onward once start() registers it.
 */
package io.toro.martini.endpoint;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;

final class QuartzFixedIntervalTrigger
extends QuartzDeferredTrigger {

  private final SimpleTrigger trigger;

  QuartzFixedIntervalTrigger(
      SimpleRepeating simpleRepeating,
      QuartzFirer firer,
      Scheduler scheduler) {

    // Names the trigger in the format the factory's generateTriggerKey uses and starts it after
    // the endpoint's delay, measured from the system clock.
    this(simpleRepeating.interval(),
        simpleRepeating.timeUnit(),
        firer,
        scheduler,
        TriggerBuilder.newTrigger()
        .withIdentity("'" + firer.getKey() + "'"
            + " every " + simpleRepeating.interval()
            + " " + simpleRepeating.timeUnit()
            + " after " + simpleRepeating.delay()
            + " " + simpleRepeating.timeUnit())
        .startAt(
            new Date(
                System.currentTimeMillis()
                + simpleRepeating.delay(TimeUnit.MILLISECONDS))));
  }

  QuartzFixedIntervalTrigger(
      long interval,
      TimeUnit unit,
      QuartzFirer firer,
      Scheduler scheduler,
      TriggerBuilder<org.quartz.Trigger> triggerBuilder) {

    super(firer, scheduler);
    // Quartz takes the interval in milliseconds, so 5 MINUTES becomes 300000.
    final long intervalInMillis = TimeUnit.MILLISECONDS.convert(interval, unit);
    trigger =
        triggerBuilder
        .withSchedule(
            SimpleScheduleBuilder.simpleSchedule()
            .withIntervalInMilliseconds(intervalInMillis)
            .repeatForever())
        .build();
  }

  @Override
  SimpleTrigger getTrigger() {
    return this.trigger;
  }
}
