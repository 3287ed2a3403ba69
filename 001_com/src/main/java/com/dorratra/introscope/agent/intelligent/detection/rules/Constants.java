/*
 * Shared string constants for the rules; several hold comma-separated package or method name lists
 * in a single string.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

public class Constants {
	public static final String DOMAIN_NOT_FOUND = "";
	public static final String EMPTY_PACKAGE = "";
	public static final String PACKAGE_SEPARATOR = ".";
	public static final String JAVA_SOURCE_FILE_EXT = ".java";
	public static final String TASK_REPRESENTING_METHOD_NAME_lIST = "call,run";
	public static final String APM_AGENT_PACKAGES_LIST = "com.ca,com.dorratra";
	public static final String JAVA_LANG_PACKAGES_LIST = "java,javax,sun,com.sun";
	public static final String SKIP_PACKAGES_ESSENTIAL_LIST1 ="oracle.jdbc";
	/**
	 * Matches any name containing a dollar sign followed by digits, such as Foo$1 or Foo$1$Inner.
	 */
	public static final String ANONYMOUS_CLASS_NAME_REGEX = ".*\\$\\d+.*";
}
