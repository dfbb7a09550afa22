package io.toro.martini.endpoint;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/*
 * This factory gives Quartz firers (which are effectively Job types) special
 * visibility in Quartz schedulers.
 *
 * Consider the following Job implementing class:
 *
 * <pre>{@code
 * public class HelloWorldJob
 * implements Job {
 *   public void execute(JobExecutionContext context) {
 *     System.out.println("Hello!");
 *   }
 * }
 * }</pre>
 *
 * An instance of this job is given to Quartz like this:
 *
 * <pre>{@code
 * final JobDetail jobDetail = newJob(HelloWorldJob.class)
 *		.withIdentity("job1", "group1")
 * 		.build();
 * }</pre>
 *
 * Once the job is successfully scheduled, Quartz
 * creates an instance of the Job that was given
 * to it. Since the only job given to Quartz by
 * Martini is the
 * {@link QuartzFirer} Job,
 * that we directly control here.
 */
class QuartzJobFactory
implements JobFactory {

  /**
   * Quartz would otherwise create the job class through a no-arg constructor. QuartzFirer has none
   * and needs its trigger, so the detail itself is returned as the job. Any other detail type is
   * rejected with SchedulerException.
   */
  public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
    final JobDetail jobDetail = bundle.getJobDetail();
    if (!(jobDetail instanceof Job)) {
      throw new SchedulerException("Expecting job detail of type '"
          + Job.class + "', but got '" + jobDetail + "'");
    }

    return Job.class.cast(jobDetail);
  }

}
