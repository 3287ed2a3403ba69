/*
 * Expands placeholder markers in a template string into values fetched through the SNMP processor
 * for one table row index. resolve tries the markers in a fixed order: $AGENT, $STRING, $INTEGER
 * and $LONG, each rewriting the text, then $STR_TABLE and $OBJ_TABLE, which return arrays. When a
 * scalar marker makes up the whole input, the typed value is returned instead of text. A failed
 * SNMP lookup throws ResolverException.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.snmp.atc.IAttributeResolver;
import com.dorratra.introscope.agent.snmp.atc.InetAddr;
import com.dorratra.introscope.agent.snmp.atc.NetworkInterface;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class AttributeResolverImpl implements IAttributeResolver
{
	/**
	 * Unchecked, so resolve can abort from deep in a lookup without declaring it.
	 */
	public static class ResolverException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		public ResolverException( String msg )
		{
			super( msg );
		}
	};

	private final SNMPProcessor processor;
	
	/**
	 * Group 1 is the whole marker and group 2 the dotted OID. Because the leading .* is greedy,
	 * when one string holds two markers of the same kind group 1 captures the last one. Only that
	 * exact marker text is replaced, so "$STRING(1.2) $STRING(1.3)" resolves just $STRING(1.3).
	 */
	private static Pattern stringReplacePattern = Pattern.compile( ".*(\\$STRING\\(([0-9\\.]+)\\)).*" );
	private static Pattern integerReplacePattern = Pattern.compile( ".*(\\$INTEGER\\(([0-9\\.]+)\\)).*" );
	private static Pattern longReplacePattern = Pattern.compile( ".*(\\$LONG\\(([0-9\\.]+)\\)).*" );
	private static Pattern strTableReplacePattern = Pattern.compile( ".*(\\$STR_TABLE\\(([0-9\\.]+)\\)).*" );
	/**
	 * The object name must be letters only, so "$OBJ_TABLE(net1)" does not match.
	 */
	private static Pattern objTableReplacePattern = Pattern.compile( ".*(\\$OBJ_TABLE\\(([A-Za-z]+)\\)).*" );

	private static Pattern agentReplacePattern = Pattern.compile( ".*(\\$AGENT).*" );
	
	public AttributeResolverImpl( SNMPProcessor processor )
	{
		this.processor = processor;
	}

	@Override
	public Object resolve( String src, int index )
	{
		// Each stage rewrites src, so later patterns match against text that has already been
		// substituted.
		Matcher m = agentReplacePattern.matcher( src );
		if (m.matches()) 
		{
            String pattern = m.group(1);
            if (pattern != null) 
            {
            	String result = processor.getAgentName();
    			if( pattern.equals( src ))
    				return result;
    			src = src.replace( pattern, result );
            }
		}
		m = stringReplacePattern.matcher( src );
		if (m.matches()) 
		{
            String pattern = m.group(1);
            String oidString = m.group(2);
            if (pattern != null && oidString != null) 
            {
    			// The row index becomes the last OID arc. For example, oid "1.3.6.1.2.1.2.2.1.2"
    			// with index 4 queries 1.3.6.1.2.1.2.2.1.2.4.
    			VariableBinding b = processor.getOne( new OID( oidString + "." + index ));
    			if( b == null )
    				throw new ResolverException( "Failed to resolve: " + src );
    			String result = b.getVariable().toString();
    			if( pattern.equals( src ))
    				return result;
    			src = src.replace( pattern, result );
            }
		}
		m = integerReplacePattern.matcher( src );
		if (m.matches()) 
		{
            String pattern = m.group(1);
            String oidString = m.group(2);
            if (pattern != null && oidString != null) 
            {
    			VariableBinding b = processor.getOne( new OID( oidString + "." + index ));
    			if( b == null )
    				throw new ResolverException( "Failed to resolve: " + src );
    			Integer result = b.getVariable().toInt();
    			// A lone "$INTEGER(...)" returns a boxed Integer. Inside other text, it is
    			// replaced by its decimal form, e.g. "size=$INTEGER(1.2)" becomes "size=42".
    			if( pattern.equals( src ))
    				return result;
    			src = src.replace( pattern, result.toString() );
            }
		}
		m = longReplacePattern.matcher( src );
		if (m.matches()) 
		{
            String pattern = m.group(1);
            String oidString = m.group(2);
            if (pattern != null && oidString != null) 
            {
    			VariableBinding b = processor.getOne( new OID( oidString + "." + index ));
    			if( b == null )
    				throw new ResolverException( "Failed to resolve: " + src );
    			Long result = b.getVariable().toLong();
    			if( pattern.equals( src ))
    				return result;
    			src = src.replace( pattern, result.toString() );
            }
		}

		m = strTableReplacePattern.matcher( src );
		if (m.matches()) 
		{
            String pattern = m.group(1);
            String oidString = m.group(2);
            if (pattern != null && oidString != null) 
            {
            	// The index is not used here. Each key binding's value text becomes one array
            	// element, in vector order, and any text around the marker is dropped.
            	Vector<VariableBinding> bv = processor.getAllTableKeys( new OID( oidString ));
            	if( bv != null )
            	{
            		String[] result = new String[bv.size()];
            		for( int i = 0; i < bv.size(); i++ )
            		{
            			result[i] = bv.get( i ).getVariable().toString();
            		}
            		return result;
            	}
            	else throw new ResolverException( "Failed to resolve: " + src );
            }
		}

		// $OBJ_TABLE(..)
		m = objTableReplacePattern.matcher( src );
		if (m.matches()) 
		{
            String pattern = m.group(1);
            String objName = m.group(2);
            // The match ignores case. Any other object name returns the input unchanged, without
            // an error.
            if( objName.equalsIgnoreCase( "NETWORKINTERFACE" ) == false )
            	// for the time being this is the only supported object type
            	return src;
            // The template is reloaded and parsed on every call, and each row gets its own copy
            // built from it.
            String jsonString = processor.loadJsonString( "networkInterface.json" );
        	NetworkInterface template = NetworkInterface.create( jsonString );
        	OID keyOID = new OID( "1.3.6.1.2.1.4.20.1.2" );
        	Vector<VariableBinding> bv = processor.getAllTableKeys( keyOID );
        	if( bv != null )
        	{
        	    NetworkInterface[] result = new NetworkInterface[bv.size()];
        	    for( int i = 0; i < bv.size(); i++ )
        	    {
        		    VariableBinding b = bv.get( i );
        		    NetworkInterface ni = new NetworkInterface( template );
        		    // The value of each key-column binding becomes the interface index.
        		    ni.setIndex( b.getVariable().toInt() );
        		    // extract the suffix from what we got already.
        		    OID ipOID = new OID( "1.3.6.1.2.1.4.20.1.1" );
        		    OID indexOID = new OID( b.getOid().getValue(), keyOID.size(), b.getOid().size() - keyOID.size() );
        		    b = processor.getOne( new OID( ipOID.getValue(), indexOID.getValue() ));
        		    // One missing address fails the whole resolution; no partial array is
        		    // returned.
        		    if( b == null )
        		    	throw new ResolverException( "Failed to resolve: " + src );
        		    InetAddr addr = new InetAddr();
        		    String ipAddr = b.getVariable().toString();
        		    addr.setAddr( ipAddr );
        		    String host = processor.reverseDnsLookup( ipAddr );
        		    addr.setHost( host );
        		    ni.setAddr( addr );
        		    result[i] = ni;
        	    }
        	    return result;
        	}
        	else throw new ResolverException( "Failed to resolve: " + src );
		}
		// Reached when no array marker matched; returns the text after any scalar substitutions.
		return src;
	}
}
