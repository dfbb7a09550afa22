/*
 * Holds an immutable endpoint description that uses one of two schedules. Each public constructor
 * fixes the schedule type and fills only the matching field, either cron or repeating, and leaves
 * the other null. Callers read scheduleType first to know which accessor holds a value.
 */
package io.toro.martini.endpoint;

import java.util.concurrent.TimeUnit;

/**
 * An endpoint that fires on a cron or a simple repeating schedule.
 */
public final class SchedulerEndpoint
implements Endpoint {

  public enum ScheduleType {
    SIMPLE_REPEATING,
    CRON
  }

  private final String name;
  private final String packageName;
  private final Status status;
  private final boolean stateful;
  private final ScheduleType scheduleType;
  private final Cron cron;
  private final SimpleRepeating repeating;

  public SchedulerEndpoint(
      String name,
      String packageName,
      Status status,
      boolean stateful,
      Cron cron) {

    this(name, packageName, status, stateful, ScheduleType.CRON, cron, null);
  }

  public SchedulerEndpoint(
      String name,
      String packageName,
      Status status,
      boolean stateful,
      SimpleRepeating repeating) {

    this(name, packageName, status, stateful, ScheduleType.SIMPLE_REPEATING, null, repeating);
  }

  /**
   * Shared by both public constructors; neither of them passes a null check, so a null cron or
   * repeating passed by a caller is kept as given.
   */
  private SchedulerEndpoint(
      String name,
      String packageName,
      Status status,
      boolean stateful,
      ScheduleType scheduleType,
      Cron cron,
      SimpleRepeating repeating) {

    this.name = name;
    this.packageName = packageName;
    this.status = status;
    this.stateful = stateful;
    this.scheduleType = scheduleType;
    this.cron = cron;
    this.repeating = repeating;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String packageName() {
    return packageName;
  }

  @Override
  public Status status() {
    return status;
  }

  public boolean stateful() {
    return stateful;
  }

  public ScheduleType scheduleType() {
    return scheduleType;
  }

  /**
   * This is null for a SIMPLE_REPEATING endpoint; likewise repeating() is null for a CRON
   * endpoint.
   */
  public Cron cron() {
    return cron;
  }

  public SimpleRepeating repeating() {
    return repeating;
  }

  /**
   * The repeating interval in the given unit.
   */
  public Long simpleRepeating(TimeUnit unit) {
    // Works only for a simple-repeating endpoint, because a null repeating throws a
    // NullPointerException. TimeUnit.convert truncates: an interval of 2 MINUTES gives 120 in
    // SECONDS, while 1500 MILLISECONDS gives 1.
    return unit.convert(repeating.interval(), repeating.timeUnit());
  }
}
