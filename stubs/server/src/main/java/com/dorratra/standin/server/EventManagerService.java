/*
 * The server's stand-in: the event manager of the server (not in this repo), which gives consoles the full events
 * (transaction traces) whose headers they hold, and finds the traces kept that a historical query asks for. It is no
 * part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.event.EventQuery;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.event.KEventTypes;
import com.dorratra.introscope.spec.server.beans.event.SimpleEventQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * Answers IEventManager.getEventData (through {@link PartialService}) from the traces that
 * {@link TransactionTraceService} handed to consoles under their "Trace ID"; a historical query
 * (executeClampedEventQuery) searches the traces that the agents sent within the query's time range: the query, in
 * Lucene's syntax, matches the texts of the trace's agent, resource and root parameters (default field "text"), or one
 * of them by its name ("resource", "agent", "type" (the trace type), a parameter's name); an event query (a data-driven
 * view's event table) picks them by agent, metric prefix and event type; the traces correlated with one
 * (executeClampedCorrelatedEventsQuery) are those that share a correlation key with it (within a query's range where
 * one is given).
 */
final class EventManagerService {

	private final TransactionTraceService fTraces;
	private final SessionManagerService fSessions;
	private final PrintStream fOut;

	EventManagerService(TransactionTraceService traces, SessionManagerService sessions, PrintStream out) {
		fTraces = traces;
		fSessions = sessions;
		fOut = out;
	}

	IEventData getEventData(String eventIdentifier) throws QueryException {
		IEventData event = fTraces.getTrace(eventIdentifier);
		if (event == null) {
			throw new QueryException("No event " + eventIdentifier, null);
		}
		return event;
	}

	/**
	 * @return each identifier's event, or the exception that tells it is not known
	 */
	Map getEventData(String[] eventIdentifiers) {
		Map<String, Object> events = new HashMap<String, Object>();
		for (String identifier : eventIdentifiers) {
			try {
				events.put(identifier, getEventData(identifier));
			} catch (QueryException e) {
				events.put(identifier, e);
			}
		}
		return events;
	}

	/**
	 * @return the other traces that share a correlation key with the trace of the identifier (those of the same
	 *         transaction in other processes)
	 */
	IEventData[] executeClampedCorrelatedEventsQuery(SessionToken session, String eventIdentifier)
			throws IllegalSessionException, QueryException {
		fSessions.getSession(session);
		Set<?> keys = ((TransactionTraceData) getEventData(eventIdentifier)).getCorrelationKeys();
		List<TransactionTraceData> correlated = new ArrayList<TransactionTraceData>();
		for (TransactionTraceData trace : fTraces.getTraces()) {
			if (!trace.getEventID().equals(eventIdentifier) && !Collections.disjoint(keys, trace.getCorrelationKeys())) {
				correlated.add(trace);
			}
		}
		return correlated.toArray(new TransactionTraceData[0]);
	}

	/**
	 * @return those of the traces correlated with the trace of the identifier that started within the query's range
	 */
	IEventData[] executeClampedCorrelatedEventsQuery(SessionToken session, SimpleEventQuery query, String eventIdentifier)
			throws IllegalSessionException, QueryException {
		return within(query.getHistoricalQueryRange(),
				Arrays.asList((TransactionTraceData[]) executeClampedCorrelatedEventsQuery(session, eventIdentifier)))
				.toArray(new TransactionTraceData[0]);
	}

	/**
	 * @return the traces kept in the query's range of its agent and under its metric prefix (a root component's resource
	 *         is the path), of its event types (any where it names none; a trace without one is "Normal"), at most its limit
	 */
	IEventDataHeader[] executeEventQuery(SessionToken session, EventQuery query) throws IllegalSessionException {
		fSessions.getSession(session);
		MetricPrefix prefix = query.getMetricPrefix();
		String path = prefix.getAgentMetricPrefix().getPathURL();
		List<String> types = query.getEventTypes() == null ? Collections.<String>emptyList() : Arrays.asList(query.getEventTypes());
		List<TransactionTraceData> found = new ArrayList<TransactionTraceData>();
		for (TransactionTraceData trace : within(query.getHistoricalQueryRange(), fTraces.getTraces())) {
			String resource = trace.getRootComponent().getResource();
			String type = trace.getEventType() == null ? KEventTypes.kTransactionTraceType : trace.getEventType();
			if (found.size() < query.getLimit() && trace.getAgent().getProcessURL().equals(prefix.getAgentName().getProcessURL())
					&& (path.isEmpty() || resource.equals(path) || resource.startsWith(path + "|"))
					&& (types.isEmpty() || types.contains(type))) {
				found.add(trace);
			}
		}
		fOut.println("Event query of " + prefix + " " + types + ": " + found.size() + " traces");
		return found.toArray(new TransactionTraceData[0]);
	}

	/**
	 * @return the traces kept in the query's range that its query matches (the live error viewer asks so for the last
	 *         hour's error snapshots, "type:ErrorSnapshot")
	 */
	IEventDataHeader[] executeEventQuery(SessionToken session, SimpleEventQuery query) throws IllegalSessionException, QueryException {
		return executeClampedEventQuery(session, query.getHistoricalQueryRange(), query.getQuery());
	}

	/**
	 * @return the traces kept in the range that the query matches, oldest first
	 */
	IEventDataHeader[] executeClampedEventQuery(SessionToken session, HistoricalQueryRange range, String query)
			throws IllegalSessionException, QueryException {
		fSessions.getSession(session);
		long now = System.currentTimeMillis();
		long start = range.computeActualStartTime(now);
		long end = range.computeActualEndTime(now);
		List<TransactionTraceData> traces = within(range, fTraces.getTraces());
		List<TransactionTraceData> found = new ArrayList<TransactionTraceData>();
		try (RAMDirectory index = new RAMDirectory()) {
			StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
			try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(Version.LUCENE_36, analyzer))) {
				for (TransactionTraceData trace : traces) {
					TransactionComponentData root = trace.getRootComponent();
					Document document = new Document();
					add(document, "agent", String.valueOf(trace.getAgent()));
					add(document, "resource", root.getResource());
					add(document, "type", root.getParameterValue("Trace Type"));
					for (Object name : root.getParameterNames()) {
						add(document, (String) name, root.getParameterValue((String) name));
					}
					writer.addDocument(document);
				}
			}
			try (IndexReader reader = IndexReader.open(index); IndexSearcher searcher = new IndexSearcher(reader)) {
				ScoreDoc[] hits = searcher.search(new QueryParser(Version.LUCENE_36, "text", analyzer).parse(query),
						Math.max(1, traces.size())).scoreDocs;
				boolean[] matched = new boolean[traces.size()];
				for (ScoreDoc hit : hits) {
					matched[hit.doc] = true;
				}
				for (int i = 0; i < matched.length; i++) {
					if (matched[i]) {
						found.add(traces.get(i));
					}
				}
			}
		} catch (Exception e) {
			throw new QueryException("Query " + query + " failed: " + e, null);
		}
		fOut.println("Event query " + query + " from " + start + " to " + end + ": " + found.size() + " of " + traces.size() + " traces");
		return found.toArray(new TransactionTraceData[0]);
	}

	/**
	 * @return the traces that started within the range
	 */
	private static List<TransactionTraceData> within(HistoricalQueryRange range, List<TransactionTraceData> traces) {
		long now = System.currentTimeMillis();
		List<TransactionTraceData> inRange = new ArrayList<TransactionTraceData>();
		for (TransactionTraceData trace : traces) {
			if (trace.getStartTime() >= range.computeActualStartTime(now) && trace.getStartTime() <= range.computeActualEndTime(now)) {
				inRange.add(trace);
			}
		}
		return inRange;
	}

	/**
	 * Adds the text under its name and to the default field.
	 */
	private static void add(Document document, String name, String value) {
		if (value != null) {
			document.add(new Field(name, value, Field.Store.NO, Field.Index.ANALYZED));
			document.add(new Field("text", value, Field.Store.NO, Field.Index.ANALYZED));
		}
	}
}
