package com.dorratra.introscope.console.thornhill.manager.prefs;

import com.dorratra.introscope.console.thornhill.ConsoleCommandLine;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.NotifyingIndexedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Keeps console preferences in two sets. The persistent set is loaded from and saved to the
 * preferences file, or filled from context parameters. The transient set is held in memory only.
 * Server-side settings are read through the property service, with caller defaults on failure.
 */
public class PreferencesManager extends AThornhillConsoleManager implements IPreferencesManager
{
	//The static boolean constants for the preference flags
	public static final boolean kPreferenceIsPersistent = true;
	public static final boolean kPreferenceIsTransient = false;

	//The static string constants for the preference keys
	public static final String kCurrentlyLoggedInPreferenceKey = "LoggedIn"; //$NON-NLS-1$

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final String kAgentManagerInitialized = "AgentManagerInitialized"; //$NON-NLS-1$

	//The static string constants for the preference file names
	public static final String kPrefsFileName = "IntroscopeWorkstation.properties"; //$NON-NLS-1$

	private static final String kWebViewLog4JConfigurationResourceName = "log4j.properties"; //$NON-NLS-1$

	//The preferences manager needs to know a few things about the installation
	private IntroscopeInstallation fInstallation;

	//The preferences manager needs a place to store preferences
	private NotifyingIndexedProperties fTransientProperties;
	private NotifyingIndexedProperties fPersistentProperties;

	//The event pump manager that supplies the event pump for the properties
	private EventPumpManager fEventPumpManager;

    private File fPreferencesPropertiesFile;

	//Constructors
	public PreferencesManager(ThornhillConsole inConsole, EventPumpManager inEventPumpManager, IntroscopeInstallation inInstallation,
			ConsoleCommandLine inCommandLine) throws IOException
	{
		super(inConsole, "Preferences_Subsystem"); //$NON-NLS-1$

		//Squirrel these away in case we need them later
		fInstallation = inInstallation;
		fEventPumpManager = inEventPumpManager;

		fPersistentProperties = new NotifyingIndexedProperties(getModuleFeedback(), fEventPumpManager.getEventPump());
		fTransientProperties = new NotifyingIndexedProperties(getModuleFeedback(), fEventPumpManager.getEventPump());

		//Load the preferences from the preferences properties file in the installation's configuration directory.
		//A missing file is reported before loading is attempted.
		fPreferencesPropertiesFile = new File(fInstallation.getInstallationSubDirectoryPath(6),
				kPrefsFileName);

        // A missing file is only logged here. loadProperties then throws FileNotFoundException, so
        // the constructor fails with an IOException.
        if (!fPreferencesPropertiesFile.exists())
        {
        	getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Workstation_Log_Properties_Not_Found_Error_Message", fPreferencesPropertiesFile.toString())); //$NON-NLS-1$
        }
        loadProperties();

		//Initialize the application feedback using the logging configuration details from the Preferences properties file (if any).
		getConsole().getApplicationFeedback().setConfiguration(fPreferencesPropertiesFile.toString(), getConsole().getSharedHeartbeat());
        // Checked after loading, because it inspects the persistent set for logging settings. A
        // missing configuration only gives a warning.
        if (!getConsole().getApplicationFeedback().containsLoggingConfiguration(getPersistentProperties()))
        {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("No_Logging_Configuration_Found_Error", fPreferencesPropertiesFile.toString())); //$NON-NLS-1$
        }
		getConsole().getApplicationFeedback().verbose(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Log_Verbose_Enabled_Message")); //$NON-NLS-1$
		getConsole().getApplicationFeedback().setShouldBuffer(false);
	}

	//Constructors
	public PreferencesManager(ThornhillConsole inConsole, EventPumpManager inEventPumpManager, Properties contextParams,
			ConsoleCommandLine inCommandLine) throws IOException
	{
		// No installation is given, so fInstallation and fPreferencesPropertiesFile stay null.
		// getInstallation returns null, and the directory and file methods need the other
		// constructor.
		super(inConsole, "Preferences_Subsystem"); //$NON-NLS-1$

		//Squirrel these away in case we need them later
		fEventPumpManager = inEventPumpManager;

		fPersistentProperties = new NotifyingIndexedProperties(getModuleFeedback(), fEventPumpManager.getEventPump());
		fTransientProperties = new NotifyingIndexedProperties(getModuleFeedback(), fEventPumpManager.getEventPump());

		//Use the specified contextParams as our preferences.
        Enumeration propertyNames = contextParams.propertyNames();
        // propertyNames also lists names that exist only in the defaults of contextParams, so
        // those are copied as well.
        while (propertyNames.hasMoreElements())
        {
        	String name = (String)propertyNames.nextElement();
            fPersistentProperties.setProperty(name, contextParams.getProperty(name));
		}
        getConsole().getApplicationFeedback().verbose(getStringLocalizer().IStringLocalizer_getLocalizedString("Workstation_Log_Verbose_Enabled_Message")); //$NON-NLS-1$
	}

	private Properties getPropertiesFromURL(URL inURL) throws IOException
	{
		Properties myProperties = new Properties();
		InputStream myInputStream = inURL.openStream();
		myProperties.load(myInputStream);
		myInputStream.close();
		return myProperties;
	}

	public IntroscopeInstallation getInstallation()
	{
		return fInstallation;
	}

	public File getConsolePrivatePreferencesDirectory() throws IOException
	{
		File internalConfigDir = fInstallation.getInstallationSubDirectory(10);
		ExtendedFile privatePrefsDir = new ExtendedFile(internalConfigDir, "console"); //$NON-NLS-1$
		// The console subdirectory is created only when its parent exists. Otherwise the path is
		// returned even though nothing exists there.
		if ((internalConfigDir.exists()) && (!privatePrefsDir.exists()))
		{
			privatePrefsDir.makeDirectories();
		}
		return privatePrefsDir.getFile();
	}

	public NotifyingIndexedProperties getPersistentProperties()
	{
		return fPersistentProperties;
	}

	public boolean isDisableWorkstationShutdownAvailable()
	{
		return (getConsole().getPreferences().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.disableWorkstationShutdown", false)); //$NON-NLS-1$
	}

    /**
     * Get the number of items to show in the viewer.
     *
     * @return the viewer metric limit
     */
    public int getViewerMetricLimit()
    {
        // Falls back to 100 when the server cannot be reached or the value is not an integer.
        return getServerPropertyAsSafeInt("introscope.enterprisemanager.workstation.viewerMetricLimit", 100); //$NON-NLS-1$
    }
    
	
    public boolean isShowTotalDuration()
    {
        return getServerPropertyAsSafeBoolean("introscope.workstation.transactiontracer.showTotalDuration", false); //$NON-NLS-1$
    }
    
    public boolean isSumAllTraceComponents()
    {
        return getServerPropertyAsSafeBoolean("introscope.workstation.transactiontracer.showTotalDuration.sumAllTraceComponents", false); //$NON-NLS-1$
    }
    
    public boolean isDeepCorrelationEnabled()
    {
        return getServerPropertyAsSafeBoolean("introscope.workstation.transactiontracer.deep.correlation", false); //$NON-NLS-1$
    }

	public String getServerPropertySafe(String propertyName, String defaultValue)
	{
		// defaultValue is returned on connection or service failure. It is also passed to the
		// server as its own fallback.
		String value = defaultValue;

		try
		{
			value = getServerProperty(propertyName, defaultValue);
		}
		catch (ConnectionException e)
		{
			// ignore, use the provided default
		}
		catch (ServiceException e)
		{
			// ignore, use the provided default
		}

		return value;
	}

	public boolean getServerPropertyAsSafeBoolean(String propertyName, boolean defaultValue)
	{
		boolean value = defaultValue;

		try
		{
			// Boolean.parseBoolean never throws. Any value other than "true" (in any case) gives
			// false, even when defaultValue is true.
			value = Boolean.parseBoolean(getServerProperty(propertyName, Boolean.toString(defaultValue)));
		}
		catch (NumberFormatException e)
		{
			// ignore, use the provided default
		}
		catch (ConnectionException e)
		{
			// ignore, use the provided default
		}
		catch (ServiceException e)
		{
			// ignore, use the provided default
		}

		return value;
	}

	public int getServerPropertyAsSafeInt(String propertyName, int defaultValue)
	{
		int value = defaultValue;

		try
		{
			// A value such as "abc", or one beyond int range, makes parseInt throw, and
			// defaultValue is returned.
			value = Integer.parseInt(getServerProperty(propertyName, Integer.toString(defaultValue)));
		}
		catch (NumberFormatException e)
		{
			// ignore, use the provided default
		}
		catch (ConnectionException e)
		{
			// ignore, use the provided default
		}
		catch (ServiceException e)
		{
			// ignore, use the provided default
		}

		return value;
	}

	public String getServerProperty(String propertyName, String defaultValue) throws ConnectionException, ServiceException
	{
		return (getServerPropertyService().getProperty(propertyName, defaultValue));
	}

	public IPropertyService getServerPropertyService() throws ConnectionException, ServiceException
	{
		// Looked up on every call from the nexus manager's current main post office, so a new
		// connection is used without extra steps.
		return MessageServiceFactory.getService(
			getConsole().getAllManagersHandle().getNexusManager().getMainPO(), IPropertyService.class);
	}

	public NotifyingIndexedProperties getTransientProperties()
	{
		return fTransientProperties;
	}

	  public void loadProperties() throws IOException
	  {
	    FileInputStream is = new FileInputStream(fPreferencesPropertiesFile);
	    getPersistentProperties().load(is);
	    is.close();
	  }

	  public void saveProperties()
	    throws IOException
	  {
	    // Rewrites the whole file from the persistent set. Transient properties are never written.
	    FileOutputStream os = new FileOutputStream(fPreferencesPropertiesFile);
	    getPersistentProperties().store(os, Messages.getString("PreferencesManager.IntroscopeConsolePrefs")); //$NON-NLS-1$

	    os.close();
	  }
	  
    public boolean isMicroSecondFeatureEnabled()
    {
        // Defaults to true, unlike the other transaction tracer flags.
        return getServerPropertyAsSafeBoolean("introscope.workstation.transactiontracer.enableMicroSecondFeature", true); //$NON-NLS-1$
    }

    
}
