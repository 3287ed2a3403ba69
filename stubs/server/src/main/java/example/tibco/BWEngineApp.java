/*
 * Stand-in for a TIBCO BusinessWorks engine process (the host of the BusinessWorks extension): starts the engine
 * stand-in with its deployment's properties, given as key=value arguments (tibco.domain, tibco.deployment, name),
 * then runs until its standard input ends.
 */
package example.tibco;

import com.tibco.pe.core.Engine;

import java.util.Properties;

public class BWEngineApp {

	public static void main(String[] args) throws Exception {
		Properties deployment = new Properties();
		for (String arg : args) {
			int separator = arg.indexOf('=');
			deployment.setProperty(arg.substring(0, separator), arg.substring(separator + 1));
		}
		Engine.start(deployment);
		System.out.println("engine started " + deployment);
		while (System.in.read() >= 0) {
			// runs until the input ends
		}
	}
}
