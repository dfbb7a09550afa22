/*
 * Drives QuartzDeferredTriggerFactory against real Quartz schedulers. The tests cover firing of
 * cron and simple-repeating endpoints, stopping, predicted fire times, the job settings of a
 * stateful endpoint, closing, and calls that must be refused. Tests that only inspect schedules
 * use a clock fixed at LATER, and expected instants are counted from it. The two tests that must
 * see real fires use the no-argument constructor and wait on latches for up to ten seconds.
 */
package io.toro.martini.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

public class QuartzDeferredTriggerFactoryTest {

  /**
   * Expected fire times are counted from this fixed instant; for example, a 10-second interval
   * gives LATER+10s and LATER+20s.
   */
  private static final Instant LATER = Instant.parse("2100-01-01T00:00:00Z");

  private QuartzDeferredTriggerFactory factory;

  /**
   * Runs after each test. The null check covers tests that never assign factory, such as the close
   * and refusal tests.
   */
  @After
  public void closeFactory() throws Exception {
    if (factory != null) {
      factory.close();
    }
  }

  /**
   * Every endpoint here uses package "test", so the jobs it creates are looked up by JobKey(name,
   * "test").
   */
  private static SchedulerEndpoint repeating(
      String name, boolean stateful, long interval, TimeUnit unit, long delay) {

    return new SchedulerEndpoint(
        name, "test", Endpoint.Status.STARTED, stateful,
        new SimpleRepeating(interval, unit, delay));
  }

  private static SchedulerEndpoint cron(String name, String expression) {
    return new SchedulerEndpoint(
        name, "test", Endpoint.Status.STARTED, false, new Cron(expression));
  }

  /**
   * The latch needs two fires, so the trigger must repeat and not just fire once. compareAndSet
   * keeps only the first context it sees.
   */
  @Test
  public void simpleRepeatingEndpointFiresRepeatedlyWithQuartzContext() throws Exception {
    factory = new QuartzDeferredTriggerFactory();
    final CountDownLatch fires = new CountDownLatch(2);
    final AtomicReference<Context> firstContext = new AtomicReference<>();
    factory.create(repeating("repeat", false, 100, TimeUnit.MILLISECONDS, 0), c -> {
      firstContext.compareAndSet(null, c);
      fires.countDown();
      return null;
    });

    assertTrue(fires.await(10, TimeUnit.SECONDS));
    // Expects three named entries; the first context must hold, under each name, a value of the
    // declared class.
    final Map<String, Class> typeMap = factory.getContextTypeMap();
    assertEquals(3, typeMap.size());
    for (Map.Entry<String, Class> entry : typeMap.entrySet()) {
      final Object value = firstContext.get().get(entry.getKey());
      assertTrue(entry.getKey(), entry.getValue().isInstance(value));
    }
  }

  @Test
  public void cronEndpointFires() throws Exception {
    factory = new QuartzDeferredTriggerFactory();
    final CountDownLatch fired = new CountDownLatch(1);
    // This six-field Quartz expression fires every second, so one fire should arrive well within
    // the ten-second wait.
    factory.create(cron("every-second", "* * * * * ?"), c -> {
      fired.countDown();
      return null;
    });

    assertTrue(fired.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void stopUnschedulesAndRunsTheCallbackOnce() throws Exception {
    factory = new QuartzDeferredTriggerFactory(Clock.fixed(LATER, ZoneId.of("UTC")));
    final QuartzDeferredTrigger trigger =
        factory.create(repeating("stop", false, 1, TimeUnit.SECONDS, 0), c -> null);
    final AtomicInteger callbacks = new AtomicInteger();

    // A second stop must not run its callback again, which gives a count of one; a null getTrigger
    // means the Quartz trigger was removed.
    trigger.stop(callbacks::incrementAndGet);
    trigger.stop(callbacks::incrementAndGet);

    assertNull(trigger.scheduler.getTrigger(trigger.getTrigger().getKey()));
    assertEquals(1, callbacks.get());
  }

  @Test
  public void nextFireTimesOfAnEndpoint() {
    factory = new QuartzDeferredTriggerFactory(Clock.fixed(LATER, ZoneId.of("UTC")));
    final SchedulerEndpoint endpoint = repeating("next", false, 10, TimeUnit.SECONDS, 5);

    // Before create, no delay is applied: a 10-second interval gives +10s and +20s.
    assertEquals(
        Arrays.asList(LATER.plusSeconds(10), LATER.plusSeconds(20)),
        factory.getNextNFireTimes(endpoint, 2));

    factory.create(endpoint, c -> null);
    // After create, the endpoint's 5-second delay moves the first fire to +5s, and the interval
    // adds 10 to give +15s.
    assertEquals(
        Arrays.asList(LATER.plusSeconds(5), LATER.plusSeconds(15)),
        factory.getNextNFireTimes(endpoint, 2));

    // A request for zero times must throw IllegalArgumentException.
    try {
      factory.getNextNFireTimes(endpoint, 0);
      fail();
    } catch (IllegalArgumentException expected) {
      // times below one
    }
  }

  @Test
  public void nextFireTimesOfACronExpressionInTheClocksZone() {
    // 00:00 UTC is 09:00 in Tokyo, which is UTC+9 with no daylight time. The daily noon cron
    // therefore falls at 12:00 Tokyo, which is 03:00Z on each of the next three days.
    final Instant nineInTokyo = Instant.parse("2030-01-01T00:00:00Z");
    factory = new QuartzDeferredTriggerFactory(Clock.fixed(nineInTokyo, ZoneId.of("Asia/Tokyo")));

    assertEquals(
        Arrays.asList(
            Instant.parse("2030-01-01T03:00:00Z"),
            Instant.parse("2030-01-02T03:00:00Z"),
            Instant.parse("2030-01-03T03:00:00Z")),
        factory.getNextNFireTimes(new Cron("0 0 12 * * ?"), 3));
  }

  @Test
  public void nextFireTimesOfAFixedInterval() {
    factory = new QuartzDeferredTriggerFactory(Clock.fixed(LATER, ZoneId.of("UTC")));

    // 2 minutes is 120 seconds, so the times are LATER+120s and LATER+240s.
    assertEquals(
        Arrays.asList(LATER.plusSeconds(120), LATER.plusSeconds(240)),
        factory.getNextNFireTimes(2, TimeUnit.MINUTES, 2));
  }

  @Test
  public void statefulJobsDisallowConcurrencyAndKeepTheirData() throws Exception {
    factory = new QuartzDeferredTriggerFactory(Clock.fixed(LATER, ZoneId.of("UTC")));
    final QuartzDeferredTrigger stateful =
        factory.create(repeating("stateful", true, 1, TimeUnit.SECONDS, 0), c -> null);
    factory.create(repeating("stateless", false, 1, TimeUnit.SECONDS, 0), c -> null);

    // A stateful endpoint must give a job that disallows concurrent runs and keeps its data after
    // each run; a stateless endpoint gives neither.
    final JobDetail statefulJob = stateful.scheduler.getJobDetail(new JobKey("stateful", "test"));
    assertTrue(statefulJob.isConcurrentExectionDisallowed());
    assertTrue(statefulJob.isPersistJobDataAfterExecution());
    final JobDetail statelessJob = stateful.scheduler.getJobDetail(new JobKey("stateless", "test"));
    assertFalse(statelessJob.isConcurrentExectionDisallowed());
    assertFalse(statelessJob.isPersistJobDataAfterExecution());
  }

  @Test
  public void closeShutsTheSchedulerDown() throws Exception {
    // The scheduler is built and started outside the factory, so close must shut down a scheduler
    // it did not create.
    final Scheduler scheduler = new StdSchedulerFactory().getScheduler();
    scheduler.start();

    new QuartzDeferredTriggerFactory(scheduler).close();

    assertTrue(scheduler.isShutdown());
  }

  @Test
  public void refusals() throws Exception {
    final Scheduler scheduler = new StdSchedulerFactory().getScheduler();
    try {
      final StatelessScheduler stateless = new StatelessScheduler(scheduler);
      assertRefused(stateless::start);
      assertRefused(stateless::shutdown);
      assertRefused(() -> new QuartzScheduler(scheduler).setJobFactory(null));
      // The firer builder must refuse a request for QuartzFirer itself as the type.
      assertRefused(() -> new QuartzFirer.Builder(c -> null).ofType(QuartzFirer.class));

      final OperableTrigger trigger =
          (OperableTrigger)TriggerBuilder.newTrigger().startNow().build();
      final Date now = new Date();
      // The bundle carries a plain JobDetailImpl instead of a firer, and newJob must reject it
      // with a SchedulerException.
      final TriggerFiredBundle notAJob = new TriggerFiredBundle(
          new JobDetailImpl(), trigger, null, false, now, now, null, null);
      try {
        new QuartzJobFactory().newJob(notAJob, scheduler);
        fail();
      } catch (SchedulerException expected) {
        // only Quartz firers are jobs
      }

      final QuartzFirer firer = new QuartzFirer.Builder(c -> null).build();
      // When the bundle's job detail is a firer, the job factory must return that same object as
      // the job.
      assertSame(firer, new QuartzJobFactory().newJob(
          new TriggerFiredBundle(firer, trigger, null, false, now, now, null, null),
          scheduler));
      assertRefused(() -> new QuartzFixedIntervalTrigger(
          1, TimeUnit.SECONDS, firer, scheduler, TriggerBuilder.newTrigger()).fire(null));
    } finally {
      // Shuts the scheduler down even when an assertion fails, so its threads do not outlive the
      // test.
      scheduler.shutdown();
    }
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so method references such as
   * stateless::start fit.
   */
  private interface Call {
    void run() throws Exception;
  }

  /**
   * Passes only on UnsupportedOperationException; other exceptions propagate, and a normal return
   * reaches fail().
   */
  private static void assertRefused(Call call) throws Exception {
    try {
      call.run();
      fail();
    } catch (UnsupportedOperationException expected) {
      // refused
    }
  }
}
