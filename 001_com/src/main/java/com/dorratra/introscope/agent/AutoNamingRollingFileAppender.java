package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.org.apache.log4j.RollingFileAppender;
import com.dorratra.util.INameChangeListener;
import com.dorratra.introscope.agent.util.LogFileUtilities;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.io.File;
import java.io.IOException;

/**
 * Rolling File Appender is used to locate the Introscope Agent's log file.  
 * This class extends the log4J Rolling File Appender, and customizes the   
 * location where log files are written based on its Introscope simulation/agent name.   
  */
public class AutoNamingRollingFileAppender extends RollingFileAppender 
{	
	private static final int kSendEnvironmentCycleTime = 30000; /*30 Seconds*/

	/**
	 * True if dynamic naming of the agent log files is enabled.
	 */	
	private boolean fLogFileAutoNamingEnabled = false;
	
	/**
	 * Name to be used to distinguish this log file from the log files of other agents which share the same log4j.properties file.
	 * If non null, this is used instead of a time stamp.
	 */
	private String fSuffix = null;
	
	/**
	 * The original log file name specified in the Introscope Agent log4j.properties file.
	 */
	private String fBaseLogFileName = null;
	
	/**
	 * Has the time stamp suffix already been appended to the log file name? A time stamp is
	 * appended to the log file name, unless an explicit suffix was specified.
	 */
	private boolean fTimestampSetBefore = false;
	
	/**
	 * The previous log file name, in case of a name change 
	 */
	private String fLastLogFileName = null;
	
	/**
	 * Instance of agent if running in agent code
	 */
	private IAgent fAgent = null;


	/**
	 * AutoNamingRollingFileAppender handles Introscope Agent log file naming during the agent's initialization.
	 */
	public AutoNamingRollingFileAppender()
	{
		// If the agent cannot be obtained, fAgent stays null and auto naming stays off, so this
		// behaves as a plain RollingFileAppender. Auto naming is only ever on when fAgent is
		// non-null.
		super();

		try
		{
			fAgent = AgentShim.getAgent();
		}
		catch (AgentNotAvailableException anae)
		{
			AgentShim.handleError("AutoNamingRollingFileAppender: Unable to access Introscope Agent.  Auto Naming of the Introscope Agent logfile will be disabled", anae);
		}
		if (fAgent != null)
		{
			fLogFileAutoNamingEnabled = fAgent.IAgent_isLogFileAutoNamingEnabled();
			
			IsengardServerConnectionManager serverConnection = fAgent.IAgent_getIsengardServerConnection();
			if (serverConnection != null)
			{
				// When auto naming is on, a non-null suffix is used in place of a time stamp in
				// setFile.
				fSuffix = serverConnection.getActualAgentName();
			}
			
			if (fLogFileAutoNamingEnabled)
			{
				INameChangeListener listener = new INameChangeListener()
				{
					public void INameChangeListener_nameChanged(String name)
					{
						// setSuffix rebuilds the name from the base file name, so suffixes never
						// pile up across renames.
						setSuffix(name);
						// The inherited fileName is null until a file is configured.
						// activateOptions then reopens under the new name, which goes through the
						// four-argument setFile and its rename logic.
						if(fileName != null)
						{
							activateOptions();
						}			
					}
				};
				
				// verify server is connected because agent name is being used to name the log file.
				new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, 
						"Check Connection for setup Agent log negotiated name listener")
				{
					protected boolean execute()
					{				
						IsengardServerConnectionManager connection = fAgent.IAgent_getIsengardServerConnection();
						// Listeners are registered only once a connected server exists, because
						// the log file is named after the agent name.
						if (connection != null && connection.getConnectedServer() != null && connection.getConnectedServer().isConnected())
						{
							// The same listener handles both plain and server-negotiated name
							// changes.
							fAgent.IAgent_addNameChangeListener(listener);
							// get server negotiated name
							fAgent.IAgent_addNegotiatedNameChangeListener(listener);
							
							return true;
						}
						return false;
					}
				};
			}
		}
	}

	/**
	 * A time stamp is appended to the log file name unless an explicit suffix is specified.
	 * This is to give each Introscope Agent in a cluster a unique file name.
	 */
	public void setSuffix(String identifier)
	{
		fSuffix = identifier;
		if (isLogFileAutoNamingEnabled())
		{
			if (fBaseLogFileName != null)
				setFile(fBaseLogFileName);
		}
	}

	/**
	 * Return the flag indicating if Log File Auto Naming is enabled
	 * @return True if Log File auto naming is enabled
	 */
	private boolean isLogFileAutoNamingEnabled()
	{
		return fLogFileAutoNamingEnabled;
	}


	/*
	 * @see com.dorratra.org.apache.log4j.WriterAppender#setFile(java.lang.String)
	 */
	public void setFile(String fileName)
	{
		// Only the first call fixes the base name. Later calls pass already-suffixed names that
		// must not become the base.
		if (fBaseLogFileName == null)
			fBaseLogFileName = fileName;

		if (isLogFileAutoNamingEnabled())
		{
			// This is the inherited field, not the parameter. It keeps the current name so the
			// four-argument setFile can detect a rename.
			fLastLogFileName = this.fileName;

			// either append the ID tag if there is one, or a time stamp if not.
			if (fSuffix == null && fTimestampSetBefore==false)
			{
				// setFile() can be called multiple times, but only add the time stamp for the first call.
				try
				{
					// If the time stamp cannot be added, the unchanged base name is used. The flag
					// is set either way.
					fileName = LogFileUtilities.appendUniqueTimestampToLogFileName(fileName);
				}
				catch(Exception ex)
				{
					//  restore the original file name
					fileName = fBaseLogFileName;
				}
				fTimestampSetBefore = true;
			}
			else
			{
				//	setFile() can be called multiple times, so append the current suffix to the given name.
				fileName = LogFileUtilities.appendIdentifierToLogFileName(fileName, fSuffix);
			}
		}
		// Problems are only reported through errorHandler; the file is set regardless.
		checkFileWritePermission(fileName);
		super.setFile(fileName);
	}
	
	/*
	 * @see com.dorratra.org.apache.log4j.FileAppender#setFile(java.lang.String, boolean, boolean, int)
	 */
	public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException
	{		
		// A rename happens only when auto naming is on, both names are known and they differ.
		if (isLogFileAutoNamingEnabled() && fileName != null && fLastLogFileName != null && fileName.compareTo(fLastLogFileName) != 0)
		{
			//	This is a name change so reset the old file
            reset();														// reset before getting the append attribute
			File oldFile = new File(fLastLogFileName);
            new File(fileName);
            // If the old file is absent, nothing is moved and the new file opens with the caller's
            // append flag.
            if (oldFile.exists())
            {
				// move the old file to the new name
				boolean success = LogFileUtilities.renameLogFile(fLastLogFileName, fileName, getAppend(), 262144);
				if (success == true)
				{
					//	the "true" here is to make sure we append to the old file.  Otherwise, 
					//	we run the risk of wiping out the previous information in the log file
					//	with each name change
					append = true;
					fAgent.IAgent_getModuleFeedback().info(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Log_File_Renamed_Message", 
                        fLastLogFileName, fileName));
				}
				else
				{
					fAgent.IAgent_getModuleFeedback().info(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Log_File_Renaming_Failed_Message", 
                        fLastLogFileName, fileName));
					// On a failed rename, the one-argument setFile is called with the previous
					// name.
					setFile(fLastLogFileName);
				}					
			}
		}
		checkFileWritePermission(fileName);
		super.setFile(fileName, append, bufferedIO, bufferSize);
	}
	
	/**
	 * Check for write permission for this file
	 */
	private boolean checkFileWritePermission(String fileName)
	{
        // This has a side effect: a missing file is created empty here, not just checked.
        File file = new File(fileName);
		
		boolean result = true;
		if (file.exists())
		{
			result = file.canWrite();
			if (result == false)
				errorHandler.error("AutoNamingRollingFileAppender: Introscope Agent does not have write permission for file: " + fileName);
		}
		else
		{
			try
			{
				// This also returns false if another process created the file first.
				result = file.createNewFile();
			}
			catch (IOException e)
			{
				result = false;
			}
			if (result == false)
				errorHandler.error("AutoNamingRollingFileAppender: Introscope Agent Could not create new log file: " + fileName + ". Please check file permissions");
		}
		
		return result;
	}
}
