/*
 * Starts the deployment server script in a separate JVM once for the whole class and runs
 * RunRDDeploymentTask against it. The job files come from task(). Tests take job ids from the
 * shared log and fetch each job's log from the server through RapidDeployConnector.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.log;
import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.runJob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.connector.RapidDeployConnector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the task against the deployment server stand-in stubs/DeploymentServer.java, which
 * completes jobs to srv1.INST.cfg.
 */
class RunRDDeploymentTaskTest {

	private static Process server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed at once, so only
		// the number is kept and passed to the server.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://localhost:" + port + "/";
		// Starts the java binary of the JDK running the tests, which launches the single-file
		// source directly. The server's arguments are the port, the token it accepts, and the one
		// target it completes.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/DeploymentServer.java",
				String.valueOf(port), "token", "srv1.INST.cfg").redirectErrorStream(true).start();
		// Blocks until the server prints its listening line, so no test connects before start()
		// has returned. Because stderr is merged into the same stream, a startup error also ends
		// the wait.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/**
	 * Fixes the URL, project and server for every task and prefixes each extra line. For example,
	 * task("2", "param.x=y") gives five lines, the last being "task.2.param.x=y".
	 */
	private static String[] task(String number, String... lines) {
		String[] task = new String[lines.length + 4];
		task[0] = "task." + number + ".class=com.jalvilia.rapiddeploy.orchestration.tasks.RunRDDeploymentTask";
		task[1] = "task." + number + ".param.rapidDeployURL=" + url;
		task[2] = "task." + number + ".param.projectName=shop";
		task[3] = "task." + number + ".param.serverName=srv1";
		for (int i = 0; i < lines.length; i++) {
			task[i + 4] = "task." + number + "." + lines[i];
		}
		return task;
	}

	/**
	 * The token must match the one the server was started with, or the log request is answered
	 * with 401.
	 */
	private static String jobLog(String jobId) throws Exception {
		return RapidDeployConnector.pollRapidDeployJobLog("token", url, jobId);
	}

	/**
	 * The failed job before it puts the marker of an earlier package failure in the job's log,
	 * which does not fail the task while failed packages are allowed, as by default.
	 */
	@Test
	void synchronousJobIsPolledUntilItCompletes() throws Throwable {
		log.setLength(0);
		// Installation OTHER gives a target the server was not started with, so the server records
		// this first shop/1.0 job as FAILED.
		String[] failed = task("1", "param.authToken=token", "param.runAsynchronously=true", "param.installationName=OTHER",
				"param.configurationName=cfg", "param.packageName=1.0");
		String[] deployed = task("2", "param.authToken=token", "param.installationName=INST", "param.configurationName=cfg",
				"param.packageName=1.0", "property.DB_HOST=db-dev");
		runJob(new HashMap<String, Object>(), String.join("\n", failed), String.join("\n", deployed));

		// The server answers EXECUTING to the first status request for a job and the stored
		// outcome to later ones, so this order shows that the task polled at least twice.
		assertTrue(log.indexOf("Job status: EXECUTING\n") < log.indexOf("Job status: COMPLETED\n"), log.toString());
		Matcher link = Pattern.compile("RapidDeploy job successfully run. Please check the output here: " + url + "ws/streamer/job/log/(\\d+)")
				.matcher(log);
		assertTrue(link.find());
		// The log lists the job's form fields in order. The note follows because task 1's job with
		// the same project and package failed.
		assertTrue(jobLog(link.group(1)).contains("@@DB_HOST@@=db-dev\nnote=Job Package has failed last execution time\n"));
	}

	@Test
	void deprecatedNamesFillTheTargetOnlyWhenTheNewOnesAreUnset() throws Throwable {
		log.setLength(0);
		// The first task uses only the deprecated names. The second sets both the old and the new
		// ones to different values, so both jobs reaching srv1.INST.cfg shows that the new names
		// win.
		String[] first = task("1", "param.authToken=token", "param.runAsynchronously=true", "param.environmentName=INST",
				"param.appName=cfg");
		String[] second = task("2", "param.authToken=token", "param.runAsynchronously=true", "param.environmentName=OLD",
				"param.appName=old", "param.installationName=INST", "param.configurationName=cfg");
		runJob(new HashMap<String, Object>(), String.join("\n", first), String.join("\n", second));

		// Each find() moves to the next link, so the two passes pick up the ids of the first and
		// second job in order.
		Matcher jobId = Pattern.compile("Check the logs here: " + url + "ws/streamer/job/log/(\\d+)").matcher(log);
		for (int i = 0; i < 2; i++) {
			assertTrue(jobId.find(), log.toString());
			assertTrue(jobLog(jobId.group(1)).contains("target=srv1.INST.cfg\n"));
		}
		assertTrue(log.indexOf("DEPRECATED: The 'environmentName' parameter") >= 0);
		assertTrue(log.indexOf("DEPRECATED: Both 'appName' and 'configurationName'") >= 0);
	}

	@Test
	void wrongTokenFails() {
		// The server checks the token before it looks at the path, so the task fails on its first
		// request.
		Throwable failure = assertThrows(Throwable.class, () -> runJob(new HashMap<String, Object>(), task("1", "param.authToken=wrong")));
		assertEquals("The deployment server answered 401: Wrong or missing authentication token", failure.getMessage());
	}
}
