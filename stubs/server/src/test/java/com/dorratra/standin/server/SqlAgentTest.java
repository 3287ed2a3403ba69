/*
 * The SQL agent extension's run against the server's stand-in.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example application (example.sql.SqlApp) runs statements and a prepared statement with parameters against
 * PostgreSQL (.ci/hosts starts it on 127.0.0.1:5432 with the role dbmon; the table is a temporary one of the session), with the agent and the SQL agent's directives (sqlagent.pbd): each reaches the
 * stand-in as a backend under the database's name and the normalized statement; with the regex normalizer
 * (RegexSqlNormalizer) named in the profile, a statement its pattern matches is named as its replacement says.
 */
public class SqlAgentTest {

	@Test(timeout = 180000)
	public void statementsAreBackendsUnderTheDatabaseAndTheNormalizedSql() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (AgentRun app = new AgentRun("SqlAgent", standIn.getPort(), new String[] { "sqlagent.pbd" },
						new String[] { "-Dintroscope.agent.sqlagent.normalizer.extension=RegexSqlNormalizer",
								"-Dintroscope.agent.sqlagent.normalizer.regex.keys=count",
								"-Dintroscope.agent.sqlagent.normalizer.regex.count.pattern=^SELECT COUNT \\(\\*\\) FROM (\\w+)",
								"-Dintroscope.agent.sqlagent.normalizer.regex.count.replaceFormat=COUNT OF $1" },
						"example.sql.SqlApp", "jdbc:postgresql://127.0.0.1:5432/postgres?user=dbmon")) {
			String agent = AgentRun.awaitAgent(standIn.getStore(), "SqlAgent");
			app.send("statement CREATE TEMPORARY TABLE orders (id VARCHAR(8), item VARCHAR(40))",
					"prepared INSERT INTO orders (id, item) VALUES (?, ?) | 1 | tea",
					"prepared INSERT INTO orders (id, item) VALUES (?, ?) | 2 | coffee",
					"statement SELECT COUNT(*) FROM orders");
			String database = "Backends|postgres on 127.0.0.1-5432 (PostgreSQL DB)|SQL|";
			String insert = database + "Prepared|Update|INSERT INTO ORDERS (ID, ITEM) VALUES (?, ?)";
			String count = database + "Dynamic|Query|COUNT OF ORDERS";
			AgentRun.await("the statements' metrics", () -> AgentRun.responses(standIn.getStore(), agent, insert) >= 2
					&& AgentRun.responses(standIn.getStore(), agent, count) >= 1);
			assertEquals(4, app.count("ok "));
			assertEquals(2, AgentRun.responses(standIn.getStore(), agent, insert), 0);
			assertEquals(1, AgentRun.responses(standIn.getStore(), agent, count), 0);
			assertTrue(standIn.getStore().getMetricNames(agent).contains(database + "Dynamic|Update|CREATE TEMPORARY TABLE ORDERS (ID VARCHAR (?), ITEM VARCHAR (?)):Responses Per Interval"));
		} finally {
			standIn.close();
		}
	}
}
