package com.jalvilia.rapiddeploy.domain.deploy;

/**
 * The deployment archive types, named as their file extensions.
 */
public enum ArchiveType {
	jar, tar, zip
}
