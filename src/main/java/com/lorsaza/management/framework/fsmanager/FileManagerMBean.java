/*
 * Takes the code root from the system property. The default is the working directory written as
 * "." plus the platform separator, so the default also ends with a separator.
 */
package com.lorsaza.management.framework.fsmanager;

import com.lorsaza.management.common.SystemProperties;

import java.io.File;

/**
 * Where the installed files of the manager are: the code root, which holds the config folder.
 */
public final class FileManagerMBean {

	/**
	 * The setting that names the code root; it ends with a file separator.
	 */
	public static final String CODE_ROOT_KEY = "com.lorsaza.coderoot";

	private FileManagerMBean() {
	}

	public static String getCodeRoot() {
		return SystemProperties.get(CODE_ROOT_KEY, "." + File.separator);
	}
}
