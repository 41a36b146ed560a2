/*
 * Runs the fb.sh script under FORMS_PATH with environment values taken from the task's property
 * entries. runTask first checks the required task parameters and logs the properties with the
 * password masked. It then requires each of the eleven properties to be non-null before building
 * the script environment, including a CONN value joined from user, password and schema. After the
 * script runs, on systems whose name does not contain Windows, it makes everything under
 * archiveRoot executable.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleFusionMiddlewareFormsCompileTask extends
        AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(OracleFusionMiddlewareFormsCompileTask.class);

	private String tmpDir;
	private String processId;

	/**
	 * Each key except CONN names both a property entry to read and an environment variable passed
	 * to the script; CONN is only built for the script environment.
	 */
	public static final String TERM = "TERM";
	public static final String ORACLE_TERM = "ORACLE_TERM";
	public static final String NLS_LANG = "NLS_LANG";
	public static final String ORACLE_HOME = "ORACLE_HOME";
	public static final String ORACLE_SID = "ORACLE_SID";
	public static final String ORACLE_INSTANCE = "ORACLE_INSTANCE";
	public static final String TNS_ADMIN = "TNS_ADMIN";
	public static final String FORMS_PATH = "FORMS_PATH";
	public static final String USER_ID = "USER_ID";
	public static final String PASSWORD = "PASSWORD";
	public static final String SCHEMA = "SCHEMA";
	public static final String CONN = "CONN";

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap)
	        throws Throwable {

		// Fails before any property is read or logged.
		if (!hasRequiredTaskParams()) {
			getLog()
			        .error(
			                "Task [ " + getTaskName()
			                        + " ]...FAILED...With the following exception.");
			throw new Exception(
			        "Not all required parameters have been provided to this task.");
		}

		// Only entries of the property type are read; every value the script needs comes from this
		// map.
		Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);

		String term = null;
		String oracleHome = null;
		String oracleTerm = null;
		String nls_lang = null;
		String oracleSID = null;
		String oracleInstance = null;
		String tnsAdmin = null;
		String formsPath = null;
		String userId = null;
		String password = null;
		String schema = null;

		getLog()
		                .info(
		                        "Passed parameters for this run\t       : ");

		getLog()
				.info(
						"deployment file               \t\t   : "
								+ getTaskParameter("deploymentFile"));

		getLog().info(
		                "Property (TERM) \t\t                   : "
		                        + configurationProperties.get(TERM));

		getLog().info(
		                "Property (ORACLE_TERM) \t\t           : "
		                        + configurationProperties.get(ORACLE_TERM));

		getLog().info(
		                "Property (NLS_LANG) \t\t               : "
		                        + configurationProperties.get(NLS_LANG));

		getLog().info(
		                "Property (ORACLE_INSTANCE) \t\t       : "
		                        + configurationProperties.get(ORACLE_INSTANCE));

		getLog().info(
		                "Property (ORACLE_HOME) \t\t           : "
		                        + configurationProperties.get(ORACLE_HOME));

		getLog().info(
		                "Property (ORACLE_SID) \t\t           : "
		                        + configurationProperties.get(ORACLE_SID));

		getLog().info(
		                "Property (ORACLE_INSTANCE) \t\t       : "
		                        + configurationProperties.get(ORACLE_INSTANCE));

		getLog().info(
		                "Property (TNS_ADMIN) \t\t           : "
		                        + configurationProperties.get(TNS_ADMIN));

		getLog().info(
		                "Property (FORMS_PATH) \t\t           : "
		                        + configurationProperties.get(FORMS_PATH));

		getLog().info(
		                "Property (USER_ID) \t\t               : "
		                        + configurationProperties.get(USER_ID));

		// the password itself is never written to the log
		getLog().info(
		                "Property (PASSWORD) \t\t   : "
		                        + (configurationProperties.get(PASSWORD) != null ? "********" : null));

		getLog().info(
		                "Property (SCHEMA) \t\t   : "
		                        + configurationProperties.get(SCHEMA));

		oracleHome = configurationProperties.get(ORACLE_HOME);
		oracleTerm = configurationProperties.get(ORACLE_TERM);
		nls_lang = configurationProperties.get(NLS_LANG);
		term = configurationProperties.get(TERM);
		oracleSID = configurationProperties.get(ORACLE_SID);
		oracleInstance = configurationProperties.get(ORACLE_INSTANCE);
		tnsAdmin = configurationProperties.get(TNS_ADMIN);
		formsPath = configurationProperties.get(FORMS_PATH);
		userId = configurationProperties.get(USER_ID);
		password = configurationProperties.get(PASSWORD);
		schema = configurationProperties.get(SCHEMA);
		// Checked in this order and the first null aborts the run; an empty string passes because
		// only null is rejected.
		if (oracleHome == null)
			throw new Exception("No ORACLE_HOME value specified: ");
		if (oracleTerm == null)
			throw new Exception("No ORACLE_TERM value specified: ");
		if (term == null)
			throw new Exception("No TERM value specified: ");
		if (nls_lang == null)
			throw new Exception("No NLS_LANG value specified: ");
		if (oracleSID == null)
			throw new Exception("No ORACLE_SID value specified: ");
		if (oracleInstance == null)
			throw new Exception("No ORACLE_INSTANCE value specified: ");
		if (tnsAdmin == null)
			throw new Exception("No TNS_ADMIN value specified: ");
		if (formsPath == null)
			throw new Exception("No FORMS_PATH value specified: ");
		if (userId == null)
			throw new Exception("No USER_ID value specified: ");
		if (password == null)
			throw new Exception("No PASSWORD value specified: ");
		if (schema == null)
			throw new Exception("No SCHEMA value specified: ");

		tmpDir = getServerTmpDir();
		processId = getCurrentProcessId();

		// Must name an existing regular file; a directory or missing path aborts before the script
		// runs.
		File deployArchiveFile = new File(
		        getTaskParameter("deploymentFile"));
		if (!deployArchiveFile.isFile()) {
			throw new Exception(
			        "deployment file not found: "
			                + deployArchiveFile);
		}

		String deployArchiveFilename = deployArchiveFile.getName();

		// Built from tmp dir, process id and file name, e.g. /tmp, 4242 and forms.zip give
		// /tmp/4242_forms.zip; this is the path whose permissions are changed below.
		String archiveRoot = tmpDir + File.separatorChar
		        + processId + "_" + deployArchiveFilename;

		Map<String, String> envs = new HashMap<String, String>();

		envs.put(ORACLE_HOME, oracleHome);
		envs.put(ORACLE_SID, oracleSID);
		envs.put(ORACLE_INSTANCE, oracleInstance);
		envs.put(TNS_ADMIN, tnsAdmin);
		envs.put(TERM, term);
		envs.put(NLS_LANG, nls_lang);
		envs.put(ORACLE_TERM, oracleTerm);
		envs.put(TNS_ADMIN, tnsAdmin);
		envs.put(FORMS_PATH, formsPath);
		// Joined as user/password@schema, e.g. app, secret and db1 give app/secret@db1.
		envs.put(CONN, userId + "/" + password + "@" + schema);

		// The script path is FORMS_PATH/scripts/fb.sh, run with the map above as its environment.
		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(formsPath + File.separatorChar + "scripts" + File.separatorChar + "fb.sh", true, envs, null);

		getLog().info(
		                "Task [ " + getTaskName()
		                        + " ]...Fixing permissions...");

		// waitFor blocks until chmod ends, so the finished message is logged only after the
		// permission change.
		if (!getOsName().contains("Windows")) {
			// pass the path as a single argument so names with spaces stay intact
			Runtime.getRuntime().exec(new String[] { "chmod", "-R", "+x", archiveRoot }).waitFor();
		}

		getLog().info(
		                "Task [ " + getTaskName()
		                        + " ]...Finished...");
	}
}
