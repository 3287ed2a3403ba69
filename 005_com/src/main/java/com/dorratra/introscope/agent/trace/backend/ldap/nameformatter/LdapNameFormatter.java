/*
 * Fills a trace-name template by replacing its {URL} placeholder with the URL of the traced LDAP
 * context, which it reads by calling getURL on the invocation object through reflection. A null
 * URL or any exception puts "Unknown LDAP URL" in the placeholder's place instead.
 */
package com.dorratra.introscope.agent.trace.backend.ldap.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

public class LdapNameFormatter implements INameFormatter {

	private IAgent agent;
	Module module = new Module("LDAP");

	public LdapNameFormatter(IAgent agent) {
		this.agent = agent;
	}
	
	public String INameFormatter_format(String name, InvocationData data) {
		Object ldapContextObj = data.getInvocationObject();
		try {
			// Names without the placeholder skip the reflective call and come back unchanged.
			if (name.contains("{URL}")) {
				Object url = ReflectionUtils
						.invokeMethodOnObject(ldapContextObj.getClass(),
								ldapContextObj, "getURL", new String[0], new Object[0],
								false, agent.IAgent_getModuleFeedback());
				name = name.replace("{URL}", url != null ? ReflectionUtils
						.formatToBeResourceSafe(url.toString())
						: "Unknown LDAP URL");
			} 
			
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error(module, "Error analyzing LDAP request: " + e.getMessage());
			agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			// Any exception from the call or from formatting arrives here before the name was
			// reassigned, so the placeholder is still there to replace.
			name = name.replace("{URL}", "Unknown LDAP URL");
		} 
		return name;
	}

}
