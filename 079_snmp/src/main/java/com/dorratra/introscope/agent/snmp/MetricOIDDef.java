package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Turns polled bindings into metrics. With no table placeholder in the name, a single recorder is
 * used. With one, there is a recorder per table row, keyed by row index.
 */
public abstract class MetricOIDDef extends BaseOIDDef
{
	protected static class DataRecorderEntry
	{
		/**
		 * Previous raw values are kept here for the rate subclasses.
		 */
		boolean rateInitialized;
		DataRecorder recorder;
		int intValue;
		long longValue;
	}
	
	protected DataRecorderEntry recorderEntry;
	protected final Map<OID,DataRecorderEntry> recorderMap;
	protected final TableKeyOIDDef tableOid;
	protected final VariableOIDDef variableOid;
	protected final Vector<OID> simpleOidVector;
	private final String metricName;
	
	public MetricOIDDef( SNMPProcessor processor, String oid, String metricName )
	{
		super( processor, oid );
		this.metricName = metricName;
		TableKeyOIDDef toid = null;
		VariableOIDDef varOid = null;
		Map<OID,DataRecorderEntry> drm = null;
		Vector<OID> sv = null;
		
		// see if there is a matching variable or table
		String varName = VariableOIDDef.getMatchingVariable( metricName );
		if( varName != null )
			varOid = processor.getPathVariable( varName );
		String tableName = TableKeyOIDDef.getMatchingTable( metricName );
		if( tableName != null )
			toid = processor.getTable( tableName );
		// table + simple OID doesn't make sense
		// can only be table + variable
		if( toid != null )
			drm = new HashMap<OID,DataRecorderEntry>();
		if( toid == null )
		{
			sv = new Vector<OID>( 1 );
			sv.addElement( this.oid );
		}
		
		// Exactly one of recorderMap and simpleOidVector is non-null, chosen by whether a table
		// was found.
		this.tableOid = toid;
		this.variableOid = varOid;
		this.recorderMap = drm;
		this.simpleOidVector = sv;
	}
	
	public Vector<OID> getAllOids()
	{
		// Table mode polls the table's columns under this OID; scalar mode polls only the OID
		// itself.
		if( tableOid != null )
			return tableOid.getColumnOIDs( oid );
		return simpleOidVector;
	}

	public abstract String getType();

	protected abstract DataRecorder getDataRecorder( String metricName ) throws IllegalMetricNameException;
	
	public abstract void processVariable( DataRecorderEntry dre, Variable var );
	
	// used if this OID does not have a table key used
	private void processScalarVariableBinding( VariableBinding binding )
	{
		if( validateBinding( binding, true ) == false )
			return;
		// Created lazily on the first valid binding. A missing variable value or an invalid name
		// leaves it null, so creation is retried on every poll.
		if( recorderEntry == null )
		{
			String name = metricName;
			if( variableOid != null )
			{
				String value = variableOid.getValue();
				if( value == null || value.length() == 0 )
				{
					feedback.debug( kModule, "Variable " + variableOid.getName() + "has no value, cannot create metric " + name );
					return;
				}
				// The name is fixed when the entry is created; later variable values do not rename
				// the metric.
				name = name.replace( variableOid.getPlaceHolder(), makeValidMetricSegment( value ));
			}
	    	recorderEntry = new DataRecorderEntry();
	    	try
	    	{
	    		recorderEntry.recorder = getDataRecorder( name );
				feedback.debug( kModule, "Created scalar metric for " + name );
	    	} 
	    	catch (IllegalMetricNameException e)
	    	{
				feedback.error( kModule, "Invalid metric name " + name );
				feedback.debug( kModule, "getDataRecorder(): ", e );
				recorderEntry = null;
	    	}
		}
		if( recorderEntry == null )
			return;
		processVariable( recorderEntry, binding.getVariable() );
	}
	
    // used if this OID has a table index
    // and we need to generate a name that will include it.
	private void processTableVariableBinding( VariableBinding binding )
	{
		if( validateBinding( binding, false ) == false )
			return;
		OID o = binding.getOid();
		// The row index is the binding OID minus this OID: oid 1.2.3 and binding 1.2.3.7.1 give
		// 7.1.
		OID index = new OID( o.getValue(), oid.size(), o.size() - oid.size() );
		DataRecorderEntry entry = recorderMap.get( index );
		// if we didn't already create an entry for this instance 
		// we need to see what we can create.
		if( entry == null )
		{
			String tableKey = tableOid.getTableKey( index );
			// Rows without a key are skipped and not cached, so they are retried on later polls.
			if( tableKey == null )
				return;
			String name = metricName.replace( tableOid.getPlaceHolder(), makeValidMetricSegment( tableKey ));
			if( variableOid != null )
			{
				String value = variableOid.getValue();
				if( value == null || value.length() == 0 )
				{
					feedback.debug( kModule, "Variable " + variableOid.getName() + "has no value, cannot create metric " + name );
					// Skipped without caching, so retried on the next poll.
					return;
				}
				name = name.replace( variableOid.getPlaceHolder(), makeValidMetricSegment( value ));
			}
			try
			{
				entry = new DataRecorderEntry();
				entry.recorder = getDataRecorder( name );
				feedback.debug( kModule, "Created table metric for " + name );
			} 
			catch (IllegalMetricNameException e)
			{
				feedback.error( kModule, "Invalid metric name " + name );
				feedback.debug( kModule, "getDataRecorder(): ", e );
			}
			// even if we fail to get a dataRecorder
			// we don't want to keep doing it over and over.
			// so save it to the HashMap
			recorderMap.put( index, entry );
		}
		// Cached failures land here and are skipped.
		if( entry.recorder == null )
			return;
		processVariable( entry, binding.getVariable() );
	}
	
    // process all variables for all valid OIDs
	public void processVariableBinding( VariableBinding binding )
	{
		// The mode is fixed at construction by whether a table was found.
		if( tableOid == null )
			processScalarVariableBinding( binding );
		else 
			processTableVariableBinding( binding );
	}
	
	@Override
	public String toString()
	{
		return "OID:" + oid + " &Type:" + getType() + " &metric:" + metricName;
	}
}
