/*
 * Lists every jar manifest that the class loader can see and logs each one's URL with its
 * Implementation-Title and Implementation-Version attributes.
 */
package com.jalvilia.rapiddeploy.utilities.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManifestUtil {

	private static final Log log = LogFactory.getLog(ManifestUtil.class);

	/**
	 * Logs each jar manifest on the classpath with its title and version.
	 */
	public static void listManifestsForClasspath() throws IOException {
		// getResources returns the manifest of every jar on the path, not just the first one
		// found.
		Enumeration<URL> manifests = ManifestUtil.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
		while (manifests.hasMoreElements()) {
			URL manifest = manifests.nextElement();
			try (InputStream in = manifest.openStream()) {
				Attributes attributes = new Manifest(in).getMainAttributes();
				// A manifest without these attributes is logged with null in their place.
				log.info("Manifest " + manifest + "\t: " + attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE) + " "
				        + attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
			}
		}
	}
}
