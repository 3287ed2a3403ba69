package com.dorratra.introscope.api.autoprobe;

import java.util.Properties;

/**
 * Makes the AutoProbe that class loading hooks hand class bytes to.
 */
public final class IntroscopeAutoProbeFactory {

	/**
	 * Option: "true" makes an AutoProbe that leaves every class unchanged.
	 */
	public static final String kDisabledOption = "disabled";

	/**
	 * Option: "false" makes an untransformed class come back as the input bytes instead of null.
	 */
	public static final String kReturnNullOnNoChangeOption = "returnNullOnNoChange";

	private IntroscopeAutoProbeFactory() {
	}

	/**
	 * @param options the options above, or null for the defaults: enabled, and null for a class
	 *            left unchanged.
	 * @throws AutoProbeCreationFailedException when the agent cannot be started for it.
	 */
	public static IntroscopeAutoProbe createIntroscopeAutoProbe(Properties options) throws AutoProbeCreationFailedException {
		boolean disabled = getBooleanOption(options, kDisabledOption, false);
		boolean returnNullOnNoChange = getBooleanOption(options, kReturnNullOnNoChangeOption, true);
		try {
			return new IntroscopeAutoProbeImpl(disabled, returnNullOnNoChange, false, false);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			throw new AutoProbeCreationFailedException("The agent could not be started: " + t, t);
		}
	}

	private static boolean getBooleanOption(Properties options, String key, boolean defaultValue) {
		String value = options == null ? null : options.getProperty(key);
		return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
	}
}
