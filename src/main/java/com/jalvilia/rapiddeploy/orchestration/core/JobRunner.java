package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a job file: job.<name> lines are the job parameters, and task.<n>.class lines the tasks,
 * run in the order of n, each with its task.<n>.name, task.<n>.param.<name> and
 * task.<n>.property.<name> lines, and the tasks of its true branch below task.<n>.true.
 */
public class JobRunner {

	private static final Log log = LogFactory.getLog(JobRunner.class);

	private static final Pattern TASK_CLASS = Pattern.compile("(\\d+)\\.class");

	public static void main(String[] args) throws IOException {
		Properties job = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			job.load(reader);
		}
		try {
			run(job, new HashMap<String, Object>());
		} catch (Throwable e) {
			log.error("Job failed: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/**
	 * Runs each task through initTask, preTask, runTask and postTask with the given job
	 * parameters; a failure goes to the task's handleTaskError, and the job stops when that throws.
	 */
	public static void run(Properties job, Map<String, Object> jobParams) throws Throwable {
		jobParams.putAll(below(job, "job."));
		Map<String, Object> variables = new HashMap<String, Object>();
		List<Map.Entry<String, String>> environmentProperties = new ArrayList<Map.Entry<String, String>>();
		for (AbstractDeploymentTask task : loadTasks(job, "task.")) {
			task.setVariables(variables);
			task.setEnvironmentProperties(environmentProperties);
			log.info("Task starting ..." + task.getTaskName());
			try {
				task.initTask(jobParams);
				task.preTask(jobParams);
				task.runTask(jobParams);
				task.postTask(jobParams);
			} catch (Throwable e) {
				task.handleTaskError(jobParams, e);
			}
		}
		log.info("Job parameters: " + jobParams);
	}

	private static List<AbstractDeploymentTask> loadTasks(Properties job, String prefix) throws ReflectiveOperationException {
		Map<Integer, AbstractDeploymentTask> tasks = new TreeMap<Integer, AbstractDeploymentTask>();
		for (Map.Entry<String, String> line : below(job, prefix).entrySet()) {
			Matcher matcher = TASK_CLASS.matcher(line.getKey());
			if (matcher.matches()) {
				String taskPrefix = prefix + matcher.group(1) + ".";
				AbstractDeploymentTask task = (AbstractDeploymentTask) Class.forName(line.getValue()).getDeclaredConstructor().newInstance();
				task.setTaskName(job.getProperty(taskPrefix + "name", task.getTaskName()));
				task.getTaskParams().putAll(below(job, taskPrefix + "param."));
				task.getTaskEntries(AbstractDeploymentTask.TYPE_PROPERTY).putAll(below(job, taskPrefix + "property."));
				List<AbstractDeploymentTask> branchTasks = loadTasks(job, taskPrefix + "true.");
				if (!branchTasks.isEmpty()) {
					task.getConditionalTasks().put(Boolean.TRUE.toString(), new ArrayList<RunnableTask>(branchTasks));
				}
				tasks.put(Integer.valueOf(matcher.group(1)), task);
			}
		}
		return new ArrayList<AbstractDeploymentTask>(tasks.values());
	}

	/**
	 * @return the lines whose names start with the prefix, without it
	 */
	private static Map<String, String> below(Properties job, String prefix) {
		Map<String, String> lines = new HashMap<String, String>();
		for (String name : job.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				lines.put(name.substring(prefix.length()), job.getProperty(name));
			}
		}
		return lines;
	}
}
