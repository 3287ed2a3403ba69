/*
 * Runs a stand-alone process that takes custom metric and event data from a network server, an
 * HTTP server and configured plugins, and hands it to the agent's recorders. Start-up reads a
 * properties file, builds the servers, starts a heartbeat with a cron service on top of it, sizes
 * a thread pool and then launches the plugins. Each incoming string goes through parseResults: a
 * leading '<' selects the XML parser, and anything else is read as "name=value" or "event:" text.
 * Metrics are cached in a synchronized table keyed by name and type, events go to event recorders,
 * and any other XML root goes to a handler registered under that root name. The static sSelf, set
 * in the constructor, lets the static helpers reach this instance; when no instance exists they
 * fall back to sProcessor.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.epa.IXMLHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.epagent.api.DataRecorder;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.EventRecorder;
import com.dorratra.introscope.epagent.api.EventRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.cron.CronEntryScheduleException;
import com.dorratra.introscope.epagent.cron.CronService;
import com.dorratra.introscope.epagent.cron.ICronJob;
import com.dorratra.introscope.epagent.http.HttpServer;
import com.dorratra.introscope.etc.AIntroscopeInstalledApplication;
import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * EPAgent is a stand-alone application that provides a simple means of recording custom metrics
 * with Introscope.
 * 
 */
public class EPAgent implements IPluginProcessor
{
    /**
     * Stored in the handler table once the wait for a root name times out, so later documents with
     * that root fail at once instead of waiting again; its handleData is never reached because
     * parseWithRegXMLHandler throws when it finds this type.
     */
    private class MissingXMLHandlerPlaceholder implements IXMLHandler
    {
        public void handleData(String data)
        {
        }
    }
    /**
     * A single DOM parser shared by all callers and locked during each parse; it stays null if
     * factory configuration fails, and getXMLDocRoot then returns null for every input.
     */
    private DocumentBuilder docBuilder;
	/**
	 * Assigned first thing in the constructor, so GetFeedback and GetLocalizer resolve to this
	 * instance even if later construction steps throw.
	 */
	private static EPAgent sSelf = null;
	/**
	 * The plugin processor of the last config parsed; it stands for the EPAgent where an agent runs the plugins itself.
	 */
	static IPluginProcessor sProcessor = null;
	/**
	 * Module tag attached to the trace and error messages logged by parsing and pool execution.
	 */
	static final Module kModule = new Module("EPAgent");

    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final IVersion fVersion;
    private final EPACommandLine fCommandLine;
    private final AIntroscopeInstalledApplication fApplication;
    /**
     * Maps "resource_type" keys to recorders; findOrCreateMetric also locks the map so its lookup
     * and insert happen as one step.
     */
    private final Map fMetricTable = Collections.synchronizedMap(new HashMap());
    private EPAConfig fConfig;
    private HttpServer fHttpServer;
    private NetworkServer fNetworkServer;
    private IntervalHeartbeat fHeartbeat;
    private CronService fCronService;
    private PooledExecutor fThreadPool;
    /**
     * Root element name to IXMLHandler. It is a Hashtable, so the lookups made outside
     * lockRegister in parseWithRegXMLHandler are still synchronized by the table itself.
     */
    private Map fXMLDataHandlers;
    /**
     * Default-style date parser for the startTime attribute; getAttributeInfo locks on it because
     * a DateFormat instance is not thread-safe.
     */
    private DateFormat fDateFormat;
    /**
     * Copied from the configuration in start; until then it is false, so any metric key built
     * earlier is lowercased.
     */
    private boolean fMetricCaseSensitive;

    /**
     * Monitor shared by registration and parseWithRegXMLHandler: registration calls notifyAll on
     * it, so a parser waiting for a handler wakes as soon as any handler is added and re-checks
     * the table.
     */
    private Object lockRegister = new Object();
    
	// Data stream types
	private static final int kSimpleDataStream = 1;
	/**
	 * The two values getType can return, chosen only by the first character of the input.
	 */
	private static final int kXMLDataStream    = 2;

	// Event prefixes
	private static final String kEventPrefix          = "event";
	/**
	 * A simple line is an event when the text before the first ':' trims and lowercases to
	 * "event", so "Event : type=x" counts.
	 */
	private static final String kEventPrefixDelimiter = ":";
	
	/**
	 * Marker returned when the process id or the version text cannot be built; start skips
	 * publishing a constant equal to it.
	 */
	private static final String kUnknown = "unknown";

	
	// Registering implementers of IXMLHandler
	private static final long    INITALIZATION_WAIT = 1000;    // Intial waiting time
	/**
	 * Used together with INITALIZATION_WAIT: a root with no handler is waited for up to 30 rounds
	 * of 1000 ms, about 30 seconds per document, before it is given up. The same 1000 ms value is
	 * also the heartbeat's interval argument.
	 */
	private static final int     INITALIZATION_RETRY = 30;
	
    // XML tags and attributes
    private static final String kMETRIC_XML_TAG          = "metric";
    private static final String kNAME_XML_ATTR           = "name";
    private static final String kVALUE_XML_ATTR          = "value";
    private static final String kTYPE_XML_ATTR           = "type";

    /**
     * Event element vocabulary: startTime may be a date or raw milliseconds, offset is added to
     * it, and param and calledComponent are child elements.
     */
    private static final String kEVENT_XML_TAG           = "event";
    private static final String kTIMESTAMP_XML_ATTR      = "startTime";
    private static final String kOFFSET_XML_ATTR		 = "offset";
    private static final String kDURATION_XML_ATTR 		 = "duration";
    private static final String kRESOURCE_XML_ATTR       = "resource";
    private static final String kPARAM_XML_TAG           = "param";
    private static final String kCALLED_COMPONENT_XML_TAG = "calledComponent";
    
    /**
     * Feature URIs set on the parser factory: the first makes any DOCTYPE a parse error, and the
     * other two stop external general and parameter entities from being loaded.
     */
    private static final String kDISALLOW_DOC_TPE = "http://apache.org/xml/features/disallow-doctype-decl";
	private static final String kGENERAL_EXTERNAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	private static final String kPARAMETER_EXTERNAL_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

    
    /**
     * Builds feedback, the localizer, version information, the XML parser, the command line and
     * the installed application, in that order. If ApplicationFeedback throws, sSelf is already
     * set but getFeedback returns null, so main's handler falls back to stderr.
     */
    EPAgent(String[] args) throws IOException
    {
    	sSelf = this;
    	
        ApplicationFeedback appFeedback = new ApplicationFeedback("EPAgent", false); // simple feedback
        fFeedback = appFeedback;

        fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, EPAgent.class.getClassLoader(), new String[]{
            "com.dorratra.introscope.epagent.properties.EPAgentReleaseStrings",
            "com.dorratra.introscope.epagent.properties.EPAgentStrings",
            "com.dorratra.introscope.epagent.cron.CronStrings",
            "com.dorratra.introscope.properties.IntroscopeCommonStrings",
            "com.dorratra.introscope.properties.IntroscopeErrorMessages",
            "com.dorratra.introscope.properties.IntroscopeVersionStrings",
            "com.dorratra.properties.CoreCommonStrings",
        });
        
        fVersion = new IntroscopeVersion(fLocalizer);
        
        // A ParserConfigurationException is only logged, so construction continues with docBuilder
        // left null.
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature(kDISALLOW_DOC_TPE, true);   //disallow doctype for security
			documentBuilderFactory.setFeature(kGENERAL_EXTERNAL_ENTITIES, false);
			documentBuilderFactory.setFeature(kPARAMETER_EXTERNAL_ENTITIES, false);
			documentBuilderFactory.setXIncludeAware(false);
			documentBuilderFactory.setExpandEntityReferences(false);
	
			docBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            fFeedback.error(e);
        }
        // The install base from the command line is what the installed application, and through it
        // getPrefsFile, uses to locate installation subdirectories.
        fCommandLine = new EPACommandLine(args, fLocalizer);
        fApplication = new EPAgentIntrocopeInstalledApplication(appFeedback, fLocalizer, fVersion, fCommandLine.getInstallBase());

        fXMLDataHandlers = new Hashtable();
        // Default date style and locale; any startTime text that this format cannot parse is then
        // tried as a millisecond count.
        fDateFormat = DateFormat.getDateInstance();

	}
	

	/**
	 * Throws IllegalConfigurationException when no server is enabled and no plugin is listed, and
	 * wraps cron schedule errors in the same exception. The order matters: the servers are built
	 * before the pool but started after it, because executeInPool only logs and drops work while
	 * fThreadPool is null.
	 */
	private void start() throws IOException, IllegalConfigurationException,  AgentNotAvailableException
	{
	    // Ensure agent transformer is not required.
	    TransformerAdministrator.setTransformerRequired(false);
	    
		// determine the bootstrap preferences file
		File prefsFile = getPrefsFile(fApplication.getInstallation());
		// The chosen path is published under the agent profile property before
		// AgentShim.getAgent() is first called below.
		System.setProperty("com.dorratra.introscope.agentProfile", prefsFile.getPath());
		
		// report which prefs file is loaded
		{
            GetFeedback().info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("EPA_Config_File_Loading", prefsFile.getPath()));
        }
		
		// Becomes true when either server is enabled or at least one plugin exists; if it is still
		// false at the end, start throws.
		boolean didSomething = false;
		// Turns off transaction trace sampling and stall reporting in the agent's properties
		// before any data is recorded.
		AgentShim.getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.transactiontracer.sampling.enabled", "false");
		AgentShim.getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.stalls.enable", "false");
		
        // Get EPAgent Process ID
		String epAgentProcessID = getEPAgentPid();
		
		// The process id is published as the "ProcessID" string constant only when getEPAgentPid
		// could extract it.
		if (!epAgentProcessID.equals(kUnknown))
		{
			DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
	        factory.safeGetStringConstantDataAccumulator("ProcessID", epAgentProcessID);
		}
		
        // Get EPAgent Build and Release
		String agentBuildAndReleaseVersion = getAgentBuildAndReleaseVersion();
		if(!agentBuildAndReleaseVersion.equals(kUnknown))
		{
			DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
	        factory.safeGetStringConstantDataAccumulator("Build and Release", agentBuildAndReleaseVersion);
		}
		
		/********Setup Configuration ****************/
		// parse the bootstrap preferences file
		fConfig = new EPAConfig();
		// Parse errors propagate from here, before any server, heartbeat or thread has been
		// created.
		fConfig.parseConfigFile(prefsFile);
		
		// create the servers
        int threadPoolSize = 0; 
        
        if(fConfig.createNetworkServer())
        {
            fNetworkServer = new NetworkServer(this, fConfig.getNetworkPort());
            // One pool thread is counted per enabled server, and another per plugin further down;
            // for example, both servers plus 3 plugins give a pool of 5.
            threadPoolSize+=1;
            didSomething  = true;            
        }
    
        if(fConfig.createHttpServer())
        {    
            fHttpServer = new HttpServer(this, fConfig.getHttpPort(), fConfig.getHttpServerMinThreadCount(), fConfig.getHttpServerMaxThreadCount(),
                fConfig.getHttpServerMaxQueuedCount(), fConfig.getHttpServerMaxIdleTimeMS(), fConfig.getHttpServerMaxIdleTime(),
                fConfig.getHttpServerAcceptQueueSize());  
            threadPoolSize+=1;
            didSomething  = true;            
        }
        
        fMetricCaseSensitive = fConfig.getMetricCaseSensitive();

        
		/********Create and start Timer ****************/
		// create the timing "heartbeat"
		fHeartbeat = new IntervalHeartbeat("EPA Heartbeat", fFeedback, fLocalizer, INITALIZATION_WAIT);
		// The heartbeat must be running before the cron service is built on it and before plugin
		// behaviors are added to it.
		fHeartbeat.start();
		
		fCronService = new CronService(fFeedback, fLocalizer, fHeartbeat);
		
        fApplication.getApplicationFeedback().setConfiguration(prefsFile.getAbsolutePath(), fHeartbeat, true);

		/********Create Thread Pool ****************/
		   // create the thread pool
        threadPoolSize += fConfig.getPlugins().size();
        
        // The argument is the pool's maximum size; it is 0 only when nothing is configured, and
        // start then throws below.
        fThreadPool = new PooledExecutor(threadPoolSize);
        
		/********Start servers ****************/
        
        if(fConfig.createNetworkServer())
        {    
            fNetworkServer.start();
            didSomething  = true;
        }
        
        if(fConfig.createHttpServer())
        {
            fHttpServer.start();
            didSomething  = true;
        }
        
        // Run the plugins
        for(Iterator iter = fConfig.getPlugins().iterator(); iter.hasNext(); )
        {
            didSomething = true;
            final EPAPlugin p = (EPAPlugin)iter.next();
            // A stateless plugin is run repeatedly, by cron when it has a schedule and otherwise
            // by the heartbeat at its interval. Any other plugin is started once on a dedicated
            // thread outside the pool.
            if (p.isStateless())
            {
	            if (p.getSchedule() != null)
	            {
	                // The cron job only hands the plugin to the pool, so the cron service's thread
	                // is not held up for as long as the plugin runs.
	                ICronJob job = new ICronJob()
	                {
	                    public String ICronJob_getName()
	                    {
	                        return p.getName();
	                    }
	                    public void ICronJob_run()
	                    {
	                        executeInPool(p);   // run the plugin in the pool
	                    }
	                };
	                try
	                {
	                    fCronService.addJob(job, p.getSchedule());  // schedule the job
	                }
	                catch(CronEntryScheduleException e)
	                {
	                    throw new IllegalConfigurationException(e);
	                }
	            }
	            else
	            {
	                // The heartbeat's timestamp is ignored; each tick just queues the plugin in
	                // the pool.
	                ITimestampedRunnable behavior = new ITimestampedRunnable()
	                {
	                    public void ITimestampedRunnable_execute(long ignored)
	                    {
	                        executeInPool(p);   // run the plugin
	                    }
	                };
	            
	                fHeartbeat.addBehavior(behavior, p.getName(), true, p.getInterval(), true);
	            }
            } else {
                // The plugin runs as a Runnable on a new, unnamed thread and is not tracked
                // afterwards.
                new Thread(p).start();
            }
        }
       
	    if(didSomething  == false)
		{
	        String noWorkMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString("no_work_to_do_1P", fApplication.getFullName());
	        throw  new IllegalConfigurationException(noWorkMessage);
		}
	    else
	    {
		       String successMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString("EPA_Startup_Succeeded_Message", fApplication.getFullName());
		       GetFeedback().info(successMessage);     
	    }
	}
	
    /**
     * Produces text of the form "Release <release> ( <build> ) "; with release "9.1" and build
     * "42" the result is "Release 9.1 ( 42 ) ".
     */
    private String getAgentBuildAndReleaseVersion()
	{
    	String agentBuildAndReleaseVersion =  new StringBuilder("Release ").append(fVersion.IVersion_getReleaseString()).append(" ( ").append(fVersion.IVersion_getBuildNumberString()).append(" ) ").toString();
		if(agentBuildAndReleaseVersion != null)
			return agentBuildAndReleaseVersion;
		else
			return kUnknown;
	}
    
    /**
     * Takes the text before '@' in the runtime bean name, which on common JVMs has the form
     * "pid@host": "4242@myhost" gives "4242". A name with no '@', or with '@' at index 0, gives
     * kUnknown.
     */
    private String getEPAgentPid() {
		String epAgentProcessID = ManagementFactory.getRuntimeMXBean().getName();
		if(epAgentProcessID != null) {
			int atSymbol = epAgentProcessID.indexOf("@");
			if(atSymbol > 0)
				return epAgentProcessID.substring(0, atSymbol);
		}
		return kUnknown;
	}

    /**
     * The path comes from the fieldeng property, then the introscope property. With neither set,
     * IntroscopeEPAgent.properties is tried in the installation subdirectory and then in the
     * working directory. A bare file name such as "my.properties" is resolved in the installation
     * subdirectory, while a path with a directory part such as "conf/my.properties" is used as
     * given. Throws FileNotFoundException with a localized message if the final file does not
     * exist.
     */
    private File getPrefsFile(IntroscopeInstallation install) throws FileNotFoundException
    {
        String prefsFileName =
            System.getProperty("com.dorratra.fieldeng.epagent.properties");
        if(prefsFileName  == null)
        {
        	prefsFileName = System.getProperty("com.dorratra.introscope.epagent.properties");
        }
        
        File prefsFile;
        
        if (prefsFileName  == null)
        {
            prefsFile = new File(install.getInstallationSubDirectoryPath(6), "IntroscopeEPAgent.properties");

            if(!prefsFile.exists())
            {
                if(fFeedback.isVerboseEnabled())
                {
                    fFeedback.verbose("EPAgent cannot find " + prefsFile.getPath() + ", will now try EPAgent root directory");
                }
                prefsFile = new File("IntroscopeEPAgent.properties");
            }
                
        }
        else
        {
            // getParent returns null only when the name has no directory component.
            String dir = new File(prefsFileName).getParent();
            if (dir == null)
            {
                prefsFile = new File(install.getInstallationSubDirectoryPath(6), prefsFileName);
            }
            else  // prefs file path was provided, so use it
            {

                prefsFile = new File(prefsFileName);
            }
        }
        
        if(!prefsFile.exists())
        {
            String message = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("EPA_Config_File_Err_File_Not_Found", prefsFile.getPath());
            throw new FileNotFoundException(message);
        }
        else
        {
            // The canonical path is computed only for verbose output; if it fails, the error is
            // logged and the file is still returned.
            if(fFeedback.isVerboseEnabled())
            {
                try
                {
                    fFeedback.verbose("EPAgent using preferences file " + prefsFile.getCanonicalPath());
                }
                catch(IOException e)
                {
                    fFeedback.verbose(e);
                }
            }
        }
        return prefsFile;
    }


	/**
	 * Prefers this process's EPAgent and falls back to sProcessor; it returns null while neither
	 * has been set.
	 */
	static IPluginProcessor GetInstance()
	{
		return sSelf != null ? sSelf : sProcessor;
	}

	/** Runs a network connection in the pool, or on a thread of its own where no EPAgent runs. */
	static void execute(Runnable r)
	{
		// Without an EPAgent, each network connection gets its own named thread instead of a pool
		// slot.
		if (sSelf != null) sSelf.executeInPool(r); else new Thread(r, "EPAgent Network Connection").start();
	}

    /**
     * When no EPAgent instance exists, sProcessor must be an EPAPluginProcessor, because it is
     * cast to one here.
     */
    public static void registerXMLDataHandler(String scopeRoot, IXMLHandler handler)
    {
        if (sSelf == null) ((EPAPluginProcessor) sProcessor).registerXMLDataHandlerInternal(scopeRoot, handler);
        else sSelf.registerXMLDataHandlerInternal(scopeRoot, handler);
    }

	/**
	 * A later registration for the same root replaces the earlier entry, including a
	 * MissingXMLHandlerPlaceholder, so a handler that arrives late takes over for the documents
	 * that follow. notifyAll wakes every parser waiting in parseWithRegXMLHandler.
	 */
	private void registerXMLDataHandlerInternal(String scopeRoot, IXMLHandler handler)
    {
        synchronized(lockRegister)
        {
        	fXMLDataHandlers.put(scopeRoot, handler);
        	lockRegister.notifyAll();
        }
    }

	static IModuleFeedbackChannel GetFeedback()
	{
	    return GetInstance().getFeedback();
	}

	static IStringLocalizer GetLocalizer()
	{
	    return GetInstance().getLocalizer();
	}

	public IModuleFeedbackChannel getFeedback()
	{
	    return fFeedback;
	}
	
	public IStringLocalizer getLocalizer()
	{
	    return fLocalizer;
	}

	public EPAConfig getConfig()
	{
	    return fConfig;
	}

	/**
	 * Delegates to the plugin processor of the parsed configuration, so it is usable only after
	 * start has set fConfig.
	 */
	public IndexedProperties getProperties()
	{
	    return fConfig.getPluginProcessor().getProperties();
	}

	/**
	 * Waits on the instance's own monitor after start returns; nothing in this class notifies that
	 * monitor, so the main thread stays parked while the servers, heartbeat and plugins keep
	 * working.
	 */
	public static void main(String[] args) 
	{
		try
		{
		    EPAgent epagent = new EPAgent(args);	
			epagent.start();
			
			// Keep the process alive; the servers and plugins do the work.
            synchronized(epagent)
            {
                epagent.wait();
            }
		}
		catch (Throwable t)
		{
		    // Use the application feedback when it is available, else fall back to stderr
		    IModuleFeedbackChannel f = GetFeedback();
		    IStringLocalizer l = GetLocalizer();
		    if(f != null && l != null)
		    {
		        String s = l.IStringLocalizer_getFormattedLocalizedString("failed_to_start_1P", t.getMessage());
		        f.error(s , t);
		    }
		    else
		    {
		    	System.err.println("EPAgent failed to start because: " + t.getMessage());
		    	t.printStackTrace(System.err);
		    }
		}
	}

	
    /**
     * Work submitted before the pool exists is logged at trace level and dropped. An
     * InterruptedException from the pool is logged the same way, and the runnable is not run.
     */
    void executeInPool(Runnable r)
    {
        try
            {
            if (fThreadPool == null)
            {
                GetFeedback().trace(kModule,  "Cannot execute plugin as thread pool has not yet been created: " + r.toString());
            }
            else
            {
            	fThreadPool.execute(r);
            }
        }
        catch(InterruptedException ie)
        {
            GetFeedback().trace(kModule, "Error executing plugin: " + r.toString(), ie);
        }
    }
    
    
   	/*
    * These methods deal with recording metrics and events
    */
    public DataRecorder findOrCreateMetric(String resourceName, String dataType)
        throws  IllegalMetricNameException, IllegalMetricTypeException
    { 
        synchronized(fMetricTable)
        {
            String key = null;
            if (fMetricCaseSensitive) {
            	 key = new StringBuilder().append(resourceName).append('_').append(dataType).toString();
    	    } else {
            	 key = new StringBuilder().append(resourceName).append('_').append(dataType).toString().toLowerCase();
    	    }

            DataRecorder result = (DataRecorder)fMetricTable.get(key);
            if (null == result || result.isRemoved())  // new or "removed" metric
            {
                DataRecorder recorder = DataRecorderFactory.createDataRecorderForType(dataType, resourceName);
                result = recorder;
                fMetricTable.put(key, result);
            }
            return result;
        }
    }

    
    /**
     * The source string is used only in error messages. Each of the four failure kinds is logged
     * with its own localized key, and the method then returns null; on success it returns the
     * DataRecorder or EventRecorder that was used, or null for handler-routed XML.
     */
    public Object parseResults(String source, String data)
    {
        try
        {
        	int formatType = getType(data);
        	switch (formatType)
        	{
        		case kSimpleDataStream:
        			return parseSimpleResults(data);
        			
        		case kXMLDataStream:
                    return parseXMLResults(data);
                    
        		default:
        			return null;
        	}
			
        }
        catch(IllegalDataFormatException e)
        {
        	String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_data_2P", source, e.getMessage());
        	GetFeedback().error(EPAgent.kModule, s);
        }
        catch(IllegalValueException e)
        {
        	String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_value_2P", source, e.getMessage());
        	GetFeedback().error(EPAgent.kModule, s);
        }
        catch(IllegalMetricNameException e)
        {
        	String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_name_2P", source, e.getMessage());
        	GetFeedback().error(EPAgent.kModule, s);
        }
        catch(IllegalMetricTypeException e)
        {
        	String s = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_metric_type_2P", source, e.getMessage());
        	GetFeedback().error(EPAgent.kModule, s);
        }
        return null;
    }

	
    private Object parseSimpleResults(String inString) throws  IllegalValueException, IllegalDataFormatException, IllegalMetricNameException, IllegalMetricTypeException
	{
	    // -1 means the line has no "event:" prefix, so it is read as a metric.
	    int eventDataStart = getEventDataStartIndex(inString);
	    if (eventDataStart == -1)
	    {
	        return parseSimpleMetricResults(inString);
	    }
	    else
	    {
	        return parseSimpleEventResults(inString, eventDataStart);
	    }
	}
    
	/**
	 * Returns the index just past ':' and any whitespace after it. For "Event : type=x", the ':'
	 * is at 6, the prefix trims to "event", and the result is 8. For "Disk:Free=5", the prefix is
	 * "disk", so the result is -1 and the line stays a metric; a line starting with ':' is never
	 * an event.
	 */
	private int getEventDataStartIndex(String inString)
	{
	    int delimIndex = inString.indexOf(kEventPrefixDelimiter);
	    if (delimIndex > 0) // non-trivial length
	    {
	        String maybeEventPrefix = inString.substring(0, delimIndex).trim().toLowerCase();
	        if (maybeEventPrefix.equals(kEventPrefix))
	        {
	            delimIndex ++;  // skip the delimiter
	            while (delimIndex < inString.length() && Character.isWhitespace(inString.charAt(delimIndex)))
	            {
	                delimIndex ++;
	            }
	            return delimIndex;  // found spot where event data starts
	        }
	    }
	    return -1;  // no event
	}
	
    /**
     * Splits the URL-decoded string into '&'-separated key=value pairs starting at fromWhere.
     * "event: type=login&user=a%20b" decodes to "event: type=login&user=a b" and, starting at 7,
     * yields type=login and user=a b. The "type" value selects the recorder, and every pair,
     * including type, goes into the event data. A duplicate key keeps its last value, and a
     * trailing '&' simply ends the loop.
     */
    EventRecorder parseSimpleEventResults(String inString, int fromWhere) throws IllegalDataFormatException
    {
        // First, decode URL-encoded string
        String decoded = inString; // Just in case
        try
        {
            // If decoding fails, the raw string is parsed as it is.
            decoded = URLDecoder.decode(inString);
        }
        catch (Exception ignore) {}

        Map eventData = new HashMap();

        // Split the key=value pairs separated by '&'
        int startIndex = fromWhere;
        int endString = decoded.length();
        int endIndex = decoded.indexOf('&', startIndex);
        if (endIndex == -1)  // single pair: it runs to the end of the string
        {
            endIndex = endString;
        }
        String eventType = null;
        boolean timeToFinish = false;
        do
        {
            int equalsIndex = decoded.indexOf('=', startIndex);
            // The '=' must fall inside the current pair; an '=' found only in a later pair counts
            // as missing.
            if (equalsIndex == -1 || equalsIndex >= endIndex)
            {
                throw new IllegalDataFormatException("Bad event data format: missing '='");
            }
            String key = decoded.substring(startIndex, equalsIndex);
            String value = decoded.substring(equalsIndex + 1, endIndex);
            eventData.put(key, value);
            if (key.equals(kTYPE_XML_ATTR))
            {
                eventType = value;
            }
            startIndex = endIndex + 1;
            if (startIndex < endString)
            {
                endIndex = decoded.indexOf('&', startIndex);
                if (endIndex == -1)  // last pair runs to the end of the string
                {
                    endIndex = endString;
                }
            }
            else
            {
                timeToFinish = true;
            }
        } while (! timeToFinish);

        if (eventType == null) throw new IllegalDataFormatException("Missing event type");
        
        EventRecorder recorder = EventRecorderFactory.getEventRecorder(eventType);
        recorder.addEventData(eventData);
        return recorder;
    }
	
	
    /**
     * Only the name is trimmed. The value is everything after the first '='; it is recorded as an
     * IntCounter if Long.parseLong accepts it, and otherwise as a StringEvent. "Disk Free=42"
     * gives name "Disk Free" as an IntCounter with "42", "Status=up" gives a StringEvent, and
     * "Count= 5" or "x=" also give StringEvent because the leading space or the empty text fails
     * to parse.
     */
    private DataRecorder parseSimpleMetricResults(String inString) throws  IllegalValueException, IllegalDataFormatException, IllegalMetricNameException, IllegalMetricTypeException
	{
	    int length = inString.length();
	    int index = inString.indexOf('=');

	    if(index == -1)
	    {
	        throw new IllegalDataFormatException(inString);
	    }
	
	    String name   = inString.substring(0, index).trim();
	    String value  = "";
	    String type   = "IntCounter";
	
	    if(index < length) // there may or may not be value info
	    {
	        value = inString.substring(index + 1); // just the value...
	    }

        // Integer values are recorded as counters, anything else as a string event
	    try
	    {
	        Long.parseLong(value);
	    }
	    catch(NumberFormatException e)
	    {
	        type  = "StringEvent";
	    }
	    
	    DataRecorder result = findOrCreateMetric(name, type);
	    result.recordValue(value);
	    return result;
	}
	    
	
    /**
     * The string is turned into bytes with the platform default charset. The parse holds the
     * shared builder's lock because one DocumentBuilder cannot parse on two threads at once.
     * Malformed input, including any DOCTYPE, surfaces as SAXException.
     */
    Element getXMLDocRoot(String inString) throws IllegalDataFormatException, SAXException, IOException
    {
        if (docBuilder != null){
	        synchronized(docBuilder)
	        {
		        Document doc = docBuilder.parse(new ByteArrayInputStream(inString.getBytes()));
		        if (doc == null)
		        {
		            return null;
		        }
		        return doc.getDocumentElement();
	        }
        }else{
        	return null;
        }
    }
	    
	
    /**
     * The root name is matched case-sensitively. <metric name="CPU" value="5" type="IntCounter"/>
     * records 5 through findOrCreateMetric. An <event> root becomes a TransactionComponentData
     * whose resource selects the event recorder. Any other root is passed to a registered handler
     * and returns null. DOM, SAX and IO failures are rethrown as IllegalDataFormatException
     * carrying the input.
     */
    Object parseXMLResults(String inString)
	    		throws  IllegalValueException, IllegalDataFormatException, IllegalMetricNameException, 
	    		IllegalMetricTypeException
    {
		try
		{
        	String  strName = null;
			String  strValue = null;
			String  strType = null;
	    
			Element docRoot = getXMLDocRoot(inString);
			// parse the metric element
	    
			Node metric = docRoot;
			if(metric.getNodeType() != Node.ELEMENT_NODE)
			{
			    throw new IllegalDataFormatException(inString);
			}
	    
			if (metric.getNodeName().equals(kMETRIC_XML_TAG))  // use String.equals attention to case
            {
				strName = ((Element)metric).getAttribute(kNAME_XML_ATTR);
				strValue = ((Element)metric).getAttribute(kVALUE_XML_ATTR);
				strType = ((Element)metric).getAttribute(kTYPE_XML_ATTR);
		    
				if(strName == null || strValue == null || strType == null)
				{
				    throw new IllegalDataFormatException(inString);
				}
                DataRecorder result = findOrCreateMetric(strName, strType);
                result.recordValue(strValue);
                return result;
            }

			else if (metric.getNodeName().equals(kEVENT_XML_TAG))
			{
			    // The current time is the start time unless the element's startTime attribute
			    // overrides it.
			    TransactionComponentData data = buildComponentData(metric, System.currentTimeMillis());
			    
			    String eventType = data.getResource();
			    
			    EventRecorder recorder = EventRecorderFactory.getEventRecorder(eventType);
			    
                recorder.addEvent(data);
                return recorder;
			}
			else
			{
                // look for registered IXMLHandler for root document element
                parseWithRegXMLHandler(docRoot, inString);
                return null;
			}
		}
		catch (DOMException e)
		{
		    throw new IllegalDataFormatException(inString, e);
		}
		catch (SAXException e)
		{
		    throw new IllegalDataFormatException(inString, e);
		}
		catch (IOException e)
		{
		    throw new IllegalDataFormatException(inString, e);
		}
	}

    /**
     * Looks up the handler for the root name. If there is none, it waits on lockRegister for up to
     * INITALIZATION_RETRY rounds of INITALIZATION_WAIT ms, re-reading the table after each, and a
     * registration ends the wait early. If it is still missing, a placeholder is stored so later
     * documents with that root fail without waiting. The handler receives the raw string, not the
     * parsed DOM.
     */
    private void parseWithRegXMLHandler(Element docRoot, String inString) throws IllegalDataFormatException
    {
        IXMLHandler handler = null;
        if (docRoot.getNodeType() == Node.ELEMENT_NODE)
        {
            String docRootName = docRoot.getNodeName();
            handler = (IXMLHandler)fXMLDataHandlers.get(docRootName);
            if(handler == null)
            {
                int retry = 0;
                while (handler == null && retry < INITALIZATION_RETRY)
                {                 
	                synchronized(lockRegister)
	                {
	                	try
	                	{
	                		fFeedback.verbose(retry + " Waiting " + INITALIZATION_WAIT + "ms for initialization of extension able to handle " + docRootName);

	                		lockRegister.wait(INITALIZATION_WAIT);
	                	}
	                	catch(InterruptedException e)
	                	{
	                		//nothing to do here
	                	}
	                }
	                handler = (IXMLHandler)fXMLDataHandlers.get(docRootName);
	            	retry++;
	            }
                if(handler == null)
                {
                	fXMLDataHandlers.put(docRootName, new MissingXMLHandlerPlaceholder());
                }
            }
            if (handler != null)
            {
                if (handler instanceof MissingXMLHandlerPlaceholder)
                {
                	throw new IllegalDataFormatException(inString);
                }
                handler.handleData(inString);
                return;
            }
            // else we got nothing, so throw it out.
        }
        throw new IllegalDataFormatException(inString);
    }

	/**
	 * Only the first character is tested, so "  <metric/>" with leading spaces is treated as
	 * simple text. Null or empty input is also classified as simple.
	 */
	private int getType(String inString)
	{
		// if the string isn't null, and the first character is a '<',
		// then the string is (probably) XML
		if (inString != null && inString.length() > 0 && inString.charAt(0) == '<')
		{
			return kXMLDataStream;
		}
		
		// otherwise, assume it's text
		else
		{
			return kSimpleDataStream;
		}
	}

    /**
     * Supplies the localized long and short names and the installation base to the
     * installed-application base class; its start and stop hooks do nothing.
     */
    private class EPAgentIntrocopeInstalledApplication extends AIntroscopeInstalledApplication
    {
        EPAgentIntrocopeInstalledApplication(ApplicationFeedback feedback, IStringLocalizer localizer, IVersion version, String installationBase) throws IOException
        {
            super(feedback, localizer, version, localizer.IStringLocalizer_getLocalizedString("EPA_Long_Name"), localizer.IStringLocalizer_getLocalizedString("EPA_Short_Name"), installationBase);
        }

        protected void doStart() throws Exception
        {
        }

        protected void doStop() throws Exception
        {
        }
    }

    // Builds the component data of an event element, including its params and called components

    TransactionComponentData buildComponentData(Node node, long startTime) throws IllegalDataFormatException
	{
	    TransactionComponentData result = null;
	    try
	    {
		    // Gathers the element's attributes and its direct param and calledComponent children
		    // in one pass.
		    SortedNodes sorted = sortNodeInfo(node);
	
		    AttributeInfo info = getAttributeInfo(sorted.attrs, startTime);
	
		    // The resource attribute is the only required one; startTime, offset and duration fall
		    // back to their defaults.
		    if (info == null) throw new IllegalDataFormatException("No resource element in stream");
	
		    Map params = getParams(sorted.params);
		    if (params == null) params = TransactionComponentData.kNoParameters; // empty map
	
	        // Called components default to this component's start time
		    TransactionComponentData [] calledComponents = getCalledComponents(sorted.calledComponents, info.getStartTime());
	        if (calledComponents == null) calledComponents = TransactionComponentData.kNoCalledComponents; // empty array	
		    result = new TransactionComponentData(info.resource, info.getStartTime(), info.duration, params, calledComponents);
		}
        catch(IllegalDataFormatException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Any other failure is logged here and returns null instead of propagating.
            fFeedback.error(e);
        }
	    return result;
	}
	    
	
	/**
	 * Walks the attributes. startTime is tried as a date with fDateFormat, then as raw
	 * milliseconds, and is otherwise left at the default. offset and duration keep 0 when they are
	 * not integers. Returns null when no resource attribute was seen. For example,
	 * startTime="5000" fails the date parse, is read as 5000 ms, and with offset="200" gives
	 * getStartTime() 5200.
	 */
	private AttributeInfo getAttributeInfo(List attrs, long startTime)
	{
	    AttributeInfo result = null;
	    AttributeInfo workingCopy = new AttributeInfo(startTime);  // Just in case...
	    if (attrs != null)
	    {
	        Iterator it = attrs.iterator();
	        while(it.hasNext())
	        {
	            Node attr = (Node)it.next();
	            if (attr.getNodeName().equals(kRESOURCE_XML_ATTR))
	            {
	                workingCopy.resource = attr.getNodeValue();
	            }
	            else if (attr.getNodeName().equals(kTIMESTAMP_XML_ATTR))
	            {
	                String nodeVal = attr.getNodeValue();
	                try
	                {
	                	Date realTimestamp;
	                	synchronized(fDateFormat)
	                	{
	                		realTimestamp = fDateFormat.parse(nodeVal);
	                	}
	                    workingCopy.setStartTime(realTimestamp.getTime());
	                } catch (ParseException e)
	                {
	                    // Fallback: assume it's a raw time in milliseconds
	                    try
	                    {
	                        long timeInMillis = Long.parseLong(nodeVal);
	                        workingCopy.setStartTime(timeInMillis);
	                    }
	                    catch (NumberFormatException ex)
	                    {
	                        
	                    }
	                }
	            }
	            else if (attr.getNodeName().equals(kOFFSET_XML_ATTR))
	            {
	            	try
	            	{
	            		long offset = Long.parseLong(attr.getNodeValue());
	            		workingCopy.setOffset(offset);
	            	}
	            	catch (NumberFormatException e)
	            	{
	            		// Do nothing
	            	}
	            }
	            else if (attr.getNodeName().equals(kDURATION_XML_ATTR))
	            {
	            	try
	                {
	            		long realDuration = Long.parseLong(attr.getNodeValue());
	            		workingCopy.duration = realDuration;	 
	                }
	                catch (NumberFormatException e)
	                {
	                    // Do nothing
	                }
	            }
	        }
	    }
	    if (workingCopy.resource != null) result = workingCopy;  // we have an object to return!
	    return result;
	}
	

	/**
	 * Every param element must carry both name and value attributes, or the whole event is
	 * rejected. A repeated name keeps its last value, and an empty list gives an empty map.
	 */
	private Map getParams(List params) throws IllegalDataFormatException
	{
	    Map result = null;
	    if (params != null)
	    {
	        result = new HashMap();
	        Iterator it = params.iterator();
	        while(it.hasNext())
	        {
	            Node paramNode = (Node)it.next();
	            NamedNodeMap paramAttrs = paramNode.getAttributes();
	            Node paramAttrNameNode = paramAttrs.getNamedItem(kNAME_XML_ATTR);
	            Node paramAttrValueNode = paramAttrs.getNamedItem(kVALUE_XML_ATTR);
	            if (paramAttrNameNode == null || paramAttrValueNode == null)
	            {
	                throw new IllegalDataFormatException("Badly-formed param node");
	            }
	            result.put(paramAttrNameNode.getNodeValue(), paramAttrValueNode.getNodeValue()); // populate Map
	        }
	    }
	    return result;
	}
	
	
	/**
	 * Each calledComponent is built recursively with the same rules as its parent, so nesting can
	 * go to any depth. An empty list gives null, which buildComponentData replaces with
	 * kNoCalledComponents.
	 */
	private TransactionComponentData[] getCalledComponents(List children, long startTime) throws IllegalDataFormatException
	{   
	    TransactionComponentData [] result = null;
	    if (children != null)
	    {
	        List calledComponents = new ArrayList();
	        Iterator it = children.iterator();
	        while(it.hasNext())
	        {
	            Node calledComponentNode = (Node)it.next();
	            TransactionComponentData childData = buildComponentData(calledComponentNode, startTime);
	            calledComponents.add(childData);
	        }
	        if (calledComponents.size() > 0)
	        {
	            result = new TransactionComponentData[calledComponents.size()];
	            result = (TransactionComponentData[])calledComponents.toArray(result);
	        }
	    }
	    return result;
	}
	
	
	/**
	 * Looks only at direct children. Element children named other than param or calledComponent,
	 * along with text and comment nodes, are ignored. All of the parent's attributes are copied in
	 * the order the DOM's attribute map returns them.
	 */
	private SortedNodes sortNodeInfo(Node parent)
	{
	    SortedNodes result = new SortedNodes();
	
	    List attrs = new ArrayList(3);   // initial capacity
	    List params = new ArrayList();
	    List calledComponents = new ArrayList();
	
	    result.attrs = attrs;
	    result.params = params;
	    result.calledComponents = calledComponents;
	
	    NodeList childList = parent.getChildNodes();  // get ALL the children...
	    int nChildren = childList.getLength();
	    for (int i = 0; i < nChildren; i++)
	    {
	        Node childNode = childList.item(i);
	        switch (childNode.getNodeType())
	        {
	            case Node.ELEMENT_NODE:
	                if (childNode.getNodeName().equals(kPARAM_XML_TAG))
	                {
	                    params.add(childNode);
	                }
	                else if (childNode.getNodeName().equals(kCALLED_COMPONENT_XML_TAG))
	                {
	                    calledComponents.add(childNode);
	                }
	
	            default:
	                // do nothing...
	        }
	    }
	    NamedNodeMap nodeAttrs = parent.getAttributes();
	    if (attrs != null)
	    {
	        for (int i = 0; i < nodeAttrs.getLength(); i++)
	        {
	            attrs.add(nodeAttrs.item(i));
	        }
	    }
	
	    return result;
	}

	
    /**
     * Attribute information collected by getAttributeInfo.
     */
    private static class AttributeInfo
    {
        /**
         * Set only by the resource attribute; it stays null when the attribute is absent, which
         * makes getAttributeInfo return null.
         */
        String resource;
        private long startTime;
        /**
         * Added to startTime on read, not at parse time, so its result does not depend on whether
         * offset comes before or after startTime in the element.
         */
        private long offset;
        /**
         * Taken as given from the duration attribute, 0 by default.
         */
        long duration;
        
        AttributeInfo(long startTime)
        {
            this.resource = null;
            this.startTime = startTime;
            this.offset = 0;
            this.duration = 0;
        }
        
        void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        void setOffset(long offset) {
            this.offset = offset;
        }
        
        /**
         * Effective start time, for example 5000 + 200 = 5200; the children of this component
         * default to this value.
         */
        long getStartTime() {
        	return this.startTime + this.offset;
        }
    }
	
	
    /**
     * The attributes, param elements and called component elements of a node.
     */
    private static class SortedNodes
    {
        /**
         * All attribute nodes of the element, read by getAttributeInfo.
         */
        List attrs;
        /**
         * param child elements in document order, read by getParams.
         */
        List params;
        /**
         * calledComponent child elements in document order, each built recursively by
         * getCalledComponents.
         */
        List calledComponents;
    }


}
