package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Constants shared by the Launcher, the Agent update and the installable unit.
 */
public final class KLauncherConstants {

	/** Prevents instantiation. */
	private KLauncherConstants() {
	}

	/**
	 * Matches an Agent jar name such as <code>Agent.jar</code>, <code>AgentNoRedef.jar</code> or
	 * <code>Agent2.jar</code>, ignoring case. Group 1 is the Agent name, group 2 the optional
	 * launch order and group 3 the extension.
	 */
	public static final Pattern sPattern = Pattern.compile("(Agent|AgentNoRedef)(\\d+)?(\\.jar)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Matches the zip entry of a profile in the upgrade's config directory, such as
	 * <code>upgrade/core/config/IntroscopeAgent.profile</code>, with either separator.
	 */
	public static final Pattern sProfilePattern = Pattern.compile(
			"upgrade[/\\\\]core[/\\\\]config[/\\\\][^/\\\\]+\\.profile", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches the name of an AutoProbe log file, such as <code>AutoProbe.log</code> or
	 * <code>AutoProbe.2.log</code>.
	 */
	public static final Pattern sAutoProbeLogPattern = Pattern.compile("AutoProbe.*\\.log",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Formats the time stamp appended to the names of the staging and new core directories.
	 */
	public static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * The upgrade status log, relative to the Agent directory, when the launch properties name none.
	 */
	public static final String kDefaultUpgradeStatusLogPath = "logs" + File.separator + "AgentUpgradeStatus.log";
}
