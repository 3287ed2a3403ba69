/*
 * Holds the string keys that LeakHunter code passes to the agent's string localizer to look up and
 * format its user-facing messages. The class only groups constants and has no state or behavior.
 */
package com.dorratra.introscope.agent.leakhunter.properties;

public final class KLeakHunterStringsKeys
{
  /**
   * The keys from here through the stack-trace keys name messages that describe LeakHunter
   * settings: enabled state, log file handling, leak sensitivity, timeout, limits, polling period
   * and allocation stack-trace collection.
   */
  public static final String kLeakHunterSettingsEnabledMessage = "LeakHunter_Settings_Enabled";
  public static final String kLeakHunterSettingsDisabledMessage = "LeakHunter_Settings_Disabled";
  public static final String kLeakHunterSettingsAppendLogFileMessage = "LeakHunter_Settings_Append_Log_File";
  public static final String kLeakHunterSettingsOverwriteLogFileMessage = "LeakHunter_Settings_Overwrite_Log_File";
  public static final String kLeakHunterSettingsNoLogFileMessage = "LeakHunter_Settings_No_Log_File";
  public static final String kLeakHunterSettingsLeakSensitivityMessage = "LeakHunter_Settings_Leak_Sensitivity";
  public static final String kLeakHunterSettingsInvalidLeakSensitivityMessage = "LeakHunter_Settings_Invalid_Leak_Sensitivity";
  public static final String kLeakHunterSettingsTimeoutInMinutesMessage = "LeakHunter_Settings_Timeout_In_Minutes";
  public static final String kLeakHunterSettingsNoTimeoutMessage = "LeakHunter_Settings_No_Timeout";
  public static final String kLeakHunterSettingsPotentialLeakLimitMessage = "LeakHunter_Settings_Potential_Leak_Limit";
  public static final String kLeakHunterSettingsTrackedReferenceLimitMessage = "LeakHunter_Settings_Tracked_Reference_Limit";
  public static final String kLeakHunterSettingsPollingPeriodMessage = "LeakHunter_Settings_Polling_Period";
  public static final String kLeakHunterSettingsCollectAllocationStackTracesMessage = "LeakHunter_Settings_Collect_Allocation_Stack_Traces";
  public static final String kLeakHunterSettingsDoNotCollectAllocationStackTracesMessage = "LeakHunter_Settings_Do_Not_Collect_Allocation_Stack_Traces";
  /**
   * The log file keys cover problems creating, opening or renaming the log file, and the text
   * written for new, ended or resumed potential leaks and for timeouts.
   */
  public static final String kLeakHunterLogFileUnableToAppendUniqueTimestampToLogFile = "LeakHunter_Log_File_Unable_To_Append_Unique_Timestamp_Log_File";
  public static final String kLeakHunterLogFileUnableToCreateLogFile = "LeakHunter_Log_File_Unable_To_Create_Log_File";
  public static final String kLeakHunterLogFileUnableToOpenLogFile = "LeakHunter_Log_File_Unable_To_Open_Log_File";
  public static final String kLeakHunterLogFileRenamed = "LeakHunter_Log_File_Renamed";
  public static final String kLeakHunterLogFileRenamingFailed = "LeakHunter_Log_File_Renaming_Failed";
  public static final String kLeakHunterLogFileRenamingTruncated = "LeakHunter_Log_File_Renaming_Truncated";
  public static final String kLeakHunterLogFileMessagePrefix = "LeakHunter_Log_File_Message_Prefix";
  public static final String kLeakHunterLogFileMessageNewPotentialLeak = "LeakHunter_Log_File_Message_New_Potential_Leak";
  public static final String kLeakHunterLogFileUnknownData = "LeakHunter_Log_File_Unknown_Data";
  public static final String kLeakHunterLogFileMessageNoLongerLeaking = "LeakHunter_Log_File_Message_No_Longer_Leaking";
  public static final String kLeakHunterLogFileMessageLeakingAgain = "LeakHunter_Log_File_Message_Leaking_Again";
  public static final String kLeakHunterLogFileMessageTimeout = "LeakHunter_Log_File_Message_Timeout";
  public static final String kLeakHunterSampleContentFormat = "LeakHunter_Sample_Content_Format";
  /**
   * The tracker formats this with the potential leak limit as its single argument when a poll
   * reaches that limit, just before it switches to passive mode.
   */
  public static final String kLeakHunterPotentialLeakLimitReachedMessage = "LeakHunter_Potential_Leak_Limit_Reached";
  /**
   * The tracker formats this with the tracked reference limit and warns with it once, guarded by a
   * static flag; after that it returns null for new references.
   */
  public static final String kLeakHunterTrackedReferenceLimitReachedMessage = "LeakHunter_Tracked_Reference_Limit_Reached";
  /**
   * Formatted with the current potential leak count, only when the timeout fires while tracking is
   * active and LeakHunter is enabled.
   */
  public static final String kLeakHunterTimeoutOccurredMessage = "LeakHunter_Timeout_Occurred";
  /**
   * Takes three arguments: the configured minutes, the overflowed negative millisecond value, and
   * the 120 used in its place.
   */
  public static final String kLeakHunterTimeoutInvalidValue = "LeakHunter_Timeout_Invalid_Value";

  /**
   * Because the class is final and its constructor private, no instance or subclass can be made,
   * so the keys are reached only statically.
   */
  private KLeakHunterStringsKeys() {} // this will never be instantiated
}
