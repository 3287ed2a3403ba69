/*
 * The server's stand-in: the JDBC data service of the server (not in this repo), which answers the JDBC driver's
 * queries. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.CannotParseException;
import com.dorratra.introscope.spec.server.beans.jdbc.DatabaseVersionInfo;
import com.dorratra.introscope.spec.server.beans.jdbc.IJDBCDataService;
import com.dorratra.introscope.spec.server.beans.jdbc.QueryException;
import com.dorratra.introscope.spec.server.beans.jdbc.TableViewInfo;
import com.dorratra.introscope.spec.server.beans.jdbc.internal.metricdata.MetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.util.JDBCTimestampParser;
import com.dorratra.isengard.messageprimitives.callback.Callback;

import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Answers a logged-in client's queries from the metric data the agents sent (the store's timeslices), one row per
 * metric and timeslice in the columns of MetricDataResultSet:
 * <pre>
 * select * from metric_data [where &lt;condition&gt; [and &lt;condition&gt; ...]]
 * </pre>
 * where a condition is <code>agent='&lt;regex&gt;'</code> (over host|process|agent), <code>metric='&lt;regex&gt;'</code>
 * (over Resource:Metric) or <code>timestamp between '&lt;from&gt;' and '&lt;to&gt;'</code> (the timeslice's start, in
 * the formats of JDBCTimestampParser in the session's locale). A quote inside a quoted value is written twice.
 */
final class JDBCDataService implements IJDBCDataService {

	static final String kMetricDataTable = "metric_data";

	private static final Pattern kSelect = Pattern.compile("\\s*select\\s+\\*\\s+from\\s+" + kMetricDataTable
			+ "(?:\\s+where\\s+(.*?))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern kCondition = Pattern.compile("\\s*(?:(agent|metric)\\s*=\\s*'((?:[^']|'')*)'"
			+ "|timestamp\\s+between\\s+'([^']*)'\\s+and\\s+'([^']*)')\\s*(?:and\\b|$)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;

	JDBCDataService(SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		fSessions = sessions;
		fStore = store;
		fOut = out;
	}

	public String[] getSupportedSqlTables() {
		return new String[] { kMetricDataTable };
	}

	public DatabaseVersionInfo getDatabaseVersionInfo() {
		return new DatabaseVersionInfo("Server stand-in", "1.0", 1, 0, new TableViewInfo[] {
			new TableViewInfo(kMetricDataTable, "the metric data the agents reported, a row per metric and timeslice") });
	}

	public AJDBCResultSet executeQuery(SessionToken token, String sqlStatement) throws QueryException,
			CannotParseException, IllegalSessionException {
		SessionManagerService.Session session = fSessions.getSession(token);
		fOut.println("Query from " + session.getUser() + ": " + sqlStatement);
		Matcher select = kSelect.matcher(sqlStatement);
		if (!select.matches()) {
			throw new CannotParseException("Only select * from " + kMetricDataTable + " [where ...] is served: " + sqlStatement);
		}
		Pattern agents = Pattern.compile(".*");
		Pattern metrics = Pattern.compile(".*");
		long from = Long.MIN_VALUE;
		long to = Long.MAX_VALUE;
		String where = select.group(1);
		if (where != null) {
			Matcher condition = kCondition.matcher(where);
			for (int position = 0; position < where.length(); position = condition.end()) {
				condition.region(position, where.length());
				if (!condition.lookingAt()) {
					throw new CannotParseException("Cannot parse the condition at: " + where.substring(position));
				}
				if (condition.group(1) == null) {
					from = parseTimestamp(condition.group(3), session.getLocale());
					to = parseTimestamp(condition.group(4), session.getLocale());
				} else if (condition.group(1).equalsIgnoreCase("agent")) {
					agents = compile(condition.group(2));
				} else {
					metrics = compile(condition.group(2));
				}
			}
		}
		List<MetricData> rows = new ArrayList<MetricData>();
		for (Map.Entry<String, List<AgentMetricData>> agent : fStore.getMetricData(agents, metrics).entrySet()) {
			AgentName agentName;
			try {
				agentName = AgentName.getAgentName("SuperDomain|" + agent.getKey());
			} catch (BadlyFormedNameException e) {
				throw new QueryException("Bad agent name " + agent.getKey(), e);
			}
			for (AgentMetricData binding : agent.getValue()) {
				long start = binding.getDataValue().getStartTimestampInMillis();
				if (start >= from && start <= to) {
					rows.add(new MetricData(Metric.getMetric(agentName, binding.getAgentMetric()), binding.getFrequency(),
							binding.getDataValue()));
				}
			}
		}
		return new MetricDataResultSet(rows.toArray(MetricData.kEmptyArray));
	}

	private static Pattern compile(String quoted) throws CannotParseException {
		try {
			return Pattern.compile(quoted.replace("''", "'"));
		} catch (PatternSyntaxException e) {
			throw new CannotParseException("Invalid regular expression: " + e.getMessage());
		}
	}

	private static long parseTimestamp(String timestamp, Locale locale) throws CannotParseException {
		try {
			return JDBCTimestampParser.parseTimestamp(timestamp, locale).getTime();
		} catch (ParseException e) {
			throw new CannotParseException("Invalid timestamp '" + timestamp + "'; the formats: "
					+ JDBCTimestampParser.getDateFormatHelp(locale));
		}
	}

	/**
	 * The driver asks for rows sent through a callback only when the stand-in's property service gives
	 * introscope.enterprisemanager.jdbc.newquerytype=true, which the stand-in is not started with.
	 */
	public AJDBCResultSet executeQuery(SessionToken token, String sqlStatement, Callback callback) {
		throw new UnsupportedOperationException("The server stand-in sends no query results through callbacks");
	}
}
