package com.jalvilia.rapiddeploy.utilities.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Runs a shell script on this machine, writing each line of its output to a log.
 */
public class LocalScriptRunner {

	private final Log log;

	private LocalScriptRunner(Log log) {
		this.log = log;
	}

	public static LocalScriptRunner getInstance(Log log) {
		return new LocalScriptRunner(log);
	}

	/**
	 * Runs the script with the variables added to this process's environment and waits for it; a
	 * non-zero exit throws when failOnError is set.
	 */
	public void run(String script, boolean failOnError, Map<String, String> environment, File workingDir) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("sh", script).directory(workingDir).redirectErrorStream(true);
		builder.environment().putAll(environment);
		Process process = builder.start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = output.readLine()) != null) {
				log.info(line);
			}
		}
		int exitCode = process.waitFor();
		if (exitCode != 0 && failOnError) {
			throw new Exception("Script " + script + " failed with exit code " + exitCode);
		}
	}
}
