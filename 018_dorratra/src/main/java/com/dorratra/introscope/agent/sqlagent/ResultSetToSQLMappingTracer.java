/*
 * Remembers, for each ResultSet returned by a traced Statement call, the SQL, SQL type, creation
 * time and a weak reference to the creating statement, so that other tracers can find them from
 * the result set alone. Each record goes into one of 32 static maps shared by all threads, each
 * locked on its own, and also into a per-thread map. The static getters read through getFromMaps,
 * which tries the calling thread's map first and copies a static-map hit into it.
 * ResultSetCloseTimer and ResultSetNameFormatter depend on these records having been stored before
 * they run.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * maps all result sets created from one statement onto the SQL that was used
 * to create the result set
 */
public class ResultSetToSQLMappingTracer
	extends ASingleInstanceTracerFactory
{

	public static final class ResultSetCreationRecord 
	{
		private final String fSQL;
		private final String fSQLType;

		// time the result set was created (wall clock finish of the creating call)
		private final long fStartTime;

		// package scope so callers can read the reference directly
		final WeakReference fStatement;

		public ResultSetCreationRecord(String sql, String type, long time, Object stmt) {
			fSQL = sql;
			fSQLType = type;
			fStartTime = time;

			// a weak reference keeps the record from holding the statement alive
			fStatement = new WeakReference(stmt);
		}

		public String toString() {
			return new StringBuffer("[ResultSetCreationRecord: SQL=")
				.append(getSQL())
				.append(", type=")
				.append(getSQLType())
				.append(", time=")
				.append(getStartTime())
				.append(", statement=")
				.append(fStatement)
				.append("]")
				.toString();
		}

		public String
		getSQL() {
			return fSQL;
		}

		public String
		getSQLType() {
			return fSQLType;
		}

		public long
		getStartTime() {
			return fStartTime;
		}

		public Statement getStatement() {

			Object result = fStatement.get();
			if (result != null && result instanceof Statement) {
				return (Statement)result;
			} else {
				Assertion.wilyAssert("expected a Statement");
			}
			return null;
		}
	}

	/**
	 * The count must stay a power of two so that masking a hash code with kMapBitField (31) picks
	 * an index from 0 to 31; for example, a hash code of 42 gives 42 & 31 = 10.
	 */
	private static final int kMapCount = 32;
	private static final int kMapBitField = kMapCount - 1;
	/**
	 * Splitting the shared records across 32 maps, each synchronized separately, lets threads
	 * whose keys land in different maps avoid waiting on one another.
	 */
	private static final WeakIdentityHashMap[] sResultSetMaps;
	static {
		sResultSetMaps = new WeakIdentityHashMap[kMapCount];
		for (int i = 0; i < kMapCount; i++) {
			sResultSetMaps[i] = new WeakIdentityHashMap();
		}
	}

	// this map is used first- we will only go to the main static one if it isn't in ThreadLocal map.  
	private static ThreadLocal threadLocalMap = new  ThreadLocal()
	{
		protected Object initialValue()
		{
			return new WeakIdentityHashMap();
		}
	};


	public ResultSetToSQLMappingTracer(
		IAgent agent,
		AttributeListing parameters,
		ProbeIdentification probe,
		Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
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
	 * Nothing happens at start because the result set exists only once the call returns.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// The creation time is the creating call's wall-clock finish time, which
		// ResultSetCloseTimer later subtracts from its own finish time.
		long generatedTime = data.getWallClockFinishTime();
		Object resultSet = data.getInvocationReturnValueAsObject();
		// Calls that return null or a value that is not a ResultSet are ignored.
		if (resultSet == null) {
			return;
		}
		if (!(resultSet instanceof ResultSet)) {
			return;
		}
		
		Object statement = data.getInvocationObject();
		if (statement == null || !(statement instanceof Statement)) {
			Assertion.wilyAssert("expected a Statement");
			return;
		}
		String sql = getCreationSQL((Statement)statement, data);
		String type = getCreationSQLType((Statement)statement);
		// Without both SQL and type nothing is stored, so the getters later return null or 0 for
		// this result set.
		if (sql == null || type == null) {
			return;
		}
		putInMaps(resultSet, sql, type, generatedTime, statement);
	}
	
	private void
	putInMaps(Object resultSetObject, String sql, String type, long generatedTime, Object stmtObject)
	{
		ResultSetCreationRecord rec = new ResultSetCreationRecord(sql, type, generatedTime, stmtObject);
		putInStaticMap(resultSetObject, rec);
		// The thread that created the result set also gets the record in its own map, so its later
		// lookups skip the lock.
		WeakIdentityHashMap tlMap = (WeakIdentityHashMap)threadLocalMap.get();
		tlMap.put(resultSetObject, rec);
	}

	private static int
	getIndex(Object key)
	{
		return key.hashCode() & kMapBitField;
	}

	private static void
	putInStaticMap(Object key, Object value)
	{
		WeakIdentityHashMap map = sResultSetMaps[getIndex(key)];
		synchronized(map) {
			map.put(key, value);
		}
	}

	private static Object
	getFromStaticMap(Object key)
	{
		WeakIdentityHashMap map = sResultSetMaps[getIndex(key)];
		Object value;
		synchronized(map) {
			value = map.get(key);
		}
		return value;
	}
	
	/**
	 * Return the ResultSetCreationRecord for the given ResultSet.  First look in the ThreadLocal map, and failing that,
	 * hit the synchronized static one.  If SOMETHING was retrieved from the static one, put that back in the 
	 * ThreadLocal one so  we don't go there next time
	 */
	private static ResultSetCreationRecord getFromMaps(Object key)
	{
		WeakIdentityHashMap tlMap = (WeakIdentityHashMap)threadLocalMap.get();
		Object val = tlMap.get(key);
		if (val == null) {
			val = getFromStaticMap(key);
			// Only hits are copied into the thread's map; a miss leaves the thread's map
			// unchanged, and the next lookup for that key takes the lock again.
			if (val != null) {
				tlMap.put(key, val);
			}
		}
		return (ResultSetCreationRecord)val;
	}

	/**
	 * By default the type comes from the statement's own recorded type;
	 * ResultSetToDynamicSQLMappingTracer overrides this to always return "Dynamic".
	 */
	protected String getCreationSQLType(Statement statement)
	{
		return StatementToSQLMappingTracer.getSQLType(statement);
	}

	protected String getCreationSQL(Statement statement, InvocationData data)
	{
		// SQL already cached on this invocation data is reused; a freshly looked-up value is
		// cached only when it is non-null, under the same key that
		// ResultSetNameFormatter.getNormalizedSQL reads.
		String sql = (String) data.get("com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache");
		if (sql == null) {
			sql = StatementToSQLMappingTracer.getSQL(statement);
		    if (sql != null) {
		    	data.put("com.dorratra.introscope.agent.sqlagent.dynamic.query.normalized.sql.cache", sql);
		    }
		}
		return sql;
	}

	public static String
	getSQL(ResultSet resultSet)
	{
		if (resultSet != null) {
			ResultSetCreationRecord record = (ResultSetCreationRecord)getFromMaps(resultSet);
			if (record != null) {
				return record.fSQL;
			}
		}
		return null;
	}
	
	public static Object
	getStatement(Object resultSet) {
		ResultSetCreationRecord rec = getFromMaps(resultSet);
		Object result = null;
		if (rec != null) {
			result = rec.fStatement.get();
		}
		return result;
	}

	public static long
	getGeneratedTime(ResultSet resultSet)
	{
		if (resultSet != null) {
			ResultSetCreationRecord record = (ResultSetCreationRecord)getFromMaps(resultSet);
			if (record != null) {
				return record.getStartTime();
			}
		}
		// 0L signals that no creation record exists; ResultSetCloseTimer skips timing in that
		// case.
		return 0L;
	}

	public static String
	getSQLType(ResultSet resultSet)
	{
		if (resultSet != null) {
			ResultSetCreationRecord record = (ResultSetCreationRecord)getFromMaps(resultSet);
			if (record != null) {
				return record.fSQLType;
			}
		}
		return null;
	}
	
	public static ResultSetCreationRecord
	getRecord(ResultSet resultSet)
	{
		if (resultSet != null) {
			ResultSetCreationRecord record = (ResultSetCreationRecord)getFromMaps(resultSet);
			if (record != null) {
				return record;
			}
		}
		return null;
	}
}
