/*
 * Runs a subclass's run method on a cron schedule through the injected Spring scheduler, keeping
 * the returned future so it can be cancelled or replaced.
 */
package com.syviren.ctr.tasks;

import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public abstract class TaskBase implements Runnable {

	@Autowired
	private ThreadPoolTaskScheduler threadPoolTaskScheduler;

	private ScheduledFuture<?> future;

	public void start(String cron) {
		future = threadPoolTaskScheduler.schedule(this, new CronTrigger(cron));
	}

	public void stop() {
		if (future != null) {
			future.cancel(true);
		}
	}

	/**
	 * Cancelling before rescheduling leaves only the new schedule running.
	 */
	public void change(String cron) {
		this.stop();
		this.start(cron);
	}
}
