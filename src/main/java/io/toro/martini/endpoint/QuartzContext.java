/*
 * Carries the Quartz execution context, the job's data map and the job instance to a Trigger that
 * fires from a Quartz job. Each value is stored in a MapContext under a fixed string key, and each
 * setter and getter pair shares one key constant.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * The context that is passed onto
 * the {@link Trigger#fire(Context)} method in
 * the {@link QuartzFirer#execute(JobExecutionContext)}
 * method.
 */
final class QuartzContext
extends DelegatingContext {

  private static final String KEY_JOB_EXEC_CONTEXT = "context";
  private static final String KEY_JOB_DATA_MAP = "jobDataMap";
  private static final String KEY_JOB = "job";

  /**
   * Maps each key to the type stored under it, so callers know what a fired trigger can read; the
   * map is immutable.
   */
  private static Map<String, Class> TYPE_MAP =
      ImmutableMap.of(
          KEY_JOB_EXEC_CONTEXT, JobExecutionContext.class,
          KEY_JOB_DATA_MAP, JobDataMap.class,
          KEY_JOB, Job.class);

  /**
   * Entries live in a fresh MapContext, so each instance starts empty.
   */
  QuartzContext() {
    super(new MapContext());
  }

  static Map<String, Class> getTypeMap() {
    return TYPE_MAP;
  }

  void setJobExecutionContext(JobExecutionContext context) {
    put(KEY_JOB_EXEC_CONTEXT, context);
  }

  JobExecutionContext getJobExecutionContext() {
    return get(KEY_JOB_EXEC_CONTEXT);
  }

  void setJobDataMap(JobDataMap jobDataMap) {
    put(KEY_JOB_DATA_MAP, jobDataMap);
  }

  JobDataMap getJobDataMap() {
    return get(KEY_JOB_DATA_MAP);
  }

  void setJob(Job job) {
    put(KEY_JOB, job);
  }

  Job getJob() {
    return get(KEY_JOB);
  }
}
