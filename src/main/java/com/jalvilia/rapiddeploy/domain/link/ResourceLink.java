package com.jalvilia.rapiddeploy.domain.link;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A link to the content at an address, stored serialized in a deployment archive as a .rdlnk file
 * and downloaded under its file name.
 */
public class ResourceLink implements IResourceLink, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(ResourceLink.class);

	private final String address;
	private final String fileName;

	public ResourceLink(String address, String fileName) {
		this.address = address;
		this.fileName = fileName;
	}

	@Override
	public File downloadResource(File dir) {
		File file = new File(dir, fileName);
		try (InputStream in = new URL(address).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			log.error("Could not download " + address + " to: " + file, e);
			return null;
		}
	}

	@Override
	public String toString() {
		return fileName + " from " + address;
	}
}
