/*
 * Prepares the working tree for a deployment and rewrites it for one server, environment and
 * application target. runTask reads task parameters with defaults and logs the run. It then picks
 * an archive root: either an existing deployDir used in place, or the deployment archive unpacked
 * under the server temp directory. It loads a data dictionary, requires the target to exist in it,
 * and adds the target's properties to the environment properties. It then restores each serialized
 * resource link and downloads its resource, and finally substitutes dictionary keys in file
 * contents and paths. runTask sets the tmpDir field before extractFromDeployFile reads it.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitialisationTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(InitialisationTask.class);

	private String tmpDir;
	/**
	 * Files whose absolute path ends with this suffix are never rewritten, so dictionary files
	 * keep their keys.
	 */
	private static final String DICTIONARY_SUFFIX = "dict";

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		Boolean lbooleanAntCompression = Boolean.valueOf(getTaskParameterAsString("useAntCompression"));
		if (lbooleanAntCompression == null)
			lbooleanAntCompression = false;

		Boolean lbooleancheckTmpSize = Boolean.valueOf(getTaskParameter("checkTmpSize", "true"));
		if (lbooleancheckTmpSize == null)
			lbooleancheckTmpSize = true;

		String sizeMultiplier = getTaskParameterAsString("tmpSizeMultiplier");
		// Defaults to 2 when the parameter is missing or blank; a value such as "3" becomes 3, and
		// a non-numeric value makes Integer.valueOf throw NumberFormatException.
		Integer tmpSizeMultiplier = 2;
		if (sizeMultiplier != null && !sizeMultiplier.trim().equals(""))
			tmpSizeMultiplier = Integer.valueOf(sizeMultiplier);

		setCleanOnFail(BooleanUtils.getSafeValue(getTaskParameterAsString("cleanOnFail")));

		String filesetIncludes = getTaskParameterAsString("filesetIncludes");
		String filesetExcludes = getTaskParameterAsString("filesetExcludes");
		String searchReplaceFilesetExcludes = getTaskParameterAsString("searchReplaceFilesetExcludes");
		String defaultUser = getTaskParameterAsString("defaultUser");

		String deployDir = (String) getJobParams()
		        .get("deployDir");
		
		
		// Only a non-blank value is stored, so an existing defaultUser job parameter is otherwise
		// left untouched.
		if (defaultUser != null && !defaultUser.trim().equals("")) {
			getJobParams()
				.put("defaultUser", defaultUser);
		}
			
		if (filesetIncludes == null || "".equals(filesetIncludes.trim())) {
			filesetIncludes = "**/" + getServer() + "." + getEnvironment() + "." + getApplication()
			        + ".*";
		}
		
		if (filesetExcludes == null)
			filesetExcludes = "";

		if (searchReplaceFilesetExcludes == null || searchReplaceFilesetExcludes.trim().equals("")) {
			// Archive formats are excluded by default, so substitution leaves packaged archives
			// unchanged.
			searchReplaceFilesetExcludes = "**/*.jar,**/*.ear,**/*.zip,**/*.war,**/*.tar,**/*.tar.Z,**/*.gz,**/*.rar,**/*.bar";
		}

		filesetIncludes = replacePlaceHolders(filesetIncludes);
		filesetExcludes = replacePlaceHolders(filesetExcludes);

		// list the manifests of the jar files on the classpath, useful for debugging

		ManifestUtil.listManifestsForClasspath();

		Map<String, String> envMap = System.getenv();

		getLog().info(
		        "Passed parameters for this run\t: ");
		getLog().info(
		        "Property (Server)     \t\t: "
		                + getServer());
		getLog().info(
		        "Property (Environment)\t\t: "
		                + getEnvironment());
		getLog().info(
		        "Property (Application)\t\t: "
		                + getApplication());
		if (StringUtils.isNotBlank(deployDir)) {
			getLog().info(
			        "Property (deployDir) \t\t: "
			                + deployDir);
		} else {
			getLog().info(
			        "Property (deployFile) \t\t: "
			                + getDeploymentArchiveFile());
		}
		getLog().info("");
		if (envMap != null && !envMap.isEmpty()) {
			// Variables are logged at debug level only, so they show up only when that level is
			// enabled.
			for (String key : envMap.keySet()) {
				getLog().debug(
				        "Environment Variable \t\t: " + key + " = "
				                + envMap.get(key));
			}
		}
		getLog().info("");

		// put this agents server in the job params
		getJobParams()
		        .put("hostname",
		                getServer());

		// Must run before extractFromDeployFile, which uses tmpDir for both the free-space check
		// and the archive root path.
		tmpDir = getServerTmpDir();
		getCurrentProcessId();
		String archiveRoot;
		// A non-blank deployDir takes precedence and the deployment archive is then not read at
		// all.
		if(StringUtils.isNotBlank(deployDir)) {
			archiveRoot = useDeployDir(deployDir);
		} 
		else {
			archiveRoot = extractFromDeployFile(lbooleancheckTmpSize, tmpSizeMultiplier, lbooleanAntCompression);
		}
		File archiveRootFile = new File(archiveRoot);

		// An explicit dictionary path is used only when it names an existing readable file;
		// otherwise, or when it is blank, the dictionary is looked up under the archive root.
		String dictionary = (String) getJobParams().get("dictionary");
		DataDictionary dataDictionary = null;
		if (StringUtils.isNotBlank(dictionary)) {
			File dictFile = new File(dictionary);
			if (dictFile.exists() && dictFile.isFile() && dictFile.canRead()) {
				dataDictionary = DataDictionary.load(dictFile.getAbsolutePath());
			}
		}
		if (dataDictionary == null) {
			dataDictionary = ProjectFilesHelper.getDictionary(archiveRoot, true);
		}
		String target = ProjectFilesHelper.constructTargetName(getServer(), getEnvironment(), getApplication());
		// Check dictionary values
		if (!dataDictionary.hasTarget(target)) {
			// Aborts before any link download or file rewrite when the target name built from
			// server, environment and application is not defined in the dictionary.
			throw new IllegalArgumentException("No deployment target exist on data dictionary matching [" + target
					+ "]. Please check your project has this target.");
		}
		this.getEnvironmentProperties().addAll(dataDictionary.getProperties(target));

		getLog().info("Searching for Parameter links files.");
		// Every *.rdlnk file under the archive root is deserialized as an IResourceLink; its
		// resource is downloaded into the link file's own directory, and a failed download is only
		// logged, not fatal.
		File[] rdlinkFiles = FileServices.listFiles(archiveRootFile, "**/*.rdlnk", null);
		getLog().info("Parameter links files found: " + Arrays.toString(rdlinkFiles));
		for (File rdlinkFile : rdlinkFiles) {
			IResourceLink link = (IResourceLink) FileServices.readObject(rdlinkFile);
			getLog().info("Restored Parameter link: " + link);
			File downloadedFile = link.downloadResource(rdlinkFile.getParentFile());
			if (downloadedFile != null && downloadedFile.exists()) {
				getLog().info("Parameter was downloaded successfully.");
			} else {
				getLog().info("Parameter download failed.");
			}
		}

		// Runs after the downloads, so downloaded files under the archive root are in the file
		// listing and get substituted too.
		doFileAndPathReplacements(archiveRootFile, searchReplaceFilesetExcludes, dataDictionary);
	}

	private void doFileAndPathReplacements(File archiveRootFile, String searchReplaceFilesetExcludes,
			DataDictionary dictionary) throws Exception {
		getLog().info("Doing file and path replacements ...");
		
		String target = ProjectFilesHelper.constructTargetName(getServer(), getEnvironment(), getApplication());
		if (dictionary != null) {
			File[] searchFiles = FileServices.listFiles(archiveRootFile, "**/*", searchReplaceFilesetExcludes);
			for (DictionaryEntry entry : dictionary.getEntries()) {
				String key = entry.getKey();
				String value = entry.getPopulatedValue(target);
				// A missing value for the target becomes an empty string, so the key is removed
				// rather than left in place.
				if (value == null) {
					value = "";
				}
				for (int i = 0; i < searchFiles.length; i++) {
					File file = searchFiles[i];
					// Skips dictionary files, matched by the dict suffix or the
					// data-dictionary.xml name, so their keys are not overwritten.
					if (!file.getAbsolutePath().endsWith(DICTIONARY_SUFFIX)
							&& !file.getAbsolutePath().endsWith("data-dictionary.xml")) {

						if (file.isFile()) {
							try {
								sed.replaceAllNoRegEx(file, file, key, value, entry.isMasked());
							} catch (Exception e) {
								getLog().error("Could not SED replaceAll: " + key + " with: " + DictionaryEntry.toSafeLog(entry, value) + " in: " + file.getAbsolutePath(), e);
								// A failed content substitution also skips the path rename of this
								// file for this entry.
								continue;
							}
						}
						// Replace paths
						if (file.getAbsolutePath().contains(key)) {
							String replacementFilePath = null;
							try {
								replacementFilePath = file.getAbsolutePath().replace(key, value);
							} catch (Exception e) {
								getLog().error("Could not replace: " + key + " with: " + DictionaryEntry.toSafeLog(entry, value) + " in: "
										+ file.getAbsolutePath(), e);
								continue;
							}
							File replacementFile = new File(replacementFilePath);
							// Creates the new parent directories first, since the key may be part
							// of a directory name that does not exist yet.
							replacementFile.getParentFile().mkdirs();
							boolean result = file.renameTo(replacementFile);
							if (!result) {
								getLog().warn(
										"Could not rename: " + file.getAbsolutePath() + " to: "
												+ replacementFilePath);
							} else {
								// On a failed rename the old path stays in the list, so later
								// entries still act on the file where it is.
								searchFiles[i] = replacementFile;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unpacks the deployment archive into a new directory under tmpDir and records archiveFile and
	 * archiveRoot in the job parameters. It fails early when the archive file is missing, or when
	 * the free-space check is enabled and fails.
	 */
	private String extractFromDeployFile(boolean lbooleancheckTmpSize, Integer tmpSizeMultiplier,
	        boolean lbooleanAntCompression) throws Exception {

		if (getDeploymentArchiveFile() == null)
			throw new Exception("No deployment archive file entered: "
					+ getDeploymentArchiveFile());

		File deployArchiveFile = new File(getDeploymentArchiveFile());
		if (!deployArchiveFile.isFile()) {
			throw new Exception(
			        "Deployment archive file not found: "
			                + getDeploymentArchiveFile());
		}
		getJobParams()
		        .put("archiveFile",
		                getDeploymentArchiveFile());
		String deployArchiveFilename = deployArchiveFile.getName();
		if (lbooleancheckTmpSize) {
			// As the error message states, free space must be at least the archive size times
			// tmpSizeMultiplier, e.g. 1000 MB for a 500 MB archive with the default 2.
			if (!FileServices
			        .isEnoughSpaceFree(new File(tmpDir),
			                deployArchiveFile, tmpSizeMultiplier))
				throw new Exception(
				        "Deployment cannot proceed due to insufficient free space in: "
				                + tmpDir + " (must be at least file size * " + tmpSizeMultiplier
				                + " present).");
		} else {
			getLog().info(
			        "the check for available space in " + tmpDir
			                + " has been bypassed.");
		}

		// A random UUID prefix keeps each run's directory unique, e.g. tmpDir /tmp and app.zip
		// give /tmp/<uuid>_app.zip.
		String archiveRoot = tmpDir + File.separatorChar + UUID.randomUUID() + "_"
		        + deployArchiveFilename;
		getJobParams().put("archiveRoot",
		        archiveRoot);
		getLog().info(
		        "Archive root\t\t: " + archiveRoot);

		File archiveRootFile = new File(archiveRoot);

		// The type is the text after the last dot: app.tar gives tar, app.tar.gz gives gz, and a
		// name with no dot uses the whole name. valueOf throws IllegalArgumentException when no
		// ArchiveType constant has that exact name.
		ArchiveType type = ArchiveType.valueOf(deployArchiveFilename.substring(deployArchiveFilename
				.lastIndexOf(".") +1 ));
		switch (type) {

			case jar:
			
				if (lbooleanAntCompression)
					CoreTaskHelper.unjarAnt(deployArchiveFile, archiveRootFile);
				else
					CoreTaskHelper.unjar(deployArchiveFile, archiveRootFile);

				break;
			case tar:
				
				if (lbooleanAntCompression)
					CoreTaskHelper.untarAnt(deployArchiveFile, archiveRootFile);
				else
					CoreTaskHelper.untar(deployArchiveFile, archiveRootFile);

				break;
				
			// Zip archives go through the same extractors as jar.
			case zip:
				
				if (lbooleanAntCompression)
					CoreTaskHelper.unjarAnt(deployArchiveFile, archiveRootFile);
				else
					CoreTaskHelper.unjar(deployArchiveFile, archiveRootFile);

				break;
	
			default:
				getLog().error("The archive type is not supported/recognised: "+ type.name());
				throw new Exception("The archive type is not supported/recognised: "
		                + type.name());

		}
		return archiveRoot;
	}

	/**
	 * Uses the given directory as the archive root without copying, so the later substitutions
	 * modify its files directly.
	 */
	private String useDeployDir(String deployDir) {
		getLog().info("Using deploy directory as a working directory: " + deployDir);
		getJobParams()
                .put("archiveRoot", deployDir);
        getLog().info(
                "Archive root\t\t: " + deployDir);
        return deployDir;
	}
}
