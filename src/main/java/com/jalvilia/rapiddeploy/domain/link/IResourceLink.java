package com.jalvilia.rapiddeploy.domain.link;

import java.io.File;

/**
 * A link to a resource kept outside the deployment archive.
 */
public interface IResourceLink {

	/**
	 * @return the downloaded file in the given directory, or null when the download failed
	 */
	File downloadResource(File dir);
}
