package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.JobRunner;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Runs jobs given as the lines of a job file, and keeps what they log.
 */
class JobTestSupport {

	static final StringBuffer log = new StringBuffer();

	static {
		Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.append(record.getMessage()).append('\n');
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * @return the job parameters after the job, which start as the given ones
	 */
	static Map<String, Object> runJob(Map<String, Object> jobParams, String... lines) throws Throwable {
		Properties job = new Properties();
		job.load(new StringReader(String.join("\n", lines)));
		JobRunner.run(job, jobParams);
		return jobParams;
	}
}
