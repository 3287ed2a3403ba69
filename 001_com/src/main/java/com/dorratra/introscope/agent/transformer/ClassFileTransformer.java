package com.dorratra.introscope.agent.transformer;

import java.security.ProtectionDomain;

/**
 * A transformer plugin of the agent: it is given each class as it is loaded or redefined and may
 * return changed bytes for it.
 */
public interface ClassFileTransformer
{
	/**
	 * @param classLoaderIsAvailable whether the loader argument is known
	 * @param loader the loader of the class, null for the bootstrap loader
	 * @param className the internal name of the class, for example "java/util/List"
	 * @param classBeingRedefined the class on a redefinition, null on a first load
	 * @param protectionDomain the protection domain of the class
	 * @param classfileBuffer the bytes of the class, not to be changed
	 * @return the new bytes, or null to leave the class as it is
	 * @throws IllegalClassFormatException if the bytes are not a valid class
	 */
	public byte[] transform(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException;
}
