package com.dorratra.introscope.api.autoprobe;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java15AgentInitializationCallBackFactory;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;

import java.security.ProtectionDomain;

/**
 * This class is the implementation of the IntroscopeAutoProbe interface. It does instrument the
 * classes by utilizing the ProbeBuilderEntryPoint's transformClass method.
 * 
 */
final class IntroscopeAutoProbeImpl implements IntroscopeAutoProbe {
	
	// whether or not to ignore everything and return the input
	private final boolean fDisabled;
	
	/**
	 * When true, an untransformed class yields null rather than the input buffer; under
	 * java.lang.instrument, null means "no change".
	 */
	private final boolean fReturnNullOnNoChange;
	
	/**
	 * Volatile so that shutdown() from another thread is seen by later addProbes calls without
	 * locking.
	 */
	private volatile boolean fShutdown;
	
	IntroscopeAutoProbeImpl( final boolean disabled, final boolean returnNullOnNoChange, 
	        final boolean useSystemErrorOnly, final boolean reportAPIErrors) {
		fDisabled = disabled;
		fReturnNullOnNoChange = returnNullOnNoChange;
		fShutdown = false;
		
		// try to fill in lowest tier of post construction stuff initially
		try
		{
		  // Failures here are ignored so construction still reaches the agent shim initialization
		  // below.
		  Java2PostConstructionInitializationHelper.initialize(Java15AgentInitializationCallBackFactory.createObject());
		}
		catch (Exception ignore)
		{
		}

		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);		
		// Probed classes call agent.main.AgentShim, which forwards to the agent set here (as JavaAgent sets it).
		try {
			agent.main.AgentShim.kAgent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("Agent Unavailable", e);
		}
	}
	
	/**
	 *  This method is used to insert the Agent's Probes into 
	 *  Java bytecode in order to provide Instrumentation.
	 * 
	 * @return
	 *     Instrumented Java byte code.
	 * @param loader
	 *     the defining class loader of the class to be transformed, 
	 *     may be <code>null</code> if the bootstrap loader.
	 * @param className
	 *     the name of the class in the internal form of fully qualified
	 *     class and interface names as defined in 
	 *     <i>The Java Virtual Machine Specification</i>.
	 *     For example, <code>"java/util/List"</code>.
	 * @param classBeingRedefined
	 *     if this is triggered by a redefine or retransform, 
	 *     the class being redefined or retransformed;
	 *     if this is a class load, <code>null</code>
	 * @param classfileBuffer
	 * 	   the input byte buffer in class file format - must not be modified
	 */
	public final byte[] addProbes(final ClassLoader loader,
			final String className, final Class classBeingRedefined,
			final byte[] classfileBuffer) {
		// Same as the five-argument form with no protection domain.
		return addProbes(loader, className, classBeingRedefined, classfileBuffer, null);
	}

	/**
	 *  This method is used to insert the Agent's Probes into 
	 *  Java bytecode in order to provide Instrumentation.
	 * 
	 * @return
	 *     Instrumented Java byte code.
	 * @param loader
	 *     the defining class loader of the class to be transformed, 
	 *     may be <code>null</code> if the bootstrap loader.
	 * @param className
	 *     the name of the class in the internal form of fully qualified
	 *     class and interface names as defined in 
	 *     <i>The Java Virtual Machine Specification</i>.
	 *     For example, <code>"java/util/List"</code>.
	 * @param classBeingRedefined
	 *     if this is triggered by a redefine or retransform, 
	 *     the class being redefined or retransformed;
	 *     if this is a class load, <code>null</code>
	 * @param classfileBuffer
	 * 	   the input byte buffer in class file format - must not be modified
	 * @param protectionDomain
	 *    the protection domain of the class being defined or redefined 
	 */
	public final byte[] addProbes(final ClassLoader loader,
			final String className, final Class classBeingRedefined,
			final byte[] classfileBuffer, final ProtectionDomain protectionDomain) {
		// A disabled or shut-down instance never calls the transformer and goes straight to the
		// "no change" result.
		if (!(fDisabled || fShutdown)) {
			try {
				final byte[] newBytes;
				
				newBytes = AgentShim.ProbeBuilderEntryPoint_transformClass(
						true,
						loader,
						className, classBeingRedefined, protectionDomain,
						classfileBuffer
				);
				
				// A null from transformClass is treated like any failure: fall through to the "no
				// change" result.
				if (newBytes != null) {
					return newBytes;
				}
			} catch (final ThreadDeath td) {
				throw td;
			} catch (final Throwable t) {
				// catch and swallow all 'normal' errors
			}
		}
		
		// we didn't transform it, so return "no change"
		if (fReturnNullOnNoChange)
		{
			return null;
		}
		else
		{
			return classfileBuffer;
		}

	}
	
	
	/**
	 * @see com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbe#shutdown()
	 */
	public final void shutdown() {
		fShutdown = true;
	}
	
}
