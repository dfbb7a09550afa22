/*
 * Turns SchedulerEndpoint definitions into started Quartz triggers and predicts when an endpoint
 * will fire next. create builds a QuartzFirer from the endpoint, picks a fixed-interval or cron
 * trigger by schedule type, names it with a key derived from the endpoint, and schedules it at
 * once. Triggers get a StatelessScheduler view that refuses start and shutdown, and close shuts
 * the scheduler down through the QuartzScheduler field. The injected Clock supplies the start
 * times set here, the reference point for fire-time previews and the cron time zone.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * A factory for deferred trigger objects implemented with
 * <a href="http://www.quartz-scheduler.org/">Quartz</a>.
 */
public final class QuartzDeferredTriggerFactory
extends BaseDeferredTriggerFactory<SchedulerEndpoint, Void> {

  /*
   * Used as a dummy trigger for
   * an empty Quartz firer.
   */
  static final Trigger<Void> EMPTY_TRIGGER = (c) -> null;

  /**
   * Job with no identity or work, used only to build throwaway triggers for fire-time previews;
   * JobBuilder gives it a generated unique key.
   */
  private static final QuartzFirer EMPTY_QUARTZ_FIRER =
      new QuartzFirer.Builder(EMPTY_TRIGGER)
      .persistAfterExecution(false)
      .allowConcurrentExecution(false)
      .build();

  private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

  private final QuartzScheduler scheduler;

  private final StatelessScheduler statelessScheduler;

  /**
   * Passed to shutdown in close; true waits for running jobs to finish.
   */
  private boolean shouldCloseGracefully;

  private final Clock clock;

  QuartzDeferredTriggerFactory() {
    this(defaultScheduler());
  }

  QuartzDeferredTriggerFactory(Scheduler scheduler) {
    this(scheduler,
        Clock.systemDefaultZone());
  }

  @VisibleForTesting
  QuartzDeferredTriggerFactory(Clock clock) {
    this(defaultScheduler(), clock);
  }

  @VisibleForTesting
  QuartzDeferredTriggerFactory(
      Scheduler scheduler,
      Clock clock) {

    super(SchedulerEndpoint.class);
    // Reuses a scheduler that is already a QuartzScheduler; any other scheduler is wrapped, which
    // installs QuartzJobFactory.
    this.scheduler =
        scheduler instanceof QuartzScheduler
        ? (QuartzScheduler)scheduler
        : new QuartzScheduler(scheduler);

    // Every trigger made here schedules through this view of the same scheduler argument.
    this.statelessScheduler = new StatelessScheduler(scheduler);
    this.shouldCloseGracefully = true;
    this.clock = clock;
  }

  private static Scheduler defaultScheduler() {
    try {
      // Uses Quartz's default configuration and starts the scheduler right away so scheduled
      // triggers can fire; a failure is raised as an AssertionError.
      final Scheduler scheduler = new StdSchedulerFactory().getScheduler();
      scheduler.start();

      return scheduler;
    } catch (SchedulerException ex) {
      throw new AssertionError(
          "Unable to construct default Quartz scheduler",
          ex);
    }
  }

  public void setShouldCloseGracefully(boolean shouldCloseGracefully) {
    this.shouldCloseGracefully = shouldCloseGracefully;
  }

  @Override
  public QuartzDeferredTrigger create(
      SchedulerEndpoint endpoint,
      Trigger<Void> trigger) {

    final TriggerBuilder<org.quartz.Trigger> triggerBuilder = TriggerBuilder.newTrigger();
    final QuartzDeferredTrigger deferredTrigger = createQuartzDeferredTrigger(
        endpoint,
        trigger,
        triggerBuilder);

    // The trigger is scheduled before it is returned, so the caller receives a live trigger it can
    // stop.
    deferredTrigger.start();
    return deferredTrigger;
  }

  private QuartzDeferredTrigger createQuartzDeferredTrigger(
      SchedulerEndpoint endpoint,
      Trigger<Void> trigger,
      TriggerBuilder<org.quartz.Trigger> triggerBuilder) {

    final QuartzFirer firer = createQuartzFirer(endpoint, trigger);
    // The identity is set before either branch builds, so the key matches the one
    // getNextNFireTimes later regenerates for its lookup.
    triggerBuilder.withIdentity(generateTriggerKey(endpoint));

    switch (endpoint.scheduleType()) {

    case SIMPLE_REPEATING: {

      final SimpleRepeating simpleRepeating = endpoint.repeating();
      // The start is offset by the endpoint's delay: with a 2-second delay the first fire is at
      // now plus 2000 ms.
      final Instant startTime =
          Instant
          .now(clock)
          .plusMillis(simpleRepeating.delay(TimeUnit.MILLISECONDS));

      return new QuartzFixedIntervalTrigger(
          simpleRepeating.interval(),
          simpleRepeating.timeUnit(),
          firer,
          this.statelessScheduler,
          triggerBuilder.startAt(Date.from(startTime)));
    }

    case CRON: {
      // The cron trigger starts now, and its fields are read in the clock's zone.
      return new QuartzCronTrigger(
          endpoint.cron(),
          TimeZone.getTimeZone(clock.getZone()),
          firer,
          this.statelessScheduler,
          triggerBuilder.startAt(Date.from(Instant.now(clock))));
    }

    default:
      throw new UnsupportedOperationException(
          "Couldn't create trigger for " + endpoint.scheduleType());
    }
  }

  private QuartzFirer createQuartzFirer(
      SchedulerEndpoint endpoint,
      Trigger<Void> trigger ) {

    /*
     * Provide the job key
     */
    final JobKey jobKey = generateJobKey(endpoint);

    /*
     * Allow concurrent execution in stateless endpoints.
     */
    final boolean persistAfterExecution = endpoint.stateful();
    final boolean allowConcurrentExecution = !endpoint.stateful();

    // Stateful endpoints keep job data between runs and never overlap; stateless ones keep no data
    // and may run concurrently.
    return new QuartzFirer.Builder(trigger)
        .withIdentity(jobKey)
        .persistAfterExecution(persistAfterExecution)
        .allowConcurrentExecution(allowConcurrentExecution)
        .build();
  }

  private JobKey generateJobKey(SchedulerEndpoint endpoint) {
    // The endpoint name becomes the job name and the package name becomes its group.
    return new JobKey(
        endpoint.name(),
        endpoint.packageName());
  }

  private TriggerKey generateTriggerKey(SchedulerEndpoint endpoint) {
    final JobKey jobKey = generateJobKey(endpoint);
    switch(endpoint.scheduleType()) {

    case SIMPLE_REPEATING:
      final SimpleRepeating simpleRepeating = endpoint.repeating();
      // For endpoint ping in package pkg repeating every 5 MINUTES, the name starts "'pkg.ping'
      // every 5 MINUTES after "; the same format comes from QuartzFixedIntervalTrigger's endpoint
      // constructor.
      return new TriggerKey(
          "'" + jobKey + "'" + " every "
          + simpleRepeating.interval() + " " + simpleRepeating.timeUnit()
          + " after " + simpleRepeating.delay() + " " + simpleRepeating.timeUnit());

    case CRON:
      final Cron cron = endpoint.cron();
      return new TriggerKey(
          "'" + jobKey + "' "
          + cron.toExpression());

    default:
      // Other schedule types get a newly generated unique name, so repeated calls do not produce
      // the same key.
      return new TriggerKey(TriggerKey.createUniqueName(null));
    }
  }

  /**
   * Keys and types a QuartzContext holds when a scheduler trigger fires.
   */
  public Map<String, Class> getContextTypeMap() {
    return QuartzContext.getTypeMap();
  }

  public Endpoint.Type getTriggerType() {
    return Endpoint.Type.SCHEDULER;
  }

  /**
   * Waits for running jobs unless setShouldCloseGracefully(false) was called.
   */
  public void close() throws Exception {
    this.scheduler.shutdown(this.shouldCloseGracefully);
  }

  public List<Instant> getNextNFireTimes(SchedulerEndpoint endpoint, int times) {
    // A count below one is rejected before any scheduler lookup.
    if (times < 1) {
      throw new IllegalArgumentException("[times] can't be less than one");
    }

    final org.quartz.Trigger trigger;
    try {
      // Prefers the live trigger that create registered, found by regenerating its key. If none
      // exists, a fresh schedule starting now is computed.
      final TriggerKey triggerKey = generateTriggerKey(endpoint);
      trigger = scheduler.getTrigger(triggerKey);
    } catch (SchedulerException e) {
      throw new IllegalStateException(
          "Could not get trigger for [" + endpoint.name() + "]",
          e);
    }

    if (trigger != null) {
      return getNextNFireTimes(trigger, times);
    }

    switch(endpoint.scheduleType()) {
    case SIMPLE_REPEATING: {
      // The fallback reads the interval in milliseconds and counts from now.
      return
          getNextNFireTimes(
              endpoint.simpleRepeating(DEFAULT_TIME_UNIT).longValue(),
              DEFAULT_TIME_UNIT,
              times);
    }
    case CRON:
      return getNextNFireTimes(endpoint.cron(), times);
    default:
      throw new UnsupportedOperationException(
          "No function for computing execution schedules of "
          + endpoint.status() + endpoint.scheduleType()
          + " endpoint with name " + endpoint.name());
    }
  }

  private List<Instant> getNextNFireTimes(org.quartz.Trigger trigger, int times) {
    final Instant now = Instant.now(clock);
    // Each entry is the first fire strictly after the previous one, so times = 3 yields the first
    // fire after now and the two that follow it.
    final List<Date> schedules = new ArrayList<>(times);
    schedules.add(trigger.getFireTimeAfter(Date.from(now)));
    for (int i = 0; i < times - 1; i++) {
      final Date previous = schedules.get(i);
      schedules.add(trigger.getFireTimeAfter(previous));
    }

    return
        schedules
        .stream()
        .map(Date::toInstant)
        .collect(Collectors.toList());
  }

  public List<Instant> getNextNFireTimes(Cron cron, int times) {
    // This throwaway cron trigger on the empty firer is never scheduled and only computes times.
    final QuartzCronTrigger deferredTrigger = new QuartzCronTrigger(
        cron,
        TimeZone.getTimeZone(clock.getZone()),
        EMPTY_QUARTZ_FIRER,
        this.statelessScheduler,
        TriggerBuilder.newTrigger().startAt(Date.from(Instant.now(clock))));

    return getNextNFireTimes(deferredTrigger, times);
  }

  private List<Instant> getNextNFireTimes(
      QuartzDeferredTrigger deferredTrigger,
      int times) {

    final org.quartz.Trigger trigger = deferredTrigger.getTrigger();
    final List<Instant> fireTimes = getNextNFireTimes(trigger, times);

    deferredTrigger.stop();
    return fireTimes;
  }

  public List<Instant> getNextNFireTimes(
      long interval,
      TimeUnit timeUnit,
      int times) {

    // Fixed-interval preview starting now; with 30 SECONDS and times = 2, it returns two fires 30
    // seconds apart.
    final QuartzFixedIntervalTrigger deferredTrigger = new QuartzFixedIntervalTrigger(
        interval,
        timeUnit,
        EMPTY_QUARTZ_FIRER,
        this.statelessScheduler,
        TriggerBuilder.newTrigger().startAt(Date.from(Instant.now(clock))));

    return getNextNFireTimes(deferredTrigger, times);
  }
}
