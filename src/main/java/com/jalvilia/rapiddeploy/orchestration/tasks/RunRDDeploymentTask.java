/*
 * Starts a RapidDeploy deployment of a project to a target built from server, installation and
 * configuration names. Unless asked to run asynchronously, it then polls the job until it ends and
 * fails the task on a failed outcome. runTask reads the task parameters and maps the deprecated
 * environmentName and appName onto installationName and configurationName. It wraps each property
 * entry as a data dictionary token, requests the job through RapidDeployConnector and pulls the
 * job id from the output. The poll loop reads the status from the job details, and on success,
 * unless failed packages are allowed, the job log is checked for an earlier package failure.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.connector.RapidDeployConnector;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RunRDDeploymentTask extends AbstractDeploymentTask {

	/**
	 * rapidDeployURL, authToken, projectName and serverName are registered as required;
	 * installation and configuration names stay optional because they may come from the deprecated
	 * parameters instead.
	 */
	public RunRDDeploymentTask() {
		getRequiredTaskParams().add("rapidDeployURL");
		getRequiredTaskParams().add("authToken");
		getRequiredTaskParams().add("projectName");
		getRequiredTaskParams().add("serverName");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// retrieve variables from map (step)
		String authenticationToken = getTaskParameter("authToken");
		String serverUrl = getRapidDeployUrl();
		String projectName = getTaskParameter("projectName");
		String serverName = getTaskParameter("serverName");
		String installationName = getTaskParameter("installationName");
		String configurationName = getTaskParameter("configurationName");

		// DEPRECATION HANDLING
		// Deprecated parameters will be replaced with the new parameters.
		// If both parameters are set, the deprecated one is ignored.
		// If only the deprecated parameter is set, it will be used.
		String environmentName = getTaskParameter("environmentName");
		String appName = getTaskParameter("appName");
		// environmentName only fills installationName when installationName is blank, and blank or
		// whitespace-only text counts as unset on both sides; the deprecated value is trimmed
		// while installationName is used as read.
		if (StringUtils.isNotBlank(environmentName) && StringUtils.isBlank(installationName)) {
			getLog()
					.warn(
							"DEPRECATED: The 'environmentName' parameter has been deprecated and will be removed in a future version. Please use the 'installationName' parameter instead.");
			installationName = environmentName.trim();
		} else if (StringUtils.isNotBlank(environmentName) && StringUtils.isNotBlank(installationName)) {
			getLog()
					.warn(
							"DEPRECATED: Both 'environmentName' and 'installationName' have been set as task parameters. The 'environmentName' parameter will be ignored as it is deprecated, using 'installationName' instead.");
		}
		// appName follows the same rule for configurationName.
		if (StringUtils.isNotBlank(appName) && StringUtils.isBlank(configurationName)) {
			getLog()
					.warn(
							"DEPRECATED: The 'appName' parameter has been deprecated and will be removed in a future version. Please use the 'configurationName' parameter instead.");
			configurationName = appName.trim();
		} else if (StringUtils.isNotBlank(appName) && StringUtils.isNotBlank(configurationName)) {
			getLog()
					.warn(
							"DEPRECATED: Both 'appName' and 'configurationName' have been set as task parameters. The 'appName' parameter will be ignored as it is deprecated, using 'configurationName' instead.");
		}

		// setting default value if no value is given
		String targetEnvironment = serverName + "." + installationName + "." + configurationName;
		// The target is server, installation and configuration joined with dots, so srv1, INST and
		// cfg give srv1.INST.cfg, and a missing installation or configuration appears as the text
		// null; LATEST is passed as the default package name.
		String packageName = getTaskParameter("packageName", "LATEST");
		// runAsynchronously only decides whether this task waits for the job, while allowFailedPkg
		// is passed on to the deployment request and decides whether an earlier package failure
		// fails the task.
		boolean asynchronousJob = BooleanUtils.getSafeValue(getTaskParameter("runAsynchronously", "false"));
		boolean allowFailedPkg = BooleanUtils.getSafeValue(getTaskParameter("allowFailedPkg", "true"));

		// retrieve the data dictionary items set as parameters of the task
		Map<String, String> dataDictionary = prepareDictionaryItems(getTaskEntries(TYPE_PROPERTY));

		// call RapidDeploy to deploy the project to the specified target
		String output = RapidDeployConnector.invokeRapidDeployDeploymentPollOutput(authenticationToken, serverUrl,
				projectName, targetEnvironment, packageName, false, null, null, null, null, null, true, allowFailedPkg,
				dataDictionary);

		// if Job ID was not found, assume failure
		String jobId = RapidDeployConnector.extractJobId(output);

		getLog().info("************** Job requested *********************");
		getLog().info("Job #:             " + jobId);
		getLog().info("RapidDeploy URL:   " + serverUrl);
		getLog().info("Project:           " + projectName);
		getLog().info("Server:            " + serverName);
		getLog().info("Installation:      " + installationName);
		getLog().info("Configuration:     " + configurationName);
		getLog().info("Version:           " + packageName);
		getLog().info("Data dictionary:   " + dataDictionary);
		getLog().info("**************************************************");

		if (!asynchronousJob) {

			// check if job was run successfully
			boolean success = true;

			// Without a job id there is nothing to poll, so the synchronous path stops here, while
			// the asynchronous path only logs the id, which may then print as null.
			if (jobId == null) {
				throw new RuntimeException("Could not retrieve job id, running asynchronously!");
			}

			getLog().info("Checking job status every 30 seconds...");

			// keeps checking the status of the job until it has finished
			boolean runningJob = true;
			// The first status check comes only after a full interval, so even a job that finishes
			// at once holds the task for at least 30 seconds.
			long milisToSleep = 30 * 1000;
			while (runningJob) {
				// before doing anything, sleep for the current check interval
				Thread.sleep(milisToSleep);

				// retrieve the status of the job (completed, failed,
				// running,cancelled,etc)
				String jobDetails = RapidDeployConnector.pollRapidDeployJobDetails(authenticationToken, serverUrl, jobId);
				String jobStatus = RapidDeployConnector.extractJobStatus(jobDetails);
				getLog().info("Job status: " + jobStatus);

				// Running states reset the interval to 30 seconds, undoing the 5 minute wait that
				// an earlier SCHEDULED status set.
				if (jobStatus.equals("DEPLOYING") || jobStatus.equals("QUEUED") || jobStatus.equals("STARTING")
						|| jobStatus.equals("EXECUTING")) {
					getLog().info("Job running, next check in 30 seconds...");

					milisToSleep = 30 * 1000;

					// the deployment is running

				} else if (jobStatus.equals("REQUESTED") || jobStatus.equals("REQUESTED_SCHEDULED")) {
					getLog()
							.info(
									"Job in a REQUESTED state. Approval may be required in RapidDeploy to continue with the execution, next check in 30 seconds...");

				} else if (jobStatus.equals("SCHEDULED")) {
					getLog()
							.info(
									"Job in a SCHEDULED state, the execution will start in a future date, next check in 5 minutes...");
					getLog().info("Printing out job details: ");
					getLog().info(jobDetails);

					// A scheduled job may not start for a long time, so checks slow to every 5
					// minutes until a running status resets the interval.
					milisToSleep = 5 * 60 * 1000;

				} else {
					// job is done, check if it succeeded
					runningJob = false;

					getLog().info("Job finished with status: " + jobStatus);

					// Any status outside the waiting states ends the loop, but only the six listed
					// here count as failure; any other status, for example one named COMPLETED, is
					// treated as success.
					if (jobStatus.equals("FAILED") || jobStatus.equals("REJECTED") || jobStatus.equals("CANCELLED")
							|| jobStatus.equals("UNEXECUTABLE") || jobStatus.equals("TIMEDOUT")
							|| jobStatus.equals("UNKNOWN"))
						success = false;
				}
			}

			if (!success) {
				throw new RuntimeException("RapidDeploy job failed. Please check the output here: "
						+ (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
			} else {
				// print job log
				String logs = RapidDeployConnector.pollRapidDeployJobLog(authenticationToken, serverUrl, jobId);

				// check if there's a previous pkg failure in previous execution
				if (!allowFailedPkg && logs.contains("Job Package has failed last execution time")) {
					// Unless failed packages are allowed, the job log text is scanned for the marker
					// of an earlier package failure, and when it is found the task fails even though
					// the job status counted as success.
					throw new RapidDeployException(
							"'allowFailedPkg' is set to 'false' and there is a previous deployment failure for this package.");
				} else {
					getLog().info("RapidDeploy job successfully run. Please check the output here: "
							+ (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
				}
			}

		} else {
			// Asynchronous mode returns right after the request without polling, so the outcome of
			// the job never affects this task.
			getLog().info("Running asynchronously, continuing...");
			getLog().info("Check the logs here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/")
					+ "ws/streamer/job/log/" + jobId);
		}

	}

	private Map<String, String> prepareDictionaryItems(Map<String, String> taskEntries) {
		Map<String, String> dataDictionary = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : taskEntries.entrySet()) {
			dataDictionary.put("@@" + entry.getKey() + "@@", entry.getValue());
		}
		return dataDictionary;
	}

}
