package com.dorratra.introscope.api.autoprobe;

import java.security.ProtectionDomain;

/**
 * Inserts the agent's probes into classes as they are loaded; made by the
 * IntroscopeAutoProbeFactory for hooks that see class bytes outside java.lang.instrument.
 */
public interface IntroscopeAutoProbe {

	/**
	 * @return the instrumented class bytes, or the "no change" result the instance was made for.
	 */
	public byte[] addProbes(ClassLoader loader, String className, Class classBeingRedefined, byte[] classfileBuffer);

	public byte[] addProbes(ClassLoader loader, String className, Class classBeingRedefined, byte[] classfileBuffer, ProtectionDomain protectionDomain);

	/**
	 * From now on every class is left unchanged.
	 */
	public void shutdown();
}
