/*
 * Probe collector that derives class and method names from each tracer's function name and whose
 * default application name is "Generic App".
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfAppException;
import com.dorratra.introscope.agent.arf.ArfMessage;

/**
 * A generic probe collector.
 */
public class GenericProbeCollector extends ProbeCollector {

	private static final String defaultAppName = "Generic App";

	GenericProbeCollector(IAgent agent, ProbeManager manager) {
		super(agent, manager);
	}
	
	@Override
	protected void processMethod(RemoteTracerWrapper info, ArfMessage m) {
		String methodFull = info.fFunctionName;
		// Splits at the first dot: "Order.submit" gives class Order and the converted method name
		// submit, while a name with no dot or a leading dot keeps class NA and the whole name,
		// unconverted, as the method.
		int methodStart = methodFull.indexOf('.');
		String probeClassName = "NA", probeMethodName = methodFull;
		
		if(methodStart > 0)
		{
			probeClassName = methodFull.substring(0, methodStart);
			probeMethodName = convertToValidJavaIdentifier(methodFull.substring(methodStart+1));
		}
		
		// Generic probes always get an empty method descriptor.
		String probeMethodDescriptor = "";

		info.fProbeClassName = probeClassName;
		info.fProbeMethodName = probeMethodName;
		info.fProbeMethodDescriptor = probeMethodDescriptor;
		
		String programName = getProgram();
		info.fProgramName = programName;
		
		return;
	}

	@Override
	protected Throwable processException(ArfAppException exception) {
		return new Exception("Not implemented yet");
	}


	@Override
	protected String getDefaultAppName() {
		return defaultAppName;
	}

}
