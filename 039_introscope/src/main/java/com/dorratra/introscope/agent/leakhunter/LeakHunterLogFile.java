/*
 * Writes leak events as localized messages to a log file whose path comes from the settings, and
 * can add a unique timestamp to that file name. If no location is set, or if the file cannot be
 * opened, output goes to a discarding stream, so callers never need to check for a missing file.
 * The controller registers this object as a name-change listener, and on a new agent name it
 * closes the writer, renames the file to include that name and reopens it. The log and rename
 * methods are synchronized on this object, so messages never interleave with a writer swap.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.util.INameChangeListener;
import com.dorratra.introscope.agent.util.LogFileUtilities;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.NullOutputStream;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

final class LeakHunterLogFile
  implements INameChangeListener
{
  private final LeakHunterSettings fSettings;
  private final DateFormat fFormat;
  private final String fLineSeparator;
  private PrintWriter fWriter;
  private String fBaseFilename = null;
  private String fFullFilename = null;
  /**
   * Upper bound on the agent name length plus the base file name length when a renamed file name
   * is built.
   */
  private static final int kSafeWindowsFileNameLength = 253;

  LeakHunterLogFile(LeakHunterSettings settings, boolean appendTimestampToLogFileName)
  {
    this.fSettings = settings;
    this.fWriter = initializeLogFile(appendTimestampToLogFileName);
    // Style 3 is DateFormat.SHORT for the date and 0 is DateFormat.FULL for the time.
    this.fFormat = DateFormat.getDateTimeInstance(3, 0);

    // Used to replace each \n in the localized messages with the platform separator.
    this.fLineSeparator = System.getProperty("line.separator");
  }

  private LeakHunterSettings getSettings() {
    return this.fSettings;
  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return getSettings().getModuleFeedback();
  }

  private IStringLocalizer getStringLocalizer() {
    return getSettings().getStringLocalizer();
  }

  private boolean isAppendMode() {
    return getSettings().isAppendMode();
  }

  private String getLogFileLocation() {
    return getSettings().getLogFileLocation();
  }

  /**
   * Records the base name before any timestamp is added; fFullFilename is set only after the file
   * opens, so a failed open leaves it null and turns off later renaming.
   */
  private PrintWriter initializeLogFile(boolean appendTimestampToLogFileName)
  {
    this.fBaseFilename = getLogFileLocation();
    String filename = this.fBaseFilename;
    if (filename != null) {
      if (appendTimestampToLogFileName)
        try
        {
          // If adding the timestamp throws, the warning is logged and the base name is used
          // unchanged.
          filename = LogFileUtilities.appendUniqueTimestampToLogFileName(filename);
        }
        catch (IOException ioe) {
          getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Unable_To_Append_Unique_Timestamp_Log_File", ioe.getMessage(), filename));

          getModuleFeedback().verbose(ioe);
        }
      try
      {
        // In append mode the existing content is kept; otherwise the file is truncated.
        FileOutputStream output = new FileOutputStream(filename, 
          isAppendMode());
        this.fFullFilename = filename;
        if (isAppendMode()) {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Settings_Append_Log_File", this.fFullFilename));
        }
        else
        {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Settings_Overwrite_Log_File", this.fFullFilename));
        }

        // Auto-flush is on, so each println reaches the file at once.
        return new PrintWriter(output, true);
      }
      catch (IOException ioe) {
        getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Unable_To_Create_Log_File", ExtendedFile.safeGetCanonicalPath(new File(filename)), ioe.getMessage()));

        getModuleFeedback().verbose(ioe);
      }
    }
    // Reached when no location is set or the open failed, and writes are then discarded.
    return new PrintWriter(new NullOutputStream());
  }

  private PrintWriter getWriter() {
    return this.fWriter;
  }

  private String convertLineSeparators(String original) {
    return StringUtils.replace(original, "\n", this.fLineSeparator);
  }

  public synchronized void logNewPotentialLeak(String potentialLeakID, String className, String allocationMethod, long allocationTimestamp, String stackTraceAsString, String[] assignedFields, int size)
  {
    String unknown = getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Log_File_Unknown_Data");
    String indentedUnknown = new StringBuilder().append("\t").append(unknown).toString();
    StringBuilder fieldNames = new StringBuilder();

    if (assignedFields != null) {
      // Stops at the first null entry, so the array may be longer than the number of fields
      // actually recorded.
      int fieldII = 0; for (int fieldLength = assignedFields.length; (fieldII < fieldLength) && (assignedFields[fieldII] != null); fieldII++) {
        fieldNames.append("\t");
        fieldNames.append(FieldRecord.getFullyQualifiedFieldName(assignedFields[fieldII]));
        fieldNames.append(this.fLineSeparator);
      }
    }

    Date allocationDate = new Date(allocationTimestamp);
    // Each missing value becomes the localized unknown text: a null method or trace, a negative
    // timestamp or no field names. The trace and field slots use a tab-indented form to match the
    // field lines.
    String[] parameters = { this.fFormat.format(new Date()), potentialLeakID, className, allocationMethod == null ? unknown : allocationMethod, allocationTimestamp < 0L ? unknown : this.fFormat.format(allocationDate), stackTraceAsString == null ? indentedUnknown : stackTraceAsString, fieldNames.length() == 0 ? indentedUnknown : fieldNames.toString(), String.valueOf(size) };

    // Each event writes a prefix line and then the message, both with their line separators
    // converted.
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Log_File_Message_Prefix")));
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Message_New_Potential_Leak", parameters)));
  }

  public synchronized void logNoLongerLeaking(String potentialLeakID, String className, int size)
  {
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Log_File_Message_Prefix")));
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Message_No_Longer_Leaking", this.fFormat.format(new Date()), potentialLeakID, className, String.valueOf(size))));
  }

  public synchronized void logLeakingAgain(String potentialLeakID, String className, int size)
  {
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Log_File_Message_Prefix")));
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Message_Leaking_Again", this.fFormat.format(new Date()), potentialLeakID, className, String.valueOf(size))));
  }

  public synchronized void logTimeout(int potentialLeakCount)
  {
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Log_File_Message_Prefix")));
    getWriter().println(convertLineSeparators(
      getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Message_Timeout", this.fFormat.format(new Date()), String.valueOf(potentialLeakCount))));
  }

  @Override
  public synchronized void INameChangeListener_nameChanged(String newAgentName)
  {
    int len;
    // Acts only when a log file was actually opened, so with the discarding writer a name change
    // is ignored.
    if ((this.fBaseFilename != null) && (this.fFullFilename != null)) {
      // Shorten the agent name so the resulting file name stays within a safe Windows length
      if ((len = newAgentName.length() + this.fBaseFilename.length()) > kSafeWindowsFileNameLength)
      {
        // For example, a base name of 200 characters and an agent name of 80 give 280, which is 27
        // over the limit, so the agent name keeps its first 53 characters and the sum is 253.
        newAgentName = newAgentName.substring(0, newAgentName.length() - (len - kSafeWindowsFileNameLength));

        getModuleFeedback().info(
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Renaming_Truncated", newAgentName));
      }

      // The new name is always built from the base name, so repeated renames replace the agent
      // name instead of stacking them.
      String newFilename = LogFileUtilities.appendIdentifierToLogFileName(this.fBaseFilename, newAgentName);

      // Closes the current writer before the rename, so the old file is no longer open while it is
      // moved.
      tearDown();
      boolean success = LogFileUtilities.renameLogFile(this.fFullFilename, newFilename, isAppendMode(), 262144);

      FileOutputStream output = null;
      if (success) {
        try
        {
          // Opened in append mode, so whatever is already in the new file is kept.
          output = new FileOutputStream(newFilename, true);
        }
        catch (FileNotFoundException fnfe) {
          success = false;
          getModuleFeedback().verbose(fnfe);
        }
      }
      if (success) {
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Renamed", this.fFullFilename, newFilename));

        // The full name moves to the new file only on success, so the next rename starts from it.
        this.fFullFilename = newFilename;
        this.fWriter = new PrintWriter(output, true);
      } else {
        getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Renaming_Failed", this.fFullFilename, newFilename));

        try
        {
          // On failure the old file is reopened for appending, so logging continues where it left
          // off.
          output = new FileOutputStream(this.fFullFilename, true);
          this.fWriter = new PrintWriter(output, true);
        }
        catch (FileNotFoundException fnfe)
        {
          getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("LeakHunter_Log_File_Unable_To_Open_Log_File", this.fFullFilename, fnfe.getLocalizedMessage()));

          getModuleFeedback().verbose(fnfe);
          // If even the old file cannot be reopened, later messages are discarded.
          this.fWriter = new PrintWriter(new NullOutputStream());
        }
      }
    }
  }

  /**
   * Flushes and closes the writer without replacing it, so messages logged afterwards go to a
   * closed writer unless a rename reopens one.
   */
  public synchronized void tearDown()
  {
    this.fWriter.flush();
    this.fWriter.close();
  }
}
