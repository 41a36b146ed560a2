package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class sed {

	private static final Log log = LogFactory.getLog(sed.class);

	/**
	 * Replaces every occurrence of the literal search text of in and writes the result to out; a
	 * file without the text is left untouched.
	 */
	public static void replaceAllNoRegEx(File in, File out, String search, String replacement, boolean masked) throws IOException {
		String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8);
		if (text.contains(search)) {
			Files.write(out.toPath(), text.replace(search, replacement).getBytes(StandardCharsets.UTF_8));
			log.info("Replaced " + search + " with " + (masked ? "********" : replacement) + " in: " + out);
		}
	}
}
