/*
 * Builds a Quartz cron trigger from a Cron expression so that a QuartzFirer runs on that schedule
 * once the inherited start() registers it. The shorter constructors supply a named trigger builder
 * and the JVM default time zone, and the longest one builds the trigger once.
 */
package io.toro.martini.endpoint;

import java.util.TimeZone;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;

final class QuartzCronTrigger
extends QuartzDeferredTrigger {

  private final CronTrigger trigger;

  QuartzCronTrigger(
      Cron cron,
      QuartzFirer firer,
      Scheduler scheduler) {

    this(cron,
        firer,
        scheduler,
        TriggerBuilder.newTrigger()
        .withIdentity("'" + firer.getKey() + "' " + cron.toExpression())
        .startNow());
  }

  QuartzCronTrigger(
      Cron cron,
      QuartzFirer firer,
      Scheduler scheduler,
      TriggerBuilder<org.quartz.Trigger> triggerBuilder) {

    this(cron,
        TimeZone.getDefault(),
        firer,
        scheduler,
        triggerBuilder);
  }

  QuartzCronTrigger(
      Cron cron,
      TimeZone timeZone,
      QuartzFirer firer,
      Scheduler scheduler,
      TriggerBuilder<org.quartz.Trigger> triggerBuilder) {

    super(firer, scheduler);
    final String expr = cron.toExpression();
    // Cron fields are read in the given time zone, so one expression fires at different instants
    // in different zones.
    this.trigger =
        triggerBuilder
        .withSchedule(CronScheduleBuilder.cronSchedule(expr).inTimeZone(timeZone))
        .build();
  }

  @Override
  CronTrigger getTrigger() {
    return this.trigger;
  }
}
