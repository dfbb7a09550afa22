/*
 * Wraps a Quartz Scheduler and passes every interface method to it with the same arguments,
 * returning its result and letting its exceptions propagate. It keeps no state besides the wrapped
 * scheduler, so it behaves exactly as that scheduler does, including its threading and its rules
 * on call order. The class is not final and each method is a plain override, so a subclass in this
 * package can replace chosen methods and still forward the rest.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.JobFactory;

/**
 * A Quartz {@link Scheduler} that hands every call
 * to the scheduler given to its constructor.
 */
class DelegatingScheduler
implements Scheduler {

  /**
   * The only state; it is set once and never replaced, so every call made through this wrapper
   * reaches the same scheduler.
   */
  private final Scheduler delegate;

  DelegatingScheduler(Scheduler delegate) {
    // Guava's checkNotNull throws a NullPointerException with the message "null scheduler" for a
    // null argument, so no wrapper exists without a target and the forwarding methods need no null
    // checks.
    this.delegate = Preconditions.checkNotNull(delegate, "null scheduler");
  }

  /**
   * Nothing is cached: each identity or status query asks the wrapped scheduler again, so answers
   * track its current state.
   */
  @Override
  public String getSchedulerName() throws SchedulerException {
    return delegate.getSchedulerName();
  }

  @Override
  public String getSchedulerInstanceId() throws SchedulerException {
    return delegate.getSchedulerInstanceId();
  }

  @Override
  public SchedulerContext getContext() throws SchedulerException {
    return delegate.getContext();
  }

  /**
   * Under the Quartz contract no trigger fires before start; start after standby resumes firing,
   * and start after shutdown throws a SchedulerException.
   */
  @Override
  public void start() throws SchedulerException {
    delegate.start();
  }

  @Override
  public void startDelayed(int seconds) throws SchedulerException {
    // The Quartz contract runs start after the given number of seconds without blocking, so this
    // call returns at once.
    delegate.startDelayed(seconds);
  }

  @Override
  public boolean isStarted() throws SchedulerException {
    return delegate.isStarted();
  }

  @Override
  public void standby() throws SchedulerException {
    // Standby halts firing but keeps every job and trigger; a later start resumes the same
    // schedule.
    delegate.standby();
  }

  @Override
  public boolean isInStandbyMode() throws SchedulerException {
    return delegate.isInStandbyMode();
  }

  @Override
  public void shutdown() throws SchedulerException {
    // In Quartz the no-argument form acts as shutdown(false) and does not wait for running jobs;
    // both forms are forwarded separately so the wrapped scheduler handles each itself.
    delegate.shutdown();
  }

  @Override
  public void shutdown(boolean waitForJobsToComplete) throws SchedulerException {
    // With true the call blocks until jobs already running finish; a scheduler that has been shut
    // down cannot be started again.
    delegate.shutdown(waitForJobsToComplete);
  }

  @Override
  public boolean isShutdown() throws SchedulerException {
    return delegate.isShutdown();
  }

  @Override
  public SchedulerMetaData getMetaData() throws SchedulerException {
    return delegate.getMetaData();
  }

  @Override
  public List<JobExecutionContext> getCurrentlyExecutingJobs() throws SchedulerException {
    return delegate.getCurrentlyExecutingJobs();
  }

  @Override
  public void setJobFactory(JobFactory factory) throws SchedulerException {
    // This changes how the wrapped scheduler builds every job instance it runs, not only jobs
    // scheduled through this wrapper.
    delegate.setJobFactory(factory);
  }

  @Override
  public ListenerManager getListenerManager() throws SchedulerException {
    return delegate.getListenerManager();
  }

  /**
   * Stores the job and its trigger together and returns the first fire time; Quartz throws
   * ObjectAlreadyExistsException when either key is already taken.
   */
  @Override
  public Date scheduleJob(JobDetail jobDetail, org.quartz.Trigger trigger)
      throws SchedulerException {

    return delegate.scheduleJob(jobDetail, trigger);
  }

  /**
   * The trigger must name a job already stored under its job key; Quartz throws a
   * JobPersistenceException when that job is missing.
   */
  @Override
  public Date scheduleJob(org.quartz.Trigger trigger) throws SchedulerException {
    return delegate.scheduleJob(trigger);
  }

  @Override
  public void scheduleJobs(
      Map<JobDetail, Set<? extends org.quartz.Trigger>> triggersAndJobs,
      boolean replace)
      throws SchedulerException {

    delegate.scheduleJobs(triggersAndJobs, replace);
  }

  @Override
  public void scheduleJob(
      JobDetail jobDetail,
      Set<? extends org.quartz.Trigger> triggers,
      boolean replace)
      throws SchedulerException {

    delegate.scheduleJob(jobDetail, triggers, replace);
  }

  @Override
  public boolean unscheduleJob(TriggerKey triggerKey) throws SchedulerException {
    // Returns false when no trigger has the key, so unscheduling the same key twice raises no
    // error.
    return delegate.unscheduleJob(triggerKey);
  }

  @Override
  public boolean unscheduleJobs(List<TriggerKey> triggerKeys) throws SchedulerException {
    return delegate.unscheduleJobs(triggerKeys);
  }

  @Override
  public Date rescheduleJob(TriggerKey triggerKey, org.quartz.Trigger trigger)
      throws SchedulerException {

    // Quartz returns null when the old trigger key is not found, and otherwise returns the first
    // fire time of the new trigger.
    return delegate.rescheduleJob(triggerKey, trigger);
  }

  @Override
  public void addJob(JobDetail jobDetail, boolean replace) throws SchedulerException {
    delegate.addJob(jobDetail, replace);
  }

  @Override
  public void addJob(
      JobDetail jobDetail,
      boolean replace,
      boolean storeNonDurableWhileAwaitingScheduling)
      throws SchedulerException {

    // The last flag lets a non-durable job be stored before any trigger refers to it; without that
    // flag Quartz refuses a non-durable job that is added alone.
    delegate.addJob(jobDetail, replace, storeNonDurableWhileAwaitingScheduling);
  }

  @Override
  public boolean deleteJob(JobKey jobKey) throws SchedulerException {
    return delegate.deleteJob(jobKey);
  }

  @Override
  public boolean deleteJobs(List<JobKey> jobKeys) throws SchedulerException {
    return delegate.deleteJobs(jobKeys);
  }

  @Override
  public void triggerJob(JobKey jobKey) throws SchedulerException {
    delegate.triggerJob(jobKey);
  }

  @Override
  public void triggerJob(JobKey jobKey, JobDataMap jobDataMap) throws SchedulerException {
    delegate.triggerJob(jobKey, jobDataMap);
  }

  @Override
  public void pauseJob(JobKey jobKey) throws SchedulerException {
    delegate.pauseJob(jobKey);
  }

  @Override
  public void pauseJobs(GroupMatcher<JobKey> matcher) throws SchedulerException {
    delegate.pauseJobs(matcher);
  }

  @Override
  public void pauseTrigger(TriggerKey triggerKey) throws SchedulerException {
    delegate.pauseTrigger(triggerKey);
  }

  @Override
  public void pauseTriggers(GroupMatcher<TriggerKey> matcher) throws SchedulerException {
    delegate.pauseTriggers(matcher);
  }

  @Override
  public void resumeJob(JobKey jobKey) throws SchedulerException {
    delegate.resumeJob(jobKey);
  }

  @Override
  public void resumeJobs(GroupMatcher<JobKey> matcher) throws SchedulerException {
    delegate.resumeJobs(matcher);
  }

  @Override
  public void resumeTrigger(TriggerKey triggerKey) throws SchedulerException {
    delegate.resumeTrigger(triggerKey);
  }

  @Override
  public void resumeTriggers(GroupMatcher<TriggerKey> matcher) throws SchedulerException {
    delegate.resumeTriggers(matcher);
  }

  @Override
  public void pauseAll() throws SchedulerException {
    // In Quartz, triggers added after pauseAll also start paused until resumeAll clears that
    // state.
    delegate.pauseAll();
  }

  @Override
  public void resumeAll() throws SchedulerException {
    delegate.resumeAll();
  }

  @Override
  public List<String> getJobGroupNames() throws SchedulerException {
    return delegate.getJobGroupNames();
  }

  @Override
  public Set<JobKey> getJobKeys(GroupMatcher<JobKey> matcher) throws SchedulerException {
    return delegate.getJobKeys(matcher);
  }

  @Override
  public List<? extends org.quartz.Trigger> getTriggersOfJob(JobKey jobKey)
      throws SchedulerException {

    return delegate.getTriggersOfJob(jobKey);
  }

  @Override
  public List<String> getTriggerGroupNames() throws SchedulerException {
    return delegate.getTriggerGroupNames();
  }

  @Override
  public Set<TriggerKey> getTriggerKeys(GroupMatcher<TriggerKey> matcher)
      throws SchedulerException {

    return delegate.getTriggerKeys(matcher);
  }

  @Override
  public Set<String> getPausedTriggerGroups() throws SchedulerException {
    return delegate.getPausedTriggerGroups();
  }

  @Override
  public JobDetail getJobDetail(JobKey jobKey) throws SchedulerException {
    return delegate.getJobDetail(jobKey);
  }

  @Override
  public org.quartz.Trigger getTrigger(TriggerKey triggerKey) throws SchedulerException {
    // Returns null when no trigger has the key, which lets a caller check whether a trigger is
    // still scheduled.
    return delegate.getTrigger(triggerKey);
  }

  @Override
  public org.quartz.Trigger.TriggerState getTriggerState(TriggerKey triggerKey)
      throws SchedulerException {

    return delegate.getTriggerState(triggerKey);
  }

  @Override
  public void resetTriggerFromErrorState(TriggerKey triggerKey) throws SchedulerException {
    // Clears the ERROR state Quartz gives a trigger whose job could not be fired, so that the
    // trigger can fire again.
    delegate.resetTriggerFromErrorState(triggerKey);
  }

  @Override
  public void addCalendar(
      String calName,
      org.quartz.Calendar calendar,
      boolean replace,
      boolean updateTriggers)
      throws SchedulerException {

    delegate.addCalendar(calName, calendar, replace, updateTriggers);
  }

  @Override
  public boolean deleteCalendar(String calName) throws SchedulerException {
    return delegate.deleteCalendar(calName);
  }

  @Override
  public org.quartz.Calendar getCalendar(String calName) throws SchedulerException {
    return delegate.getCalendar(calName);
  }

  @Override
  public List<String> getCalendarNames() throws SchedulerException {
    return delegate.getCalendarNames();
  }

  @Override
  public boolean interrupt(JobKey jobKey) throws UnableToInterruptJobException {
    // Quartz can interrupt only jobs that implement InterruptableJob and throws
    // UnableToInterruptJobException otherwise; that is the only exception these two methods
    // declare.
    return delegate.interrupt(jobKey);
  }

  @Override
  public boolean interrupt(String fireInstanceId) throws UnableToInterruptJobException {
    return delegate.interrupt(fireInstanceId);
  }

  @Override
  public boolean checkExists(JobKey jobKey) throws SchedulerException {
    return delegate.checkExists(jobKey);
  }

  @Override
  public boolean checkExists(TriggerKey triggerKey) throws SchedulerException {
    return delegate.checkExists(triggerKey);
  }

  @Override
  public void clear() throws SchedulerException {
    // Deletes all jobs, triggers and calendars held by the wrapped scheduler, including those
    // scheduled by other users of the same instance.
    delegate.clear();
  }
}
