package io.toro.martini.endpoint;

import java.util.concurrent.TimeUnit;

/**
 * A schedule that repeats at a fixed interval after a delay,
 * both in one time unit.
 */
public final class SimpleRepeating {

  private final long interval;
  private final TimeUnit timeUnit;
  private final long delay;

  public SimpleRepeating(long interval, TimeUnit timeUnit, long delay) {
    this.interval = interval;
    this.timeUnit = timeUnit;
    this.delay = delay;
  }

  public long interval() {
    return interval;
  }

  public TimeUnit timeUnit() {
    return timeUnit;
  }

  public long delay() {
    return delay;
  }

  public long delay(TimeUnit unit) {
    // Truncates like TimeUnit.convert: a 1500 ms delay in SECONDS is 1. Overflow clamps to
    // Long.MAX_VALUE.
    return unit.convert(delay, timeUnit);
  }
}
