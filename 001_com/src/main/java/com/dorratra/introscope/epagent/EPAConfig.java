/*
 * Reads the EPAgent's properties into typed settings and builds the list of plugins they describe.
 * parseConfig is the entry point. It creates the plugin processor and parses the stateful and then
 * the stateless plugin name lists into ProcessPlugin or ClassPlugin objects. It then reads the
 * network and HTTP ports, the stalled-plugin timeout, metric case sensitivity and the
 * stale-metrics interval, and records four of these values as string event metrics. The getters
 * return the field defaults until parseConfig has run, and createNetworkServer, createHttpServer
 * and detectStalledPlugins turn the values -1 and 0 into on/off switches.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class EPAConfig
{
    // constants
    static final String    kPrefsFileName    = "IntroscopeEPAgent.properties";
    static final String    kPrefsKey         = "com.dorratra.fieldeng.epagent.properties";
    static final String    kPrefsKey2        = "com.dorratra.introscope.epagent.properties";
	static final String	kStatefulPrefixKey		= "introscope.epagent.stateful";
	static final String	kStatefulNamesKey		= "introscope.epagent.plugins.stateful.names";
		
	static final String	kStatelessPrefixKey		= "introscope.epagent.stateless";
	static final String	kStatelessNamesKey		= "introscope.epagent.plugins.stateless.names";
    
	private static final	String	kPluginTimeout			= "introscope.epagent.config.stalledStatelessPluginTimeoutInSeconds";
	private static final	String	kNetworkPort			= "introscope.epagent.config.networkDataPort";
	private static final	String	kHttpPort				= "introscope.epagent.config.httpServerPort";    
	private static final String	kMetricCaseSensitive	= "introscope.epagent.metricscasesensitive";
	private static final String	kStaleMetricsRemovalInterval	= "introscope.epagent.config.staleMetricsRemovalIntervalInSeconds";
    
	// keys inside a plugin...
	static final String	kCommandSubKey			= "command";
	private static final String	kClassSubKey			= "class";
        
    // Vector of EPAPlugins.
    private Vector fPlugins = new Vector();

	/**
	 * Kept in milliseconds; the default of 60000 equals the 60-second default parseConfig applies
	 * when the key is absent.
	 */
	private int fPluginTimeout = 1000*60;
	/**
	 * -1 means no port is configured, which createNetworkServer reads as not starting the network
	 * server.
	 */
	private int	fNetworkPort = -1;
	/**
	 * -1 means no port is configured, which createHttpServer reads as not starting the HTTP
	 * server.
	 */
	private int fHttpPort = -1;
	private boolean fMetricCaseSensitive = false;
	/**
	 * Seconds, read as an int property and widened to long.
	 */
	private long fStaleMetricsRemovalInterval = 0;

    private IModuleFeedbackChannel fFeedback;
    private IStringLocalizer fLocalizer;
    private IPluginClassLookupHelper fLookupHelper;
    private EPAPluginProcessor fProcessor;

    /**
     * Leaves feedback, localizer and lookup helper null, so findClass on such a config always
     * returns null.
     */
    EPAConfig() {}

    /** For an agent that runs the plugins itself; the helper finds plugin classes in its extensions. */
    public EPAConfig(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPluginClassLookupHelper helper)
    {
        fFeedback = feedback;
        fLocalizer = localizer;
        fLookupHelper = helper;
    }

    private StringEventDataRecorder fNetworkPortRecorder;
	private StringEventDataRecorder fHttpPortRecorder;
    private StringEventDataRecorder fPluginTimeoutRecorder;
    private StringEventDataRecorder fMetricCaseSensitiveRecorder;
    
    public Vector getPlugins(){ return fPlugins; } 

    public IPluginProcessor getPluginProcessor(){ return fProcessor; }

    /** The class a class plugin names: found by the lookup helper, else null. */
    Class findClass(String className){ return fLookupHelper == null ? null : fLookupHelper.findClass(className); }

    // the embedded HTTP server's thread pool and connector
    public int getHttpServerMinThreadCount(){ return 2; }
    public int getHttpServerMaxThreadCount(){ return 20; }
    public int getHttpServerMaxQueuedCount(){ return 50; }
    public int getHttpServerMaxIdleTimeMS(){ return 1800000; }
    public int getHttpServerMaxIdleTime(){ return 1000; }
    public int getHttpServerAcceptQueueSize(){ return 50; }
    
    int getPluginTimeout(){ return fPluginTimeout; } 
    boolean detectStalledPlugins()
    {
		// A timeout of 0 disables stalled-plugin detection and any positive value enables it;
		// parseConfig rejects negative values.
		if( 0 != fPluginTimeout)
			return true;
		else
			return false;
    }
	
    public int getNetworkPort(){ return fNetworkPort; }
    public boolean createNetworkServer()
    {
		// True for any configured port, including 0; only the default -1 turns the network server
		// off.
		if( -1 != fNetworkPort)
			return true;
		else
			return false;
    }
    
	public int getHttpPort(){ return fHttpPort; }
	public boolean createHttpServer()
	{
		// True for any configured port; only the default -1 turns the HTTP server off.
		if( -1 != fHttpPort)
			return true;
		else
			return false;
	}

	boolean getMetricCaseSensitive() { return fMetricCaseSensitive; }

	/** In seconds; 0 (the default) keeps every metric. */
	long getStaleMetricsRemovalInterval() { return fStaleMetricsRemovalInterval; }
    
    void parseConfigFile(File prefsFile) throws IOException, IllegalConfigurationException
    {
    	IndexedProperties properties = new IndexedProperties();
    	// The whole file is loaded before parsing, so an IOException from opening or reading it
    	// reaches the caller before any setting changes.
    	properties.load(new FileInputStream(prefsFile));
    	parseConfig(properties);
    }

    public void parseConfig(IndexedProperties properties) throws IllegalConfigurationException
    {
    	// Read first so the value is set before the processor and plugins are built; the second
    	// read below uses this value as its default, so it gives the same result for the same
    	// properties.
    	fMetricCaseSensitive = properties.getBooleanProperty(kMetricCaseSensitive, fMetricCaseSensitive);
    	// The new processor receives the whole property set and is stored both here and in
    	// EPAgent's static sProcessor; each call to parseConfig replaces both.
    	EPAgent.sProcessor = fProcessor = new EPAPluginProcessor(properties, fFeedback, fLocalizer, this);

    	// first find and parse the commands
        parseConfig(kStatefulNamesKey, kStatefulPrefixKey, properties);
		// Stateful plugins are parsed and added before stateless ones, so they come first in
		// fPlugins; an invalid entry aborts parsing and leaves the earlier plugins in the list.
		parseConfig(kStatelessNamesKey, kStatelessPrefixKey, properties);
        
		// now fetch the useful config values
		
		// fetch our network port
		fNetworkPort = properties.getIntProperty(kNetworkPort, fNetworkPort); 
                
		// fetch our HTTP port
		fHttpPort = properties.getIntProperty(kHttpPort, fHttpPort);
        
		// fetch the stalled plugin timeout (timeout was in seconds, we keep it in milliseconds internally)
		fPluginTimeout = 1000 * properties.getIntProperty(kPluginTimeout, 60);
		// The property is in seconds and defaults to 60, so 30 becomes 30000 ms; a negative value
		// such as -5 becomes -5000, is rejected here, and -5 is shown in the message.
		if( fPluginTimeout < 0 )
        {
			String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"invalid_plugin_timeout_1P", 
                    String.valueOf(fPluginTimeout / 1000));
			throw new IllegalConfigurationException(s);
        }
        
		// fetch the metric case sensitive value
		fMetricCaseSensitive = properties.getBooleanProperty(kMetricCaseSensitive, fMetricCaseSensitive);
		// Read as an int with default 0 and widened to the long field.
		fStaleMetricsRemovalInterval = properties.getIntProperty(kStaleMetricsRemovalInterval, 0);
        
        // Add supportability metrics
        try
        {
            fNetworkPortRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:Network Data Port");
            fNetworkPortRecorder.recordDataPoint(String.valueOf(fNetworkPort));

            fHttpPortRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:HTTP Server Port");
            fHttpPortRecorder.recordDataPoint(String.valueOf(fHttpPort));
            
            fPluginTimeoutRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:Plugin Timeout");
            // Recorded in milliseconds, so a configured 60 appears as 60000.
            fPluginTimeoutRecorder.recordDataPoint(String.valueOf(fPluginTimeout));
            
            fMetricCaseSensitiveRecorder  = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:Metric Case Sensitive");
            fMetricCaseSensitiveRecorder.recordDataPoint(String.valueOf(fMetricCaseSensitive));
        }
        catch (IllegalMetricNameException e)
        {
            // A bad metric name ends parsing with a configuration error, after all the settings
            // above have already been applied.
            throw new IllegalConfigurationException(e);
        }
    }
    
    private void parseConfig(String nameListKey, String prefixKey, IndexedProperties properties) throws IllegalConfigurationException
    {
       	Assertion.wilyAssert( nameListKey.equals(kStatefulNamesKey) ||
               				 nameListKey.equals(kStatelessNamesKey) );
        
    	// read in the comma separated list of names
        String tmp = properties.getProperty(nameListKey);
        if(tmp==null)
        	// fail silently -- this just means the config is empty...
            return;  
        String [] nameList = StringUtils.parseAndTrimList(tmp,",");
		for(int i=0;i<nameList.length;i++)
		{
			// Get the properties for this element
			String name = nameList[i];
			// For the prefix introscope.epagent.stateless and the name disk, the root is
			// "introscope.epagent.stateless.disk.", and that plugin's keys such as
			// "introscope.epagent.stateless.disk.command" hang off it.
			String keyRoot = prefixKey +"." +name + ".";
			String command;
			
			// detect plugin type
			// a prefix with a 'command' sub-key is a process plugin,
			// one with a 'class' sub-key is a class plugin
			EPAPlugin plugin;
			// When both sub-keys are set, command wins; the sub-key's value is handed to the
			// plugin constructor, and a ClassPlugin constructor that throws ends the loop.
			if((command=properties.getProperty(keyRoot+kCommandSubKey))!=null)
				plugin = new ProcessPlugin(properties,keyRoot,name,command);
			else
			if((command=properties.getProperty(keyRoot+kClassSubKey))!=null)
				plugin = new ClassPlugin(properties,keyRoot,name,command);
			else
			{
				String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"invalid_plugin_type_1P", 
						name);
                // A name with neither sub-key stops parsing, so the names after it in the list are
                // never read.
                throw new IllegalConfigurationException(s);
			}

			// Duplicate names in the list are not filtered, so each occurrence adds its own
			// plugin.
			fPlugins.add(plugin);
		}
    }
}
