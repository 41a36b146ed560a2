/*
 * Repeats the tasks registered under the true branch of this task while a boolean job parameter,
 * optionally negated, stays true. runTask resolves conditionParameter once to decide whether to
 * enter the loop and backs up the subtasks' contexts. On each pass it restores each subtask's
 * context, hands it this task's variables and environment properties, and runs it through
 * initTask, preTask, runTask and postTask. After each pass the condition is read again from the
 * job parameters under the unresolved name, the loop limit is checked and the task sleeps.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This task runs the tasks under it for as long as the condition parameter
 * holds, failing once the maximum number of loops has been exceeded.
 */
public class WhileTask extends AbstractDeploymentTask {

	public WhileTask() {
		getRequiredTaskParams().add("conditionParameter");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {

		if (hasRequiredTaskParams()) {
			String conditionParameterOriginal = getTaskParameterAsString("conditionParameter");
			// The resolved value is stored back so the getter below returns it, while the
			// unresolved text is kept for rereading the condition after each pass.
			getTaskParams().put("conditionParameter", getReplacedParam(conditionParameterOriginal));
			String conditionParameter = getTaskParameterAsString("conditionParameter");
			String maxLoopNumberAsString = getTaskParameterAsString("maxLoopNumber");
			String numberOfLoopsParam = getTaskParameterAsString("numberOfLoopsParam");
			String sleepBetweenLoopAsString = getTaskParameterAsString("sleepBetweenLoop");
			// A blank maxLoopNumber means 1000 and 0 means no limit; a blank sleepBetweenLoop means
			// no sleep, and a non-numeric value of either makes Integer.valueOf throw
			// NumberFormatException.
			Integer maxLoopNumber = StringUtils.isBlank(maxLoopNumberAsString) ? 1000 : Integer.valueOf(maxLoopNumberAsString);
			Integer sleepBetweenLoop = StringUtils.isBlank(sleepBetweenLoopAsString) ? 0 : Integer.valueOf(sleepBetweenLoopAsString);
			Boolean negateConditionParameter = Boolean.valueOf(getTaskParameterAsString("negateConditionParameter"));

			// Boolean.valueOf is true only for the text true, ignoring case, so any other value,
			// null included, counts as false before negation.
			Boolean condition = (negateConditionParameter) ? !Boolean.valueOf(conditionParameter) : Boolean.valueOf(conditionParameter);

			List<RunnableTask> conditionSubtasks = new ArrayList<RunnableTask>();

			if (condition) {
				conditionSubtasks = getConditionalTasks().get(Boolean.TRUE.toString());

				if (conditionSubtasks == null) {
					throw new RapidDeployException("There are no tasks under WhileTask. Please define them and then rerun the job");
				}

				backupTasksContexts(Boolean.TRUE.toString());
			}

			int loopCounter = 0;
			while (condition) {

				for (RunnableTask task : conditionSubtasks) {
					restoreTaskContext(Boolean.TRUE.toString(), task);

					// put variables from step
					task.setVariables(getVariables());

					// put job properties
					task.setEnvironmentProperties(getEnvironmentProperties());

					getLog().info("");
					getLog().info("____________________________________________");
					getLog().info("Task: " + task.getTaskName());
					getLog().info("____________________________________________");
					getLog().info("");
					getLog().info("");

					getLog().info("Task starting ..." + task.getClass());

					// Executing the task, the flow is initTask, preTask, runTask
					// and postTask
					try {

						// init task before run
						task.initTask(getJobParams());

						// prepare task
						task.preTask(getJobParams());

						// run task
						task.runTask(getJobParams());

						// post task
						task.postTask(getJobParams());

					} catch (final Throwable e) {
						// error handler
						task.handleTaskError(getJobParams(), e);
					}
					// A failing subtask goes to its own handleTaskError, and the loop carries on
					// with the next subtask unless that handler throws.
					getLog().info("Task completed.");
				}

				getLog().info("");
				getLog().info("____________________________________________");
				getLog().info("Getting conditionParameter");
				// The condition is reread from the job parameter named by the original text, with
				// a missing value read as false, so subtasks end the loop by setting that
				// parameter.
				String conditionParameterValue = getJobParameter(conditionParameterOriginal, "false");
				condition = (negateConditionParameter) ? !Boolean.valueOf(conditionParameterValue) : Boolean.valueOf(conditionParameterValue);

				// The pass is counted before the limit is checked, so with maxLoopNumber 2 the
				// exception comes at the end of the second pass when the condition still holds.
				loopCounter++;
				if (condition && maxLoopNumber != 0 && loopCounter >= maxLoopNumber) {
					throw new RapidDeployException("The maximum number of loops has been exceeded..");
				}
				// The sleep also follows the final pass, and the counter then equals the number of
				// passes run, which is stored under numberOfLoopsParam when that name is set.
				Thread.sleep(sleepBetweenLoop * 1000);
			}

			if (StringUtils.isNotBlank(numberOfLoopsParam)) {
				getJobParams().put(numberOfLoopsParam, String.valueOf(loopCounter));
			}
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[] { "conditionParameter" });
	}
}
