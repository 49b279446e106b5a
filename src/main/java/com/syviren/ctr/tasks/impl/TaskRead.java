/*
 * A schedulable task that, once started through TaskBase, only logs a fixed marker line at info
 * level on each run.
 */
package com.syviren.ctr.tasks.impl;

import com.syviren.ctr.tasks.TaskBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskRead extends TaskBase {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void run() {
		logger.info("*********执行************************");
	}

}
