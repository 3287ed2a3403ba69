/*
 * A Logback file appender that places a relative file name under a per-module log directory, while
 * absolute paths are used unchanged. The directory comes from the profile property
 * "introscope.agent.log.extension.dir." plus the module name, or else "logs" under the agent home.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.FileAppender;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ModuleFileAppender<E> extends FileAppender<E> {

	public static final String extensionLogDirKeyPrefix = "introscope.agent.log.extension.dir.";

	private String getExtensionLogDir(String module) {
		try {
			IAgent agent = AgentShim.getAgent();
			IndexedProperties props = agent.IAgent_getIndexedProperties();
			String dir = props.getProperty(extensionLogDirKeyPrefix + module);
			if (dir == null) {
				ExtendedFile agentHomeDir = ((EnterpriseAgent)agent).IAgent_getAgentHome();
				dir = agentHomeDir.safeGetCanonicalPath(".") + "/logs";
			}
			return dir;
		}
		catch (AgentNotAvailableException e) {
			return null;
		}
	}

	
	@Override
	public void setFile(String file) {
		
		File f = new File(file);

		if (!f.isAbsolute()) {
			// module name follows the first five characters of the appender name
			String module = getName().substring(5);
			
			String logDir = getExtensionLogDir(module);
			
			// When no agent is available logDir is null, and Paths.get then throws
			// NullPointerException.
			Path p = Paths.get(logDir, file);
			file = p.toString();
		}
		
		super.setFile(file);
	}
	

}
