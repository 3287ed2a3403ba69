/*
 * Base for OID definitions: it holds the parsed OID, the processor's feedback channel and an
 * optional datastore node name. It also gives subclasses two helpers: makeValidMetricSegment makes
 * text safe to use in a metric name, and validateBinding decides whether an SNMP response belongs
 * to this OID.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class BaseOIDDef
{
	protected final OID oid;
	private String node;
	protected final IModuleFeedbackChannel feedback;
	protected static final Module kModule = new Module( "SnmpCollector" );
	
	public BaseOIDDef( SNMPProcessor processor, String oid )
	{
		this.oid = new OID( oid );
		feedback = processor.getFeedback();
	}
	
	public OID getOid()
	{
		return oid;
	}
	
	/**
	 * Returns the name of the node in the datastore that this OID represents
	 * @return the name of the node
	 */
	public String getNode()
	{
		return node;
	}
	
	public void setNode( String node )
	{
		this.node = node;
	}
	
	/**
	 * Null or empty input becomes "_"; colons become underscores and pipes become plus signs, so
	 * "eth0:1|a" becomes "eth0_1+a".
	 */
	protected String makeValidMetricSegment( String source ) 
	{
		if( source == null )
			return "_";
		if( source.length() == 0 )
			return "_";
		return source.replace( ':', '_' ).replace( '|', '+' );
	}
	
	/**
	 * Scalar definitions need an exact OID match, while table definitions need only the prefix. A
	 * mismatch returns false without logging, but null, exception and Null values are logged as
	 * errors.
	 */
	protected boolean validateBinding( VariableBinding binding, boolean isScalar )
	{
		if( binding == null || binding.getOid() == null )
		{
			feedback.error( kModule, "Received null OID in binding for " + oid );
			return false;
		}
		if( binding.isException() )
		{
			feedback.error( kModule, "Error fetching OID " + binding.getOid() );
			return false;
		}
		if( isScalar )
		{
			if( oid.equals( binding.getOid() ) == false )
				return false;
		}
		else 
		{
			if( binding.getOid().startsWith( oid ) == false )
				return false;
		}
		if( binding.getVariable() == null )
		{
			feedback.error( kModule, "Received null while fetching OID " + binding.getOid() );
			return false;
		}
		// The SNMP4J Null value is rejected separately from a Java null.
		if( binding.getVariable() instanceof Null )
		{
			feedback.error( kModule, "Received Null while fetching OID " + binding.getOid() );
			return false;
		}
		// The debug string is built only when debug output is enabled.
		if( feedback.isDebugEnabled( kModule ))
		{
			String output = String.format("%s = %s", binding.getOid(), binding.getVariable() );
			feedback.debug( kModule, "Processing variable binding " + output );
		}
		
		return true;
	}
}
