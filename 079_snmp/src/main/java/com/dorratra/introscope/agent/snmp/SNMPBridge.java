/*
 * Runs as an agent service that collects from SNMP devices: on start it reads a comma-separated
 * host list from the agent's properties, creates one SNMPProcessor per host on its own thread and
 * starts a trap receiver. A daemon thread then polls every 500 ms until the agent has a server
 * connection, builds the connection manager, hands it to each running processor and asks them to
 * check for graph data. Stopping signals all processors through a static stop call and joins their
 * threads. loadJsonString reads config text from the extension's config directory set during
 * start.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

/**
 * Collects data from SNMP enabled devices.
 */
public class SNMPBridge implements IDynamicService
{	private IAgent agent = null;

	/** feedback channel to publish messages */
	private IModuleFeedbackChannel logger;
	
	private final static Module kModule = new Module("SnmpCollector");
	
	private AtcConnectionManager atcManager;
	    
    private SNMPProcessor[] processors;
    
    private ExtendedFile configDir;
	
	/**
     * Gets the agent service version number.
     */
    public int IAgentService_getServiceVersion()
    {
        return 2;
    }
    
    /**
     * Main activation method
     * 
     */
    public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
    {	
        this.agent = agent;
		this.logger = this.agent.IAgent_getModuleFeedback();
		
		logger.info(kModule, "Snmp Collector Service starting.");
		
		IndexedProperties props = this.agent.IAgent_getIndexedProperties();
		
		ExtendedFile extensionDir = agent.IAgent_getExtensionAdministrator().getExtensionDirectoryFromServiceParameters( parameters );

		// make sure extension dir is valid
		if ( extensionDir == null )
		{
			logger.error(kModule, "Cannot determine extension directory. Snmp Collector Service terminated.");
			// Returning here leaves processors and configDir unset, so stop skips its loop and the
			// config methods have no directory.
			return;
		}
		
		// The config directory is the extension directory plus "config"; loadJsonString and
		// getConfigDir depend on this being set first.
		configDir = new ExtendedFile(extensionDir.getAbsolutePath()+File.separator+"config");
				
		// A missing property gives an empty array and so no processors; "a,b" gives two processors
		// named "a" and "b".
		String[] procArray = props.safeGetSeparatedProperty("snmpcollector.hostlist", ",", new String[]{});

		
		SnmpTrapReciever s = new SnmpTrapReciever(agent);
		s.init();
		
		// The array is sized for every host, but a slot is filled only when init succeeds, so the
		// loops below must skip null entries.
		this.processors = new SNMPProcessor[procArray.length];
		for (int i=0; i < procArray.length; i++)
		{	String name = procArray[i];
			logger.info(kModule, "Creating SNMP processor for "+name);
			SNMPProcessor processor = new SNMPProcessor(this,name);
			if (processor.init())
			{	Thread t = new Thread(processor,name+" SNMPProcessor");
				processor.setThread(t);
				t.start();
				processors[i] = processor;
			}
		}
		
		// The agent makes its server connection once it is named, after its services start: the
		// connection manager is made on a thread of its own once there is one (as DBMon's service waits).
		Thread starter = new Thread(new Runnable()
		{	public void run()
			{	try
				{	while (getAgent().IAgent_getIsengardServerConnection() == null)
					{	Thread.sleep(500);
					}
				}
				catch (InterruptedException e)
				{	return;
				}
				// This runs after the processor loop above has filled the array, so every started
				// processor receives the manager.
				atcManager = new AtcConnectionManager(SNMPBridge.this);
				atcManager.initialize();
				setAtcConnectionManager();

				checkForGraphData();
			}
		}, "SNMP Bridge Connection Start");
		starter.setDaemon(true);
		starter.start();
		
		logger.info(kModule, "Snmp Collector Service has been started.");
	}

	/**
	 * Deactivates the service
	 */
	public void IAgentService_stopService(IAgent agent) throws Exception
	{	this.logger.info(kModule, "Snmp Collector Service is being stopped.");		
		// signal all processors to stop
		SNMPProcessor.stop();
		
		// Still null when start returned early for lack of an extension directory.
		if (processors != null)
		{	for (int i=0; i < processors.length; i++)
			{	if (processors[i] == null)
				{	continue;
				}
				Thread t = processors[i].getThread();
				if (t!=null)
				{	try
					{	t.join();
						// If the join is interrupted, the slot keeps its processor and thread.
						processors[i].setThread(null);
						processors[i] = null;
					}
					catch (InterruptedException e)
					{	//do nothing
					}
				}
			}
		}
		this.logger.info(kModule, "Snmp Collector Service has been stopped.");		
	}
		
	public String loadJsonString(String fileName)
	{	File f = new File(this.configDir.getAbsolutePath()+File.separator+fileName);
		try
		{
			StringBuilder sb = new StringBuilder();
			
			BufferedReader in = new BufferedReader(new FileReader(f));
			
			String line = null;
			while ((line = in.readLine())!=null)
			{
				// Trimmed lines starting with # are dropped and the rest are joined without line
				// breaks, so "{", "# note", "\"a\":1}" yields "{\"a\":1}".
				if (!line.trim().startsWith("#"))  // allow # to work as a comment at beginning of line. WARNING, other comment prefix is not acceptable;
				{	sb.append(line);}
			}
			in.close();
			return sb.toString();
			
		}
		catch (FileNotFoundException e)
		{
			// A missing file is only logged as info; both failure paths return null to the caller.
			logger.info(kModule, f+ " file does not exist");
		}
		catch (IOException e)
		{
			logger.error(kModule, f+ " file read error");
		}
		return null;
	}
	
	public File getConfigDir()
	{	return this.configDir.getFile();
	}
	
	
	
	public IAgent getAgent()
	{	return agent;
	}
	
	
	private void setAtcConnectionManager()
	{	for (SNMPProcessor p : processors)
		{	if (p != null)
			{	p.setAtcConnectionManager(atcManager);
			}
		}
	}
	
	/**
	 * Forwards to every processor whose init succeeded, leaving null slots alone.
	 */
	public void resetGraphDataSentFlag() 
	{	for (SNMPProcessor p : processors)
		{	if (p != null)
			{	p.resetGraphDataSentFlag();
			}
		}
	}
	
	public void checkForGraphData()
	{	for (SNMPProcessor p : processors)
		{	if (p != null)
			{	p.checkForGraphData();
			}
		}
	}
	
}
