/*
 * A Quartz job that is also its own JobDetail, carrying the Trigger to fire plus flags for
 * concurrency and for persisting job data, which Quartz reads from the detail. Builder collects
 * identity, data and the two flags through JobBuilder, and build copies the plain JobDetail it
 * produces into a new QuartzFirer. When Quartz runs it, execute wraps the execution context in a
 * QuartzContext and fires the Trigger. getJobBuilder produces a builder for a copy with the same
 * trigger and flags.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.impl.JobDetailImpl;

final class QuartzFirer
extends JobDetailImpl
implements Job {

  private final boolean allowConcurrentExecution;
  private final boolean persistAfterExecution;
  private final Trigger trigger;

  private QuartzFirer(
      JobDetail jd,
      Trigger trigger,
      boolean allowConcurrentExecution,
      boolean persistAfterExecution) {

    this.trigger = Preconditions.checkNotNull(trigger, "null trigger");
    this.allowConcurrentExecution = allowConcurrentExecution;
    this.persistAfterExecution = persistAfterExecution;

    // Copies each field JobBuilder set on the plain detail, so this object stands in for that
    // detail while also carrying the trigger.
    final JobKey key = jd.getKey();
    super.setKey(key);
    super.setName(key.getName());
    super.setGroup(key.getGroup());
    super.setJobClass(jd.getJobClass());
    super.setJobDataMap(jd.getJobDataMap());
    super.setDescription(jd.getDescription());
    super.setDurability(jd.isDurable());
    super.setRequestsRecovery(jd.requestsRecovery());
  }

  /**
   * Replaces the JobDetailImpl answer, normally read from annotations on the job class, with the
   * builder's flag.
   */
  public final boolean isConcurrentExectionDisallowed() {
    return !this.allowConcurrentExecution;
  }

  public final boolean isPersistJobDataAfterExecution() {
    return this.persistAfterExecution;
  }

  /**
   * Each run gets a new QuartzContext, so runs never share context entries.
   */
  public void execute(JobExecutionContext context) throws JobExecutionException {
    final QuartzContext qc = new QuartzContext();
    qc.setJobExecutionContext(context);
    qc.setJobDataMap(context.getJobDetail().getJobDataMap());
    qc.setJob(context.getJobInstance());

    trigger.fire(qc);
  }

  /**
   * Returns this subclass's Builder so a rebuilt job is again a QuartzFirer with the same trigger
   * and both flags.
   */
  public JobBuilder getJobBuilder() {
    return new Builder(trigger)
        .withIdentity(getKey())
        .usingJobData(getJobDataMap())
        .withDescription(getDescription())
        .storeDurably(isDurable())
        .requestRecovery(requestsRecovery())
        .allowConcurrentExecution(allowConcurrentExecution)
        .persistAfterExecution(persistAfterExecution);
  }

  static class Builder
      extends JobBuilder {

    /**
     * Both flags stay false unless set, so job data is not persisted and concurrent runs are not
     * allowed.
     */
    private boolean persistAfterExecution;
    private boolean allowConcurrentExecution;
    private final Trigger trigger;

    Builder(Trigger trigger) {
      this.trigger = Preconditions.checkNotNull(trigger, "null trigger");
      // The job class is set through the superclass because this Builder's own ofType always
      // throws; every built detail therefore names QuartzFirer as its class.
      super.ofType(QuartzFirer.class);
    }

    public Builder allowConcurrentExecution(boolean allowConcurrentExecution) {
      this.allowConcurrentExecution = allowConcurrentExecution;
      return this;
    }

    public Builder persistAfterExecution(boolean persistAfterExecution) {
      this.persistAfterExecution = persistAfterExecution;
      return this;
    }

    @Override
    public Builder ofType(
        Class<? extends Job> jobClazz) {

      throw new UnsupportedOperationException(
          "Can't replace job class from '" + QuartzFirer.class
          + "' to '" + jobClazz + "'");
    }

    @Override
    public QuartzFirer build() {
      // JobBuilder.build generates a key when withIdentity was never called.
      final JobDetail originalJd = super.build();
      return new QuartzFirer(
          originalJd,
          trigger,
          allowConcurrentExecution,
          persistAfterExecution);
    }

    /**
     * Each override below calls JobBuilder and returns this Builder, so chained calls keep access
     * to the flag setters and to the build that returns a QuartzFirer.
     */
    Builder self() {
      return this;
    }

    @Override
    public Builder withIdentity(String name) {
      super.withIdentity(name);
      return self();
    }

    @Override
    public Builder withIdentity(String name, String group) {
      super.withIdentity(name, group);
      return self();
    }

    @Override
    public Builder withIdentity(JobKey jobKey) {
      super.withIdentity(jobKey);
      return self();
    }

    @Override
    public Builder withDescription(String jobDescription) {
      super.withDescription(jobDescription);
      return self();
    }

    @Override
    public Builder requestRecovery() {
      super.requestRecovery();
      return self();
    }

    @Override
    public Builder requestRecovery(boolean jobShouldRecover) {
      super.requestRecovery(jobShouldRecover);
      return self();
    }

    @Override
    public Builder storeDurably() {
      super.storeDurably();
      return self();
    }

    @Override
    public Builder storeDurably(boolean jobDurability) {
      super.storeDurably(jobDurability);
      return self();
    }

    @Override
    public Builder usingJobData(String dataKey, String value) {
      super.usingJobData(dataKey, value);
      return self();
    }

    @Override
    public Builder usingJobData(String dataKey, Integer value) {
      super.usingJobData(dataKey, value);
      return self();
    }

    @Override
    public Builder usingJobData(String dataKey, Long value) {
      super.usingJobData(dataKey, value);
      return self();
    }

    @Override
    public Builder usingJobData(String dataKey, Float value) {
      super.usingJobData(dataKey, value);
      return self();
    }

    @Override
    public Builder usingJobData(String dataKey, Double value) {
      super.usingJobData(dataKey, value);
      return self();
    }

    @Override
    public Builder usingJobData(String dataKey, Boolean value) {
      super.usingJobData(dataKey, value);
      return self();
    }

    @Override
    public Builder usingJobData(JobDataMap newJobDataMap) {
      super.usingJobData(newJobDataMap);
      return self();
    }

    @Override
    public Builder setJobData(JobDataMap newJobDataMap) {
      super.setJobData(newJobDataMap);
      return self();
    }
  }
}
