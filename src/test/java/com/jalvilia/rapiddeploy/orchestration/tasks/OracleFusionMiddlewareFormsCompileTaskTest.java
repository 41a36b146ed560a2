/*
 * Checks that the forms compile task runs the compile script it finds under FORMS_PATH with the
 * job's environment settings, and that it fails when SCHEMA is unset or ORACLE_HOME is not a
 * directory. Each test builds a job file through job(), runs it with runJob, and then reads the
 * script's output from the shared log buffer.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.log;
import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.runJob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the task with a copy of the stand-in script stubs/forms/scripts/fb.sh beside a form.
 */
class OracleFusionMiddlewareFormsCompileTaskTest {

	@TempDir
	Path dir;

	/**
	 * Lays out the temporary directory as forms/scripts/fb.sh plus one empty form, and returns the
	 * job lines. An empty schemaLine becomes a blank line, which Properties.load skips, so SCHEMA
	 * stays unset. Files.writeString returns its path, so deploymentFile names the empty zip.
	 */
	private String[] job(String oracleHome, String schemaLine) throws Exception {
		Files.createDirectories(dir.resolve("forms/scripts"));
		// REPLACE_EXISTING is needed because the failure test calls job() twice on the same
		// directory, and a plain copy would then throw FileAlreadyExistsException.
		Files.copy(Path.of("stubs/forms/scripts/fb.sh"), dir.resolve("forms/scripts/fb.sh"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(dir.resolve("forms/orders.fmb"), "");
		return new String[] { "task.1.class=com.jalvilia.rapiddeploy.orchestration.tasks.OracleFusionMiddlewareFormsCompileTask",
				"task.1.param.deploymentFile=" + Files.writeString(dir.resolve("forms.zip"), ""),
				"task.1.property.ORACLE_HOME=" + oracleHome,
				"task.1.property.ORACLE_TERM=vt220",
				"task.1.property.TERM=vt220",
				"task.1.property.NLS_LANG=AMERICAN_AMERICA.UTF8",
				"task.1.property.ORACLE_SID=ORCL",
				"task.1.property.ORACLE_INSTANCE=" + dir,
				"task.1.property.TNS_ADMIN=" + dir,
				"task.1.property.FORMS_PATH=" + dir.resolve("forms"),
				"task.1.property.USER_ID=scott",
				"task.1.property.PASSWORD=tiger",
				schemaLine };
	}

	@Test
	void runsTheCompileScriptWithTheSettings() throws Throwable {
		// The log buffer is static and collects output from every test, so it is cleared first so
		// that output from earlier runs cannot satisfy the checks.
		log.setLength(0);
		runJob(new HashMap<String, Object>(), job(dir.toString(), "task.1.property.SCHEMA=orcl"));

		assertTrue(log.indexOf("ORACLE_SID=ORCL") >= 0, log.toString());
		// The password must appear only masked; the last assertion checks that its plain value
		// never reaches the log.
		assertTrue(log.indexOf("CONN=scott/********@orcl") >= 0);
		assertTrue(log.indexOf("Would compile: " + dir.resolve("forms/orders.fmb")) >= 0);
		assertTrue(log.indexOf("]...Finished...") >= 0);
		assertFalse(log.toString().contains("tiger"));
	}

	@Test
	void missingSettingOrFailingScriptFailsTheTask() throws Throwable {
		log.setLength(0);
		Throwable failure = assertThrows(Throwable.class, () -> runJob(new HashMap<String, Object>(), job(dir.toString(), "")));
		assertEquals("No SCHEMA value specified: ", failure.getMessage());

		assertThrows(Throwable.class, () -> runJob(new HashMap<String, Object>(),
				job(dir.resolve("missing").toString(), "task.1.property.SCHEMA=orcl")));
		// The failing ORACLE_HOME check must stop the task before the script runs, so no compile
		// line is logged.
		assertTrue(log.indexOf("ORACLE_HOME is not an existing directory: " + dir.resolve("missing")) >= 0);
		assertTrue(log.indexOf("Would compile") < 0);
	}
}
