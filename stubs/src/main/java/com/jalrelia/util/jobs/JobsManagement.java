package com.jalrelia.util.jobs;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** Stand-in for the maker's job runner, written from its callers in gaiaxmpp: runs each job on
 * a background thread soon after it is added, and again later while it is not done.
 */
public class JobsManagement {
	private static final Logger logger = Logger.getLogger(JobsManagement.class);
	private static final JobsManagement INSTANCE = new JobsManagement();
	private static final long START_DELAY_MILLIS = 100;
	private static final long RETRY_DELAY_MILLIS = 5000;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "jobs-management");
		thread.setDaemon(true);
		return thread;
	});

	public static JobsManagement getInstance() {
		return INSTANCE;
	}

	public void addJob(IJob job) {
		schedule(job, START_DELAY_MILLIS);
	}

	private void schedule(IJob job, long delayMillis) {
		executor.schedule(() -> run(job), delayMillis, TimeUnit.MILLISECONDS);
	}

	private void run(IJob job) {
		try {
			job.doJob();
		} catch (Exception ex) {
			logger.error("job failed, it will be tried again", ex);
		}
		if (!job.isDone()) {
			schedule(job, RETRY_DELAY_MILLIS);
		}
	}
}
