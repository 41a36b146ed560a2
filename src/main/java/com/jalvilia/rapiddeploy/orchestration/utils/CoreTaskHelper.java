/*
 * Unpacks zip/jar and tar archives into a destination folder in one of two ways. unjar and untar
 * walk the archive's entries themselves and pass each one to extract, which recreates folders and
 * copies file bytes. unjarAnt and untarAnt instead hand the whole archive to Ant's Expand or Untar
 * task through the shared expand helper.
 */
package com.jalvilia.rapiddeploy.orchestration.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Unpacks deployment archives into a folder, keeping their folders.
 */
public class CoreTaskHelper {

	public static void unjar(File archive, File dest) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Entry names are paths relative to the archive root, so "conf/a.txt" lands at
				// dest/conf/a.txt.
				extract(in, new File(dest, entry.getName()), entry.isDirectory());
			}
		}
	}

	public static void untar(File archive, File dest) throws IOException {
		try (TarInputStream in = new TarInputStream(new FileInputStream(archive))) {
			TarEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				extract(in, new File(dest, entry.getName()), entry.isDirectory());
			}
		}
	}

	public static void unjarAnt(File archive, File dest) {
		expand(new Expand(), archive, dest);
	}

	public static void untarAnt(File archive, File dest) {
		expand(new Untar(), archive, dest);
	}

	private static void extract(InputStream in, File file, boolean directory) throws IOException {
		if (directory) {
			file.mkdirs();
		} else {
			// Parent folders are created here because an archive may list a file before its
			// folder, or have no folder entries at all.
			file.getParentFile().mkdirs();
			// The copy reads only to the end of the current entry. Because it passes no copy
			// options, an existing file at that path makes it throw.
			Files.copy(in, file.toPath());
		}
	}

	private static void expand(Expand expand, File archive, File dest) {
		// An Ant task needs a Project set before it runs. Untar extends Expand, so this single
		// helper serves both archive kinds.
		expand.setProject(new Project());
		expand.setSrc(archive);
		expand.setDest(dest);
		expand.execute();
	}
}
