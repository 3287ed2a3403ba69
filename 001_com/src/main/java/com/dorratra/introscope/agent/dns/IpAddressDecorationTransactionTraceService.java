package com.dorratra.introscope.agent.dns;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A service that listens for outgoing connection parameters on transaction trace
 * components and decorates them with the IP Address for the IDnsService
 */

public class IpAddressDecorationTransactionTraceService extends ASimpleService implements IEventListener
{
	/**
	 * The agent that owns this instance.
	 */
	private IAgent agent;
	private static final String SERVICE_NAME = "IpAddressDecorationTransactionTraceService"; //$NON-NLS-1$

	/**
	 * Use a Stack instead of recursion in addIPAddressByDnsHostName().
	 */
	private Stack<TransactionComponentData> componentStack;
	
	
	public IpAddressDecorationTransactionTraceService()
	{
		super(SERVICE_NAME);
		
		componentStack = new Stack<TransactionComponentData>();
		
		//Setup built-in rules.
		PatternEntry frontEndPattern = new PatternEntry();
		// Built-in rule present even with no configured properties: a frontend's whole "Server
		// Name" value is the host name, since group 0 of ".*" is the entire match.
		frontEndPattern.type = 1;	//frontend
		frontEndPattern.indexed = false;
		frontEndPattern.hostParam = "Server Name";	//$NON-NLS-1$
		frontEndPattern.pattern = Pattern.compile(".*");	//$NON-NLS-1$
		frontEndPattern.group = 0;
		frontEndPattern.ipParam = "Server Host IP"; //$NON-NLS-1$
		patternList.add(frontEndPattern);
	}

	//properties controlling this service
	private static String kEnabledPropertyKey = "introscope.agent.transaction.trace.iplookup.enabled"; //$NON-NLS-1$
	private static String kTypePropertyKey = "introscope.agent.transaction.trace.iplookup.type"; //$NON-NLS-1$
	private static String kHostParamPropertyKey = "introscope.agent.transaction.trace.iplookup.hostkey"; //$NON-NLS-1$
	private static String kPatternPropertyKey =
		"introscope.agent.transaction.trace.iplookup.pattern"; //$NON-NLS-1$
	private static String kGroupNumPropertyKey =
		"introscope.agent.transaction.trace.iplookup.groupnum"; //$NON-NLS-1$
	private static String kIpParamPropertyKey = "introscope.agent.transaction.trace.iplookup.ipkey"; //$NON-NLS-1$
	private static String kIndexedPropertyKey =
		"introscope.agent.transaction.trace.iplookup.indexed"; //$NON-NLS-1$
	private static String kSourceIpPropertyKey =
		"introscope.agent.transaction.trace.iplookup.sourceIp"; //$NON-NLS-1$
	
	
	/**
	 * Rule used to build a list of host key -> ip key mappings.
	 */
	private static class PatternEntry
	{
		/**
		 * Name of the host parameter.
		 */
        public String hostParam;
        
        /**
         * RegEx pattern used on the hostParam, or null
         */
        public Pattern pattern;
        
        /**
         * Group number of the pattern that holds the host name.
         */
        public int group;
        
		/**
		 * Name of the IP parameter.
		 */
        public String ipParam;
        
        /**
         * Name of the Source IP parameter.
         */
        public String sourceIpParam;

        /**
         * True if the property pair can appear more than once, requiring adding a 1 to the name for the
         * first and counting up by one.
         */
        public boolean indexed;
        
        /**
         * Defines whether to be applied to frontend (1), backend (2) or other (0) components.
         */
        public int type;

	}	
	/**
	 * Holds the built-in frontend rule first; rules configured in doStartService are appended
	 * after it and all are tried for each component.
	 */
	List<PatternEntry> patternList = new ArrayList<PatternEntry>();
	
	@Override
	protected void doStartService( IAgent newAgent, Map parameters )
			throws Exception
	{	
		this.agent = newAgent;
		
		// See if we are disabled
		if( !agent.IAgent_getIndexedProperties().getBooleanProperty( kEnabledPropertyKey, true ) )
		{
			agent.IAgent_getModuleFeedback().info( SERVICE_NAME + " is disabled."); //$NON-NLS-1$
			return;
		}
				
		/*
		 * Load properties and setup the property Indexer.
		 */
        //read indexed list and setup indexer
        String[] hostParams = agent.IAgent_getIndexedProperties().getIndexedProperties(kHostParamPropertyKey);
        // The hostkey list sets the number of rules; rule i reads every other iplookup property at
        // the same index i.
        for(int i=0; i<hostParams.length; i++)
        {
        	PatternEntry entry = new PatternEntry();
        	entry.hostParam = hostParams[i];
        	entry.ipParam = agent.IAgent_getIndexedProperties().getIndexedProperty(kIpParamPropertyKey, i);
        	entry.sourceIpParam = agent.IAgent_getIndexedProperties().getIndexedProperty(kSourceIpPropertyKey, i);
        	
        	String patternString = agent.IAgent_getIndexedProperties().getIndexedProperty(kPatternPropertyKey, i);
        	// ".*" leaves pattern null, so the whole parameter value is used as the host name
        	// without running a regex.
        	if(!patternString.equals(".*"))	//$NON-NLS-1$
        		entry.pattern = Pattern.compile(patternString);	

        	String groupString = agent.IAgent_getIndexedProperties().getIndexedProperty(kGroupNumPropertyKey, i);
        	// The group property must parse as an integer, and the pattern must have at least that
        	// many groups.
        	entry.group = Integer.parseInt(groupString);

        	String typeString = agent.IAgent_getIndexedProperties().getIndexedProperty(kTypePropertyKey, i);
        	if("frontend".equals(typeString) ) //$NON-NLS-1$
        		entry.type = 1;
        	else if("backend".equals(typeString) ) //$NON-NLS-1$
        		entry.type = 2;
        	else
        		entry.type = 0;	//neither frontend nor backend
        	
        	String indexedString = agent.IAgent_getIndexedProperties().getIndexedProperty(kIndexedPropertyKey, i);
        	// Without an indexed property the rule stays non-indexed (false).
        	if(indexedString!=null)
        		entry.indexed = Boolean.parseBoolean(indexedString);
        	
        	patternList.add(entry);
        }

		// Reached only when enabled; a disabled service returns early and never gets transaction
		// trace events.
		agent.addTransactionTraceEventPostProcessor(this);
        
        agent.IAgent_getModuleFeedback().info( SERVICE_NAME + " is started.");	//$NON-NLS-1$
        return;
	}
	
	/**
	 * Returns null for a null or empty name, before the service is started, or when the agent has
	 * no DNS service.
	 */
	private InetAddress getIPAddressByDnsHostName( String hostName )
	{
		InetAddress ip = null;
		if( hostName != null 
			&& hostName.length() > 0
			&& agent != null )
		{
			IDnsService dnsService = agent.IAgent_getDnsService();
			if( dnsService != null )
			{
				ip = dnsService.getIPAddressByDnsHostName( hostName );
			}
		}
		
		return ip;
	}
	

	/**
	 * Adds host IP Address data for TransactionComponentData (e.g. adds entry for IDnsService data).
	 * <br>To avoid potentially threatening stack overflows, we use an explicit stack 
	 * instead of recursion.
	 */
	private void addIPAddressByDnsHostName( TransactionComponentData transaction )
	{
		//push the top-level component onto the stack
		componentStack.clear();
		// Cleared first so nothing left from an earlier trace is processed; each component of the
		// tree is visited once, children in reverse order.
		componentStack.push( transaction );

		//while more components exist, repeat
		while(!componentStack.isEmpty()) {
			TransactionComponentData component = componentStack.pop();

			//push child components onto the stack
			if(component.getSubNodeCount() > 0)
			{
				TransactionComponentData[] components = component.getSubNodes();
				for (TransactionComponentData component2 : components) {
					componentStack.push(component2);
				}
			}
			
			//test to see if we have a connection we can use.
			String resource = component.getResource();
			if( resource == null )
			{
				continue;
			}
			
			int type = 0;
			// Type comes from the resource prefix: "Frontends..." is 1, "Backends..." is 2,
			// anything else 0, matching PatternEntry.type.
			if( resource.indexOf("Frontends") == 0 )		//$NON-NLS-1$
			{
				type = 1;
			}
			else if( resource.indexOf( "Backends" ) == 0 ) //$NON-NLS-1$
			{
				type = 2;
			} 

			//test all patterns to see if there is a useful pair.
			Iterator<PatternEntry> i = patternList.iterator();
			while(i.hasNext())
			{
				//if the pattern's type doesn't match the stream type, skip to next pattern
				PatternEntry e = i.next();
				// A rule only applies to components of its own type, so type 0 rules serve only
				// non-frontend, non-backend components.
				if(type != e.type)
					continue;
				
				int currentIndex=0;
				String currentIndexStr = "";	//$NON-NLS-1$
				if(e.indexed) {
					currentIndex=1; //indexed components are one-based, so we must start with one.
					currentIndexStr = Integer.toString(currentIndex);
				}
							
				// Indexed rule with hostkey "Host" reads "Host1", "Host2", ... and stops at the
				// first missing one; a non-indexed rule reads "Host" once.
				String hostParamValue = component.getParameterValue(e.hostParam+currentIndexStr);
				while(hostParamValue != null)
				{
					//extract the host name
					String hostName = null;
					if(e.pattern != null)
					{
						Matcher m = e.pattern.matcher(hostParamValue);
						// matches() needs the whole value to match; a value that doesn't match
						// gives no lookup for this index.
						if(m.matches())
						{
							hostName = m.group(e.group);
						}
					}
					else
					{
						hostName = hostParamValue;
					}
					
					//if we found a host name, then lookup the IP address
					if(hostName != null)
					{
						InetAddress ip = getIPAddressByDnsHostName(hostName);
						if(ip != null)
						{
							//see if IP is already set, and only set it if not.
							String existingValue = component.getParameterValue(e.ipParam+currentIndexStr);
							// An IP already on the component is kept; the lookup result only fills
							// a missing value.
							if(existingValue==null) {
								component.setParameterValue( e.ipParam+currentIndexStr, ip.getHostAddress());
							}
							
							if(e.sourceIpParam != null)
							{
								try
								{
									// Connecting a datagram socket sends no packet; it only picks
									// the route, so getLocalAddress gives the local interface
									// address used to reach ip.
									DatagramSocket s = new DatagramSocket();
									s.connect(ip, 0);
									existingValue = component.getParameterValue(e.sourceIpParam+currentIndexStr);
									if( existingValue == null )
									{
										component.setParameterValue(e.sourceIpParam+currentIndexStr, s.getLocalAddress().getHostAddress());
									}
									s.close();
								}
								catch(SocketException e1)
								{
									//if we can not figure out our own address, skip writing out source ip param.
								}
							}						
						}
					}

					// Cleared so a non-indexed rule runs exactly once per component.
					hostParamValue = null;
					
					/*
					 * if we found this indexed param and put it into the component, then look for others by indexing 
					 * current value up by one.
					 */
					if(e.indexed) {
						currentIndex++;
						currentIndexStr = Integer.toString(currentIndex);
						
						hostParamValue = component.getParameterValue(e.hostParam+currentIndexStr);
					}
				}
			}
		}
	}

	/**
	 * IEventListener.noticeEvent() implementation.
	 */
	@Override
	public void noticeEvent( TransactionComponentData root )
	{
		addIPAddressByDnsHostName( root );
	}
}
