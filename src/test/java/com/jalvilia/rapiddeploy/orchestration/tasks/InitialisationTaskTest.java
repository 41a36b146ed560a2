/*
 * Tests the initialisation task and the replace task by running job-file lines through
 * JobTestSupport.runJob against a project written in a temp folder. The tests check that each
 * archive type unpacks, that dictionary tokens are replaced in file contents and in file and
 * folder names, that a .rdlnk link is downloaded, and that a masked value stays out of the log.
 * They also check cleanup after a failure and that failOnError=false lets the job go on. runJob
 * takes the parameter map and returns it, so the tests read the job parameters that the tasks set,
 * even after a failure.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.log;
import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.runJob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.link.ResourceLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class InitialisationTaskTest {

	private static final String INITIALISATION = "task.1.class=com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask";
	private static final String REPLACE = "com.jalvilia.rapiddeploy.orchestration.tasks.utils.ReplaceTask";
	/**
	 * These three lines give the target srv1.DEV.shop, which every value target in the dictionary
	 * names.
	 */
	private static final String TARGET = "job.server=srv1\njob.environment=DEV\njob.application=shop";
	private static final String DICTIONARY = "<dataDictionary>"
			+ "<entry key=\"@@APP@@\"><value target=\"srv1.DEV.shop\">shop-app</value></entry>"
			+ "<entry key=\"@@DB_HOST@@\" masked=\"false\"><value target=\"srv1.DEV.shop\">db-dev</value></entry>"
			+ "<entry key=\"@@DB_PASS@@\" masked=\"true\"><value target=\"srv1.DEV.shop\">s3cret</value></entry>"
			+ "</dataDictionary>";

	@TempDir
	Path dir;

	/**
	 * Writes a project: its data dictionary, files whose names and contents hold tokens, one of them
	 * in a folder named by a token, and a link to a file beside the project.
	 */
	private Path project() throws IOException {
		// Writes under project/conf and returns dir/project. Each call rewrites the same files, so
		// calling it repeatedly is fine.
		Path project = Files.createDirectories(dir.resolve("project/conf"));
		Files.writeString(project.resolve("@@APP@@.properties"), "host=@@DB_HOST@@\npass=@@DB_PASS@@\n");
		// Both the folder and the file name hold tokens, so a successful run must produce
		// conf/shop-app/db-dev.txt.
		Files.writeString(Files.createDirectories(project.resolve("@@APP@@")).resolve("@@DB_HOST@@.txt"), "@@DB_HOST@@");
		Files.writeString(dir.resolve("project/data-dictionary.xml"), DICTIONARY);
		Path payload = Files.writeString(dir.resolve("payload.txt"), "downloaded");
		// The link points to payload.txt by its file URI outside the project, so the download has
		// to fetch it rather than find it in the archive.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(project.resolve("payload.rdlnk").toFile()))) {
			out.writeObject(new ResourceLink(payload.toUri().toString(), "payload.txt"));
		}
		return project.getParent();
	}

	private String archive(String type) throws IOException {
		Path archive = dir.resolve("shop." + type);
		try (OutputStream out = Files.newOutputStream(archive)) {
			if (type.equals("tar")) {
				TarOutputStream tar = new TarOutputStream(out);
				for (File file : files(project())) {
					// The tar entry gets its size from the file, and the bytes written next must
					// fill exactly that size.
					TarEntry entry = new TarEntry(file, dir.resolve("project").relativize(file.toPath()).toString());
					tar.putNextEntry(entry);
					tar.write(Files.readAllBytes(file.toPath()));
					tar.closeEntry();
				}
				// finish completes the archive without closing out, which the try block closes
				// afterwards.
				tar.finish();
			} else {
				ZipOutputStream zip = new ZipOutputStream(out);
				for (File file : files(project())) {
					zip.putNextEntry(new ZipEntry(dir.resolve("project").relativize(file.toPath()).toString()));
					zip.write(Files.readAllBytes(file.toPath()));
				}
				zip.finish();
			}
		}
		return archive.toString();
	}

	private static File[] files(Path project) {
		return new File[] { project.resolve("conf/@@APP@@.properties").toFile(), project.resolve("conf/@@APP@@/@@DB_HOST@@.txt").toFile(),
				project.resolve("conf/payload.rdlnk").toFile(),
				project.resolve("data-dictionary.xml").toFile() };
	}

	@Test
	void unpacksTheArchiveAndAppliesTheDictionary() throws Throwable {
		// Cleared first so the masking checks below see only this run's output.
		log.setLength(0);
		Map<String, Object> params = runJob(new HashMap<String, Object>(), TARGET, INITIALISATION,
				"job.deploymentArchiveFile=" + archive("zip"));

		Path root = Path.of((String) params.get("archiveRoot"));
		// Both the file name and its contents were replaced, and the masked password was written
		// in its real form even though it is logged as ********.
		assertEquals("host=db-dev\npass=s3cret\n", Files.readString(root.resolve("conf/shop-app.properties")));
		assertEquals("db-dev", Files.readString(root.resolve("conf/shop-app/db-dev.txt")));
		assertEquals("downloaded", Files.readString(root.resolve("conf/payload.txt")));
		assertEquals(dir.resolve("shop.zip").toString(), params.get("archiveFile"));
		assertEquals("srv1", params.get("hostname"));
		assertTrue(log.indexOf("Replaced @@DB_PASS@@ with ********") >= 0);
		assertFalse(log.toString().contains("s3cret"));
	}

	@ParameterizedTest
	@CsvSource({ "zip, true", "jar, false", "jar, true", "tar, false", "tar, true" })
	void unpacksEachArchiveType(String type, String useAntCompression) throws Throwable {
		Map<String, Object> params = runJob(new HashMap<String, Object>(), TARGET, INITIALISATION,
				"job.deploymentArchiveFile=" + archive(type),
				"task.1.param.useAntCompression=" + useAntCompression);

		Path root = Path.of((String) params.get("archiveRoot"));
		assertEquals("host=db-dev\npass=s3cret\n", Files.readString(root.resolve("conf/shop-app.properties")));
	}

	@Test
	void missingTargetFailsAndCleansOnlyTheUnpackedArchive() throws Throwable {
		Map<String, Object> params = new HashMap<String, Object>();
		// The later job.environment=PROD line takes effect, giving the target srv1.PROD.shop,
		// which the dictionary does not have, so the task fails.
		Throwable failure = assertThrows(Throwable.class, () -> runJob(params, TARGET, INITIALISATION,
				"job.environment=PROD",
				"job.deploymentArchiveFile=" + archive("zip"),
				"task.1.param.cleanOnFail=true"));

		assertEquals("No deployment target exist on data dictionary matching [srv1.PROD.shop]. Please check your project has this target.",
				failure.getMessage());
		// The unpacked folder named by archiveRoot is gone because cleanOnFail was set.
		assertFalse(new File((String) params.get("archiveRoot")).exists());

		// Deploying from an existing folder with deployDir also fails on PROD, but cleanup must
		// leave that folder and its files in place.
		assertThrows(Throwable.class, () -> runJob(new HashMap<String, Object>(), TARGET, INITIALISATION,
				"job.environment=PROD",
				"job.deployDir=" + project(),
				"task.1.param.cleanOnFail=true"));
		assertTrue(Files.exists(dir.resolve("project/conf/@@APP@@.properties")));
	}

	/**
	 * The deploy directory has no dictionary of its own, so the job's dictionary file is used.
	 */
	@Test
	void replacesInTheDeployDirAndInOneFile() throws Throwable {
		Path project = project();
		// With the dictionary moved out of the folder, the run succeeds only if the task loads the
		// file given by job.dictionary.
		Files.move(project.resolve("data-dictionary.xml"), dir.resolve("dictionary.xml"));
		Files.writeString(project.resolve("conf/app.txt"), "url=%URL%");
		Path single = Files.writeString(dir.resolve("single.txt"), "url=%URL%");
		Path filter = Files.writeString(dir.resolve("filter.properties"), "%URL%=http\\://db-dev\n");

		runJob(new HashMap<String, Object>(), TARGET, INITIALISATION,
				"job.deployDir=" + project,
				"job.dictionary=" + dir.resolve("dictionary.xml"),
				"task.2.class=" + REPLACE,
				"task.2.param.directoryToSearch=operationDir",
				"task.2.param.replaceFilterFilePath=" + filter,
				"task.3.class=" + REPLACE,
				"task.3.param.fileToSearch=" + single,
				"task.3.param.replaceFilterFilePath=" + filter);

		assertEquals("host=db-dev\npass=s3cret\n", Files.readString(project.resolve("conf/shop-app.properties")));
		assertEquals("url=http://db-dev", Files.readString(project.resolve("conf/app.txt")));
		assertEquals("url=http://db-dev", Files.readString(single));
	}

	@Test
	void replaceFailsWithoutFilterFileAndSkipsAMissingDirectory() throws Throwable {
		// By default, a filter file that does not exist fails the job.
		Throwable failure = assertThrows(Throwable.class, () -> runJob(new HashMap<String, Object>(),
				"task.1.class=" + REPLACE,
				"task.1.param.directoryToSearch=" + dir,
				"task.1.param.replaceFilterFilePath=" + dir.resolve("missing.properties")));
		assertTrue(failure.getMessage().startsWith("COULD NOT FIND REPLACE FILTER FILE."));

		// With failOnError=false, the same failure, here with a missing directory as well, is only
		// logged, and task 2 still runs.
		Map<String, Object> params = runJob(new HashMap<String, Object>(),
				"task.1.class=" + REPLACE,
				"task.1.param.directoryToSearch=" + dir.resolve("missing"),
				"task.1.param.replaceFilterFilePath=" + dir.resolve("missing.properties"),
				"task.1.param.failOnError=false",
				"task.2.class=com.jalvilia.rapiddeploy.orchestration.tasks.utils.StringRemoveWhitespaceTask",
				"task.2.param.inputString=went on",
				"task.2.param.removeMode=ALL",
				"task.2.param.outputParameter=next");
		// With removeMode ALL, task 2 removes every space, turning "went on" into "wenton" under
		// the parameter next, which shows that the job kept going.
		assertEquals("wenton", params.get("next"));
	}
}
