/*
 * Starts the collector side of the agent. It gathers localized strings and registers the
 * JSON-parser command-line option. In start it reads the listening port and the local-only setting
 * from the agent's properties, picks the ARF message library, waits for the agent name, then opens
 * a TCP ARF server whose connections go to a ProbeManager. The most recently constructed instance
 * is kept in a static field, so static lookups and the command-line parsers can reach its feedback
 * channel and localizer. A sustainability-metrics callback, registered only once the ProbeManager
 * exists, polls it on each metrics interval.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.arf.ArfLibTypeSetter;
import com.dorratra.introscope.agent.arf.ArfMessageLibType;
import com.dorratra.introscope.agent.arf.TCPArfTransport;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java15AgentInitializationCallBackFactory;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;
import com.dorratra.introscope.agent.sustainability.ISustainabilityMetricsCallback;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.util.AgentCommandLine;
import com.dorratra.introscope.etc.AIntroscopeInstalledApplication;
import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CollectorAgent
{
	/**
	 * Set first in each constructor and returned by GetInstance; GetFeedback, GetLocalizer and the
	 * command-line parsers' localized texts dereference it, so they throw NullPointerException if
	 * no instance has been built yet.
	 */
	private static CollectorAgent	sSelf					= null;

	final static Module			kModule					= new Module("CollectorAgent"); 
	
	private static final String kUnknown = "unknown";

	
	
	/**
	 * Replaced in start by the agent's own module feedback channel; only the deprecated
	 * constructor sets it earlier.
	 */
	private IModuleFeedbackChannel	fFeedback;

	private final IStringLocalizer	fLocalizer;
	private IVersion			fVersion;
	private CollectorAgentCommandLine fCommandLine;

	private JsonParserCommandLineOption fJsonParserOption;
	private AIntroscopeInstalledApplication	fApplication;

	private static final long	kMaxInitTime	= 15000;

	private IAgent		fAgent;

	private ProbeManager fProbeManager;
	
	/**
	 * Static, starts out true and is toggled by the sustainability callback registered in
	 * startMetricsReporting.
	 */
	private static boolean				bSustainabilityMetricsEnabled	= true;
	private static final int			kMetricPollingPeriod			= 7500;

	private static final String sFileSeparator = System.getProperty("file.separator");


	/**
	 * Installed-application wrapper whose start and stop hooks do nothing; it only carries the
	 * localized long and short collector names and the install base.
	 */
	private static class CollectorAgentIntrocopeInstalledApplication extends AIntroscopeInstalledApplication
	{
		CollectorAgentIntrocopeInstalledApplication(ApplicationFeedback feedback, IStringLocalizer localizer,
													IVersion version, String installationBase) throws IOException
		{
			super(feedback, localizer, version, localizer
							.IStringLocalizer_getLocalizedString("Collector_Long_Name"),
							localizer.IStringLocalizer_getLocalizedString("Collector_Short_Name"),
							installationBase);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.introscope.etc.AIntroscopeInstalledApplication#doStart()
		 */
		protected void doStart() throws Exception
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.introscope.etc.AIntroscopeInstalledApplication#doStop()
		 */
		protected void doStop() throws Exception
		{
		}
	}

	public CollectorAgent(com.dorratra.introscope.agent.util.AgentCommandLine cmdline) throws IOException
	{		
		sSelf = this;
		
		// On this path only the localizer and the JSON option are set; version, command line and
		// installed-application fields stay null.
		fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, CollectorAgent.class.getClassLoader(), new String[] {
				   "com.dorratra.introscope.agent.remote.properties.CollectorAgentReleaseStrings",
				   "com.dorratra.introscope.agent.remote.properties.CollectorAgentStrings",
				   "com.dorratra.introscope.properties.IntroscopeCommonStrings",
				   "com.dorratra.introscope.properties.IntroscopeErrorMessages",
				   "com.dorratra.introscope.properties.IntroscopeVersionStrings",
				   "com.dorratra.properties.CoreCommonStrings"});
		
		// start reads this option's flag, so it reflects -useInternalParser or -u only if the
		// caller parses its command line with the option registered here.
		fJsonParserOption = new JsonParserCommandLineOption();
		cmdline.addParser(fJsonParserOption);
	}
	
	/**
	 * Use the constructor with an AgentCommandLine object instead.
	 */
	@Deprecated
	private CollectorAgent(String[] args) throws IOException
	{
		// Assigned before the command line is parsed below, because the install-base parser looks
		// up the localizer through GetInstance while parsing.
		sSelf = this;
		// post construction initialization through the helper; failures are ignored
		try {
			Java2PostConstructionInitializationHelper.initialize(Java15AgentInitializationCallBackFactory.createObject());
		} catch (Exception e) {
		}
		// Feedback is created before the localizer because the localizer constructor receives
		// fFeedback.
		ApplicationFeedback appFeedback = new ApplicationFeedback("CollectorAgent", false);
		fFeedback = appFeedback;		
		
		fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, CollectorAgent.class.getClassLoader(), new String[] {
				   "com.dorratra.introscope.agent.remote.properties.CollectorAgentReleaseStrings",
				   "com.dorratra.introscope.agent.remote.properties.CollectorAgentStrings",
				   "com.dorratra.introscope.properties.IntroscopeCommonStrings",
				   "com.dorratra.introscope.properties.IntroscopeErrorMessages",
				   "com.dorratra.introscope.properties.IntroscopeVersionStrings",
				   "com.dorratra.properties.CoreCommonStrings"});

		fVersion = new IntroscopeVersion(fLocalizer);
		// Parsing runs inside this constructor and needs fLocalizer already assigned; the JSON
		// option is then taken from the command line's own parser rather than created here.
		fCommandLine = new CollectorAgentCommandLine(args, fLocalizer);
		fJsonParserOption = fCommandLine.getJsonParserOption();
		
		// The install base is null unless -installbase or -i was given with a value.
		fApplication = new CollectorAgentIntrocopeInstalledApplication(appFeedback, fLocalizer, fVersion,
				fCommandLine.getInstallBase());
		
	}	
	
	
	public boolean start(IAgent agent) throws IOException, AgentNotAvailableException
	{
		// From here on, logging goes through the agent's module feedback channel.
		fFeedback = agent.IAgent_getModuleFeedback();
		
		fAgent = agent;

		// get port to bind to for remote tcp connections
		String port = fAgent.IAgent_getIndexedProperties().getProperty("introscope.remoteagent.collector.tcp.port");
		// Defaults to false, which lets probes on other hosts connect.
		boolean localOnly = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.remoteagent.collector.tcp.local.only", false);
		
		int collectorTCPPort = 0;
		
		if(!localOnly){
			GetFeedback().info(kModule, "Probe connections from remote hosts have been enabled.");
		}
		
		// ArfLibTypeSetter.type is static, so the choice applies process-wide: INTERNAL when
		// -useInternalParser or -u was parsed, GSON otherwise.
		if (fJsonParserOption.shouldUseInternalJsonParser())
		{
			ArfLibTypeSetter.type = ArfMessageLibType.INTERNAL;
		}
		else
		{
			ArfLibTypeSetter.type = ArfMessageLibType.GSON;
		}

		fFeedback.info(kModule, "ARF Communication Parser-Writer in current use : "+ArfLibTypeSetter.type.toString()+" module" );

		// Runs before the port is validated, so the wait for an initialized agent name happens
		// even when start then returns false.
		CollectorAgentWarmUp.getInstance().agentWarmUp(fAgent);

		// start reports failure by returning false rather than throwing, for a missing or empty
		// port, a non-numeric port, or a failed server initialization; only the first case is
		// logged as a warning.
		if(null == port || port.isEmpty() )
		{
			String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString(
					"failed_to_start_1P", "introscope.remoteagent.collector.tcp.port is null or empty ");

			GetFeedback().warn(kModule, s);	
			return false;
		}
		else
		{
			try{
				// No range check happens here: "8080" gives 8080, while "abc" or " 8080" with a
				// leading space throws and ends start.
				collectorTCPPort = Integer.parseInt(port);
			}
			catch(NumberFormatException e){
				String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString(
						"failed_to_start_1P",
						"introscope.remoteagent.collector.tcp.port is not a valid port number. ");

				fFeedback.error(kModule, s);
				return false;
			}
	
			TCPArfTransport transport = new TCPArfTransport(fAgent, collectorTCPPort, localOnly);
			
			if(transport.initServer() == true){
			
				// Created before startMetricsReporting because the registered callback
				// dereferences fProbeManager on each interval.
				fProbeManager = new ProbeManager(agent, localOnly);
				
				// start reporting internal metrics
				startMetricsReporting();
				
				transport.startServer(fProbeManager, null);
				
				String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString(
						"Collector_Startup_Succeeded_Message", "CollectorAgent");
				GetFeedback().info(kModule, s);
	
				return true;
			}
			else{
				String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString(
						"failed_to_start_1P",
						"ARF Server Initialization failed.");
				fFeedback.error(kModule, s);
				return false;
				
			}
		}
	}
	
	private void startMetricsReporting()
	{
		// Each call registers a new callback with the service, and nothing here removes it.
		SustainabilityService.addSustainabilityMetricCallback(new ISustainabilityMetricsCallback()
        {

            public void sustainabilityMetricsEnabled()
            {
                bSustainabilityMetricsEnabled = true;
            }

            public void sustainabilityMetricsDisabled()
            {
                bSustainabilityMetricsEnabled = false;
            }

            public void sustainabilityMetricInterval(long nowInMillis)
            {
            	fProbeManager.getProbeCollectorMetrics();
            }
        });
	}
	
    public static CollectorAgent GetInstance() { return sSelf; }

    static IModuleFeedbackChannel GetFeedback() { return GetInstance().getFeedback();} 
    
    static IStringLocalizer GetLocalizer() { return GetInstance().getLocalizer();} 

	IModuleFeedbackChannel getFeedback(){ return fFeedback;}
	
	public IStringLocalizer getLocalizer() { return fLocalizer;} 
	
	@SuppressWarnings ("unused")
	private String getAgentBuildAndReleaseVersion()
	{
		// Produces text such as "Release <release> ( <build> ) "; fVersion is assigned only by the
		// deprecated constructor.
		String agentBuildAndReleaseVersion = "Release " + fVersion.IVersion_getReleaseString() + " ( "
				+ fVersion.IVersion_getBuildNumberString() + " ) ";
		return agentBuildAndReleaseVersion;
	}
	
	/**
	 * Get the Collector Agent process id
	 * 
	 * @return The Collector Agent process id
	 */
	@SuppressWarnings ("unused")
	private String getCollectorAgentPid()
	{
		// For a value like "1234@host" this returns "1234"; a missing property, a value without
		// '@', or one starting with '@' all yield "unknown".
		String cAgentProcessID = System.getProperty("sun.java.launcher.pid");
		if (cAgentProcessID != null)
		{
			int atSymbol = cAgentProcessID.indexOf("@");
			if (atSymbol > 0)
			{
				return cAgentProcessID.substring(0, atSymbol);
			}
		}
		else
		{
			return kUnknown;
		}
		
		return "unknown";
	}

	/**
	 * Locates and returns the preferences file for the collector agent.
	 * 
	 * @param install The installation object for this agent.
	 * @return The preferences file for this agent.
	 * @throws FileNotFoundException if the prefs file isn't found.
	 */
	@SuppressWarnings ("unused")
	@Deprecated
	private File getPrefsFile ( IntroscopeInstallation install ) throws FileNotFoundException
    {
        File prefsFile = null;

        // Lookup order: the fieldeng profile property wins over the introscope one. With neither
        // set, the default file under the installation's core/config directory is tried, then the
        // same name relative to the working directory.
        String prefsFileName = System.getProperty("com.dorratra.fieldeng.collector.profile");
        if ( prefsFileName == null ) {
            prefsFileName = System.getProperty("com.dorratra.introscope.collector.profile");
        }

        if ( prefsFileName == null )
        {
            prefsFile = new File(install.getInstallationSubDirectoryPath(0) + sFileSeparator + "core" + sFileSeparator + "config", "IntroscopeCollectorAgent.profile");
            if (!prefsFile.exists())
            {
                if ( fFeedback.isVerboseEnabled() ) {
                    fFeedback.verbose("CollecotrAgent cannot find " + prefsFile.getPath() + ", will now try CollectorAgent root directory");
                }
                
                prefsFile = new File("IntroscopeCollectorAgent.profile");
            }
        }
        else
        {
            // A bare file name with no directory part is resolved against installation
            // subdirectory path 6; a name with a directory part is used exactly as given.
            String dir = new File ( prefsFileName ).getParent ();
            if( dir == null ) 
            {
	            prefsFile = new File(install.getInstallationSubDirectoryPath(6), prefsFileName);
            }
            else
            {
                prefsFile = new File(prefsFileName);
            }
        }

        // Whichever path was chosen must exist, or a FileNotFoundException with a localized
        // message naming the path is thrown.
        if ( !prefsFile.exists() ) {
            String message = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("Collector_Config_File_Err_File_Not_Found", prefsFile.getPath());
            throw new FileNotFoundException(message);
        } 
        else
        {
	        if ( fFeedback.isVerboseEnabled() ) {
                // A failure to resolve the canonical path is only logged and does not stop the
                // file from being returned.
                try 
                {
                    fFeedback.verbose ( "CollectorAgent using preferences file " + prefsFile.getCanonicalPath () );
                } 
                catch (IOException e) 
                {
                    fFeedback.verbose(e);
                }
			}
        }

        return prefsFile;
    }
	

}
