package com.jalvilia.rapiddeploy.domain.task.core;

import java.util.List;
import java.util.Map;

/**
 * A task of a job, run in the order initTask, preTask, runTask and postTask, with handleTaskError
 * taking any failure.
 */
public interface RunnableTask {

	String getTaskName();

	void setVariables(Map<String, Object> variables);

	void setEnvironmentProperties(List<Map.Entry<String, String>> environmentProperties);

	void initTask(Map<String, Object> jobParameterMap) throws Throwable;

	void preTask(Map<String, Object> jobParameterMap) throws Throwable;

	void runTask(Map<String, Object> jobParameterMap) throws Throwable;

	void postTask(Map<String, Object> jobParameterMap) throws Throwable;

	void handleTaskError(Map<String, Object> jobParameterMap, Throwable e) throws Throwable;
}
