/*
 * Builds a Redis metric name by filling {hostname} and {port} from invocation data and
 * {methodName} from the probe's method name, then passes it to RedisNameClamp, which may replace
 * the command part with Default.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

public class NodejsRedisNameFormatter implements INameFormatter {
	private static final String HOST_NAME = "{hostname}";
	private static final String PORT = "{port}";
	private static final String METHOD = "{methodName}";
	
	
	public NodejsRedisNameFormatter(IAgent agent) {
	}
	
	public String INameFormatter_format(String name, InvocationData invocationData) {
		String hostname = (String) invocationData.get("hostname");
		String method = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		// Port must be stored as an Integer; a missing value throws NullPointerException on
		// unboxing, even when the template has no {port}.
		int port = (Integer) invocationData.get("port");
		String formatted = name;
		
		if (formatted.indexOf(HOST_NAME, 0) >= 0) {
			formatted = StringUtils.replace(formatted, HOST_NAME, hostname);
		}
		if (formatted.indexOf(PORT, 0) >= 0) {
			formatted = StringUtils.replace(formatted, PORT, port + "");
		}
		
		if (formatted.indexOf(METHOD, 0) >= 0) {
			formatted = StringUtils.replace(formatted, METHOD, method);
		}
		formatted = RedisNameClamp.buildCommandNameClampValidation(formatted, invocationData);
		return formatted;
	}
	}
