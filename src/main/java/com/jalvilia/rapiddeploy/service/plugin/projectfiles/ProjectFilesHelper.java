package com.jalvilia.rapiddeploy.service.plugin.projectfiles;

import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileNotFoundException;

public class ProjectFilesHelper {

	private static final String DICTIONARY_FILE = "data-dictionary.xml";

	/**
	 * @return the target name: server, environment and application joined with dots
	 */
	public static String constructTargetName(String server, String environment, String application) {
		return server + "." + environment + "." + application;
	}

	/**
	 * Loads the data dictionary of an unpacked archive, found in its root or, when searchBelow is
	 * set, in a folder below it.
	 */
	public static DataDictionary getDictionary(String root, boolean searchBelow) throws Exception {
		File[] dictionaries = FileServices.listFiles(new File(root), (searchBelow ? "**/" : "") + DICTIONARY_FILE, null);
		if (dictionaries.length == 0) {
			throw new FileNotFoundException("No " + DICTIONARY_FILE + " found under: " + root);
		}
		return DataDictionary.load(dictionaries[0].getAbsolutePath());
	}
}
