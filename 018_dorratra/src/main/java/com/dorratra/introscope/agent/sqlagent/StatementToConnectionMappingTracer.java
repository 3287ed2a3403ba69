package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class StatementToConnectionMappingTracer extends ASingleInstanceTracerFactory {
	public static final String kStatementTypeKey = "statementtype";
	public static final int kStatementTypeDefault = 0;
	public static final int kStatementTypeOracleWrapped = 1;
	
	/**
	 * kStatementTypeDefault takes the connection from the invocation object;
	 * kStatementTypeOracleWrapped takes it from the first parameter.
	 */
	private final int statementType;

	// collects connection information once every 15 seconds
	private static final int kConnectionCountHarvestingPeriodInMillis = 15 * 1000;  

	// the behavior that harvests connection's metrics
	private static ConnectionCountingBehavior sConnectionCountingBehavior;
	
   /**
    * Synchronized so only one behavior is created and registered with the heartbeat, using the
    * agent of the first tracer built; it then runs every 15 seconds.
    */
   private static synchronized void addBehaviorIfNecessary(IAgent agent) {
	   if (sConnectionCountingBehavior == null) {
		   sConnectionCountingBehavior = new ConnectionCountingBehavior(agent);
		   agent.IAgent_getCommonHeartbeat().addBehavior(sConnectionCountingBehavior, "SQL Agent connection count metric", true, kConnectionCountHarvestingPeriodInMillis, true);
	   }
   }
  
	
	public StatementToConnectionMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		StatementToConnectionMappingTracer.addBehaviorIfNecessary(agent);
		statementType = getIntegerParameter(kStatementTypeKey, kStatementTypeDefault);
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * All work happens in finishTrace, which needs the returned statement.
	 */
	public final void ITracer_startTrace(int traceIndex, InvocationData data) {
		// do nothing
	}

	public final void ITracer_finishTrace(int traceIndex, InvocationData data) {
		Object connection = statementType == kStatementTypeDefault ? data.getInvocationObject() : data.getInvocationParameterAsObject(0);
		if (connection == null) return;
		if (!(connection instanceof Connection)) { Assertion.wilyAssert("Expected a Connection"); return; }
		Object statement = data.getInvocationReturnValueAsObject();
		if (statement == null) return;
		if (!(statement instanceof Statement)) { Assertion.wilyAssert("Expected a Statement"); return; }
		// Maps the returned statement to the connection that created it; a null or mistyped
		// connection or statement leaves nothing recorded.
		StatementToConnectionCache.sStatementToConnectionCache.put(statement, connection);
		noticeConnection(data, connection);
	}

	/**
	 * exported interface returns connection for a statement.
	 * used by multiple tracers which need to know the database connection for an invocation.
	 * 
	 * @param statement
	 */
	public static Connection getConnection(Object statement) {
		Connection result = null;
		if(statement != null) {
			Object shouldBeConnection = StatementToConnectionCache.sStatementToConnectionCache.get(statement);
			if (shouldBeConnection instanceof Connection) {
				result = (Connection) shouldBeConnection;
			}
		}
		return result;
	}
	
	/**
	 * Remove the connection from the connection count maps.
	 * 
	 * @param connection
	 */
	public static void removeConnection(Connection connection) {
		// The behavior exists only once a tracer has been constructed; before that there is
		// nothing to remove.
		if (sConnectionCountingBehavior != null) {
			sConnectionCountingBehavior.remove(connection);
		}
	}
	
	/**
	 * Record information about the connections used to connect to a given
	 * database.
	 *   
	 * @param data the data from the invocation, used to format the metric name
	 * @param connection is the database connection object
	 */
	private void noticeConnection(InvocationData data, Object connection) {
		if (connection == null) return;
		if (!(connection instanceof Connection)) { Assertion.wilyAssert("expected a Connection"); return; }
		Connection c = (Connection) connection;

		String metricName = formatParameterizedName(data);
		// no connection count metric is created for "Unknown Database"
		if (metricName.indexOf("Unknown Database") == -1) {
			// The constructor created the behavior, so it is non-null here. Metric names
			// containing "Unknown Database" get no count.
			sConnectionCountingBehavior.noticeNewConnection(metricName, c);
		}
	}

	private static final class ConnectionCountingBehavior implements ITimestampedRunnable, IOnCloseRemoveConnection {

		/**
		 * A power of 2 lets masking give an index from 0 to 31; for example identity hash 0x1234 &
		 * 31 = 20. Each stripe has its own lock, and the same connection always maps to the same
		 * stripe, so remove finds it.
		 */
		private static final int kConnToMetricArraySize = 32; // must be a power of 2
		private static final int kConnToMetricBitmap = kConnToMetricArraySize - 1;
	
		// maps from the Connection to the metric name in which to record how many connections are outstanding,
		// split by identity hash code; each map holds its connections weakly
		private static final WeakIdentityHashMap[] sConnToMetric = new WeakIdentityHashMap[kConnToMetricArraySize];
		static {
			for (int i = 0; i < kConnToMetricArraySize; i++) { sConnToMetric[i] = new WeakIdentityHashMap(); }
		}
		
		private final IAgent fAgent;

		public ConnectionCountingBehavior(IAgent agent) {
			fAgent = agent;
		}

		private WeakIdentityHashMap getConnToMetricMap(Object connection) {
			return sConnToMetric[getIndex(connection)];
		}

		private int getIndex(Object connection) {
			return (System.identityHashCode(connection) & kConnToMetricBitmap);
		}
		
		public void noticeNewConnection(String metricName, Connection connection) {
			WeakIdentityHashMap connections = getConnToMetricMap(connection);
   			synchronized(connections) {
   				connections.put(connection, metricName);
   			}
		}
		
		public void ITimestampedRunnable_execute(long nowInMillis) {
			updateConnectionCounts();
		}
		
		/**
		 * Counts are rebuilt from scratch on each run, so a metric whose connections are all gone
		 * gets no data point rather than zero.
		 */
		private void updateConnectionCounts() {
			Map metricNameToCount = new HashMap();

			// count up all the connections by metric name
			for (int i = 0; i < kConnToMetricArraySize; i++) {
				Set entries = null;
				WeakIdentityHashMap connections = sConnToMetric[i];
				synchronized(connections) {
					entries = connections.entrySet();
				}

				final Iterator it = entries.iterator();
				while (it.hasNext()) {
					final WeakIdentityHashMap.Entry entry = (WeakIdentityHashMap.Entry) it.next();
					final Object metricName = entry.getValue();
					if (metricName != null) {
						// A one-element int array serves as a mutable counter, so incrementing
						// needs no further put.
						int[] count = (int[])metricNameToCount.get(metricName);
						if (count == null) {
							count = new int[1];
							metricNameToCount.put(metricName, count);
						}
						count[0]++;
					}
				}
			}
			
			final Iterator it = metricNameToCount.keySet().iterator();
			while (it.hasNext()) {
				// The keys are Strings because noticeNewConnection stores only String metric
				// names.
				final String metricName = (String) it.next();
				
				// send the count data off to introscope
				final ILongIntervalCounterDataAccumulator accum = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
				final int value = ((int[])metricNameToCount.get(metricName))[0]; 
				accum.ILongAggregatingDataAccumulator_recordDataPoint(value);
			}
		}

		public void remove(Connection connection) {
			WeakIdentityHashMap connections = getConnToMetricMap(connection);
   			synchronized(connections) {
   				connections.remove(connection);
   			}
		}
   	}
	
	public static interface IOnCloseRemoveConnection {
		public void remove(Connection connection);
	}
}
