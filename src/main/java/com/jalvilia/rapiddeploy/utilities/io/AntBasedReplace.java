package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Replace;

public class AntBasedReplace {

	private static final Log log = LogFactory.getLog(AntBasedReplace.class);

	/**
	 * Replaces each token of the filter file (token=value lines) with its value in the files under
	 * dir matching the patterns and in the one file, through Ant's Replace task.
	 */
	public void doReplace(String dir, String file, boolean failOnError, String includes, String excludes, String filterFilePath) {
		Replace replace = new Replace();
		replace.setProject(new Project());
		if (StringUtils.isNotBlank(dir)) {
			replace.setDir(new File(dir));
		}
		if (StringUtils.isNotBlank(file)) {
			replace.setFile(new File(file));
		}
		replace.setIncludes(includes);
		replace.setExcludes(excludes);
		replace.setReplaceFilterFile(new File(filterFilePath));
		try {
			replace.execute();
		} catch (BuildException e) {
			if (failOnError) {
				throw e;
			}
			log.error("Replace failed: " + e.getMessage());
		}
	}
}
