package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.plexus.util.FileUtils;

/**
 * The base of every deployment task: it holds the task's parameters and entries, the job
 * parameters it shares with the other tasks of its job, and the subtasks of its branches. preTask
 * replaces each ${name} in the task parameters with job parameter name, and handleTaskError
 * decides whether a failure stops the job.
 */
public abstract class AbstractDeploymentTask implements RunnableTask {

	public static final String TYPE_PROPERTY = "property";

	private static final String MASK = "********";
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private String taskName = getClass().getSimpleName();
	private final Map<String, String> taskParams = new HashMap<String, String>();
	private final Map<String, Map<String, String>> taskEntries = new HashMap<String, Map<String, String>>();
	private final List<String> requiredTaskParams = new ArrayList<String>();
	private final Map<String, List<RunnableTask>> conditionalTasks = new HashMap<String, List<RunnableTask>>();
	private final Map<RunnableTask, Map<String, String>> taskContexts = new HashMap<RunnableTask, Map<String, String>>();
	private Map<String, Object> jobParams = new HashMap<String, Object>();
	private Map<String, Object> variables = new HashMap<String, Object>();
	private List<Map.Entry<String, String>> environmentProperties = new ArrayList<Map.Entry<String, String>>();
	private boolean cleanOnFail;

	protected Log getLog() {
		return LogFactory.getLog(getClass());
	}

	/**
	 * @return the names of the task parameters that preTask leaves as written
	 */
	protected List<String> getParamsIgnoredInReplacement() {
		return Collections.emptyList();
	}

	@Override
	public void initTask(Map<String, Object> jobParameterMap) {
		this.jobParams = jobParameterMap;
	}

	@Override
	public void preTask(Map<String, Object> jobParameterMap) {
		for (Map.Entry<String, String> param : taskParams.entrySet()) {
			if (!getParamsIgnoredInReplacement().contains(param.getKey())) {
				param.setValue(getReplacedParam(param.getValue()));
			}
		}
	}

	@Override
	public void postTask(Map<String, Object> jobParameterMap) {
	}

	/**
	 * Logs the failure and, when cleanOnFail is set, removes the archive root unpacked into the
	 * temp dir, never a given deployDir. Rethrows when failOnError holds.
	 */
	@Override
	public void handleTaskError(Map<String, Object> jobParameterMap, Throwable e) throws Throwable {
		getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception: " + e);
		String archiveRoot = (String) jobParameterMap.get("archiveRoot");
		if (cleanOnFail && archiveRoot != null && !archiveRoot.equals(jobParameterMap.get("deployDir"))) {
			getLog().info("Removing archive root: " + archiveRoot);
			FileUtils.deleteDirectory(archiveRoot);
		}
		if (getFailOnError()) {
			throw e;
		}
		getLog().info("Continuing as failOnError: false");
	}

	protected Map<String, String> getTaskParams() {
		return taskParams;
	}

	protected String getTaskParameter(String name) {
		return taskParams.get(name);
	}

	/**
	 * @return the task parameter, or the default when it is unset or blank
	 */
	protected String getTaskParameter(String name, String defaultValue) {
		String value = getTaskParameter(name);
		return StringUtils.isBlank(value) ? defaultValue : value;
	}

	protected String getTaskParameterAsString(String name) {
		return getTaskParameter(name);
	}

	protected List<String> getRequiredTaskParams() {
		return requiredTaskParams;
	}

	protected boolean hasRequiredTaskParams() {
		boolean hasAll = true;
		for (String name : requiredTaskParams) {
			if (StringUtils.isBlank(getTaskParameter(name))) {
				getLog().error("Required task parameter not set: " + name);
				hasAll = false;
			}
		}
		return hasAll;
	}

	protected boolean getFailOnError() {
		return Boolean.parseBoolean(getTaskParameter("failOnError", "true"));
	}

	protected String getRapidDeployUrl() {
		return getTaskParameter("rapidDeployURL");
	}

	/**
	 * @return the task entries of the given type, name to value
	 */
	protected Map<String, String> getTaskEntries(String type) {
		return taskEntries.computeIfAbsent(type, key -> new HashMap<String, String>());
	}

	protected Map<String, Object> getJobParams() {
		return jobParams;
	}

	/**
	 * @return the text with each ${name} replaced by job parameter name; unknown names stay
	 */
	protected String getReplacedParam(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuilder replaced = new StringBuilder();
		while (matcher.find()) {
			Object value = jobParams.get(matcher.group(1));
			matcher.appendReplacement(replaced, Matcher.quoteReplacement(value != null ? value.toString() : matcher.group()));
		}
		return matcher.appendTail(replaced).toString();
	}

	protected String replacePlaceHolders(String text) {
		return getReplacedParam(text);
	}

	/**
	 * @return job parameter name, written bare or as ${name}, or the default when it is not set
	 */
	protected String getJobParameter(String name, String defaultValue) {
		Matcher matcher = PLACEHOLDER.matcher(name);
		Object value = jobParams.get(matcher.matches() ? matcher.group(1) : name);
		return value != null ? value.toString() : defaultValue;
	}

	protected String getServer() {
		return getJobParameter("server", null);
	}

	protected String getEnvironment() {
		return getJobParameter("environment", null);
	}

	protected String getApplication() {
		return getJobParameter("application", null);
	}

	protected String getDeploymentArchiveFile() {
		return getJobParameter("deploymentArchiveFile", null);
	}

	protected String getExpandedWarOrEar() {
		return getJobParameter("archiveRoot", null);
	}

	protected String getServerTmpDir() {
		return System.getProperty("java.io.tmpdir");
	}

	protected String getCurrentProcessId() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	protected String getOsName() {
		return System.getProperty("os.name");
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	protected Map<String, Object> getVariables() {
		return variables;
	}

	@Override
	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	protected List<Map.Entry<String, String>> getEnvironmentProperties() {
		return environmentProperties;
	}

	@Override
	public void setEnvironmentProperties(List<Map.Entry<String, String>> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	/**
	 * @return the subtasks of each branch, by branch name
	 */
	protected Map<String, List<RunnableTask>> getConditionalTasks() {
		return conditionalTasks;
	}

	/**
	 * Keeps a copy of the parameters of each subtask of the branch, as written.
	 */
	protected void backupTasksContexts(String branch) {
		for (RunnableTask task : conditionalTasks.get(branch)) {
			taskContexts.put(task, new HashMap<String, String>(((AbstractDeploymentTask) task).getTaskParams()));
		}
	}

	/**
	 * Puts back the parameters kept by backupTasksContexts, so each pass replaces them afresh.
	 */
	protected void restoreTaskContext(String branch, RunnableTask task) {
		Map<String, String> params = ((AbstractDeploymentTask) task).getTaskParams();
		params.clear();
		params.putAll(taskContexts.get(task));
	}

	/**
	 * @return a log writing to getLog() that shows the value of each task parameter or entry
	 *         whose name contains password as ********
	 */
	protected Log getMaskedPasswordLog() {
		List<Map<String, String>> sources = new ArrayList<Map<String, String>>(taskEntries.values());
		sources.add(taskParams);
		List<String> passwords = new ArrayList<String>();
		for (Map<String, String> source : sources) {
			for (Map.Entry<String, String> entry : source.entrySet()) {
				if (entry.getKey().toLowerCase().contains("password") && StringUtils.isNotEmpty(entry.getValue())) {
					passwords.add(entry.getValue());
				}
			}
		}
		return (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class }, (proxy, method, args) -> {
			if (args != null && args[0] != null) {
				String message = args[0].toString();
				for (String password : passwords) {
					message = message.replace(password, MASK);
				}
				args[0] = message;
			}
			return method.invoke(getLog(), args);
		});
	}

	protected void setCleanOnFail(boolean cleanOnFail) {
		this.cleanOnFail = cleanOnFail;
	}
}
