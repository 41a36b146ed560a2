/*
 * Runs an Ant based replacement over files under a directory or in a single file, taking the
 * replacement values from a filter file. runTask resolves the search directory and checks it can
 * be read. It then checks the filter file exists and hands every setting, with the filter file's
 * absolute path, to AntBasedReplace.doReplace.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedReplace;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.plexus.util.StringUtils;

/**
 * Utility task replacing template strings in files with the values from a
 * replace filter file, using Ant.
 */
public class ReplaceTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(ReplaceTask.class);

	/** {@inheritDoc} */
	@Override
	protected Log getLog() {

		return log;
	}

	/** {@inheritDoc} */
	@Override
	public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

		if (hasRequiredTaskParams()) {
		}

		String directoryToSearch = getTaskParameterAsString("directoryToSearch");
		String fileToSearch = getTaskParameterAsString("fileToSearch");

		String replaceFilterFilePath = getTaskParameterAsString("replaceFilterFilePath");

		String filesetIncludes = getTaskParameterAsString("filesetIncludes");
		String filesetExcludes = getTaskParameterAsString("filesetExcludes");

		// resolve and check directoryToSearch if it is given
		if (StringUtils.isNotBlank(directoryToSearch)) {
			// The literal value operationDir is swapped for the path from getExpandedWarOrEar
			// before the read check.
			if (directoryToSearch.equals("operationDir")) {
				getLog().debug("directoryToSearch is: " + directoryToSearch);
				directoryToSearch = getExpandedWarOrEar();
				getLog().debug("directoryToSearch set to: " + directoryToSearch);
			}

			final File root = new File(directoryToSearch);
			// An unreadable directory either fails the task or, when failOnError is false, ends it
			// early with no replacement done.
			if (!root.canRead()) {
				// if failOnError is set throw an exception, otherwise display an
				// error and finish task
				if (getFailOnError()) {
					throw new Exception("Cannot read directoryToSearch: " + directoryToSearch);
				} else {
					getLog().error("Cannot read directoryToSearch: " + directoryToSearch);
					getLog().info("Continuing as failOnError: " + getFailOnError());
					return;
				}
			}

		}

		// fail if no replacement filter file is given
		if (StringUtils.isBlank(replaceFilterFilePath)) {
			throw new Exception("A property filter file must be set.");
		}
		// Replace the values in the files with the values from the properties
		// file
		File replaceFilterFile = new File(replaceFilterFilePath);

		// A blank directoryToSearch skips the read check above and reaches doReplace unchanged,
		// while the filter file path is always required and must exist.
		if (false == replaceFilterFile.exists()) {
			throw new RuntimeException("COULD NOT FIND REPLACE FILTER FILE. CHECK IF IT EXISTS AND THE RAPIDDEPLOY USER HAS ACCESS TO THIS FILE. ");
		}

		// we are going to execute the modification using Ant
		AntBasedReplace antBasedReplace = new AntBasedReplace();
		// failOnError and the include and exclude patterns are passed through as read; the filter
		// file goes by absolute path, so a relative path is resolved against the working directory
		// of the process.
		antBasedReplace.doReplace(directoryToSearch, fileToSearch, getFailOnError(), filesetIncludes, filesetExcludes, replaceFilterFile.getAbsolutePath());

	}

}
