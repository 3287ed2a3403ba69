package com.dorratra.diagnos.cmp.directives;

public abstract class DGInstrumentConstants
{
	public static final int ins_throwException = 0;
	public static final int ins_catchException = 1;
	public static final int ins_agentInitialization = 2;

	// Names and signatures of the exception tracing entry points, indexed by
	// the ins_ constants above.
	public static final String[] ins_methodNames = 
	{ 
		"ProbeBuilderEntryPoint_traceThrownException",
		"ProbeBuilderEntryPoint_traceCaughtException" 
	};
	
	/**
	 * This array must stay parallel to ins_methodNames. Both descriptors take a Throwable and two
	 * Strings and return void.
	 */
	public static final String[] ins_methodSignatures =
	{ 
		"(Ljava/lang/Throwable;" +
		"Ljava/lang/String;" +
		"Ljava/lang/String;)V",
		"(Ljava/lang/Throwable;" +
		"Ljava/lang/String;" +
		"Ljava/lang/String;)V" 
	};
}
