/*
 * Records, for each JDBC Statement returned by an instrumented statement-allocating method, the
 * SQL text passed to that method. It stores the SQL in a normalized metric-name form and a
 * user-view form, optionally keeps the raw text, and picks a statement type from the probed
 * method's name. ITracer_finishTrace does this after the call returns and stores an
 * SQLAndTypeRecord in a weak-identity map keyed by the statement. Static getters let other code
 * read the SQL, type and blame key back by statement, and removeStatement drops both entries. A
 * separate raw-to-normalized SQL cache sits in each thread's own weak map, backed by 32
 * lock-striped static maps, and is invalidated by advancing a shared counter.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.IWeakMap;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class StatementToSQLMappingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory
{
	
	/**
	 * fConfiguration is static, so this only fills it when the static initializer left it null, as
	 * happens when the agent was not available at class load.
	 */
	public StatementToSQLMappingTracer(
			IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		if (fConfiguration == null)
		{
			fConfiguration = SQLAgentConfiguration.getInstance(agent);
		}
	}

	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * Nothing is done on entry because the statement only exists as the return value, which is
	 * read in ITracer_finishTrace.
	 */
	public final void ITracer_startTrace(int traceKey, InvocationData invocationData)
	{
	}

	//sqlparameterindex property allows this method to operate with an arbitrary parameter index
	// 	- it assumes that the instrumented method will be a statement allocator
	public final void ITracer_finishTrace(int traceKey, InvocationData invocationData)
	{
		//bail early if the connection or statement failed
		Object statementReturnAsObject = invocationData.getInvocationReturnValueAsObject();
		if(statementReturnAsObject == null) 
			return;
			
		// A non-Statement return value is treated as a misplaced probe: it is asserted and nothing
		// is mapped.
		if(statementReturnAsObject instanceof Statement == false)
		{
			Assertion.wilyAssert("Expected a Statement");
			return;
		}
		
		// Only a zero count is rejected; the parameter read next comes from sqlparameterindex,
		// which defaults to 0, the first argument.
		if(invocationData.getInvocationParameterCount() == 0)
		{
			Assertion.wilyAssert("No parameters are available");
			return;
		}
		//NOTE : Should never hit this if connection has failed
		Object sqlStringAsObject = invocationData.getInvocationParameterAsObject(sqlParameterIndex);
		
		//this should be possible, if contrived
		String sqlString = "null";
		// A null SQL argument is recorded as the four-character text "null", so it goes through
		// normalization like any other string.
		if(sqlStringAsObject != null)	
			sqlString = sqlStringAsObject.toString();

		// The metric-name form is built first because the user-view normalizer takes it as input;
		// if either returns null, the statement gets no mapping.
		String sqlForMetricName = normalizeForMetricName(sqlString);
		if(sqlForMetricName == null)
		{
			Assertion.wilyAssert("Normalization didn't work");
			return;
		}
		String sqlForUserView = normalizeForUserView(sqlString, sqlForMetricName);
		if(sqlForUserView == null)
		{
			Assertion.wilyAssert("Normalization didn't work");
			return;
		}
		// For example, probing prepareStatement gives "Prepared", and allocateStatement gives
		// "Dynamic"; any method missing from the table leaves the statement unmapped.
		String type = (String) sStatementTypeMap.get(getProbeIdentification().getProbeMethodName());
		if(type == null)
		{
			Assertion.wilyAssert("Couldn't figure out SQL statement type");
			return;
		}
		String rawsql = null;
		// Raw SQL is kept only when the configuration asks for it, and any exception while asking
		// leaves rawsql null, so the record is still stored without it.
		try
		{
			if(fConfiguration.shouldIncludeRawSQL())
				rawsql = sqlString;
		}
		catch(Exception e)
		{}
		putMapping(statementReturnAsObject, rawsql, sqlForMetricName, sqlForUserView, type);	
	}
	
	

	/**
	 * kMapBitField is 31 (0x1F); masking a hash with it picks one of the 32 stripes, which only
	 * works because kMapCount is a power of two.
	 */
	private static final int kMapCount = 0x20;
	private static final int kMapBitField = kMapCount - 1;
	/**
	 * Per-statement SQLAndTypeRecord entries, keyed by statement identity and filled by
	 * putMapping.
	 */
	private static final IWeakIdentityMap concStatementToSQL;
	private static final IWeakMap concRawToNorm;
	/**
	 * Blame keys per statement, kept apart from the SQL records and removed with them in
	 * removeStatement.
	 */
	private static final IWeakIdentityMap concStatementToBlameKey;
	
	// These are important for the "normalized caching"
	
	private static final class RawToNormalizedSQLThreadLocalEntry
	{
		/**
		 * Counter value at the time this thread's map was last known to be valid.
		 */
		private int fCurrentConfig;
		private WeakHashMap fMap;

		public RawToNormalizedSQLThreadLocalEntry(WeakHashMap pMap)
		{
			fMap = pMap;
			fCurrentConfig = sNormalizerConfigCounter.peek();
		}
		
		/**
		 * Clears lazily. An entry made at counter 0 sees 1 after clearRawToNormalizeCache, so it
		 * empties its map and records 1; later calls return the map untouched until the counter
		 * moves again.
		 */
		public WeakHashMap getMap() 
		{
			int newConfig = sNormalizerConfigCounter.peek();
			if(newConfig != fCurrentConfig)
			{
				fMap.clear();
				fCurrentConfig = newConfig;
			}
			return fMap;
		}
	}

	/**
	 * Shared by all threads' entries; when the agent is unavailable it is an object whose peek
	 * always returns 0, so per-thread maps are then never cleared by it.
	 */
	private static final IGuaranteedCounter sNormalizerConfigCounter;
	
	/**
	 * Each stripe is guarded by synchronizing on the stripe itself.
	 */
	private static final WeakIdentityHashMap[] sStatementToSQLMaps = new WeakIdentityHashMap[kMapCount];
	private static final ThreadLocal sStatementToSQLThreadLocal;
	private static final WeakHashMap[] sRawToNormalizedSQLMaps = new WeakHashMap[kMapCount];
	private static final ThreadLocal sRawToNormalizedSQLThreadLocal;
	private static final Map sStatementTypeMap;
	/**
	 * Not final: set in the static initializer when the agent is present, otherwise by the first
	 * constructor.
	 */
	private static SQLAgentConfiguration fConfiguration;
	static 
	{
		for(int i = 0; i < kMapCount; i++)
		{
			sStatementToSQLMaps[i] = new WeakIdentityHashMap();
			sRawToNormalizedSQLMaps[i] = new WeakHashMap();
		}	
		
		sStatementTypeMap = new HashMap();
		sStatementTypeMap.put("createStatement", "Dynamic");
		sStatementTypeMap.put("prepareStatement", "Prepared");
		sStatementTypeMap.put("prepareCall", "Stored Procedures");
		sStatementTypeMap.put("allocateStatement", "Dynamic");
		sStatementTypeMap.put("allocatePreparedStatement", "Prepared");
		sStatementTypeMap.put("allocateCallableStatement", "Stored Procedures");

		sStatementToSQLThreadLocal = new ThreadLocal()
		{
			protected Object initialValue()
            {
				return new WeakIdentityHashMap();
            }
		};
		
		// If AgentNotAvailableException is thrown, a counter whose methods all return 0 and a
		// local map factory are used in place of the agent's.
		IConcurrentMapFactory cmf = null;
		IGuaranteedCounter gc = null;
		try
		{
			cmf = AgentShim.getAgent().IAgent_getConcurrentMapFactory();
			fConfiguration = SQLAgentConfiguration.getInstance(AgentShim.getAgent());
			gc = AgentShim.getAgent().IAgent_getGuaranteedCounter();
		}
		catch ( AgentNotAvailableException naea )
		{
			//setup a dummy 
			gc = new IGuaranteedCounter()
			{
				public void reset() {}
		
				public int peek() {return 0;}
		
				public int next() { return 0; }
		
				public int prev() { return 0;}

				public int getAndSet(int val) { return 0;	}
		
				public IGuaranteedCounter getNewInstance() { return null;}
		    	
			};
						
			cmf = new IConcurrentMapFactory() 
			{
		        public Map getConcurrentMap(String pName)
		        {
		            return new HashMap();
		        }

		        public Map getConcurrentCappedMap(String name) { return null; }
		        public IAgedMap getConcurrentAgingMap(String name) { return null; }
		        public IWeakMap getConcurrentWeakMap(String name) { return null; }
		        public IWeakIdentityMap getConcurrentWeakIdentityMap(String name) { return null; }
		        public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name) { return null; }
		        public void startConcurrentMapFactory(IModuleFeedbackChannel pChannel, IntervalHeartbeat pBeat) {}
		        
			};
		}
		
		concStatementToSQL = cmf.getConcurrentCappedWeakIdentityMap("StatementToSQLMap");
		concStatementToBlameKey = cmf.getConcurrentCappedWeakIdentityMap("StatementToBlameKeyMap");
		concRawToNorm = cmf.getConcurrentWeakMap("rawToNormMap");
        sNormalizerConfigCounter = gc;
		// Each thread gets its own WeakHashMap wrapped with the counter value current at creation.
		sRawToNormalizedSQLThreadLocal = new ThreadLocal()
		{
			protected Object initialValue() 
            {
				WeakHashMap m = new WeakHashMap();
				return new RawToNormalizedSQLThreadLocalEntry(m);
            }
		};
	}

	//Instance/parameters section
	public static final String kSQLParameterIndexKey = "sqlparameterindex";
	/**
	 * Read per tracer instance from the probe parameters, so different probes can name different
	 * argument positions.
	 */
	private final int sqlParameterIndex = getIntegerParameter(kSQLParameterIndexKey, 0);

	// picks one of the kMapCount static maps for the given key
	private static int getIndex(Object obj)
	{
		// For example, hash 0x12345 & 0x1F gives stripe 5; negative hashes also land in 0..31
		// because of the mask.
		return (obj.hashCode()) & kMapBitField;
	}

	private static void putInStaticStatementMap(Object stmt, Object data)
	{
		//coarse locking
		WeakIdentityHashMap wihm = sStatementToSQLMaps[getIndex(stmt)];
		synchronized(wihm)
		{
			wihm.put(stmt, data);
		}
	}

	private static void putInStaticRawMap(Object raw, Object normalized)
	{
		//coarse locking
		WeakHashMap wm = sRawToNormalizedSQLMaps[getIndex(raw)];
		//take advantage of the fact that we know we're dealing with Strings here
		raw = com.dorratra.util.adt.CanonicalObjectPool.getCanonicalString((String)raw);
		synchronized(wm)
		{
			wm.put(raw, normalized);
		}
	}

	private static Object getFromStaticStatementMap(Object stmt)
	{
		//coarse locking
		WeakIdentityHashMap wihm = sStatementToSQLMaps[getIndex(stmt)];
		
		synchronized(wihm)
		{		
			return wihm.get(stmt);
		}
	}

	/**
	 * WeakHashMap looks keys up by equals, so a non-canonical string still finds the canonical
	 * key's entry.
	 */
	private static Object getFromStaticRawMap(Object raw)
	{
		WeakHashMap wm = sRawToNormalizedSQLMaps[getIndex(raw)];
		//no need for an additional canonical string here
		synchronized(wm)
		{		
			return wm.get(raw);
		}
	}
	

	
	
	/**
	 * A new record is built on every call and stored with putWeak, so only a weak reference to the
	 * statement is kept.
	 */
	public static void putMapping(Object stmt, String rawsql, String sql, String sqlForUserView, String type)
	{
		SQLAndTypeRecord record = new SQLAndTypeRecord(rawsql, sql, sqlForUserView,type);	
		concStatementToSQL.putWeak(stmt, record);
	}
	
	public static void putBlameMapping(Object stmt, Object blamekey)
	{
		concStatementToBlameKey.putWeak(stmt, blamekey);
	}
	
	private static WeakIdentityHashMap getThreadLocalMap()
	{
		return (WeakIdentityHashMap) sStatementToSQLThreadLocal.get();
	}

	private static WeakHashMap getRawToNormalizedThreadLocalMap()
	{
		return ((RawToNormalizedSQLThreadLocalEntry) sRawToNormalizedSQLThreadLocal.get()).getMap();
	}

	/**
	 * Writes to the shared stripe and to the calling thread's map; other threads copy the entry
	 * into their own map on their next miss.
	 */
	public static void putRawToNormalizedMapping(String raw, String normalized)
	{
		StatementToSQLMappingTracer.putInStaticRawMap(raw, normalized);
		getRawToNormalizedThreadLocalMap().put(raw, normalized);
	}

	
	/**
	 * Checks the thread's map without locking first, then the locked stripe; a stripe hit is
	 * copied into the thread map under the canonical key, and null means neither map has the text.
	 */
	public static String getRawToNormalizedMapping(String raw)
	{
		WeakHashMap m = getRawToNormalizedThreadLocalMap();
		String answer = (String) m.get(raw);
		if(answer == null)
		{
			answer = (String) getFromStaticRawMap(raw);
			if(answer != null)
			{
				raw = com.dorratra.util.adt.CanonicalObjectPool.getCanonicalString(raw);			
				m.put(raw, answer);
			}
		}
		return answer;
	}


	/**
	 * Both normalizers cap their output at the configured maximum SQL length.
	 */
	private String normalizeForMetricName(String raw)
	{
		return com.dorratra.introscope.agent.sqlagent.StatementNormalizer.normalizeSQL(raw, fConfiguration.getNormalizedMaxSQLLength());
	}
	

	private String normalizeForUserView(String raw, String normalizedRaw)
	{
		return com.dorratra.introscope.agent.sqlagent.StatementNormalizer.normalizeSQLForUserView(raw, normalizedRaw, fConfiguration.getNormalizedMaxSQLLength());
	}

	
	public static String getSQL(Statement s)
	{
		return getSQL(s, true);
	}
	
	/**
	 * True returns the metric-name form and false the user-view form; null comes back for a null
	 * statement or one with no record.
	 */
	public static String getSQL(Statement s, boolean bForNormalized)
	{
		String answer = null;
		if(s != null)
		{
			SQLAndTypeRecord rec = (SQLAndTypeRecord) concStatementToSQL.getWeak(s);
			if(rec != null)
			{
				if(bForNormalized)
					answer = rec.fSQLForMetricName;
				else
					answer = rec.fSQLForUserView;
			}
		}
		return answer;
	}
	
	/**
	 * Null also comes back when the record was stored without raw SQL.
	 */
	public static String getRawSQL(Statement s)
	{
		String answer = null;
		if(s != null)
		{
			SQLAndTypeRecord rec = (SQLAndTypeRecord) concStatementToSQL.getWeak(s);
			if(rec != null)
			{
				answer = rec.fRawSQL;
			}
		}
		//raw SQL will be returned if so configured or null will be returned
		return answer;
	}
	
	public static String getSQLType(Statement s)
	{
		if(s != null)
		{
			SQLAndTypeRecord rec = (SQLAndTypeRecord) concStatementToSQL.getWeak(s);
			if(rec != null)
			{
				return rec.fType;
			}
		}
		return null;
	}

	
	/**
	 * Forgets the SQL, type and blame key of a statement, e.g. once it is closed.
	 */
	public static void removeStatement(Statement s)
	{
		if(s != null)
		{
			concStatementToSQL.removeWeak(s);
			concStatementToBlameKey.removeWeak(s);
		}
	}

	/**
	 * Null for a null statement or when putBlameMapping was never called for it.
	 */
	public static Object getBlameKey(Statement s)
	{
		Object obj;
		if(s != null)
		{
			obj = concStatementToBlameKey.getWeak(s);
			return obj;
		}
		return null;
	}
	
	/**
	 * fRawSQL is null unless raw SQL was configured at mapping time, and always null through the
	 * four-argument putMapping.
	 */
	private static final class SQLAndTypeRecord
	{
		public String fSQLForMetricName;
		public String fSQLForUserView;
		public String fType;
		public String fRawSQL;
		public SQLAndTypeRecord(String raw, String sql, String sqlForUserView, String type)
		{
			this.fRawSQL = raw;
			this.fSQLForMetricName = sql;
			this.fSQLForUserView = sqlForUserView;
			this.fType = type;
		}
	}

	
	public boolean canCacheInvocationData()
	{
		return true;
	}


	
	public boolean canCacheTracerInstances()
	{
		return true;
	}


	
	public boolean canCacheComponentNames()
	{
		return true;
	}

	/**
	 * Overload for callers without raw SQL.
	 */
	public static void putMapping(Object stmt, String sql, String sqlForUserView, String type)
	{
		putMapping(stmt, null, sql, sqlForUserView, type);
	}
	
	/**
	 * The counter is advanced first so every per-thread map empties itself on its next getMap;
	 * each stripe is then cleared under its own lock.
	 */
	public static void clearRawToNormalizeCache()
	{
		sNormalizerConfigCounter.next();
		for(int i = 0; i < kMapCount; i++)
		{
			WeakHashMap m = sRawToNormalizedSQLMaps[i];	
			synchronized(m)
			{
				m.clear();
			}
		}
	}


}
