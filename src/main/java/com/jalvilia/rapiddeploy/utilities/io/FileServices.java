package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.DirectoryScanner;

public class FileServices {

	/**
	 * @return the files under root matching the comma-separated Ant patterns
	 */
	public static File[] listFiles(File root, String includes, String excludes) {
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setBasedir(root);
		scanner.setIncludes(StringUtils.split(includes, ','));
		scanner.setExcludes(StringUtils.split(excludes, ','));
		scanner.scan();
		String[] names = scanner.getIncludedFiles();
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(root, names[i]);
		}
		return files;
	}

	public static Object readObject(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	/**
	 * @return whether the usable space of dir is at least the size of file times multiplier
	 */
	public static boolean isEnoughSpaceFree(File dir, File file, int multiplier) {
		return dir.getUsableSpace() >= file.length() * multiplier;
	}
}
