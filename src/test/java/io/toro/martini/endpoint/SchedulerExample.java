/*
 * Prints the next three fire times of each endpoint, then creates triggers that print each fire.
 * After a five-second sleep it stops every trigger with a callback that prints its name, and then
 * closes the factory. One endpoint repeats every second; the other is stateful and fires on even
 * seconds.
 */
package io.toro.martini.endpoint;

import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;

/**
 * Does the caller's part: schedules two endpoints on the default Quartz
 * scheduler, lets them fire for about five seconds, then stops them.
 * Run it with {@code mvn -q test-compile exec:java}.
 */
public final class SchedulerExample {

  public static void main(String[] args) throws Exception {
    final QuartzDeferredTriggerFactory factory = new QuartzDeferredTriggerFactory();
    final SchedulerEndpoint everySecond = new SchedulerEndpoint(
        "every-second", "example", Endpoint.Status.STARTED, false,
        new SimpleRepeating(1, TimeUnit.SECONDS, 0));
    final SchedulerEndpoint evenSeconds = new SchedulerEndpoint(
        "even-seconds", "example", Endpoint.Status.STARTED, true,
        new Cron("0/2 * * * * ?"));

    final SchedulerEndpoint[] endpoints = {everySecond, evenSeconds};
    final QuartzDeferredTrigger[] triggers = new QuartzDeferredTrigger[endpoints.length];
    for (SchedulerEndpoint endpoint : endpoints) {
      System.out.println(endpoint.name() + " next fires at "
          + factory.getNextNFireTimes(endpoint, 3));
    }
    for (int i = 0; i < endpoints.length; i++) {
      // The name is copied into an effectively final local because the lambda cannot capture the
      // loop index.
      final String name = endpoints[i].name();
      triggers[i] = factory.create(endpoints[i], context -> {
        // The unchecked get makes any value other than a JobExecutionContext under "context" fail
        // here with a ClassCastException.
        final JobExecutionContext jobContext = context.get("context");
        System.out.println(name + " fired at " + jobContext.getFireTime().toInstant());
        return null;
      });
    }

    Thread.sleep(5_000);
    for (int i = 0; i < endpoints.length; i++) {
      final String name = endpoints[i].name();
      triggers[i].stop(() -> System.out.println(name + " stopped"));
    }
    // Closing comes last, after every trigger has been stopped.
    factory.close();
  }
}
