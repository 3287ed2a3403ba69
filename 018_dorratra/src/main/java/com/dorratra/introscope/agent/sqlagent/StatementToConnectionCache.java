package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.util.adt.WeakWeakObjectMapCache;

/**
 * Caches the connection for each statement so that other tracers can look it up.
 */
public class StatementToConnectionCache 
{
	/**
	 * StatementToConnectionMappingTracer fills this when a statement is created and reads it
	 * through getConnection.
	 */
	public final static WeakWeakObjectMapCache sStatementToConnectionCache = WeakWeakObjectMapCache.getMediumMap(true);
}
