/*
 * Launches the Workstation Swing UI and, in single-instance mode, lets the first process own a
 * localhost server socket so that later launches forward their arguments to it instead of opening
 * a second UI. main parses the time zone and command line, checks that the Workstation properties
 * file exists, then either calls launch or starts the UI directly. launch binds the socket on the
 * port stored in a properties file. If the bind succeeds, a background thread runs the accept loop
 * in run and newInstanceMain records the bound port; if it fails, this process sends its arguments
 * through relaunch and exits. Forwarded arguments are reparsed on the Swing event thread by
 * existingInstanceMain, which reopens the initial windows of the existing fUserInterface.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.ConsoleCommandLine;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.nexus.ConnectionFailedException;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.util.ApplicationUIHelper;
import com.dorratra.util.ExceptionParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.extension.DelegatingClassLoader;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.preflight.PreflightCaptain;
import com.dorratra.util.preflight.modules.FileModule;
import com.dorratra.util.preflight.modules.IPreflightModule;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Acts as its own single-instance server through Runnable, sharing fServer between launch,
 * saveSocketPort and run, and fUserInterface between startMainUI and existingInstanceMain.
 */
public class ThornhillUIConsole extends ThornhillConsole implements Runnable { 

	/**
	 * Regex form of the separator, used by String.split in run; a backslash-n regex matches the
	 * newline that relaunch writes.
	 */
	private final static String kEscapedSocketArgSeparator = "\\n";
	private final static String kSocketArgSeparator = "\n";
	private final static String kSocketPortPropertyName = "introscope.workstation.singleInstance.socket.port";
	private final static String kSocketPortPropertyFilename = "IntroscopeWorkstationSingleInstance.properties";
	private final static String kTimeZoneKey = "-timezone";
	private final static String KTimeZoneValue = "timezone";
	/**
	 * Fallback port, used only when the port file exists but lacks the port key.
	 */
	private final static int kSocketPort = 39999;
	/**
	 * Set by startMainUI; existingInstanceMain dereferences it, so forwarded arguments need the UI
	 * to be created first.
	 */
	private ThornhillUserInterface fUserInterface;
    /**
     * Set only by launch, so saveSocketPort, which reads its bound port, must run after a
     * successful launch.
     */
    private ServerSocket fServer;


    public ThornhillUIConsole(ApplicationFeedback feedback, IStringLocalizer stringLocalizer, IVersion version,
            String defaultInstallationDirectory, ConsoleCommandLine commandLine) throws IOException, CryptoException{
        super(feedback, stringLocalizer,version,defaultInstallationDirectory, commandLine);
    }



	/**
	 * Starts the GUI access point for this console. This should only be called
	 * when it is the first instance of the workstation running.
	 */
	public void newInstanceMain() {
		try {
			// Records the port actually bound before the UI starts. When the saved port was "0",
			// the system picks a free port, say 52314, and that value is written so the next
			// launch connects to it.
			saveSocketPort();
			startMainUI(getConsoleCommandLine());

		} catch (Throwable e) {
			fail(e);
		}
	}

	/**
	 * Rebuilds the UI from the stored command line; the params argument is not read, and any
	 * failure ends the process through fail.
	 */
	public void newActivation(String[] params) {
		try {
			startMainUI(getConsoleCommandLine());
			getModuleFeedback().info(
					Messages.getString("ThornhillUIConsole.NewActivationMessage_Log"));
		} catch (Throwable e) {
			fail(e);
		}
	}

	public void existingInstanceMain(final String[] args) {
		// Does nothing for an empty array.
		if (args.length >= 1) {
			// Called from a relaunch() socket message
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ConsoleCommandLine commandLine = null;
					try {
						// A parse error is printed only to this process's stderr and the forwarded
						// request is dropped, leaving the running UI untouched.
						commandLine = new ConsoleCommandLine(args,getVersion(), getStringLocalizer());
					} catch (ParsingException pe) {
						System.err.println("Introscope Workstation failed to start because:\n" + pe.getMessage() + "\nUse -h or -help for a list of commandline arguments.");
						return;
					}

					if (commandLine.shouldGiveHelp()) {
						commandLine.printHelp(new PrintWriter(System.out, true));
						return;
					} else {
					
						String separator = System.getProperty("file.separator");
						File propsFile = new File(commandLine.getIntroscopeInstallationDirectoryPath() + separator + "config", "IntroscopeWorkstation.properties");
						// Windows are reopened only when the preflight reports no errors.
						boolean preflightErrors = PreflightCaptain.performCheckWithExit(new IPreflightModule[]{new FileModule (propsFile, "Could not find Workstation properties file at: ")}, true);
						if (!preflightErrors) {
							try {
								setConsoleCommandLine(commandLine);
								fUserInterface.getWindowBroker()
										.showInitialWindows();
							} catch (Throwable e) {
								ExceptionParser parser = new ExceptionParser(e);
								String [] messages = {Messages.getString("ThornhillUIConsole.StartWorkstationFailedMessage_Log"),parser.getStackTrace()};
								
								ApplicationUIHelper.handleLaunchFailure(messages,true);
								// A failure here ends the whole running Workstation, not just the
								// forwarded request.
								System.exit(1);
							}
						}
					}
				}
			});
		}
	}

	public void run() {
		getModuleFeedback().debug(
				Messages.getString("ThornhillUIConsole.ConnectionStatus_Log"));
		// Keep serving relaunch requests even after an I/O error
		while (true) {
			try {
				while (true) {
					// Connections are handled one at a time, and each is read to its end before
					// the next accept.
					Socket sock = fServer.accept();
					InputStreamReader in =
						new InputStreamReader(sock.getInputStream());
	    			StringBuffer sb = new StringBuffer();
	    			char[] buf = new char[256];
	    			while (true) {
	    				// A return of -1 means the sender closed its stream, which relaunch does
	    				// after writing every argument.
	    				int n = in.read(buf);
	    				if (n < 0)
	    					break;
	    				sb.append(buf, 0, n);
	    			}
	    			String[] results =
	    				sb.toString().split(kEscapedSocketArgSeparator);
					existingInstanceMain(results);
				}
			} catch (IOException ex) {
				// After logging, the outer loop returns to accept, so one bad connection does not
				// stop later relaunch requests.
				getModuleFeedback().error(ex);
			}
		}
	}

	public void launch(final String[] args) throws Exception {
		try {
			String socketPort = getSavedSocketPort();
			// Binds to the loopback address only; a backlog of 0 makes ServerSocket use its
			// default queue length.
			fServer = new ServerSocket(Integer.parseInt(socketPort), 0,
					InetAddress.getByName("localhost"));
			// The accept thread starts before the UI, so forwarded launches are served as soon as
			// the port is bound.
			new Thread(this).start();
			getModuleFeedback().debug(
					Messages.getString("ThornhillUIConsole.WorkstationInstanceStatus_Log"));
			newInstanceMain();
		} catch (IOException e) {
			getModuleFeedback().debug(
					Messages.getString("ThornhillUIConsole.WorkStationRunningMessage_Log"));
			relaunch(args);
			// Exits with status 0 because the arguments were handed to the running instance.
			System.exit(0);
		}
	}

	public void relaunch(String[] args) {
		try {
			String socketPort = getSavedSocketPort();
			Socket sock =
				new Socket("localhost",Integer.parseInt(socketPort));
			OutputStreamWriter out =
				new OutputStreamWriter(sock.getOutputStream());
			for (int i = 0; i < args.length; i++) {
				// Each argument is followed by a newline so run can split them back; an argument
				// that itself contains a newline arrives as two arguments.
				out.write(args[i] + kSocketArgSeparator);
				getModuleFeedback().debug(
						Messages.getString("ThornhillUIConsole.WroteTxt_Log") + args[i]);
			}
			out.flush();
			// Closing ends the stream, which is what lets the read loop in run finish this
			// message.
			out.close();
		} catch (IOException ex) {
			getModuleFeedback().error(
					Messages.getString("ThornhillUIConsole.WorkstationConnectionError_Log") + ex);
			ex.printStackTrace();
		}
	}

	private void saveSocketPort() throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		int serverSocket = fServer.getLocalPort();
		properties.setProperty(kSocketPortPropertyName, String
				.valueOf(serverSocket));
		// Uses the same installation subdirectory argument as getSocketConfigFile, so the file
		// written here is the one later launches read.
		File configDir = getInstallation().getInstallationSubDirectory(6);
		File file = new File(configDir, kSocketPortPropertyFilename);
		FileOutputStream fos = new FileOutputStream(file);
		properties.store(fos, null);
	}

	private String getSavedSocketPort() {
		String socketPort;
		try {
			File config = getSocketConfigFile();

			if (!config.exists()) {
				// Port "0" lets ServerSocket choose any free port; relaunch also uses this value
				// when there is no file.
				socketPort = "0"; // use any random port
			} else {
				Properties properties = new Properties();
				properties.load(new FileInputStream(config));
				// A non-numeric stored value is returned unchanged and makes Integer.parseInt
				// throw in launch or relaunch.
				socketPort = properties.getProperty(kSocketPortPropertyName, String.valueOf(kSocketPort));
			}
			return socketPort;
		} catch (IOException e) {
			// An unreadable file falls back to a random port instead of stopping the launch.
			return "0";
		}
	}

	
	public File getSocketConfigFile(){
		String configDir = getInstallation().getInstallationSubDirectoryPath(6);
		return new File(configDir + File.separator + kSocketPortPropertyFilename);
	}
	/**
	 * Shows the failure message with the full stack trace, then ends the process with status 1.
	 */
	private void fail(Throwable e) {
		ExceptionParser parser = new ExceptionParser(e);
		String [] messages = {Messages.getString("ThornhillUIConsole.StartWorkstationFailedMessage_Log"),parser.getStackTrace()};
		
		ApplicationUIHelper.handleLaunchFailure(messages,true);
		System.exit(1);
	}

	/**
	 * Creates the main Thornhill user interface and starts the login, either
	 * by single sign-on, directly from the command line or interactively.
	 */
	private void startMainUI(ConsoleCommandLine commandLine) throws Throwable {
		try {
			// The UI must exist before trySingleSignOn and the login calls below, which all go
			// through fUserInterface.
			fUserInterface = new ThornhillUserInterface(this, getAllManagersHandle());
		} catch (Throwable t) {
			getModuleFeedback().error(
					Messages.getString("ThornhillUIConsole.UICreationError_Log"));
			getModuleFeedback().verbose(t);
			// Rethrown so that newInstanceMain, newActivation or main reports the failure and
			// exits.
			throw t;
		}
		
		boolean ssoPassed = trySingleSignOn(commandLine);
		if (!ssoPassed) {
			// Reached when no SSO token was given or single sign-on did not succeed.
			if (commandLine.shouldImmediatelyLogin()) {
				NexusLocator nexusLocator = commandLine.getNexusLocator();
				getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Login_Immediate_Attempt", nexusLocator.getNexusHostName(), nexusLocator.getNexusPortString()));
				fUserInterface.startCommandLineLogin(commandLine.getNexusLocator());
			} else {
				fUserInterface.startInteractiveLogin(commandLine.getNexusLocator());
			}
		}
		// The UI is registered with the plugin only after a login path has been started.
		WorkstationPlugin.getDefault().setThornhillUserInterface(fUserInterface);
	}

	/**
	 * Returns false when the command line has no SSO token flag, when the token is null, or when
	 * single sign-on fails, which sends startMainUI to the other login paths.
	 */
	private boolean trySingleSignOn(ConsoleCommandLine commandLine) {
		boolean ssoPassed = false;
		if (commandLine.hasSSOTempToken()) {
			NexusLocator nexusLocator = commandLine.getNexusLocator();
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Login_Single_Sign_On_Attempt", nexusLocator.getNexusHostName(),
					nexusLocator.getNexusPortString()));
			String ssoToken = commandLine.getSSOTempToken();
			if (ssoToken != null) {
				ssoPassed = fUserInterface.startCommandLineSingleSignOn(nexusLocator, ssoToken);
			}
		}
		return ssoPassed;
	}


	/**
	 * The main method for the Workstation. This specifies the default UI
	 * console (ThornhillUIConsole). In single instance mode, further
	 * Workstation launches hand their arguments to the already-running
	 * instance instead of starting a new one.
	 */
	public static void main(String[] args) {

		WorkstationPlugin wsPlugin = WorkstationPlugin.getDefault();
		ApplicationFeedback feedback = new ApplicationFeedback(Messages
				.getString("ThornhillUIConsole.ApplicationName"), true);
        IStringLocalizer localizer = setLocale(Locale.getDefault(),feedback,null);
		IntroscopeVersion version = new IntroscopeVersion(localizer);

		// This system property is set before any Swing component is created.
		if (WilyUIUtilities.isHighContrast()){
			System.setProperty("swing.useSystemFontSettings", "true");
		}
		
		String timeZone = null;
		
		// If the option appears more than once, the last "-timezone" that has a following value
		// wins.
		for(int i=0; i < args.length; i++){
			if( args[i].equals(kTimeZoneKey) && i + 1 < args.length){
				timeZone = args[i+1];
			}
		}
		
		// For args ["-timezone", "GMT"], the JVM default becomes GMT; the literal value "timezone"
		// leaves the default zone unchanged.
		if( timeZone != null && !timeZone.equals(KTimeZoneValue)){
			TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
		}	
		
		ConsoleCommandLine commandLine = null;
		try {
			commandLine = new ConsoleCommandLine(args, version,localizer);
		} catch (ParsingException pe) {
			System.err.println("Introscope Workstation failed to start because:\n" + pe.getMessage() + "\nUse -h or -help for a list of commandline arguments.");
			// Parse errors end the process before any UI or socket exists.
			System.exit(1);
		}

		if (commandLine.shouldGiveHelp()) {
			commandLine.printHelp(new PrintWriter(System.out, true));
			System.exit(0);
		} else {
			String separator = System.getProperty("file.separator");
			File propsFile = new File(commandLine.getIntroscopeInstallationDirectoryPath() + separator + "config", "IntroscopeWorkstation.properties");
			boolean preflightErrors = PreflightCaptain.performCheckWithExit(new IPreflightModule[]{new FileModule (propsFile, "Could not find Workstation properties file at: ")}, true);
			if (!preflightErrors) {
				try {
					// Set before any component is built so every popup menu uses the basic
					// look-and-feel delegate.
					UIManager
							.put(
									"PopupMenuUI",
									"javax.swing.plaf.basic.BasicPopupMenuUI");
					ThornhillUIConsole console;

					console = new ThornhillUIConsole(feedback, localizer, version, commandLine
							.getIntroscopeInstallationDirectoryPath(),
							commandLine);

					// Without single-instance mode, no socket is bound and no port file is
					// written.
					if (commandLine.isSingleInstanceMode()) {
						console.launch(args);
					} else {
						console.startMainUI(commandLine);
					}
					wsPlugin.setThornhillConsole(console);
				} catch (ConnectionFailedException cfe) {
					// A connection failure shows only its localized message, without the stack
					// trace that other failures get.
					String [] messages = {cfe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(localizer)};
					ApplicationUIHelper.handleLaunchFailure(messages,true);
					System.exit(1);
				} catch (Throwable e) {
					ExceptionParser parser = new ExceptionParser(e);
					String [] messages = {Messages.getString("ThornhillUIConsole.StartWorkstationFailedMessage_Log"),parser.getStackTrace()};

					ApplicationUIHelper.handleLaunchFailure(messages, true);
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Sets both the JVM default locale and the Swing component default, then swaps the registered
	 * localizer.
	 */
	public static IStringLocalizer setLocale(Locale locale, ApplicationFeedback feedback, IStringLocalizer currentLocalizer) {
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
		// main passes null, so on first start there is nothing to remove.
		if (currentLocalizer != null ){
			WorkstationPlugin.getDefault().getLocalizationService().removeStringLocalizer(currentLocalizer);
		}
		// Bundles named by kLocalizedPropertiesFiles are looked up through the class loaders of
		// all five listed classes, so strings from each of those libraries resolve.
		IStringLocalizer localizer = 
			new MultipleResourceBundleStringLocalizer(
					feedback, 
					new DelegatingClassLoader( new ClassLoader[] { 
							ThornhillConsole.class.getClassLoader(), 
							PostOffice.class.getClassLoader(), 
							MetricDataSource.class.getClassLoader(), 
							Metric.class.getClassLoader(), 
							KCoreCommonStringsKeys.class.getClassLoader() } ), 
					kLocalizedPropertiesFiles);
        WorkstationPlugin.getDefault().getLocalizationService().addStringLocalizer(localizer);
		return localizer;		
	}

}
