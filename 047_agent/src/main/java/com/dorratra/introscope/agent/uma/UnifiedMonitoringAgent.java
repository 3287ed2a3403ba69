package com.dorratra.introscope.agent.uma;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.CollectorAgent;
import com.dorratra.introscope.agent.epa.EPAPluginRunner;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java15AgentInitializationCallBackFactory;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.etc.AIntroscopeInstalledApplication;
import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.AsynchFeedbackChannel;
import com.dorratra.util.feedback.CachingDelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;

/**
 * Loads the agent profile and waits for the Isengard server connection, then starts the EPAgent
 * plugin runner and the collector agent.
 */
public class UnifiedMonitoringAgent {

	/**
	 * Set first in the constructor, so GetFeedback and GetLocalizer reach this instance during
	 * construction and in main's error path.
	 */
	private static UnifiedMonitoringAgent sSelf = null;

	static final Module kModule = new Module("InfrastructureAgent");

	private static final String kUnknown = "unknown";

	private IModuleFeedbackChannel fFeedback;

	private final IStringLocalizer fLocalizer;

	private final IVersion fVersion;

	private final UMAgentCommandLine fCommandLine;

	private final AIntroscopeInstalledApplication fApplication;

	private final EPAPluginRunner epagent;

	private final CollectorAgent collector;

	private IAgent fAgent;

	private static final long kMaxInitTime = 30 * 1000; // 30 seconds: the agent connects after its 15 second naming delay

	// file separator ("/" on Unix, "\" on Windows)
	private static final String sFileSeparator = System.getProperty("file.separator");

	/**
	 * Copies environment variables whose names start with introscope_, agentManager_ or log4j_
	 * (case-sensitive) into system properties, each underscore becoming a dot. For example,
	 * introscope_agent_name becomes introscope.agent.name. Each copied name is echoed to stdout.
	 */
	private static void setPropertiesFromEnvVariable() {
		String pattern = "(introscope_|agentManager_|log4j_).*";
		// get all running environment variables
		Map<String, String> envVars = System.getenv();
		for (Map.Entry<String, String> envVar : envVars.entrySet()) {
			String key = envVar.getKey();
			// if environment variable name satisfies this pattern
			if (key.matches(pattern)) {
				System.out.println(key);
				// convert environment variable to system property
				System.setProperty(key.replaceAll("_", "."), System.getenv(key));
			}
		}
	}

	public UnifiedMonitoringAgent(String[] args) throws IOException {
		sSelf = this;
		// Runs before anything below reads system properties.
		setPropertiesFromEnvVariable();

		try {
			Java2PostConstructionInitializationHelper.initialize(Java15AgentInitializationCallBackFactory.createObject());
		} catch (Exception e) {
			// ignore.
		}

		final ApplicationFeedback appFeedback = new ApplicationFeedback("InfrastructureAgent", false);
		fFeedback = appFeedback;
		fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, UnifiedMonitoringAgent.class.getClassLoader(),
		        new String[] { "com.dorratra.introscope.agent.uma.properties.AgentReleaseStrings",
		                "com.dorratra.introscope.agent.uma.properties.AgentStrings", "com.dorratra.introscope.properties.IntroscopeCommonStrings",
		                "com.dorratra.introscope.properties.IntroscopeErrorMessages", "com.dorratra.introscope.properties.IntroscopeVersionStrings",
		                "com.dorratra.properties.CoreCommonStrings" });
		fVersion = new IntroscopeVersion(fLocalizer);

		// Parse command line.
		fCommandLine = new UMAgentCommandLine(args, fLocalizer);
		// Both are built even when parsing fails. Only a null fApplication marks the failure.
		epagent = new EPAPluginRunner();
		collector = new CollectorAgent(fCommandLine);
		if (!fCommandLine.parseCommandLine()) {
			// Impossible to create the installation object
			fApplication = null;
			return;
		}

		fApplication = new UMAgentIntrocopeInstalledApplication(appFeedback, fLocalizer, fVersion, fCommandLine.getInstallBase());
	}

	public boolean start() throws IOException, AgentNotAvailableException {
		if (fApplication == null) {
			return false;
		}

		if (fCommandLine.isHelpMode()) {
			fCommandLine.printHelp();
			return false;
		}

		TransformerAdministrator.setTransformerRequired(false);

		File prefsFile = getPrefsFile(fApplication.getInstallation());

		// Set before the agent is fetched below.
		System.setProperty("com.dorratra.introscope.agentProfile", prefsFile.getPath());
		GetFeedback().info(
		        fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Config_File_Loading",
		                prefsFile.getPath()));

		// From here on, feedback goes through the agent's channel instead of the application
		// feedback.
		fFeedback = AgentShim.getAgent("InfrastructureAgent").IAgent_getModuleFeedback();
		fAgent = AgentShim.getAgent();

		// metricName - process id
		String cAgentProcessID = getAgentPid();
		if (!cAgentProcessID.equals(kUnknown)) {
			DataAccumulatorFactory factory = fAgent.IAgent_getDataAccumulatorFactory();
			factory.safeGetStringConstantDataAccumulator("ProcessID", cAgentProcessID);
		}

		// metricName - build and release version
		String aAgentBuildAndReleaseVersion = getAgentBuildAndReleaseVersion();
		// The string always starts with "Release ", so it never equals kUnknown and this metric is
		// always published.
		if (!aAgentBuildAndReleaseVersion.equals(kUnknown)) {
			DataAccumulatorFactory factory = fAgent.IAgent_getDataAccumulatorFactory();
			factory.safeGetStringConstantDataAccumulator("Build and Release", aAgentBuildAndReleaseVersion);
		}

		// start EPAgent and CollectorAgent only if isengard connection is not null
		long startTime = System.currentTimeMillis();
		// Polls every 100 ms for up to kMaxInitTime (30 s), about 300 checks. Interrupts are
		// ignored and polling continues. The deadline is checked after each sleep.
		while (true) {
			if (fAgent.IAgent_getIsengardServerConnection() != null) {
				epagent.start(fAgent);
				collector.start(fAgent);
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
				// ignore
			}

			long now = System.currentTimeMillis();
			if (now > startTime + kMaxInitTime) {
				break;
			}
		}
		// On timeout neither the plugin runner nor the collector is started.
		fFeedback.error("Failed to initialize Isengard layer.");
		return false;
	}

	/**
	 * <code>main</code> is the entry point for the Unified Monitoring Agent
	 */
	public static void main(String[] args) {
		try {
			UnifiedMonitoringAgent agent = new UnifiedMonitoringAgent(args);

			// The main thread blocks on the agent's monitor until something notifies it.
			if (agent.start()) {
				synchronized (agent) {
					agent.wait();
				}
			}

			// Stops asynchronous logging and buffering before flushing, so buffered messages are
			// written before the process ends.
			if (agent.fFeedback instanceof CachingDelegatingFeedbackChannel) {
				CachingDelegatingFeedbackChannel feedbackChannel = (CachingDelegatingFeedbackChannel) agent.fFeedback;
				feedbackChannel.removeAsyncLoggingFromHeartbeat();
				feedbackChannel.setShouldBuffer(false);
				feedbackChannel.flush();
			}

			// Give file feedback some time to catch up...
			Thread.sleep(3000);
		} catch (Throwable error) {
			// Non-null only if construction got past creating the feedback channel and localizer.
			IModuleFeedbackChannel feedback = GetFeedback();
			IStringLocalizer localizer = GetLocalizer();
			// Use the feedback channel and localizer if they were created
			if (feedback != null && localizer != null) {
				String message = localizer.IStringLocalizer_getFormattedLocalizedString("failed_to_start_1P", error.getMessage());
				feedback.error(message, error);
				if (feedback instanceof AsynchFeedbackChannel) {
					// make sure the feedback gets written.
					((AsynchFeedbackChannel) feedback).flush();
				}
				if (feedback instanceof CachingDelegatingFeedbackChannel) {
					((CachingDelegatingFeedbackChannel) feedback).flush();
				}
			} else {
				// No feedback channel available. Simply write to stderr.
				System.err.println("CollectorAgent failed to start because: " + error.getMessage());
				error.printStackTrace(System.err);
			}
		}
	}

	//
	// Other methods
	//
	public static UnifiedMonitoringAgent GetInstance() {
		return UnifiedMonitoringAgent.sSelf;
	}

	static IModuleFeedbackChannel GetFeedback() {
		return GetInstance().getFeedback();
	}

	static IStringLocalizer GetLocalizer() {
		return GetInstance().getLocalizer();
	}

	IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	/**
	 * @return the IStringLocalizer of this agent.
	 */
	public IStringLocalizer getLocalizer() {
		return fLocalizer;
	}

	private class UMAgentIntrocopeInstalledApplication extends AIntroscopeInstalledApplication {

		UMAgentIntrocopeInstalledApplication(ApplicationFeedback appFeedback, IStringLocalizer localizer, IVersion version,
		        String installationPath) throws IOException {

			super(appFeedback, localizer, version, localizer.IStringLocalizer_getLocalizedString("Agent_Long_Name"), localizer
			        .IStringLocalizer_getLocalizedString("Agent_Short_Name"), installationPath);
		}

		@Override
		protected void doStart() throws Exception {
		}

		@Override
		protected void doStop() throws Exception {
		}

	}

	/**
	 * Format: "Release <release> ( <build> ) ", including the trailing space.
	 */
	private String getAgentBuildAndReleaseVersion() {
		String aAgentBuildAndReleaseVersion = "Release " + fVersion.IVersion_getReleaseString() + " ( " + fVersion.IVersion_getBuildNumberString()
		        + " ) ";
		return aAgentBuildAndReleaseVersion;
	}

	/**
	 * For example, "1234@host" or "1234" yields "1234". An absent property falls back to the runtime
	 * name. Any other value without '@', or '@' at index 0, yields kUnknown.
	 */
	private String getAgentPid() {
		String cAgentProcessID = System.getProperty("sun.java.launcher.pid");
		if (cAgentProcessID == null) {
			cAgentProcessID = ManagementFactory.getRuntimeMXBean().getName();
		}
		if (cAgentProcessID != null) { // value looks like "pid@host" or "pid"
			int atSymbol = cAgentProcessID.indexOf("@");
			if (atSymbol > 0) {
				cAgentProcessID = cAgentProcessID.substring(0, atSymbol);
				return cAgentProcessID;
			}
			if (atSymbol < 0 && cAgentProcessID.matches("\\d+")) {
				return cAgentProcessID;
			}
		}
		return kUnknown;
	}

	/**
	 * Lookup order is com.dorratra.fieldeng.agent.profile, then com.dorratra.introscope.agent.profile.
	 * With neither set, it uses <subdirectory 0>/core/config/IntroscopeAgent.profile, falling back
	 * to IntroscopeAgent.profile in the working directory. A bare file name resolves in
	 * installation subdirectory 6. A name with a directory part is used as given. A missing file
	 * throws FileNotFoundException with a localized message.
	 */
	private File getPrefsFile(IntroscopeInstallation install) throws FileNotFoundException {
		File prefsFile;
		String prefsFileName = System.getProperty("com.dorratra.fieldeng.agent.profile");
		if (prefsFileName == null) {
			prefsFileName = System.getProperty("com.dorratra.introscope.agent.profile");
		}
		if (prefsFileName == null) {
			// No preferences file specified. Look in common place(s)
			prefsFile = new File(install.getInstallationSubDirectoryPath(0) + sFileSeparator + "core" + sFileSeparator + "config",
			        "IntroscopeAgent.profile");
			if (!prefsFile.exists()) {
				if (fFeedback.isVerboseEnabled()) {
					fFeedback.verbose("CollecotrAgent cannot find " + prefsFile.getPath() + ", will now try CollectorAgent root directory");
				}
				prefsFile = new File("IntroscopeAgent.profile");
			}
		} else {
			String dir = new File(prefsFileName).getParent();
			if (dir == null) {
				// It's just a simple file name (no path components)
				prefsFile = new File(install.getInstallationSubDirectoryPath(6), prefsFileName);
			} else {
				// The preferences file has a place explicitly defined. Use it.
				File tempFile = new File(prefsFileName);
				prefsFile = tempFile;
			}
		}

		if (!prefsFile.exists()) {
			String message = GetLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Config_File_Err_File_Not_Found",
			        prefsFile.getPath());
			throw new FileNotFoundException(message);
		}
		if (fFeedback.isVerboseEnabled()) {
			try {
				fFeedback.verbose(kModule, "Unified Monitoring Agent using preferences file " + prefsFile.getCanonicalPath());
			} catch (IOException e) {
				fFeedback.verbose(kModule, "Caught exception:", e);
			}
		}
		return prefsFile;

	}
}
