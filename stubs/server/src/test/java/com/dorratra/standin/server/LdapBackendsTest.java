/*
 * The LDAP backend extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example application (example.backends.LdapApp) searches an UnboundID in-memory directory through JNDI, with
 * the agent and the extension's directives (ldapbackends.pbd): the searches reach the stand-in as the backend named
 * by the context's LDAP URL. The run carries what the extension needs from the JVM: the bootstrap class
 * instrumentation (JNDI's LdapCtx) and the agent's access to com.sun.jndi.ldap (introscope.agent.extraexports).
 */
public class LdapBackendsTest {

	@Test(timeout = 180000)
	public void searchesAreBackendsPerDirectoryUrl() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN),
				System.out);
		try (AgentRun app = new AgentRun("LdapAgent", standIn.getPort(), new String[] { "ldapbackends.pbd" },
				new String[] { "-Dintroscope.agent.extraexports=java.naming/com.sun.jndi.ldap",
						"-Dintroscope.bootstrapClassesManager.enabled=true" },
				"example.backends.LdapApp")) {
			AgentDataStore store = standIn.getStore();
			String agent = AgentRun.awaitAgent(store, "LdapAgent");
			AgentRun.await("the directory's URL", () -> app.find("directory ") != null);
			String backend = "Backends|LDAP server at " + app.find("directory ").replace(":", "_");
			app.send("alice", "bob", "carol");
			AgentRun.await("the searches' metrics", () -> AgentRun.responses(store, agent, backend) >= 3);
			assertEquals(1, app.count("alice: 1"));
			assertEquals(1, app.count("carol: 0"));
			assertEquals(3, AgentRun.responses(store, agent, backend), 0);
		} finally {
			standIn.close();
		}
	}
}
