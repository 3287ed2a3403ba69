package com.dorratra.introscope.agent.util;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Static helpers for naming, rotating and creating agent log files. Not instantiable.
 */
public final class LogFileUtilities
{

	private LogFileUtilities()
	{
	}

	public final static char       kIllegalCharReplacement           = '_';
	
	public final static String kLogExtension = "log";

	
	/**
	 * Appender file properties are found by prefix and suffix rather than
	 * hardcoded, e.g. log4j.appender.rclog.File=xxxxxx
	 */
	public static final String kWellKnownLog4jAppenderPrefix = "log4j.appender";
	public static final String kWellKnownLog4jAppenderSuffix = "File";
	// log4j.appender.logfile.File=xxxxxx ; lets us read the file name to use as what to set to the property.
	public static final String kWellKnownLog4jLogFilePropKey = kWellKnownLog4jAppenderPrefix + ".logfile." + kWellKnownLog4jAppenderSuffix;
	// log4j.appender.pbdlog.File=xxxxxx
	public static final String kInheritanceLog4jLogFilePropKey = kWellKnownLog4jAppenderPrefix + ".pbdlog." + kWellKnownLog4jAppenderSuffix;
	
	
	
	// timestamp format for log file names
	private static final String   kTimestampFormatString = "yyyyMMdd-HHmmss"; //$NON-NLS-1$
	/**
	 * Example output: 20240101-130502, i.e. year, month, day, then hours, minutes, seconds.
	 */
	private static final SimpleDateFormat   kTimestampFormat =
        new SimpleDateFormat(kTimestampFormatString);

	/**
	 * 262144 bytes is 256 KiB.
	 */
	public static final int kMaxRenameAppendFileLengthInBytes = 262144;

	private static final String kAppendFileTooLongSuffix = "old";
	
    /**
     * The timestamp keeps its '-' because non-alphanumeric replacement is off here. Example:
     * "agent.log" gives "agent.<timestamp>.log", and a numbered suffix is added only on a name
     * clash.
     */
    public static String appendUniqueTimestampToLogFileName(
        String inFileName)
        throws IOException
    {
        Calendar   rightNow = Calendar.getInstance();
        
        String  timestamp = kTimestampFormat.format(rightNow.getTime());
        
        inFileName = appendIdentifierToLogFileName(inFileName, timestamp, false);
        
        inFileName = appendUniqueIdentifierToLogFile(inFileName);
        
        return inFileName;
    }

	/**
	 * Returns the first free name and creates that file empty to reserve it. Each retry builds on
	 * the previous name: "a.log", then "a_1.log", then "a_1_2.log". IOExceptions from
	 * createNewFile, e.g. for a missing directory, propagate.
	 */
	public static String appendUniqueIdentifierToLogFile(String inFileName)
	throws IOException
	{
		if (inFileName == null)
		{
			return null;
		}
		
		File f = new File(inFileName);
		
		int i = 1;
		
		for(;;)
		{
			boolean success = f.createNewFile();
			if (success)
			{
				return inFileName;		 
			}

			if (inFileName.toLowerCase(Locale.US).endsWith("." + kLogExtension))
			{
				inFileName =
					inFileName.substring(0, inFileName.lastIndexOf('.')) + kIllegalCharReplacement + i
					+ '.'
					+ kLogExtension;
			}
			else
			{
				inFileName = inFileName + kIllegalCharReplacement + i;
			}
			
			f = new File(inFileName);
			
			i++;
		}
	}
	
    private static String appendIdentifierToLogFileName(
        String inFileName, 
        String inId,
        boolean inReplaceNonAlphaNumericCharacters)
    {
        if (inFileName == null)
        {
            return null;
        }
        
        if (inReplaceNonAlphaNumericCharacters)
        {
            inId = StringUtils.replaceNonAlphaNumericCharacters(inId, kIllegalCharReplacement);
        }
        
        // The match is case-insensitive, so "A.LOG" keeps its base and gets a lowercase "log"
        // extension.
        if (inFileName.toLowerCase(Locale.US).endsWith("." + kLogExtension))
        {
            inFileName =
                inFileName.substring(0, inFileName.lastIndexOf('.')) + '.'
                + inId
                + '.'
                + kLogExtension;
        }
        else
        {
            inFileName = inFileName + '.' + inId + '.' + kLogExtension;
        }
        
        return inFileName;
    }

	/**
	 * Non-alphanumeric characters in inId become '_'. Example: "agent.log" with "old" gives
	 * "agent.old.log"; "agent.txt" with "old" gives "agent.txt.old.log".
	 */
	public static String appendIdentifierToLogFileName(
	    String inFileName, 
	    String inId)
	{
	    return appendIdentifierToLogFileName(inFileName, inId, true);
	}
	
	/**
	 * Moves the old log file to the new name, either replacing or appending
	 * to an existing file.
	 * 
	 * @param oldFilename
	 * @param newFilename
	 * @param inAppendMode if true then the renaming will actually result in an append rather than a pure rename. 
	 * @param inMaxAppendLogBeforeRotateInBytes 
	 * @return {@code true} if the old file was moved or appended
	 */
	public static boolean renameLogFile(String oldFilename, String newFilename, boolean inAppendMode, int inMaxAppendLogBeforeRotateInBytes)
	{
		// Returns false without touching anything when the old file does not exist.
		File oldFile = new File(oldFilename);
		File newFile = new File(newFilename);
		
		FileOutputStream fos = null;
		FileInputStream fis = null;
		
		if (!oldFile.exists())
		{
			return false;
		}
		
		try
		{
			boolean success = false;

			if (newFile.exists())
			{
				if (inAppendMode)
				{
					long sz = oldFile.length();

					// The size tested is that of the old file. Above the limit, the existing
					// target is moved aside to a unique "*.old.log" name and the old file takes
					// its place.
					if(sz > inMaxAppendLogBeforeRotateInBytes)
					{
						String renamedNewFilename = appendIdentifierToLogFileName(newFilename, kAppendFileTooLongSuffix);
						renamedNewFilename = appendUniqueIdentifierToLogFile(renamedNewFilename);
						// appendUniqueIdentifierToLogFile has just created this file empty to
						// reserve the name, so it already exists before the rename.
						File renamedNewFile = new File(renamedNewFilename);
						// an earlier renamed file may already exist here; overwrite it so the rotation does not fail
						renamedNewFile.delete();
						newFile.renameTo(renamedNewFile);
						
						success = oldFile.renameTo(newFile);
					}
					else
					{
						// Below the limit, the old file's bytes are appended to the target and the
						// old file is then deleted.
						fos = new FileOutputStream(newFilename, true);

						fis = new FileInputStream(oldFile);

						byte[] bytes = new byte[(int)oldFile.length()];

						fis.read(bytes);

						fos.write(bytes);

						fis.close();
						fos.close();
						oldFile.delete();

						success = true;
					}
				}
				else    // must be in Rotate mode. 
				{
					// The target is deleted first because File.renameTo may fail when the
					// destination exists.
					newFile.delete();
					success = oldFile.renameTo(newFile);				
				}
			}
			else
			{
				success = oldFile.renameTo(newFile);
			}					

			return success;
		}
		catch (IOException ioe)
		{
			return false;
		}
		finally
		{
			try
			{
				if (fis != null) fis.close();
			}
			catch (IOException ioe)
			{
			}

			try
			{
				if (fos != null) fos.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}
	
	/**
	 * Intent: sometimes users provide a full path to a log file, and that file might fail to open if 
	 * they forgot to make sure the directory exists first.
	 * @param path
	 */
	public static void ensureLogFilePath(String path)
	{
		ensureLogFilePath(path, null);
	}
	
	/**
	 * Intent: sometimes users provide a full path to a log file, and that file might fail to open if 
	 * they forgot to make sure the directory exists first.
	 * @param path
	 * @param feedback IModuleFeedbackChannel
	 */
	public static void ensureLogFilePath(String path, IModuleFeedbackChannel feedback)
	{
		// Creates missing parent directories and an empty file, fixing group permissions and owner
		// on each. Any failure is swallowed, and a null path does nothing.
		try
		{
			if (path != null)
			{
				File f = new File(path);
				File parent = f.getParentFile();
				if ((parent != null) && (!parent.exists()))
				{	
					parent.mkdirs();
					AgentFileUtil.fixGroupPermissionsAndOwner(parent);
					if (feedback != null && feedback.isDebugEnabled())
					{
						feedback.debug("Making directories for path: "+parent.getAbsolutePath());
					}
				}
				if (!f.exists())
				{
					f.createNewFile();
					AgentFileUtil.fixGroupPermissionsAndOwner(f);
				}
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}
	
	

	/**
	 * Collects the property names that look like log4j appender file settings.
	 * @param inNewProps
	 * @return the matching property names
	 */
	public static List<String> getAppendersBasedOnFile(Properties inNewProps)
	{
		// Matches on prefix and suffix only. Example: "log4j.appender.rclog.File" and also
		// "log4j.appenderFile" match, while "log4j.appender.rclog.file" does not.
		List<String> appenders = new ArrayList<String>();
		for(Enumeration<?> e = inNewProps.propertyNames(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			if(key.startsWith(kWellKnownLog4jAppenderPrefix) && key.endsWith(kWellKnownLog4jAppenderSuffix))
			{
				appenders.add(key);
			}
		}

		return appenders;
	}

	
	/**
	 * Ensures that the parent directory of every parent directory of this <code>File</code> has been created. Creates only missing directories.
	 *
	 * @param inFileObj  <code>File</code> representing the file/directory which needs to be bounded by newly created directories.
	 */
	public static void makeSureParentExists(final File inFileObj)
	{
	   final File parentObj = inFileObj.getParentFile();    // gets the object representing the parent of the current object. null if already at root directory or available disk.

	   if (parentObj == null)    // at the root, so stop.
	   {
	      return;
	   }
	   else if (!parentObj.exists())    // not at the root and not already existing. There should be a parent associated with this directory that needs to exist first.
	   {
	      // Ancestors are created top-down, one level per call, so mkdirs creates a single
	      // directory each time and each new level gets its permissions fixed.
	      makeSureParentExists(parentObj);    // recurse back up to the root directory.

	      parentObj.mkdirs();    // weren't at the root and the current object doesn't exist, so create this directory.
		  AgentFileUtil.fixGroupPermissionsAndOwner(parentObj);
	      return;
	   }
	   else
	   {
	      return;    // not at the root and already exists, so stop.
	   }
	}	
	
	
}
