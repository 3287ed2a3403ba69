/*
 * Declares the string constants the console passes to localized-text lookups, grouped loosely by
 * window, dialog, menu and feature, in no enforced order. Every field is initialized from a string
 * literal, with two exceptions: the twelve time-unit fields near the end call Messages.getString
 * and hold looked-up text, and the historical zoom array is built from four of the literal
 * constants. Implementing or importing classes read the fields directly, and the interface has no
 * methods and keeps no state beyond these fields. Because Messages is named without an import, it
 * must resolve within this same package.
 */
package com.dorratra.introscope.console.thornhill.properties;

/**
 * Keys for localizable strings used in Thornhill Console implementations.
 */
public interface KThornhillConsoleStringsKeys
{
	
	/**
	 * Interface fields are implicitly public, static and final, so the written modifiers change
	 * nothing. Each literal-initialized field is a compile-time constant: javac copies its text
	 * into every class that reads it. A changed value therefore reaches callers only after they
	 * are recompiled, and the resource entry under the old text must be renamed in the same step.
	 * Lookups receive the value, not the field name; here the value ends in "_Key", while
	 * kNoneStringKey holds just "None".
	 */
	public static final String kNameAndModuleKey = "Name_And_Module_Key";
	public static final String kNameModuleAndDomainKey = "Name_Module_And_Domain_Key";
	public static final String kModuleAndDomainKey = "Module_And_Domain_Key";
	public static final String kNoneStringKey = "None";
	/**
	 * Plain action names use the bare word as the value, so kAddActionNameKey is "Add" and
	 * kRemoveLastActionNameKey is "Remove_Last". Only Apply, Revert and Cancel have mnemonic
	 * companions, formed by appending "_Mnemonic" to the name value: "Apply" pairs with
	 * "Apply_Mnemonic". Nothing here links a name to its mnemonic except that naming.
	 */
	public static final String kAddActionNameKey = "Add";
	public static final String kRemoveActionNameKey = "Remove";
	public static final String kRemoveLastActionNameKey = "Remove_Last";
	public static final String kNewActionNameKey = "New";
	public static final String kApplyActionNameKey = "Apply";
	public static final String kApplyActionNameMnemonic = "Apply_Mnemonic";
	public static final String kRevertActionNameKey = "Revert";
	public static final String kRevertActionNameMnemonic = "Revert_Mnemonic";
	public static final String kCancelActionNameKey = "Cancel";
	public static final String kCancelActionNameMnemonic = "Cancel_Mnemonic";
	/**
	 * These two fields drop the "Key" suffix that their neighbours carry, but they hold the same
	 * kind of single-word value. References must use each identifier exactly as declared.
	 */
	public static final String kChooseActionName = "Choose";
	public static final String kClearActionName = "Clear";
	public static final String kBrowseActionNameKey = "Browse";
	public static final String kSaveActionNameKey = "Save";
	public static final String kViewActionNameKey = "View";
	
	/**
	 * Name, mnemonic and accelerator keys form a triple on one stem: "Show_User_Preferences" plus
	 * "_Mnemonic" and plus "_Accelerator". The same triple recurs further down for the dashboard
	 * viewer, print, close-window, alert-messages window, help, about box and new-window commands.
	 * A new command that needs all three should follow the same stem-plus-suffix rule so the
	 * resource file stays consistent.
	 */
	public static final String kShowUserPreferencesActionName = "Show_User_Preferences";
	public static final String kShowUserPreferencesActionMnemonic = "Show_User_Preferences_Mnemonic";
	public static final String kShowUserPreferencesActionAccelerator = "Show_User_Preferences_Accelerator";
	
	/**
	 * Forward and backward link names form a pair with no mnemonic or accelerator keys, unlike the
	 * preference triple just above.
	 */
	public static final String kLinkForwardActionName = "Link_Forward";
	public static final String kLinkBackwardActionName = "Link_Backward";
	
	/**
	 * Field names and values in this block do not always match word for word:
	 * kNoNewAlertActionsPossibleActionName holds "No_New_Alarms_Possible_Command". Since lookups
	 * go by the value, a resource entry has to use that exact text and cannot be rebuilt from the
	 * field name.
	 */
	public static final String kNewItemActionNameKey = "New_Item_Command";
	public static final String kNoNewAlertActionsPossibleActionName = "No_New_Alarms_Possible_Command";
	public static final String kDestroyConstructActionNameKey = "Destroy_Construct_Command";
	public static final String kDestroyCollectionActionNameKey = "Destroy_Collection_Command";
	public static final String kNewBundleActionPrompt = "Bundle_Creation_Prompt";
	public static final String kNewBundleDefaultName = "New_Bundle_Default_Name";
	public static final String kOwningBundlePrompt = "Owning_Bundle_Prompt";
	
	/**
	 * From here the values mostly repeat the field name without its leading k and with underscores
	 * between words, e.g. kCopyConstructActionName holds "Copy_Construct_Action_Name". Keeping
	 * that mapping for new keys lets someone find a resource entry by searching for the field
	 * name.
	 */
	public static final String kCopyConstructActionName = "Copy_Construct_Action_Name";
	public static final String kNewWrappingConstructActionName = "New_Wrapping_Construct_Action_Name";
	public static final String kConstructNameLabel = "Construct_Name_Label";
	public static final String kForceUniquenessOptionLabel = "Force_Uniqueness_Option_Label";
	public static final String kNewActionTypeLabel = "New_Action_Type_Label";
	
	/**
	 * The calculator keys put a group key before its members: kCalculatorOperationName, then the
	 * sum, average, min and max keys; kCalculatorMetricTypeName, then the counter and
	 * interval-count keys. The grouping rests only on order and naming, and nothing here checks
	 * it.
	 */
	public static final String kCalculatorOperationName = "Calculator_Operation_Name";
	public static final String kCalculatorOperationSumName = "Calculator_Operation_Sum_Name";
	public static final String kCalculatorOperationAverageName = "Calculator_Operation_Average_Name";
	public static final String kCalculatorOperationMinName = "Calculator_Operation_Min_Name";
	public static final String kCalculatorOperationMaxName = "Calculator_Operation_Max_Name";
	public static final String kCalculatorMetricTypeName = "Calculator_Metric_Type_Name";
	public static final String kCalculatorMetricTypeCounterName = "Calculator_Metric_Type_Counter_Name";
	/**
	 * The value mixes CamelCase "IntervalCount" into otherwise underscored text, so the resource
	 * entry must reproduce that exact mix of separators and capitals.
	 */
	public static final String kCalculatorMetricTypeIntervalCountName = "Calculator_Metric_Type_IntervalCount_Name";
	public static final String kCalculatorDestinationName = "Calculator_Destination_Name";
	
	/**
	 * Alert keys follow the same group-then-members layout: combination with Any and All,
	 * comparison with GreaterThan and LessThan, then level, trigger mode and resolution. Several
	 * values keep CamelCase words such as "MetricGrouping" and "GreaterThan" inside underscored
	 * text, and the resource entries must match them character for character.
	 */
	public static final String kAlertMetricGroupingCombinationName = "Alert_MetricGrouping_Combination_Name";
	public static final String kAlertMetricGroupingCombinationAnyName = "Alert_MetricGrouping_Combination_Any_Name";
	public static final String kAlertMetricGroupingCombinationAllName = "Alert_MetricGrouping_Combination_All_Name";
	public static final String kAlertComparisonOperationName = "Alert_Comparison_Operation_Name";
	public static final String kAlertComparisonGreaterThanName = "Alert_Comparison_GreaterThan_Name";
	public static final String kAlertComparisonLessThanName = "Alert_Comparison_LessThan_Name";
	public static final String kAlertLevelName = "Alert_Level_Name";
	public static final String kAlertMetricLevelNotificationName = "Alert_Metric_Level_Notification_Name";
	/**
	 * The trigger-mode key has two members, each period and escalating edges. The resolution key
	 * has one member, final state only; delay and action list follow as standalone keys.
	 */
	public static final String kAlertTriggerModeName = "Alert_Trigger_Mode_Name";
	public static final String kAlertTriggerEachPeriodName = "Alert_Trigger_Each_Period_Name";
	public static final String kAlertTriggerEscalatingEdgesName = "Alert_Trigger_Escalating_Edges_Name";
	public static final String kAlertTriggerResolutionName = "Alert_Trigger_Resolution_Name";
	public static final String kAlertTriggerResolutionFinalStateOnlyName = "Alert_Trigger_Resolution_Final_State_Only_Name";
	public static final String kAlertDelayName = "Alert_Delay_Name";
	public static final String kAlertActionListName = "Alert_Action_List_Name";
	
	/**
	 * Danger and caution detail titles form a pair. The sustained title is stored under three
	 * numbered keys, Part1 to Part3, and any joining of the three is left to the code that reads
	 * them, so each resource file needs all three entries. The summary title has its own
	 * time-separator key.
	 */
	public static final String kAlertDangerDetailsTitle = "Alert_Danger_Details_Title";
	public static final String kAlertCautionDetailsTitle = "Alert_Caution_Details_Title";
	public static final String kAlertSustainedTitlePart1 = "Alert_Sustained_Title_Part1";
	public static final String kAlertSustainedTitlePart2 = "Alert_Sustained_Title_Part2";
	public static final String kAlertSustainedTitlePart3 = "Alert_Sustained_Title_Part3";
	public static final String kAlertSustainedSummaryTitle = "Alert_Sustained_Summary_Title";
	public static final String kAlertSustainedSummaryTimeSeparator = "Alert_Sustained_Summary_Time_Separator";
	
	/**
	 * kDisplayAlertAs heads three choice keys, Both, Individual and Overall, whose values share
	 * the "Display_Alert_" stem.
	 */
	public static final String kDisplayAlertAs = "Display_Alert_As";
	public static final String kDisplayAlertBoth = "Display_Alert_Both";
	public static final String kDisplayAlertIndividual = "Display_Alert_Individual";
	public static final String kDisplayAlertOverall = "Display_Alert_Overall";
	
	/**
	 * kAlertStateLabel holds "Display_Alert_Overall_Label", text built on the display-overall stem
	 * above rather than on the field name. It is a separate entry from kDisplayAlertOverall, whose
	 * value is "Display_Alert_Overall".
	 */
	public static final String kAlertStateLabel = "Display_Alert_Overall_Label";
	public static final String kFullAlertEditorItemName = "Full_Alert_Editor_Item_Name";
	public static final String kPartialAlertEditorItemName = "Partial_Alert_Editor_Item_Name";
	/**
	 * Caution and danger test commands form a pair that differs only in the level word of the
	 * value.
	 */
	public static final String kAlertTestCautionAlarmsNowCommand = "Alert_Test_Caution_Alarms_Now_Command";
	public static final String kAlertTestDangerAlarmsNowCommand = "Alert_Test_Danger_Alarms_Now_Command";
	
	/**
	 * Values here are shorter than the field names: kBundleEditorEditableState holds
	 * "Editable_State" and kBundleEditorJarFileNameLabel holds "Bundle_JarFile_Name". A search of
	 * the resource file by field name will not find them. The new and cloned default jar names are
	 * separate keys.
	 */
	public static final String kBundleEditorEditableState = "Editable_State";
	public static final String kBundleEditorJarFileNameLabel = "Bundle_JarFile_Name";
	public static final String kNewBundleDefaultJarFileName = "New_Bundle_Default_Jar_Name";
	public static final String kClonedBundleDefaultJarFileName = "Cloned_Bundle_Default_Jar_Name";
	public static final String kBundleDomainNameLabel = "Bundle_Domain_Name_Label";
	
	/**
	 * This block switches from underscored values to CamelCase values equal to the field name
	 * without the leading k, e.g. kMibPickerLabel holds "MibPickerLabel". Both styles coexist in
	 * this interface, and neither is enforced, so each new key's value has to be checked against
	 * its resource entry by hand.
	 */
	public static final String kFrequencyPickerLabel = "FrequencyPickerLabel";
	public static final String kMibPickerLabel = "MibPickerLabel";
	public static final String kHPOpenViewLabel = "HPOpenViewLabel";
	public static final String kBMCPatrolLabel = "BMCPatrolLabel";
	public static final String kMercuryLoadRunnerLabel = "MercuryLoadRunnerLabel";
	public static final String kOtherLabel = "OtherLabel";
	
	/**
	 * kShutoffModeTitleLabel begins a run of shutoff keys. Nine of them end in "Suffix": currently
	 * reporting, contained currently reporting, six shut-off-due-to cases (self, ancestor, no
	 * data, no contained data, not connected, no contained connected) and not supported. Label,
	 * formatted item, shut-off-all and turn-on-all keys follow.
	 */
	public static final String kShutoffModeTitleLabel = "ShutoffModeTitleLabel";
	public static final String kComponentReportingStatus = "ComponentReportingStatus";
	public static final String kCurrentlyReportingSuffix = "CurrentlyReportingSuffix";
	public static final String kContainedCurrentlyReportingSuffix = "ContainedCurrentlyReportingSuffix";
	public static final String kShutoffDueToSelfSuffix = "ShutoffDueToSelfSuffix";
	public static final String kShutoffDueToAncestorSuffix = "ShutoffDueToAncestorSuffix";
	public static final String kShutoffDueToNoDataSuffix = "ShutoffDueToNoDataSuffix";
	public static final String kShutoffDueToNoContainedDataSuffix = "ShutoffDueToNoContainedDataSuffix";
	public static final String kShutoffDueToNotConnectedSuffix = "ShutoffDueToNotConnectedSuffix";
	public static final String kShutoffDueToNoContainedConnectedSuffix = "ShutoffDueToNoContainedConnectedSuffix";
	public static final String kShutoffNotSupportedSuffix = "ShutoffNotSupportedSuffix";
	public static final String kShutoffLabel = "ShutoffLabel";
	public static final String kFormattedShutoffItemString = "FormattedShutoffItemString";
	public static final String kShutoffAllComponentsLabel = "ShutoffAllComponentsLabel";
	public static final String kTurnOnAllComponentsLabel = "TurnOnAllComponentsLabel";
	

    /**
     * Four server-side shutoff failure keys: a general save failure and not-found cases for agent,
     * resource and metric. Each value repeats the field name without the k.
     */
    public static final String kServerUnableToSaveShutoffChange = "ServerUnableToSaveShutoffChange";
    public static final String kServerShutoffChangeAgentNotFound = "ServerShutoffChangeAgentNotFound";
    public static final String kServerShutoffChangeResourceNotFound = "ServerShutoffChangeResourceNotFound";
    public static final String kServerShutoffChangeMetricNotFound = "ServerShutoffChangeMetricNotFound";
    
    /**
     * A warning body and its title, split into two keys so the title can be looked up on its own.
     */
    public static final String kShutoffCommandNotUndoableWarning = "ShutoffCommandNotUndoableWarning";
    public static final String kShutoffCommandNotUndoableTitle = "ShutoffCommandNotUndoableTitle";
    
	
	/**
	 * The first key's value "User_Preferences" is much shorter than its field name.
	 * KGeneralPreferencesPanelName, and later KTTPreferencesPanelName and
	 * KInvestigatorPreferencesPanelName, start with a capital K. Java identifiers are
	 * case-sensitive, so references must keep that capital.
	 * kGeneralPreferencesHomeDashboardChooserLabel holds "Home_Dashboard_Edit_Field_Label", not
	 * text built from "Chooser".
	 */
	public static final String kUserPreferencesWindowNameKey = "User_Preferences";
	public static final String KGeneralPreferencesPanelName = "General_Preferences_Panel_Name";
	public static final String kGeneralPreferencesHomeDashboardChooserLabel = "Home_Dashboard_Edit_Field_Label";
	public static final String kGeneralPreferencesHomeDashboardLabel = "Home_Dashboard_Label";
	public static final String kGeneralPreferencesServerRefreshPeriodLabel = "Server_Refresh_Edit_Field_Label";
	/**
	 * The validation-error prefix and the full-name label are separate keys under the general
	 * preferences panel.
	 */
	public static final String kGeneralPreferencesValidationErrorPrefix = "General_Preferences_Validation_Error_Prefix";
	public static final String kGeneralPreferencesFullNameSpecifiedLabel = "Full_Name_Specified_Label";
	
	public static final String KTTPreferencesPanelName = "TT_Preferences_Panel_Name";
    /**
     * The value "Dont_Warn_On_Threshold" carries no panel prefix, unlike the field name, so it has
     * to be unique across the whole resource file on its own.
     */
    public static final String kTTPreferencesDontWarnOnThreshold = "Dont_Warn_On_Threshold";
	
	public static final String KInvestigatorPreferencesPanelName = "Investigator_Preferences_Panel_Name";
	public static final String kInvestigatorPreferencesAutoRefreshAppMap = "Auto_Refresh_AppMap";
	
	/**
	 * Viewer window keys come as plain and lensed names. The new-viewer command uses the full
	 * name, mnemonic and accelerator triple, and the edit command has only a name and a mnemonic.
	 */
	public static final String kDashboardsViewerWindowName = "Dashboard_Viewer_Window";
	public static final String kDashboardsViewerLensedWindowName = "Dashboard_Viewer_Lensed_Window";
	public static final String kNewDashboardViewerWindowActionName = "New_Dashboard_Viewer_Window";
	public static final String kNewDashboardViewerWindowActionMnemonic = "New_Dashboard_Viewer_Window_Mnemonic";
	public static final String kNewDashboardViewerWindowActionAccelerator = "New_Dashboard_Viewer_Window_Accelerator";
	public static final String kEditDashboardActionName = "Edit_Dashboard_Action_Name";
	public static final String kEditDashboardActionMnemonic = "Edit_Dashboard_Action_Mnemonic";
    /**
     * The set-lens mnemonic and accelerator have no matching name key in this interface, and their
     * values are CamelCase while the surrounding dashboard keys use underscores.
     */
    public static final String kDashboardSetLensActionMnemonic = "DashboardSetLensActionMnemonic";
    public static final String kDashboardSetLensActionAccelerator = "DashboardSetLensActionAccelerator";
	/**
	 * Print keys follow the name, mnemonic and accelerator triple. kPrintCommandWithSpecifier adds
	 * a second name form. The three error keys after them cover a failed print, a missing
	 * dashboard and an inactive dashboard.
	 */
	public static final String kPrintCommand= "Print_Command";
	public static final String kPrintCommandWithSpecifier= "Print_Command_With_Specifier";
	public static final String kPrintCommandMnemonic= "Print_Command_Mnemonic";
	public static final String kPrintCommandAccelerator= "Print_Command_Accelerator";
    public static final String kPrintFailedErrorKey = "Print_Failed_Error";
    public static final String kCannotPrintNoDashboardKey = "Cannot_Print_No_Dashboard";
    public static final String kCannotPrintInactiveDashboardKey = "Cannot_Print_Inactive_Dashboard";
	
	/**
	 * The editor window name key is the counterpart of the viewer window name above, built on the
	 * same "Dashboard_..._Window" stem.
	 */
	public static final String kDashboardEditorWindowName = "Dashboard_Editor_Window";

	
	/**
	 * From here the dashboard and lens values switch to CamelCase, and several of them keep "Key"
	 * as part of the value, e.g. "DashboardGoButtonLabelKey".
	 */
	public static final String kDashboardUnreadableErrorMessage = "DashboardUnreadableErrorMessage";
    
    public static final String kDashboardGoButtonLabelKey = "DashboardGoButtonLabelKey";
    public static final String kDashboardComboBoxLabelKey = "DashboardComboBoxLabelKey";
    public static final String kDashboardAgentNameFormatKey = "DashboardAgentNameFormatKey";
    public static final String kDashboardLensButtonKey = "DashboardLensButtonKey";
    public static final String kFormattedDashboardLensAppliedTextKey = "FormattedDashboardLensAppliedTextKey";
    public static final String kDashboardNameWithLensAppliedKey = "DashboardNameWithLensAppliedKey";
    
    /**
     * Console lens dialog keys: title, search prompt, and apply, clear and cancel buttons.
     * kClearLensActionName is a separate action key whose value has no "ConsoleLens" prefix.
     */
    public static final String kConsoleLensApplyConsoleLensKey = "ConsoleLensApplyConsoleLensKey";
    public static final String kConsoleLensEnterSearchStringKey = "ConsoleLensEnterSearchStringKey";
    public static final String kConsoleLensApplyKey = "ConsoleLensApplyKey";
    public static final String kConsoleLensClearKey = "ConsoleLensClearKey";
    public static final String kConsoleLensCancelKey = "ConsoleLensCancelKey";
    public static final String kClearLensActionName = "ClearLensActionName";
    
    /**
     * Parse-error message key for a table searcher. Its value names Lucene, so it stays tied to
     * that search library's naming.
     */
    public static final String kLuceneTableSearcherParseError = "LuceneTableSearcherParseError";
	
	/**
	 * Administrator and investigator window names follow the "..._Window" value pattern used by
	 * the dashboard windows above.
	 */
	public static final String kAdministratorWindowNameKey = "Administrator_Window";
	
	public static final String kInvestigatorWindowNameKey = "Investigator_Window";

	/**
	 * The value "ItemEditorPanelSelectItemString" matches the field name without its k.
	 */
	public static final String kItemEditorPanelSelectItemString = "ItemEditorPanelSelectItemString";
	
	/**
	 * Keys prefixed ITT run from here to the dump-file block. Actions usually pair a name with a
	 * mnemonic, and some add an "ActionKey" value: query transactions has
	 * kITTQueryTransactionsActionName, kITTQueryTransactionsActionKey and
	 * kITTQueryTransactionsActionMnemonic, three distinct entries.
	 */
	public static final String kITTHistoricalEventsMenuName = "ITTHistoricalEventsMenuName";
	public static final String kITTHistoricalEventsActionMnemonic = "ITTHistoricalEventsActionMnemonic";
	public static final String kITTQueryTransactionsActionName = "ITTQueryTransactionsActionName";
	public static final String kITTQueryTransactionsActionKey = "ITTQueryTransactionsActionKey";
	public static final String kITTQueryTransactionsActionMnemonic = "ITTQueryTransactionsActionMnemonic";
	public static final String kITTViewLiveErrorsActionName = "ITTViewLiveErrorsActionName";
    /**
     * The time-units change action sits between the live-errors name and key but has no key or
     * mnemonic companion.
     */
    public static final String kITTTimeUnitsChangeActionName = "ITTTimeUnitsChangeActionName";
	public static final String kITTViewLiveErrorsActionKey = "ITTViewLiveErrorsActionKey";
	public static final String kITTViewLiveErrorsActionMnemonic = "ITTViewLiveErrorsActionMnemonic";
	
	/**
	 * New session has two name forms, plain and with filter values, sharing one key and one
	 * mnemonic. Open session has the usual name, key and mnemonic set.
	 */
	public static final String kITTNewSessionActionName = "ITTNewSessionActionName";
	public static final String kITTNewSessionWithFilterValuesActionName = "ITTNewSessionWithFilterValuesActionName";
	public static final String kITTNewSessionActionKey = "ITTNewSessionActionKey";
	public static final String kITTNewSessionActionMnemonic = "ITTNewSessionActionMnemonic";
	public static final String kITTOpenSessionActionName = "ITTOpenSessionActionName";
	public static final String kITTOpenSessionActionKey = "ITTOpenSessionActionKey";
	public static final String kITTOpenSessionActionMnemonic = "ITTOpenSessionActionMnemonic";
	
	/**
	 * kITTWindowNameKey holds "ITTWindowName" and drops the "Key" that the two window names above
	 * keep in their values.
	 */
	public static final String kITTHistoricalQueryWindowNameKey = "ITTHistoricalQueryWindowNameKey";
	public static final String kITTLiveErrorViewerWindowNameKey = "ITTLiveErrorViewerWindowNameKey";
	public static final String kITTWindowNameKey = "ITTWindowName";
	public static final String kITTStopButtonLabelKey = "ITTStopButtonLabel";
	/**
	 * kITTResetButtonLabelKey holds "ITTContinueButtonLabel", so a lookup through this field reads
	 * the entry named for Continue. Renaming either the field or the entry must keep the two in
	 * step.
	 */
	public static final String kITTResetButtonLabelKey = "ITTContinueButtonLabel";
	
	/**
	 * Header keys cover agent, transaction count and timestamp, plus a timestamp date-format key.
	 * Duration has separate label and value keys, so the label text and the value text can be
	 * localized independently.
	 */
	public static final String kITTHeaderAgentKey = "ITTHeaderAgent";
	public static final String kITTHeaderTransactionCountKey = "ITTHeaderTransactionCount";
	public static final String kITTHeaderTimestampKey = "ITTHeaderTimestamp";
	public static final String kITTHeaderTimestampDateFormat = "ITTHeaderTimestampDateFormat";
	public static final String kITTHeaderDurationLabelKey = "ITTHeaderDurationLabel";
	public static final String kITTHeaderDurationValueKey = "ITTHeaderDurationValue";
	public static final String kITTZoomLabelKey = "ITTZoomLabel";
	
	/**
	 * Session status keys cover time remaining, expired and stopped. Loading status has plain,
	 * with-limit and initial forms, which are three different entries.
	 */
	public static final String kITTSessionTimeRemainingKey = "ITTSessionTimeRemaining";
	public static final String kITTSessionExpiredKey = "ITTSessionExpired";
	public static final String kITTSessionStoppedKey = "ITTSessionStopped";
	public static final String kITTLoadingStatusBarTextKey = "ITTLoadingStatusBarText";
	public static final String kITTLoadingStatusBarTextWithLimitKey = "ITTLoadingStatusBarTextWithLimit";
	public static final String kITTInitialLoadingStatusBarTextKey = "ITTInitialLoadingStatusBarText";
	/**
	 * The milliseconds suffix and the table-cell date format are standalone keys used beside the
	 * status texts above.
	 */
	public static final String kITTMillisecondsSuffix = "ITTMillisecondsSuffix";
	public static final String kITTTableCellDateFormat = "ITTTableCellDateFormat";
	
	/**
	 * The dismiss dialog has a title and a warning key; the show-agents window title is a separate
	 * entry.
	 */
	public static final String kITTWindowDismissDialogTitle = "ITTWindowDismissDialogTitle";
	public static final String kITTWindowDismissWarning = "ITTWindowDismissWarning";
	public static final String kITTShowAgentsWindowTitle = "ITTShowAgentsWindowTitle";
	
	/**
	 * The two limit texts, 24 hours and all time, are alternative range captions placed beside the
	 * query and go-button keys.
	 */
	public static final String kITTTransactionTraceQueryKey = "ITTTransactionTraceQueryKey";
	public static final String kITTGoButton = "ITTGoButton";
	public static final String kITTLimitTo24HoursText = "ITTLimitTo24HoursText";
	public static final String kITTLimitToAllTimeText = "ITTLimitToAllTimeText";
	
	/**
	 * Query label and validation message, then a date-format key with its own date-time validation
	 * message, then the trace menu title and mnemonic.
	 */
	public static final String kITTQueryLabel = "ITTQueryLabel";
	public static final String kITTQueryValidationMessage = "ITTQueryValidationMessage";
	public static final String kITTHistoricalQueryDateFormat = "ITTHistoricalQueryDateFormat";
	public static final String kITTDateTimeValidationMessage = "ITTDateTimeValidationMessage";
	public static final String kITTTraceMenuTitle = "ITTTraceMenuTitle";
	public static final String kITTTraceMenuMnemonic = "ITTTraceMenuMnemonic";
	
	/**
	 * Stop, reset, export and save-as each pair a name value with the same text plus "Mnemonic",
	 * e.g. "ITTExportAction" and "ITTExportActionMnemonic". Unlike the underscored keys earlier,
	 * no separator is inserted before the suffix.
	 */
	public static final String kITTStopSessionAction = "ITTStopSessionAction";
	public static final String kITTStopSessionActionMnemonic = "ITTStopSessionActionMnemonic";
	public static final String kITTResetSessionAction = "ITTResetSessionAction";
	public static final String kITTResetSessionActionMnemonic = "ITTResetSessionActionMnemonic";
	public static final String kITTExportAction = "ITTExportAction";
	public static final String kITTExportActionMnemonic = "ITTExportActionMnemonic";
	public static final String kITTSaveAsAction = "ITTSaveAsAction";
	public static final String kITTSaveAsActionMnemonic = "ITTSaveAsActionMnemonic";

    /**
     * Correlated events has a full name, mnemonic and accelerator set. Similar events, just below,
     * has only a name.
     */
    public static final String kITTCorrelatedEventsAction = "ITTCorrelatedEventsAction";
	public static final String kITTCorrelatedEventsActionMnemonic = "ITTCorrelatedEventsActionMnemonic";
	public static final String kITTCorrelatedEventsActionAccelerator = "ITTCorrelatedEventsActionAccelerator";

    public static final String kITTSimilarEventsAction = "ITTSimilarEventsAction";
    
	/**
	 * Show agents has a name and a mnemonic. kITTTransactionFilterAction holds
	 * "ITTTransactionFilter", without "Action" in the value.
	 */
	public static final String kITTShowAgentsAction = "ITTShowAgentsAction";
	public static final String kITTShowAgentsActionMnemonic = "ITTShowAgentsActionMnemonic";
	
	public static final String kITTTransactionFilterAction = "ITTTransactionFilter";
	
	/**
	 * Detail keys cover a help message, the main panel title and three sub-panel titles
	 * (component, time, properties), then one text key per shown attribute: name, type, resource,
	 * duration, percentage and timestamp.
	 */
	public static final String kITTDetailHelpMsg = "ITTDetailHelpMsg";
	public static final String kITTDetailPanelTitle = "ITTDetailPanelTitle";
	public static final String kITTDetailComponentPanelTitle = "ITTDetailComponentPanelTitle";
	public static final String kITTDetailTimePanelTitle = "ITTDetailTimePanelTitle";
	public static final String kITTDetailPropertiesPanelTitle = "ITTDetailPropertiesPanelTitle";
	public static final String kITTDetailNameText = "ITTDetailNameText";
	public static final String kITTDetailTypeText = "ITTDetailTypeText";
	public static final String kITTDetailResourceText = "ITTDetailResourceText";
	public static final String kITTDetailDurationText = "ITTDetailDurationText";
	public static final String kITTDetailPercentageText = "ITTDetailPercentageText";
	public static final String kITTDetailTimeStampText = "ITTDetailTimeStampText";
    /**
     * The component and agent-container tooltip keys follow the same CamelCase pattern as the
     * detail keys above.
     */
    public static final String kITTComponentToolTipText = "ITTComponentToolTipText";
	public static final String kITTAgentContainerToolTipText = "ITTAgentContainerToolTipText";
	
	/**
	 * Session dialog keys begin with the name and threshold period. Eight parameter-type keys
	 * follow: user ID, URL, URL query, session ID, request header, request parameter, request
	 * attribute and session attribute.
	 */
	public static final String kITTSessionDialogNameKey = "ITTSessionDialogName";
	public static final String kITTSessionDialogThresholdPeriodKey = "ITTSessionDialogThresholdPeriod";
	public static final String kITTSessionDialogUserIDParameterType = "ITTSessionDialogUserIDParameterType";	
	public static final String kITTSessionDialogURLParameterType = "ITTSessionDialogURLParameterType";
	public static final String kITTSessionDialogURLQueryParameterType = "ITTSessionDialogURLQueryParameterType";
	public static final String kITTSessionDialogSessionIDParameterType = "ITTSessionDialogSessionIDParameterType";
	public static final String kITTSessionDialogRequestHeaderParameterType = "ITTSessionDialogRequestHeaderParameterType";
	public static final String kITTSessionDialogRequestParameterParameterType = "ITTSessionDialogRequestParameterParameterType";
	public static final String kITTSessionDialogRequestAttributeParameterType = "ITTSessionDialogRequestAttributeParameterType";
	public static final String kITTSessionDialogSessionAttributeParameterType = "ITTSessionDialogSessionAttributeParameterType";
	/**
	 * kITTSessionDialogDurationKey holds "ITTSessionDialogThresholdDuration", which includes
	 * "Threshold" although the field name does not.
	 */
	public static final String kITTSessionDialogSecondsKey = "ITTSessionDialogSeconds";
	public static final String kITTSessionDialogDurationKey = "ITTSessionDialogThresholdDuration";
	public static final String kITTSessionDialogErrorMatch = "ITTSessionDialogErrorMatch";
	/**
	 * Two trace keys drop "Session" from both field and value, while the two radio keys keep it.
	 * Lookups must use each value exactly.
	 */
	public static final String kITTDialogTraceAgentsKey = "ITTDialogTraceAgents";
	public static final String kITTDialogTraceTraceTypeKey = "ITTDialogTraceTraceType";
	public static final String kITTSessionDialogTraceAgentsRadioKey = "ITTSessionDialogTraceAgentsRadio";
	public static final String kITTSessionDialogTraceAllAgentsRadioKey = "ITTSessionDialogTraceAllAgentsRadio";

	/**
	 * Validation messages for an invalid value, parameter comparison, name, value and duration,
	 * plus a parameter-filter message and a no-selection message.
	 */
	public static final String kITTSessionDialogInvalidValueMsg = "ITTSessionDialogInvalidValueMsg";
	public static final String kITTSessionDialogInvalidParameterComparisonMsg = "ITTSessionDialogInvalidParameterComparisonMsg";
	public static final String kITTSessionDialogInvalidParameterNameMsg = "ITTSessionDialogInvalidParameterNameMsg";
    public static final String kITTSessionDialogParameterFilterMsg = "ITTSessionDialogParameterFilterMsg";
	public static final String kITTSessionDialogInvalidParameterValueMsg = "ITTSessionDialogInvalidParameterValueMsg";
	public static final String kITTSessionDialogInvalidDurationMsg = "ITTSessionDialogInvalidDurationMsg";
	public static final String kITTSessionDialogNoSelectionMsg = "ITTSessionDialogNoSelectionMsg";
	/**
	 * The very-small threshold warning has its own title, seconds and milliseconds unit keys, and
	 * a don't-warn-again key. The errors-matching key ends its value in "Key".
	 */
	public static final String kITTSessionDialogThresholdVerySmall = "ITTSessionDialogThresholdVerySmall";
    public static final String kITTSessionDialogThresholdVerySmallTitle = "ITTSessionDialogThresholdVerySmallTitle";
    public static final String kITTSessionDialogThresholdUnitsSeconds = "ITTSessionDialogThresholdUnitsSeconds";
    public static final String kITTSessionDialogThresholdUnitsMilliseconds = "ITTSessionDialogThresholdUnitsMilliseconds";
    public static final String kITTSessionDialogThresholdDontWarnAgain = "ITTSessionDialogThresholdDontWarnAgain";
    public static final String kITTSessionDialogErrorsMatchingKey = "ITTSessionDialogErrorsMatchingKey";
	
	// table column names
	public static final String kITTTraceTypeColumnName = "ITTTraceTypeColumnName";
	public static final String kITTDomainColumnName = "ITTDomainColumnName";
	public static final String kITTHostColumnName = "ITTHostColumnName";
	public static final String kITTProcessColumnName = "ITTProcessColumnName";
	public static final String kITTAgentColumnName = "ITTAgentColumnName";
	public static final String kITTTimestampColumnName = "ITTTimestampColumnName";
	public static final String kITTDescriptionColumnName = "ITTDescriptionColumnName";
	public static final String kITTColorColumnName = "ITTColorColumnName";
	public static final String kITTApplicationColumnName = "ITTApplicationColumnName";
	public static final String kITTIsolatedToColumnName = "ITTIsolatedToColumnName";
    /**
     * The duration column tooltip and the transaction query error sit inside the column-name run
     * but are not column names.
     */
    public static final String kITTDurationColumnTooltip = "ITTDurationColumnTooltip";
    public static final String kITTTransactionQueryError = "ITTTransactionQueryError";
    public static final String kITTTotalDurationColumnName = "ITTTotalDurationColumnName";
    public static final String kITTUserIDColumnName = "ITTUserIDColumnName";
	
	public static final String kITTErrorMessageColumnName = "ITTErrorMessageColumnName";
    public static final String kITTWhatsInterestingMessageColumnName = "ITTWhatsInterestingMessageColumnName";
	
	/**
	 * The field kITTResoureSummaryColumnName lacks a "c", but its value spells
	 * "ITTResourceSummaryColumnName". Code must use the field spelling and resource files the
	 * value spelling. kITTPercentageSummaryColumnName holds
	 * "ITTPercentageDurationSummaryColumnName".
	 */
	public static final String kITTResoureSummaryColumnName = "ITTResourceSummaryColumnName";
	public static final String kITTPercentageSummaryColumnName = "ITTPercentageDurationSummaryColumnName";
	public static final String kITTCumDurationSummaryColumnName = "ITTCumDurationSummaryColumnName";
	public static final String kITTMinDurationSummaryColumnName = "ITTMinDurationSummaryColumnName";
	public static final String kITTAvgDurationSummaryColumnName = "ITTAvgDurationSummaryColumnName";
	public static final String kITTMaxDurationSummaryColumnName = "ITTMaxDurationSummaryColumnName";
	public static final String kITTCountSummaryColumnName = "ITTCountSummaryColumnName";

    // save as and export
    public static final String kITTSaveAsErrorMessage = "ITTSaveAsErrorMessage";
    /**
     * Save-as and export each have an error message plus a confirm title and message. Export adds
     * a default file-name key and a separate format-file error key.
     */
    public static final String kITTSaveAsConfirmTitle = "ITTSaveAsConfirmTitle";
    public static final String kITTSaveAsConfirmMessage = "ITTSaveAsConfirmMessage";
    public static final String kITTExportDefaultFileName = "ITTExportDefaultFileName";
    public static final String kITTExportErrorMessage = "ITTExportErrorMessage";
    public static final String kITTExportFormatFileErrorMessage =
        "ITTExportFormatFileErrorMessage";
    public static final String kITTExportConfirmTitle = "ITTExportConfirmTitle";
    public static final String kITTExportConfirmMessage = "ITTExportConfirmMessage";

    // open file
    public static final String kITTFileDoesNotExistErrorMessage =
        "ITTFileDoesNotExistErrorMessage";
    /**
     * The open error has a message and a title. The dump-file keys that follow cover file-level
     * text (title, collector, timestamp, root component type and name, duration, unknown user,
     * user ID), then component-level text starting at kITTDumpFileComponentLevelTraceInfo.
     */
    public static final String kITTOpenErrorMessage = "ITTOpenErrorMessage";
    public static final String kITTOpenErrorTitle = "ITTOpenErrorTitle";
	public static final String kITTDumpFileTitle = "ITTDumpFileTitle";
    public static final String kITTDumpFileCollectedBy = "ITTDumpFileCollectedBy";
    public static final String kITTDumpFileTimestamp = "ITTDumpFileTimestamp";
    public static final String kITTDumpFileRootLevelComponentType = "ITTDumpFileRootLevelComponentType";
    public static final String kITTDumpFileRootLevelComponentName = "ITTDumpFileRootLevelComponentName";
    public static final String kITTDumpFileDuration = "ITTDumpFileDuration";
    public static final String kITTDumpFileUnknownUser = "ITTDumpFileUnknownUser";
    public static final String kITTDumpFileUserID = "ITTDumpFileUserID";
	public static final String kITTDumpFileComponentLevelTraceInfo = "ITTDumpFileComponentLevelTraceInfo";
    public static final String kITTDumpFileComponentType = "ITTDumpFileComponentType";
    public static final String kITTDumpFileComponentName = "ITTDumpFileComponentName";
    public static final String kITTDumpFileResource = "ITTDumpFileResource";
    public static final String kITTDumpFileRelativeTimestamp = "ITTDumpFileRelativeTimestamp";
    public static final String kITTDumpFilePercentage = "ITTDumpFilePercentage";
    public static final String kITTDumpFileParameter = "ITTDumpFileParameter";
    public static final String kITTDumpFileCalledComponents = "ITTDumpFileCalledComponents";

	/**
	 * Menu keys pair a name with a value ending "_Mnemonic". The four zoom submenu keys (in, out,
	 * to data, all the way out) repeat that pattern.
	 */
	public static final String kElementsMenuName = "Elements_Menu_Name";
	public static final String kElementsMenuNameMnemonic = "Elements_Menu_Name_Mnemonic";
    public static final String kDashboardMenuName = "Dashboard_Menu_Name";
    public static final String kDashboardMenuNameMnemonic = "Dashboard_Menu_Name_Mnemonic";
    public static final String kFileMenuName = "File_Menu_Name";
    public static final String kFileMenuNameMnemonic = "File_Menu_Name_Mnemonic";
    public static final String kEditMenuName = "Edit_Menu_Name";
    public static final String kEditMenuNameMnemonic = "Edit_Menu_Name_Mnemonic";
    public static final String kViewerMenuName = "Viewer_Menu_Name";
    public static final String kViewerMenuNameMnemonic = "Viewer_Menu_Name_Mnemonic";
    public static final String kZoomInSubmenuName = "Zoom_In_Submenu_Name";
    public static final String kZoomInSubmenuNameMnemonic = "Zoom_In_Submenu_Name_Mnemonic";
    public static final String kZoomOutSubmenuName = "Zoom_Out_Submenu_Name";
    public static final String kZoomOutSubmenuNameMnemonic = "Zoom_Out_Submenu_Name_Mnemonic";
    public static final String kZoomToDataSubmenuName = "Zoom_To_Data_Submenu_Name";
    public static final String kZoomToDataSubmenuNameMnemonic = "Zoom_To_Data_Submenu_Name_Mnemonic";
    public static final String kZoomAllTheWayOutSubmenuName = "Zoom_All_The_Way_Out_Submenu_Name";
    public static final String kZoomAllTheWayOutSubmenuNameMnemonic = "Zoom_All_The_Way_Out_Submenu_Name_Mnemonic";
	/**
	 * The favorites move, add, delete and edit mnemonic fields and values are spelled "Mneumonic",
	 * unlike every other mnemonic key here. Field references and resource entries must both keep
	 * that spelling.
	 */
	public static final String kFavoritesMenuName = "Favorites_Menu_Name";
	public static final String kFavoritesMenuNameMnemonic = "Favorites_Menu_Name_Mnemonic";
	public static final String kFavoritesOrganizeSubmenuName = "Favorites_Organize_Submenu_Name";
	public static final String kFavoritesOrganizeSubmenuNameMnemonic = "Favorites_Organize_Submenu_Name_Mnemonic";
	public static final String kFavoritesDialogTitle = "Favorites_Dialog_Title";
	public static final String kFavoritesAddSubmenuName = "Favorites_Add_Submenu_Name";
	public static final String kFavoritesAddSubmenuNameMnemonic = "Favorites_Add_Submenu_Name_Mnemonic";
	public static final String kFavoritesMoveUpActionName = "Favorites_Move_Up_Action_Name";
	public static final String kFavoritesMoveUpActionMneumonic = "Favorites_Move_Up_Action_Mneumonic";
	public static final String kFavoritesMoveDownActionName = "Favorites_Move_Down_Action_Name";
	public static final String kFavoritesMoveDownActionMneumonic = "Favorites_Move_Down_Action_Mneumonic";
	public static final String kFavoritesAddActionName = "Favorites_Add_Action_Name";
	public static final String kFavoritesAddActionMneumonic = "Favorites_Add_Action_Mneumonic";
	public static final String kFavoritesDeleteActionName = "Favorites_Delete_Action_Name";
	public static final String kFavoritesDeleteActionMneumonic = "Favorites_Delete_Action_Mneumonic";
	public static final String kFavoritesEditActionName = "Favorites_Edit_Action_Name";
	public static final String kFavoritesEditActionMneumonic = "Favorites_Edit_Action_Mneumonic";
	public static final String kFavoritesModuleNotFound = "Favorites_Module_Not_Found";
	/**
	 * Dashboard picker keys: add and edit dialog titles, chooser label and a no-dashboard error.
	 * The picker's validation prefix sits with the other validation prefixes further down.
	 */
	public static final String kDashboardPickerAddDialogTitle = "Dashboard_Picker_Add_Dialog_Title";
	public static final String kDashboardPickerEditDialogTitle = "Dashboard_Picker_Edit_Dialog_Title";
	public static final String kDashboardPickerChooserLabel = "Dashboard_Picker_Chooser_Label";
    public static final String kDashboardPickerNoDashError = "Dashboard_Picker_No_Dash_Error";
    
    /**
     * Each properties submenu has a name key and a "_Mnemonic" key. Text properties nest color,
     * size, style, align and font submenus, each with its own pair.
     */
    public static final String kPropertiesMenuName = "Properties_Menu_Name";
    public static final String kPropertiesMenuNameMnemonic = "Properties_Menu_Name_Mnemonic";
    public static final String kFillColorSubmenuName = "Fill_Color_Submenu_Name";
    public static final String kFillColorSubmenuNameMnemonic = "Fill_Color_Submenu_Name_Mnemonic";
    public static final String kPenColorSubmenuName = "Pen_Color_Submenu_Name";
    public static final String kPenColorSubmenuNameMnemonic = "Pen_Color_Submenu_Name_Mnemonic";
    public static final String kTextPropertiesSubMenuName = "Text_Properties_Submenu_Name";
    public static final String kTextPropertiesSubMenuNameMnemonic = "Text_Properties_Submenu_Name_Mnemonic";
    public static final String kTextColorSubmenuName = "Text_Color_Submenu_Name";
    public static final String kTextColorSubmenuNameMnemonic = "Text_Color_Submenu_Name_Mnemonic";
    public static final String kTextSizeSubmenuName = "Text_Size_Submenu_Name";
    public static final String kTextSizeSubmenuNameMnemonic = "Text_Size_Submenu_Name_Mnemonic";
    public static final String kTextStyleSubmenuName = "Text_Style_Submenu_Name";
    public static final String kTextStyleSubmenuNameMnemonic = "Text_Style_Submenu_Name_Mnemonic";
    public static final String kTextAlignSubmenuName = "Text_Align_Submenu_Name";
    public static final String kTextAlignSubmenuNameMnemonic = "Text_Align_Submenu_Name_Mnemonic";
    public static final String kTextFontSubmenuName = "Text_Font_Submenu_Name";
    public static final String kTextFontSubmenuNameMnemonic = "Text_Font_Submenu_Name_Mnemonic";
    public static final String kArrowsSubmenuName = "Arrows_Submenu_Name";
    public static final String kArrowsSubmenuNameMnemonic = "Arrows_Submenu_Name_Mnemonic";
    /**
     * The value "View_as_Submenu_Name" uses a lower-case "as", unlike the title-cased words around
     * it, and the resource entry must match it.
     */
    public static final String kViewAsSubmenuName = "View_as_Submenu_Name";
    public static final String kViewAsSubmenuNameMnemonic = "View_as_Submenu_Name_Mnemonic";
    public static final String kObjectLinksSubmenuName = "Object_Links_Submenu_Name";
    public static final String kObjectLinksSubmenuNameMnemonic = "Object_Links_Submenu_Name_Mnemonic";
    
    
    /**
     * Console menu keys. kFeedbackActionCommandAccelerator holds "Feedback_Action_Command" with no
     * "_Accelerator" suffix, while the mnemonic field adds "_Mnemonic" to that same stem.
     */
    public static final String kConsoleMenuName = "Console_Menu_Name";
	public static final String kConsoleMenuNameMnemonic = "Console_Menu_Name_Mnemonic";
    public static final String kLogoutCommand = "Logout_Command";
    public static final String kLogoutCommandMnemonic = "Logout_Command_Mnemonic";
    public static final String kFeedbackActionCommandAccelerator = "Feedback_Action_Command";
    public static final String kFeedbackActionCommandMnemonic = "Feedback_Action_Command_Mnemonic";
    public static final String kExitConsoleCommand = "Exit_Console_Command";
    public static final String kExitConsoleCommandMnemonic = "Exit_Console_Command_Mnemonic";
	/**
	 * Close-window and new alert-messages window commands each use the full name, mnemonic and
	 * accelerator triple.
	 */
	public static final String kCloseWindowCommand = "Close_Window_Command";
	public static final String kCloseWindowCommandMnemonic = "Close_Window_Command_Mnemonic";
	public static final String kCloseWindowCommandAccelerator = "Close_Window_Command_Accelerator";
	
	public static final String kNewAlertMessagesWindow = "New_Alert_Messages_Window";
	public static final String kNewAlertMessagesWindowMnemonic = "New_Alert_Messages_Window_Mnemonic";
	public static final String kNewAlertMessagesWindowAccelerator = "New_Alert_Messages_Window_Accelerator";


    /**
     * The report editor command has a name and a mnemonic; generate report adds an accelerator.
     */
    public static final String kOpenReportEditorCommand = "Open_Report_Editor_Command";
    public static final String kOpenReportEditorCommandMnemonic = "Open_Report_Editor_Command_Mnemonic";
    public static final String kGenerateReportCommand = "Generate_Report_Command";
    public static final String kGenerateReportCommandMnemonic = "Generate_Report_Command_Mnemonic";
    public static final String kGenerateReportCommandAccelerator = "Generate_Report_Command_Accelerator";

	/**
	 * kShutDownServerStateCommand holds "Shut_Down_Server_Command", without the "State" in the
	 * field name, and its mnemonic field also omits it.
	 */
	public static final String kServerMenuName = "Server_Menu_Name";
	public static final String kServerMenuNameMnemonic = "Server_Menu_Name_Mnemonic";
	public static final String kShutDownServerStateCommand = "Shut_Down_Server_Command";
	public static final String kShutDownServerCommandMnemonic = "Shut_Down_Server_Command_Mnemonic";
	
	/**
	 * The debug menu has only a name key, with no mnemonic.
	 */
	public static final String kDebugMenuName = "Debug_Menu_Name";
	
	/**
	 * Help menu name and mnemonic, then the get-help and about-box triples and the help window
	 * title.
	 */
	public static final String kHelpMenuName = "Help_Menu_Name";
	public static final String kHelpMenuNameMnemonic = "Help_Menu_Name_Mnemonic";
    public static final String kGetHelpCommand = "Get_Help_Command";
    public static final String kGetHelpCommandMnemonic = "Get_Help_Command_Mnemonic";
    public static final String kGetHelpCommandAccelerator = "Get_Help_Command_Accelerator";
	public static final String kShowAboutBoxCommand = "Show_About_Box_Command";
	public static final String kShowAboutBoxCommandMnemonic = "Show_About_Box_Command_Mnemonic";
	public static final String kShowAboutBoxCommandAccelerator = "Show_About_Box_Command_Accelerator";
    public static final String kHelpSystemWindowTitle = "Help_System_Window_Title";
   
	/**
	 * The new investigator and manager window commands each use the name, mnemonic and accelerator
	 * triple.
	 */
	public static final String kNewInvestigatorWindowActionName = "New_Investigator_Window";
	public static final String kNewInvestigatorWindowActionMnemonic = "New_Investigator_Window_Mnemonic";
	public static final String kNewInvestigatorWindowActionAccelerator = "New_Investigator_Window_Accelerator";
	public static final String kNewManagerWindowActionName = "New_Manager_Window";
	public static final String kNewManagerWindowActionMnemonic = "New_Manager_Window_Mnemonic";
	public static final String kNewManagerWindowActionAccelerator = "New_Manager_Window_Accelerator";

	/**
	 * kConstructEditorBundleName holds "Bundle_Noun", which shares no words with the field name
	 * beyond "Bundle".
	 */
	public static final String kConstructEditorConstructName = "Construct_Name";
	public static final String kConstructEditorActiveState = "Active_State";
	public static final String kConstructEditorBundleName = "Bundle_Noun";
    
    /**
     * Publish keys cover a command, a window name, a publish action with mnemonic and a name
     * label. kPublishMibValidationErrorKey holds text ending "_Prefix", like the other validation
     * prefixes.
     */
    public static final String kPublishMibCommandString = "Publish_Mib_Command";
    public static final String kPublishMibCommandMnemonic = "Publish_Mib_Command_Mnemonic";
    public static final String kPublishMibWindowNameKey = "Publish_Mib_Window_Name";
    public static final String kPublishActionNameKey = "Publish";
    public static final String kPublishActionNameMnemonic = "Publish_Mnemonic";
    public static final String kMibNameKey = "Mib_Name";
    public static final String kPublishMibValidationErrorKey = "Publish_Mib_Validation_Error_Prefix";
    
    /**
     * The value "Action_Test_Now_Command" omits the "Alert" in the field name.
     */
    public static final String kAlertActionTestNowCommand = "Action_Test_Now_Command";
        
    public static final String kUnknownActionMessage = "Unknown_Action_Message";
    public static final String kUnknownActionSaveError = "Unknown_Action_Save_Error";
    
    /**
     * Editor field keys for the mail action (from, to, SMTP host, short-text option), for the
     * shell command action and for the console notification action.
     */
    public static final String kSendSMTPMailCommandEditorFrom = "SendSMTPMail_Command_From";
    public static final String kSendSMTPMailCommandEditorTo = "SendSMTPMail_Command_To";
    public static final String kSendSMTPMailCommandEditorSMTPHost = "SendSMTPMail_Command_SMTPHost";
    public static final String kSendSMTPMailCommandEditorUseShortText = "SendSMTPMail_Command_UseShortText";
    public static final String kShellCommandEditorWhichCommand = "Shell_Command_Which_Command";
    public static final String kShellCommandShouldPassMessageText = "Shell_Command_Should_Pass_Message_Text";
    public static final String kConsoleNotificationEditorNotifyAll = "Console_Notification_Notify_All";
    
    /**
     * Agent reporting keys: an enabled flag label and a minimum period label.
     */
    public static final String kAgentReportingEnabledName = "Agent_Reporting_Enabled";
    public static final String kAgentReportingMinimumPeriodName = "Agent_Reporting_Minimum_Period";
    
    /**
     * Report template keys cover title, duration, optional title, logo, introduction, and graph
     * title, description and Y axis, plus an add-graph key and a generate action.
     */
    public static final String kReportTemplateTitle = "Report_Template_Title";
    public static final String kReportTemplateDuration = "Report_Template_Duration";
    public static final String kReportTemplateOptionalTitle = "Report_Template_Optional_Title";
    public static final String kReportTemplateLogoTitle = "Report_Template_Logo_Title";
    public static final String kReportTemplateIntroductionTitle = "Report_Template_Introduction_Title";
    public static final String kReportTemplateGraphTitle = "Report_Template_Graph_Title";
    public static final String kReportTemplateGraphDescriptionTitle = "Report_Template_Graph_Description_Title";
    public static final String kReportTemplateYAxisTitle = "Report_Template_Y_Axis_Title";
    public static final String kReportTemplateAddGraphTitle = "Report_Template_Add_Graph_Title";
    public static final String kGenerateReportFromReportTemplateActionName = "Generate_Report_From_Report_Template_Action_Name";
       
    /**
     * kFullyQualifiedMetricName holds "MetricFullName". The editor panel messages cover gathering,
     * no collections and not connected.
     */
    public static final String kMetricDomainName = "MetricDomainName";
    public static final String kFullyQualifiedMetricName = "MetricFullName";
    public static final String kShowMatchingPersistentCollections = "ShowMatchingPersistentCollections";
    public static final String kMetricEditorPanelGatheringCollectionsMessage = "MetricEditorPanelGatheringCollectionsMessage";
    public static final String kMetricEditorPanelNoCollectionsForMetricMessage = "MetricEditorPanelNoCollectionsForMetricMessage";
    public static final String kMetricEditorPanelNotConnectedToAgentMessage = "MetricEditorPanelNotConnectedToAgentMessage";
    
    /**
     * Collection generator column keys are wrapped onto two lines, but each is still one literal
     * value equal to the field name without its k.
     */
    public static final String kCollectionGeneratorTableNameColumnName = 
    												"CollectionGeneratorTableNameColumnName";
    public static final String kCollectionGeneratorTableDomainNameColumnName = 
												"CollectionGeneratorTableDomainNameColumnName";
    public static final String kCollectionGeneratorTableActiveColumnName = 
												"CollectionGeneratorTableActiveColumnName";
    public static final String kCollectionGeneratorTablePeriodColumnName = 
												"CollectionGeneratorTablePeriodColumnName";
    public static final String kCollectionGeneratorTableTargetColumnName = 
												"CollectionGeneratorTableTargetColumnName";
    public static final String kCollectionGeneratorTableManagementModuleColumnName = 
												"CollectionGeneratorTableManagementModuleColumnName";

	/**
	 * Figure link types (custom dashboard, web URL), then the lens-clear label, the snap-to-grid
	 * keys, and three grid-size errors, one general and one each for width and height.
	 */
	public static final String kFigureLinkTypeCustomDashboardName = "FigureLinkTypeCustomDashboardName";
	public static final String kFigureLinkTypeWebUrlName = "FigureLinkTypeWebUrlName";
    public static final String kClearPreviousLensSettingsLabel = "ClearPreviousLensSettingsLabel";
    public static final String kSnapToGridPanelLabel = "SnapToGridPanelLabel";
    public static final String kGridSizeTextBoxLabel = "GridSizeTextBoxLabel";
    public static final String kEnableGridCheckBoxLabel = "EnableGridCheckBoxLabel";
    public static final String kSnapToGridSizeErrorMessage = "SnapToGridSizeErrorMessage";
    public static final String kSnapToGridSizeDBWidthErrorMessage = "SnapToGridSizeDBWidthErrorMessage";
    public static final String kSnapToGridSizeDBHeightErrorMessage = "SnapToGridSizeDBHeightErrorMessage";

    
//  Object Links Dialog
  public static final String kObjectLinksDialogTitle = "Object_Links_Dialog_Title";
  /**
   * Object links dialog keys: list label, set-default and clear-default buttons, and name and type
   * table columns.
   */
  public static final String kObjectLinksListLabelName = "Object_Links_List_Label_Name";
  public static final String kObjectLinksSetAsDefaultButtonName = "Object_Links_Set_As_Default_Button_Name";
  public static final String kObjectLinksClearDefaultButtonName = "Object_Links_Clear_Default_Button_Name";
  public static final String kObjectLinksTableNameColumnName = "Object_Links_Table_Name_Column_Name";
  public static final String kObjectLinksTableTypeColumnName = "Object_Links_Table_Type_Column_Name";

  /**
   * Add and edit dialogs have separate title and error keys.
   * kEditObjectLinkSelectAgentLensDialogKey is the only key in this group with a CamelCase value,
   * while every other value here is underscored.
   */
  public static final String kAddObjectLinkDialogTitle = "Add_Object_Link_Dialog_Title";
  public static final String kEditObjectLinkDialogTitle = "Edit_Object_Link_Dialog_Title";
  public static final String kAddObjectLinkDialogErrorKey = "Add_Object_Link_Dialog_Error_Key";
  public static final String kEditObjectLinkDialogErrorKey = "Edit_Object_Link_Dialog_Error_Key";
  public static final String kEditObjectLinkWebLinkURLLabelKey = "Edit_Object_Link_Web_Link_URL_Label_Key";
  public static final String kEditObjectLinkWebLinkNameLabelKey = "Edit_Object_Link_Web_Link_Name_Label_Key";
  public static final String kEditObjectLinkDashboardTextboxLabelKey = "Edit_Object_Link_Dashboard_Textbox_Label_Key";
  public static final String kEditObjectLinkAgentLensTextboxLabelKey = "Edit_Object_Link_Agent_Lens_Textbox_Label_Key";
  public static final String kEditObjectLinkSelectAgentLensButtonKey = "Edit_Object_Link_Select_Agent_Lens_Button_Key";
  public static final String kEditObjectLinkWebLinkLabelKey = "Edit_Object_Link_Web_Link_Label_Key";
  public static final String kEditObjectLinkDashboardLinkLabelKey = "Edit_Object_Link_Dashboard_Link_Label_Key";
  public static final String kEditObjectLinkDashboardSelectionErrorKey = "Edit_Object_Link_Dashboard_Selection_Error_Key";
  public static final String kEditObjectLinkAgentLensErrorKey = "Edit_Object_Link_Agent_Lens_Error_Key";
  public static final String kEditObjectLinkWebLinkNameErrorKey = "Edit_Object_Link_Web_Link_Name_Error_Key";
  public static final String kEditObjectLinkWebLinkUrlErrorKey = "Edit_Object_Link_Web_Link_Url_Error_Key";
  public static final String kEditObjectLinkApplyLensKey = "Edit_Object_Link_Apply_Lens_Key";
  public static final String kEditObjectLinkSelectAgentLensDialogKey = "EditObjectLinkSelectAgentLensDialogKey";
  

	/**
	 * The field kGenerateReportDialogReportFileNameIllgalKey lacks an "e", but its value spells
	 * "Illegal". The four save-as keys (HTML, PDF, RTF, Jasper) are separate entries sharing the
	 * "Save_Report_As" stem.
	 */
	public static final String kReportTemplateChooserSubTitle ="Report_Template_Chooser_Sub_Title" ;
	public static final String kGenerateReportDialogTitle = "Generate_Report_Dialog_Title";
  	public static final String kGenerateReportDialogDurationKey = "Generate_Report_Dialog_Duration_Key";
  	public static final String kGenerateReportDialogReportStartPrefixKey = "Generate_Report_Dialog_Report_Start_Prefix_Key";
  	public static final String kGenerateReportDialogReportEndPrefixKey = "Generate_Report_Dialog_Report_End_Prefix_Key";
  	public static final String kGenerateReportDialogInvalidEndDateKey = "Generate_Report_Dialog_Invalid_End_Date_Key";
  	public static final String kGenerateReportDialogSaveReportAsKey = "Generate_Report_Dialog_Save_Report_As_Key";
  	public static final String kGenerateReportDialogSaveReportAsHTMLKey = "Generate_Report_Dialog_Save_Report_As_HTML_Key";
  	public static final String kGenerateReportDialogSaveReportAsPDFKey = "Generate_Report_Dialog_Save_Report_As_PDF_Key";
  	public static final String kGenerateReportDialogSaveReportAsRTFKey = "Generate_Report_Dialog_Save_Report_As_RTF_Key";
  	public static final String kGenerateReportDialogSaveReportAsJasperKey = "Generate_Report_Dialog_Save_Report_As_Jasper_Key";
  	public static final String kGenerateReportDirectorySuffixKey = "Generate_Report_Directory_Suffix_Key";
  	public static final String kGenerateReportViewerFileNameKey = "Generate_Report_Viewer_File_Name_Key";
  	public static final String kGenerateReportViewerLegendSymbolFileNameKey = "Generate_Report_Viewer_Legend_Symbol_File_Name_Key";
  	public static final String kGenerateReportDialogValidationExceptionPrefixKey = "Generate_Report_Dialog_Validation_Exception_Prefix_Key";
  	public static final String kGenerateReportDialogMissingReportFileNameKey = "Generate_Report_Dialog_Missing_Report_File_Name_Key";
  	public static final String kGenerateReportDialogReportFileNameExistsKey = "Generate_Report_Dialog_Report_File_Name_Exists_Key";
  	public static final String kGenerateReportDialogReportFileNameIllgalKey = "Generate_Report_Dialog_Report_File_Name_Illegal_Key";
  	public static final String kGenerateReportDialogCannotCreateReportFileKey = "Generate_Report_Dialog_Cannot_Create_Report_File_Key";
  	public static final String kGenerateReportDialogReportDirectoryExistsKey = "Generate_Report_Dialog_Report_Directory_Exists_Key";
  	public static final String kGenerateReportDialogReportDirectoryReadErrorKey = "Generate_Report_Dialog_Report_Directory_Read_Error_Key";
  	public static final String kGenerateReportDialogReportFileReadErrorKey = "Generate_Report_Dialog_Report_File_Read_Error_Key";
  	
  	/**
  	 * Report generation has an error dialog title and an unknown-error message, plus a warning
  	 * title and an empty-graphs message.
  	 */
  	public static final String kReportGenerationErrorDialogTitle = "Report_Generation_Error_Dialog_Title";
  	public static final String kReportGenerationUnknownErrorMessageKey = "Report_Generation_Unknown_Error_Message_Key";
  	public static final String kReportGenerationWarningDialogTitle = "Report_Generation_Warning_Dialog_Title";
  	public static final String kReportGenerationEmptyGraphsMessageKey = "Report_Generation_Empty_Graphs_Message_Key";



  	/**
  	 * Construct apply and editor save-changes keys. The save-changes title and prompt form a pair.
  	 */
  	public static final String kApplyConstructChangesActionNameKey = "Apply_Construct_Changes_Action_Name";
  	
  	public static final String kSaveEditorChangesDialogTitle = "Save_Editor_Changes_Dialog_Title";
  	public static final String kSaveEditorChangesDialogPrompt = "Save_Editor_Changes_Dialog_Prompt";

	/**
	 * kGroupAttributesCommandString holds "Group_Attributes", without "Command", unlike the other
	 * command-string keys.
	 */
	public static final String kGroupAttributesCommandString = "Group_Attributes";
	public static final String kActionChooserListTestButton = "Action_Chooser_List_Test_Button";
	
	/**
	 * Login keys cover immediate and single sign-on attempts, prompts for server, port, user name
	 * and password, a logo title and a callback title. The dialog name and button keys follow.
	 */
	public static final String kLoginImmediateAttempt = "Login_Immediate_Attempt";
	public static final String kLoginSingleSignOnAttempt = "Login_Single_Sign_On_Attempt";
    public static final String kLoginServerNamePrompt = "Login_Server_Name_Prompt";
    public static final String kLoginPortNumberPrompt = "Login_Port_Number_Prompt";
    public static final String kLoginUserNamePrompt = "Login_User_Name_Prompt";
    public static final String kLoginPasswordPrompt = "Login_Password_Prompt";
    public static final String kLoginLogoTitle = "Login_Logo_Title";
    public static final String kLoginConfirmationCallbackTitle = "Login_Confirmation_Callback_Title";

    public static final String kLoginDialogName = "Login_Dialog_Window";

    /**
     * The connect, defaults and exit buttons each pair a name with a "_Mnemonic" value.
     */
    public static final String kLoginConnectButtonName = "Login_Connect_Button_Name";
    public static final String kLoginConnectButtonMnemonic = "Login_Connect_Button_Mnemonic";
    public static final String kLoginDefaultsButtonName = "Login_Defaults_Button_Name";
    public static final String kLoginDefaultsButtonMnemonic = "Login_Defaults_Button_Mnemonic";
    public static final String kLoginExitButtonName = "Login_Exit_Button_Name";
    public static final String kLoginExitButtonMnemonic = "Login_Exit_Button_Mnemonic";

	/**
	 * The domains timeout has a dialog title, a continue prompt and an error message.
	 */
	public static final String kLoginDomainsTimeoutContinueDialogTitle = "Login_Domains_Timeout_Continue_Dialog_Title";
	public static final String kLoginDomainsTimeoutContinuePrompt = "Login_Domains_Timeout_Continue_Prompt";
	public static final String kLoginDomainsTimeoutErrorMessage = "Login_Domains_Timeout_Error_Message";
	/**
	 * kLoginPleaseConnectMessage and kLoginInProgressMessage hold values ending "_Status_Message",
	 * a word absent from their field names.
	 */
	public static final String kLoginPleaseConnectMessage = "Login_Please_Connect_Status_Message";
	public static final String kLoginInProgressMessage = "Login_In_Progress_Status_Message";
    public static final String kLoginAuthenticatingMessage = "Login_Authenticating_Message";
    public static final String kLoginAuthenticatedMessage = "Login_Authenticated_Message";
	/**
	 * Missing host, port and user name prompts each have a title key. kLoginNoUsernamePrompt holds
	 * "Login_No_User_Name_Prompt", splitting "User_Name".
	 */
	public static final String kLoginNoHostPrompt = "Login_No_Host_Prompt";
	public static final String kLoginNoPortPrompt = "Login_No_Port_Prompt";
	public static final String kLoginNoHostPromptTitle = "Login_No_Host_Prompt_Title";
	public static final String kLoginNoPortPromptTitle = "Login_No_Port_Prompt_Title";
	public static final String kLoginNoUsernamePrompt = "Login_No_User_Name_Prompt";
	public static final String kLoginNoUsernamePromptTitle = "Login_No_User_Name_Prompt_Title";
	public static final String kLoginNoReadPermissionMessage = "Login_No_Read_Permission_Message";
  
	/**
	 * Login success and logout messages form a pair. The confirm-defaults and confirm-host-port
	 * dialogs each have a title and a prompt.
	 */
	public static final String kLoginSuccessfulMessage = "Login_Successful_Message";
	public static final String kLogoutHappenedMessage = "Logout_Happened_Message";

	public static final String kLoginConfirmDefaultsTitle = "Login_Confirm_Defaults_Title";
	public static final String kLoginConfirmDefaultsPrompt = "Login_Confirm_Defaults_Prompt";
	public static final String kLoginConfirmHostPortTitle = "Login_Confirm_Host_Port_Title";
	public static final String kLoginConfirmHostPortPrompt = "Login_Confirm_Host_Port_Prompt";
    
	/**
	 * Generic login error title and default message, then automated-login and callback-dialog
	 * keys.
	 */
	public static final String kLoginErrorTitle = "Login_Error_Title";
	public static final String kLoginErrorDefaultMessage = "Login_Error_Default_Message";

	public static final String kAutomatedLoginMoreCallbacksThanAutomatedResponses = "Automated_Login_More_Callbacks_Than_Automated_Responses";
	public static final String kAuthenticationCallbackDialogTitle = "Authentication_Callback_Dialog_Title";
    
	/**
	 * A generic remove command key, then the historical process mount command with its mnemonic.
	 */
	public static final String kRemoveThingFromOtherThingCommandString = "Remove_Thing_From_Other_Thing_Command";
	
	public static final String kMountHistoricalProcessCommandString = "Mount_Historical_Process_Command";
	public static final String kMountHistoricalProcessCommandMnemonic = "Mount_Historical_Process_Command_Mnemonic";
	
	/**
	 * Two agent manager action keys whose values match their field names exactly, in CamelCase.
	 */
	public static final String kFormattedAgentManagerUserInterfaceUnmountAgentActionName = "FormattedAgentManagerUserInterfaceUnmountAgentActionName";
	public static final String kFormattedAgentManagerUserInterfacePurgeMetricsActionName = "FormattedAgentManagerUserInterfacePurgeMetricsActionName";	

	/**
	 * Construct dialog keys include a title, a new-button mnemonic with no name key here, a search
	 * label and a matching label.
	 */
	public static final String kFormattedConstructDialogTitle = "FormattedConstructDialogTitle";
	public static final String kConstructDialogNewButtonMnemonic = "ConstructDialogNewButtonMnemonic";
	public static final String kConstructDialogSearchLabel = "ConstructDialogSearchLabel";
	public static final String kFormattedConstructDialogMatchingLabel = "FormattedConstructDialogMatchingLabel";

	/**
	 * Construct and business service table columns use underscored values ending "_Column_Name".
	 */
	public static final String kConstructTableNameColumnName = "Construct_Table_Name_Column_Name";
	public static final String kConstructTableBundleColumnName = "Construct_Table_Bundle_Column_Name";
	public static final String kConstructTableDomainColumnName = "Construct_Table_Domain_Column_Name";

    public static final String kBusinessServiceTableNameColumnName = "Business_Service_Table_Name_Column_Name";
    public static final String kBusinessServiceTableServiceColumnName = "Business_Service_Table_Service_Column_Name";

	public static final String kCopyConstructDialogTitle = "Copy_Construct_Dialog_Title";
	public static final String kPowerCreateConstructDialogTitle = "Power_Create_Construct_Dialog_Title";

	/**
	 * General error dialog title, then server and database error keys and the home dashboard
	 * not-found dialog with its ask-next-time, ok and later choices.
	 */
	public static final String kErrorDialogTitle = "Error_Dialog_Title";
	public static final String kDatabaseServicesNotAvailableError =	"Database_Services_Not_Available_Error";
	public static final String kDatabaseAccessError = "Database_Access_Error";
	public static final String kPrefsNotSavedServerError = "Prefs_Not_Saved_Server_Error";
    public static final String kPrefsNotAvailableServerError = "Prefs_Not_Available_Server_Error";
	public static final String kUnableToPublishMibServerError = "Unable_To_Publish_Mib_Server_Error";
    public static final String kTransactionTracerNotAvailableServerError = "Transaction_Tracer_Not_Available_Error";
    public static final String kHomeDashboardNotFoundErrorTitle = "Home_Dashboard_Not_Found_Error_Title";
    public static final String kHomeDashboardNotFoundError = "Home_Dashboard_Not_Found_Error";
    public static final String kHomeDashboardAskMeNextTime = "Home_Dashboard_Ask_Me_Next_Time";
    public static final String kHomeDashboardOk = "Home_Dashboard_Ok";
    public static final String kHomeDashboardLater = "Home_Dashboard_Later";
    
	/**
	 * kNoSuchTargetErrorKey, kMalformedURLErrorKey and kIncorrectURLErrorKey hold values ending
	 * "_Error", dropping the "Key" in their field names.
	 */
	public static final String kDashboardsNotAvailableServerError = "Dashboards_Not_Available_Server_Error";
	public static final String kNoSuchTargetErrorKey = "No_Such_Target_Error";
	public static final String kMalformedURLErrorKey = "Malformed_URL_Error";
	public static final String kIncorrectURLErrorKey = "Incorrect_URL_Error";

	/**
	 * Login, locale, connection and permission errors. kServerConnectionErrorWithServerName holds
	 * "Server_Connection_ErrorWithServerName", mixing underscore and CamelCase.
	 */
	public static final String kLoginAuthenticationError = "Login_Authentication_Error";
	public static final String kDefaultLocaleError = "Default_Locale_Error";
	public static final String kServerConnectionError = "Server_Connection_Error";

	public static final String kServerPermissionsInsufficientError = "Server_Permissions_Insufficient_Error";

	public static final String kServerConnectionErrorWithServerName = "Server_Connection_ErrorWithServerName";
	public static final String kServerPermissionError = "Server_Permission_Error";
	/**
	 * Editor and validation errors; the three keys ending "ValidationErrorPrefix" are separate
	 * prefix entries for construct creation, the item editor and the dashboard picker.
	 */
	public static final String kActionEditorSwitchingError = "Action_Editor_Switching_Error";
	public static final String kViewNotFoundError = "View_Not_Found_Error";
	public static final String kPanelChangedError = "Panel_Changed_Error";
	public static final String kCreationCantProceedValidationErrorPrefix = "Creation_Cant_Proceed_Validation_Error_Prefix";
	public static final String kItemEditorValidationErrorPrefix = "Item_Editor_Validation_Error_Prefix";
	public static final String kDashboardPickerValidationErrorPrefix = "Dashboard_Picker_Validation_Error_Prefix";

	/**
	 * Yes, No, OK and Cancel are shared confirm keys. The exit, overwrite, shut-down and logout
	 * confirmations each have a message and a dialog title.
	 */
	public static final String kConfirmYes = "Confirm_Yes";
	public static final String kConfirmNo = "Confirm_No";
	public static final String kConfirmOK = "Confirm_OK";
	public static final String kConfirmCancel = "Confirm_Cancel";
    public static final String kConfirmExitMessageKey = "Confirm_Exit_Message";
    public static final String kConfirmExitDialogTitleKey = "Confirm_Exit_Dialog_Title";
    public static final String kConfirmFileOverwriteDialogTitleKey = "Confirm_File_Overwrite_Dialog_Title";
	public static final String kConfirmShutDownServerMessageKey = "Confirm_Shut_Down_Server_Message";
	public static final String kConfirmShutDownServerDialogTitleKey = "Confirm_Shut_Down_Server_Dialog_Title";
	public static final String kConfirmLogoutMessageKey = "Confirm_Logout_Message";
	public static final String kConfirmLogoutDialogTitleKey = "Confirm_Logout_Dialog_Title";
	
	/**
	 * Destroying a construct and purging metrics each have a message and title pair. Purge Metrics
	 * and Purge Metric are separate plural and singular entries and must not be merged.
	 */
	public static final String kConfirmConstructDestroyMessageKey = "Confirm_Construct_Destroy_Message";
	public static final String kConfirmConstructDestroyDialogTitleKey = "Confirm_Construct_Destroy_Dialog_Title";

	public static final String kConfirmPurgeMetricsMessageKey = "Confirm_Purge_Metrics_Message";
	public static final String kConfirmPurgeMetricsDialogTitleKey = "Confirm_Purge_Metrics_Dialog_Title";

    public static final String kConfirmPurgeMetricMessageKey = "Confirm_Purge_Metric_Message";
    public static final String kConfirmPurgeMetricDialogTitleKey = "Confirm_Purge_Metric_Dialog_Title";
    
    /**
     * The lost-connection values share a stem with no "Lost_Connection" words in it, so a resource
     * search by field name will not find them.
     */
    public static final String kLostConnectionDialogMessage = "Enterprise_Manager_Connection_Lost_Dialog_Message";
    public static final String kLostConnectionDialogTitle = "Enterprise_Manager_Connection_Lost_Dialog_Title";
    
    /**
     * This value is not key-shaped like its neighbours: it has a colon and a question mark and no
     * underscores. How it is used is up to the code that reads it; a lookup would need an entry
     * under this exact text.
     */
    public static final String kHomeDashboardURL = "item:?homeworkspace";
    
    /**
     * No-named-item and cloned construct default name keys are standalone entries.
     */
    public static final String kNoNamedItemChosenString = "No_Named_Item_Chosen";
    public static final String kClonedConstructDefaultName = "Cloned_Construct_Default_Name";
    
    /**
     * kFormattedDropItemInItemActionName holds "Formatted_Drop_Item__In_Item_Action_Name" with a
     * double underscore, which the resource entry must match exactly.
     */
    public static final String kFormattedDropItemActionName = "Formatted_Drop_Item_Action_Name";
    public static final String kFormattedDropItemInItemActionName = "Formatted_Drop_Item__In_Item_Action_Name";
    public static final String kFormattedDragItemActionName = "Formatted_Drag_Item_Action_Name";

    /**
     * Status dialog title and two status messages, one for restoring saved windows and one for
     * logging in.
     */
    public static final String kStatusDialogTitle = "Status_Dialog_Title";
	public static final String kRestoringSavedWindowsStatusMessage = 
											"Restoring_Saved_Windows_Status_Message";
	public static final String kLoggingInStatusMessage = "Logging_In_Status_Message";

	/**
	 * Historical agent chooser keys: a dialog title, please-wait and please-select messages, and a
	 * no-more-unmounted-agents message with its title.
	 */
	public static final String kHistoricalAgentChooseDialogTitle = "Historical_Agent_Choose_Dialog_Title";
	public static final String kHistoricalAgentChoosePleaseWaitMessage =
        "Historical_Agent_Choose_Please_Wait_Message";
    public static final String kHistoricalAgentChoosePleaseSelectMessage =
        "Historical_Agent_Choose_Please_Select_Message";

    public static final String kHistoricalAgentChooserNoMoreUnmountedAgents =
        "HistoricalAgentChooserNoMoreUnmountedAgents";
    public static final String kHistoricalAgentChooserNoMoreUnmountedAgentsTitle =
        "HistoricalAgentChooserNoMoreUnmountedAgentsTitle";

    /**
     * The chooser's column keys cover domain, host, process, agent ID, and process start and end
     * timestamps.
     */
    public static final String kHistoricalAgentChooserDialogDomainColumnName =
        "HistoricalAgentChooserDialogDomainColumnName";
	public static final String kHistoricalAgentChooserDialogHostColumnName =
        "HistoricalAgentChooserDialogHostColumnName";
	public static final String kHistoricalAgentChooserDialogProcessColumnName =
        "HistoricalAgentChooserDialogProcessColumnName";
        
	public static final String kHistoricalAgentChooserDialogAgentIDColumnName =
        "HistoricalAgentChooserDialogAgentIDColumnName";

    public static final String kHistoricalAgentChooserDialogProcessStartTimestampColumnName =
        "HistoricalAgentChooserDialogProcessStartTimestampColumnName";
	public static final String kHistoricalAgentChooserDialogProcessEndTimestampColumnName =
        "HistoricalAgentChooserDialogProcessEndTimestampColumnName";

    /**
     * Viewer message keys cover a missing intermediate element, an inactive element and a missing
     * calculated metric element.
     */
    public static final String kViewerMessageMissingIntermediateElement =
       "Viewer_Message_Missing_Intermediate_Element";
    public static final String kViewerMessageInactiveElement =
       "Viewer_Message_Inactive_Element";
    public static final String kViewerMessageMissingCalculatedMetricElement =
       "Viewer_Message_Missing_Calculated_Metric_Element";
    
    /**
     * Singular and plural nouns are separate keys, so each locale can supply its own forms. The
     * window title and a max-messages-exceeded message follow.
     */
    public static final String kAlertNotificationSingularNoun = 
          "AlertNotificationSingularNoun";
    public static final String kAlertNotificationPluralNoun = 
          "AlertNotificationPluralNoun";
    public static final String kAlertNotificationWindowTitle = 
        "AlertNotificationWindowTitle";
    public static final String kAlertNotificationWindowMaxNumMessagesExceededMessage = 
        "AlertNotificationWindowMaxNumMessagesExceededMessage";      

    /**
     * kResultSetTooBig holds "Historical_Query_Result_Set_Too_Big", which names the historical
     * query although the field name does not.
     */
    public static final String kResultSetTooBig =
        "Historical_Query_Result_Set_Too_Big";

    /**
     * Hour, minute and second unit keys for a duration panel, then a frequency label format key.
     */
    public static final String kDurationPanelHoursUnit = 
        "Duration_Panel_Hours_Unit";
    public static final String kDurationPanelMinutesUnit = 
        "Duration_Panel_Minutes_Unit";
    public static final String kDurationPanelSecondsUnit = 
        "Duration_Panel_Seconds_Unit";
    public static final String kFrequencyLabelFormat = 
        "FrequencyLabelFormat";

    /**
     * kWorkstationLogWindowStateSaveErrorMessage holds "..._Saved_...". The alert action test
     * fields say "Alert", but their values say "Alarm".
     * kWorkstationLogAlertTestFailedErrorMessage's value does say "Alert", so it is a different
     * entry.
     */
    public static final String kWorkstationLogWindowStateSaveErrorMessage = 
        "Workstation_Log_Window_State_Saved_Error_Message";
    public static final String kWorkstationLogAlertActionTestFailedErrorMessage =
        "Workstation_Log_Alarm_Test_Failed_Error_Message";
    public static final String kWorkstationLogAlertActionTestFailedNotFoundErrorMessage =
        "Workstation_Log_Alarm_Test_Failed_Not_Found_Error_Message";
    public static final String kWorkstationLogAlertActionTestFailedInvalidPermissionErrorMessage =
        "Workstation_Log_Alarm_Test_Failed_Invalid_Permission_Error_Message";
    public static final String kWorkstationLogAlertTestFailedErrorMessage =
        "Workstation_Log_Alert_Test_Failed_Error_Message";
    public static final String kWorkstationLogAlarmDescriptorClassLoadFailedErrorMessage =
        "Workstation_Log_Alarm_Descriptor_Class_Load_Failed_Error_Message";
	public static final String kWorkstationFailedToLoadActionTemplate =
        "Workstation_Failed_To_Load_Action_Template_Message";
	/**
	 * RMI export log keys: any port, a range attempt, range failed with a what-to-do follow-up,
	 * and range succeeded.
	 */
	public static final String kWorkstationLogRMIExportAnyPortMessage =
        "Workstation_Log_RMI_Export_Any_Port_Message";
    public static final String kWorkstationLogRMIExportRangeAttemptMessage =
        "Workstation_Log_RMI_Export_Range_Attempt_Message";
    public static final String kWorkstationLogRMIExportRangeFailedMessage =
        "Workstation_Log_RMI_Export_Range_Failed_Message";
    public static final String kWorkstationLogRMIExportRangeFailedWhatToDoMessage =
        "Workstation_Log_RMI_Export_Range_Failed_What_To_Do_Message";
    public static final String kWorkstationLogRMIExportRangeSucceededMessage =
        "Workstation_Log_RMI_Export_Range_Succeeded_Message";
    /**
     * Historical agent mount, image load and RMI server lookup failures are separate log entries.
     */
    public static final String kWorkstationLogHistoricalAgentMountFailedMessage =
        "Workstation_Log_Historical_Agent_Mount_Failed_Message";
    public static final String kWorkstationLogKeyDrivenImageLoadFailedMessage =
        "Workstation_Log_Key_Driven_Image_Load_Failed_Message";
    public static final String kWorkstationLogFailedToFindRMIServerErrorMessage =
        "Workstation_Log_Failed_To_Find_RMI_Server_Error_Message";
    /**
     * EM protocol log keys distinguish a version mismatch, an unexplained protocol error, an
     * authentication error and a server error.
     */
    public static final String kWorkstationLogEMProtocolVersionMismatchErrorMessage =
        "Workstation_Log_EM_Protocol_Version_Mismatch_Error_Message";
    public static final String kWorkstationLogEMProtocolMysteriousErrorMessage =
        "Workstation_Log_EM_Protocol_Mysterious_Error_Message";
    public static final String kWorkstationLogEMAuthenticationErrorMessage =
        "Workstation_Log_EM_Authentication_Error_Message";
    public static final String kWorkstationLogEMServerErrorMessage =
        "Workstation_Log_EM_Server_Error_Message";
    /**
     * Keys for missing properties, verbose and debug mode, startup success, automatic login
     * failure, metric map errors and history helper startup failure.
     */
    public static final String kWorkstationLogPropertiesNotFoundErrorMessage =
        "Workstation_Log_Properties_Not_Found_Error_Message";
    public static final String kWorkstationLogVerboseEnabledMessage =
        "Workstation_Log_Verbose_Enabled_Message";
    public static final String kWorkstationLogDebugEnabledMessage =
        "Workstation_Log_Debug_Enabled_Message";
    public static final String kWorkstationLogStartupSucceededMessage =
        "Workstation_Log_Startup_Succeeded_Message";
    public static final String kWorkstationLogAutomaticLoginFailedMessage =
        "Workstation_Log_Automatic_Login_Failed_Message";
    public static final String kWorkstationLogInterestingMetricMapErrorMessage =
        "Workstation_Log_Interesting_Metric_Map_Error_Message";
    public static final String kWorkstationLogHistoryHelperStartupFailedMessage =
        "Workstation_Log_History_Helper_Startup_Failed_Message";
           
    /**
     * The lost-state warning has a title and a message as separate keys.
     */
    public static final String kWarnUserAboutLostStateTitle =
        "Warn_User_About_Lost_State_Title";
    public static final String kWarnUserAboutLostState =
        "Warn_User_About_Lost_State";
    
    /**
     * Multiple-edits dialog keys plus shared continue, update and discard buttons.
     * KContinueButtonMnemonic starts with a capital K while kContinueButtonTitle does not, and
     * references must match each exactly.
     */
    public static final String kEditorMultipleEditsDialogTitle =
        "EditorMultipleEditsDialogTitle";
    public static final String kEditorMultipleEditsMessage =
        "EditorMultipleEditsMessage";
    public static final String kContinueButtonTitle =
        "ContinueButtonTitle";
    public static final String KContinueButtonMnemonic =
        "ContinueButtonMnemonic";
    public static final String kUpdateButtonTitle =
        "UpdateButtonTitle";
    public static final String kUpdateButtonMnemonic =
        "UpdateButtonMnemonic";
    public static final String kDiscardButtonTitle =
        "DiscardButtonTitle";
    public static final String kDiscardButtonMnemonic =
        "DiscardButtonMnemonic";
    
    /**
     * Each of the two dialogs, apply-continue-or-update and apply-or-discard, has its own title
     * and prompt pair.
     */
    public static final String kEditorApplyContinueOrUpdateDialogTitle =
        "EditorApplyContinueOrUpdateDialogTitle";
    
    public static final String kEditorApplyContinueOrUpdateDialogPrompt =
        "EditorApplyContinueOrUpdateDialogPrompt";

    public static final String kDialogApplyOrDiscardDialogTitle =
        "DialogApplyOrDiscardDialogTitle";
    
    public static final String kDialogApplyOrDiscardDialogPrompt =
        "DialogApplyOrDiscardDialogPrompt";


    /**
     * RMI rename, and shutdown beginning and complete, are workstation log message keys.
     */
    public static final String kWorkstationRMIRenameAppliedMessage =
        "Workstation_RMI_Rename_Applied_Message";
    public static final String kWorkstationShutdownBeginningMessage =
        "Workstation_Shutdown_Beginning_Message";
    public static final String kWorkstationShutdownCompleteMessage =
        "Workstation_Shutdown_Complete_Message";

    /**
     * Six agent-notice keys: arrival, initially connected, initially disconnected, connected,
     * disconnected and unmounted. Initially connected and plain connected are different entries.
     */
    public static final String kWorkstationNoticedAgentArrivalMessage =
        "Workstation_Noticed_Agent_Arrival_Message";
    public static final String kWorkstationNoticedAgentInitiallyConnectedMessage =
        "Workstation_Noticed_Agent_Initially_Connected_Message";
    public static final String kWorkstationNoticedAgentInitiallyDisconnectedMessage =
        "Workstation_Noticed_Agent_Initially_Disconnected_Message";
    public static final String kWorkstationNoticedAgentConnectedMessage =
        "Workstation_Noticed_Agent_Connected_Message";
    public static final String kWorkstationNoticedAgentDisconnectedMessage =
        "Workstation_Noticed_Agent_Disconnected_Message";
    public static final String kWorkstationNoticedAgentUnmountedMessage =
        "Workstation_Noticed_Agent_Unmounted_Message";


	
	/**
	 * Command-line help keys use the "Workstation_Command_Line_" stem; the help command and
	 * verbose command come first.
	 */
	public static final String kCommandLineHelpHelpCommand =
	    "Workstation_Command_Line_Help_Help_Command";	
	public static final String kCommandLineHelpVerboseCommand =
        "Workstation_Command_Line_Help_Verbose_Command";
	
	/**
	 * An options header, a missing-argument message, and one key per command-line option: login,
	 * transaction, time range, query, dashboard, lens, domain, module, agent, metric, window,
	 * user, password and time zone.
	 */
	public static final String kCommandLineOptionsHeader =
	    "Workstation_Command_Line_Options_Header";
	public static final String kCommandLineMissingArgument =
	    "Workstation_Command_Line_Missing_Argument";
	public static final String kCommandLineLoginImmediate =
        "Workstation_Command_Line_Login_Immediate";
    public static final String kCommandLineLoginResponse =
        "Workstation_Command_Line_Login_Response";
    public static final String kCommandLineLoginHost =
        "Workstation_Command_Line_Login_Host";
    public static final String kCommandLineLoginPort =
        "Workstation_Command_Line_Login_Port";
	public static final String kCommandLineSingleInstance =
	    "Workstation_Command_Line_Single_Instance";
    public static final String kCommandLineTransactionID =
        "Workstation_Command_Line_TransactionID";
    public static final String kCommandLineStart =
        "Workstation_Command_Line_Start";
    public static final String kCommandLineEnd =
        "Workstation_Command_Line_End";
    public static final String kCommandLineQuery =
        "Workstation_Command_Line_Query";
	public static final String kCommandLineDashboard =
        "Workstation_Command_Line_Dashboard";
	public static final String kCommandLineConsoleLens =
        "Workstation_Command_Line_ConsoleLens";
	public static final String kCommandLineDomain =
        "Workstation_Command_Line_Domain";
	public static final String kCommandLineModule =
        "Workstation_Command_Line_Module";
	public static final String kCommandLineAgentName =
        "Workstation_Command_Line_AgentName";
    /**
     * The metric, window, user, password and time zone option values mix CamelCase after the
     * underscored stem, e.g. "Workstation_Command_Line_LoginUser".
     */
    public static final String kCommandLineMetricName =
    	"Workstation_Command_Line_MetricName";
    public static final String kCommandLineWindow =
		"Workstation_Command_Line_Window";
    public static final String kCommandLineLoginUser =
		"Workstation_Command_Line_LoginUser";
    public static final String kCommandLineLoginPassword =
		"Workstation_Command_Line_LoginPassword";
    public static final String kCommandLineTimeZone =
		"Workstation_Command_Line_TimeZone";
	
    /**
     * The too-many-matching-metrics dialog has a prompt and a title.
     */
    public static final String kTooManyMatchingMetricsDialogPrompt = 
        "TooManyMatchingMetricsDialogPrompt";
    public static final String kTooManyMatchingMetricsDialogTitle = 
        "TooManyMatchingMetricsDialogTitle";

    /**
     * Insert image uses the triple, but its values join "_Mnemonic" and "_Accelerator" onto a
     * CamelCase stem, as in "InsertImageMenuItemName_Mnemonic".
     */
    public static final String kInsertImageMenuItemName = 
        "InsertImageMenuItemName"; 
    public static final String kInsertImageMenuItemNameMnemonic = 
        "InsertImageMenuItemName_Mnemonic"; 
    public static final String kInsertImageMenuItemNameAccelerator = 
        "InsertImageMenuItemName_Accelerator"; 
    /**
     * Change dashboard properties has a name and a mnemonic only.
     */
    public static final String kChangeDashboardPropertiesMenuItemName = 
        "ChangeDashboardPropertiesMenuItemName"; 
    public static final String kChangeDashboardPropertiesMenuItemNameMnemonic = 
        "ChangeDashboardPropertiesMenuItemName_Mnemonic"; 
    /**
     * Group, ungroup, bring to front and send to back each have the full name, mnemonic and
     * accelerator triple.
     */
    public static final String kGroupMenuItemName =
        "GroupMenuItemName";
    public static final String kGroupMenuItemNameMnemonic = 
        "GroupMenuItemName_Mnemonic";
    public static final String kGroupMenuItemNameAccelerator = 
        "GroupMenuItemName_Accelerator";
    public static final String kUngroupMenuItemName =
        "UngroupMenuItemName";
    public static final String kUngroupMenuItemNameMnemonic = 
        "UngroupMenuItemName_Mnemonic";
    public static final String kUngroupMenuItemNameAccelerator = 
        "UngroupMenuItemName_Accelerator";
    public static final String kBringToFrontMenuItemName = 
        "BringToFrontMenuItemName";
    public static final String kBringToFrontMenuItemNameMnemonic = 
        "BringToFrontMenuItemName_Mnemonic";
    public static final String kBringToFrontMenuItemNameAccelerator = 
        "BringToFrontMenuItemName_Accelerator";
    public static final String kSendToBackMenuItemName =
        "SendToBackMenuItemName";
    public static final String kSendToBackMenuItemNameMnemonic = 
        "SendToBackMenuItemName_Mnemonic";
    public static final String kSendToBackMenuItemNameAccelerator = 
        "SendToBackMenuItemName_Accelerator";
    /**
     * The align submenu and its six items (top, middle, bottom, left, center, right) each pair a
     * name with a "_Mnemonic" value.
     */
    public static final String kAlignSubMenuName = 
        "AlignSubMenuName";
    public static final String kAlignSubMenuNameMnemonic = 
        "AlignSubMenuName_Mnemonic";
    public static final String kTopAlignMenuItemName =
        "TopAlignMenuItemName";
    public static final String kTopAlignMenuItemNameMnemonic = 
        "TopAlignMenuItemName_Mnemonic";
    public static final String kMiddleAlignMenuItemName =
        "MiddleAlignMenuItemName";
    public static final String kMiddleAlignMenuItemNameMnemonic = 
        "MiddleAlignMenuItemName_Mnemonic";
    public static final String kBottomAlignMenuItemName =
        "BottomAlignMenuItemName";
    public static final String kBottomAlignMenuItemNameMnemonic = 
        "BottomAlignMenuItemName_Mnemonic";
    public static final String kLeftAlignMenuItemName =
        "LeftAlignMenuItemName";
    public static final String kLeftAlignMenuItemNameMnemonic = 
        "LeftAlignMenuItemName_Mnemonic";
    public static final String kCenterAlignMenuItemName =
        "CenterAlignMenuItemName";
    public static final String kCenterAlignMenuItemNameMnemonic = 
        "CenterAlignMenuItemName_Mnemonic";
    public static final String kRightAlignMenuItemName =
        "RightAlignMenuItemName";
    public static final String kRightAlignMenuItemNameMnemonic = 
        "RightAlignMenuItemName_Mnemonic";
    /**
     * Scale, data, top-N and query-range option items each have a name and a mnemonic. Frequency
     * options, just below, has a name only.
     */
    public static final String kScaleOptionsMenuItemName = 
        "ScaleOptionsMenuItemName"; 
    public static final String kScaleOptionsMenuItemNameMnemonic = 
        "ScaleOptionsMenuItemName_Mnemonic"; 
    public static final String kDataOptionsMenuItemName = 
        "DataOptionsMenuItemName"; 
    public static final String kDataOptionsMenuItemNameMnemonic = 
        "DataOptionsMenuItemName_Mnemonic"; 
    public static final String kTopNOptionsMenuItemName =
		"TopNOptionsMenuItemName";
    public static final String kTopNOptionsMenuItemNameMnemonic =
		"TopNOptionsMenuItemName_Mnemonic";
	public static final String kQueryRangeOptionsMenuItemName =
		"QueryRangeOptionsMenuItemName";
    public static final String kQueryRangeOptionsMenuItemNameMnemonic =
		"QueryRangeOptionsMenuItemName_Mnemonic";
	public static final String kFrequencyOptionsMenuItemName =
		"FrequencyOptionsMenuItemName";
    /**
     * kDoNotShowLabelsMenuItemName holds "DoNotShowLablsMenuItemName", spelled "Labls", and the
     * resource entry must use that spelling.
     */
    public static final String kLabelOptionsMenuItemName =
        "LabelOptionsMenuItemName";
	public static final String kShowLabelsMenuItemName =
        "ShowLabelsMenuItemName";
	public static final String kDoNotShowLabelsMenuItemName =
        "DoNotShowLablsMenuItemName";
    /**
     * Show min/max has a name, a mnemonic and a separate short name at
     * kShowMinMaxMenuItemShortName. Wrap text pairs a name with a mnemonic; show legend has a name
     * only.
     */
    public static final String kShowMinMaxMenuItemName = 
        "ShowMinMaxMenuItemName";
    public static final String kShowMinMaxMenuItemNameMnemonic =
        "ShowMinMaxMenuItemName_Mnemonic";
    public static final String kWrapTextMenuItemName = 
        "WrapTextMenuItemName";
    public static final String kWrapTextMenuItemNameMnemonic =
        "WrapTextMenuItemName_Mnemonic";
    public static final String kShowLegendMenuItemName =
        "ShowLegendMenuItemName";
    public static final String kShowMinMaxMenuItemShortName = 
    	"ShowMinMaxMenuItemShortName";
    /**
     * View single or traffic light, copy to clipboard as image and export data are name-only menu
     * keys.
     */
    public static final String kViewSingleOrTrafficLightMenuItemName =
		"ViewSingleOrTrafficLightMenuItemName";
	public static final String kCopyToClipboardAsImageMenuItemName =
		"CopyToClipboardAsImageMenuItemName";
	public static final String kExportDataMenuItemName =
		"ExportDataMenuItemName";
    /**
     * Historical refresh and the four historical zoom option names; the zoom four are also
     * gathered in the array below.
     */
    public static final String kHistoricalRefreshOptionsMenuItemName =
        "HistoricalRefreshOptionsMenuItemName";
	public static final String kHistoricalZoomInOptionsMenuItemName =
		"HistoricalZoomInOptionsMenuItemName";
	public static final String kHistoricalZoomOutOptionsMenuItemName =
		"HistoricalZoomOutOptionsMenuItemName";
	public static final String kHistoricalZoomToDataOptionsMenuItemName =
		"HistoricalZoomToDataOptionsMenuItemName";
	public static final String kHistoricalZoomAllTheWayOutOptionsMenuItemName =
		"HistoricalZoomAllTheWayOutOptionsMenuItemName";
    /**
     * The array is the one field in this interface that does not hold a single string. Its
     * elements are the four zoom constants in order: index 0 in, 1 out, 2 to data, 3 all the way
     * out. The array is not a compile-time constant, so reading it initializes the interface and
     * runs the Messages lookups further down.
     */
    public static final String[] kHistoricalZoomOptionsMenuItemNames = {
        kHistoricalZoomInOptionsMenuItemName,
        kHistoricalZoomOutOptionsMenuItemName,
        kHistoricalZoomToDataOptionsMenuItemName,
        kHistoricalZoomAllTheWayOutOptionsMenuItemName
    };
	/**
	 * The set-time-range-from-zoom key sits apart from the zoom array and is not one of its
	 * elements.
	 */
	public static final String kSetTimeRangeFromZoomMenuItemName =
		"SetTimeRangeFromZoomMenuItemName";
	
    /**
     * A links menu key, then one key per target window for links: investigator, manager and
     * console.
     */
    public static final String kLinksMenuItemName = 
        "LinksMenuItemName";
    
    public static final String kSomeLinkInInvestigatorLinkMenuItemName =
        "SomeLinkInInvestigatorLinkMenuItemName";
    /**
     * The value "SomeLinkInManagerrLinkMenuItemName" doubles the r, unlike the field name, and the
     * resource entry must match the value.
     */
    public static final String kSomeLinkInManagerLinkMenuItemName =
        "SomeLinkInManagerrLinkMenuItemName";
    public static final String kSomeLinkInConsoleLinkMenuItemName =
        "SomeLinkInConsoleLinkMenuItemName";
	public static final String kLinkNotFoundErrorKey = "LinkNotFoundErrorKey";
  
    /**
     * Ten drawing tool name keys: selection, rectangle, rounded rectangle, oval, polygon,
     * scribble, line, connection, elbow connection and label.
     */
    public static final String kSelectionToolName =
        "SelectionToolName";
    public static final String kRectangleToolName =
        "RectangleToolName";
    public static final String kRoundedRectangleToolName =
        "RoundedRectangleToolName";
    public static final String kOvalToolName =
        "OvalToolName";
    public static final String kPolygonToolName =
        "PolygonToolName";
    public static final String kScribbleToolName =
        "ScribbleToolName";
    public static final String kLineToolName =
        "LineToolName";
    public static final String kConnectionToolName =
        "ConnectionToolName";
    public static final String kElbowConnectionToolName =
        "ElbowConnectionToolName";
    public static final String kLabelToolName =
        "LabelToolName";
    
    /**
     * Widget properties menu item with a mnemonic, then dialog keys for the title, the general
     * tab, and the property and value table columns.
     */
    public static final String kWidgetPropertiesMenuItemName = 
        "WidgetPropertiesMenuItemName";
    public static final String kWidgetPropertiesMenuItemNameMnemonic = 
        "WidgetPropertiesMenuItemName_Mnemonic";
    
    public static final String kWidgetPropertiesDialogTitle = 
        "WidgetPropertiesDialogTitle";
    public static final String kWidgetPropertiesDialogGeneralTabName = 
        "WidgetPropertiesDialogGeneralTabName";
    public static final String kWidgetPropertiesDialogTablePropertyColumnName = 
        "WidgetPropertiesDialogTablePropertyColumnName";
    public static final String kWidgetPropertiesDialogTableValueColumnName = 
        "WidgetPropertiesDialogTableValueColumnName";

    /**
     * Data options dialog keys: title, then tabs for other, data, scale, sort/filter, traffic
     * light and historical range.
     */
    public static final String kDataOptionsDialogTitle =
        "DataOptionsDialogTitle";
    public static final String kDataOptionsDialogOtherTabName =
        "DataOptionsDialogOtherTabName";
    public static final String kDataOptionsDialogDataTabName =
        "DataOptionsDialogDataTabName";
    public static final String kDataOptionsDialogScaleTabName =
        "DataOptionsDialogScaleTabName";
    public static final String kDataOptionsDialogSortFilterTabName =
        "DataOptionsDialogSortFilterTabName";
	public static final String kDataOptionsDialogTrafficLightTabName =
        "DataOptionsDialogTrafficLightTabName";
	public static final String kDataOptionsDialogHistoricalRangeTabName =
		"DataOptionsDialogHistoricalRangeTabName";
	/**
	 * Field labels inside the data options dialog, then the dialog's validation error prefix.
	 */
	public static final String kDataOptionsDialogCustomHistoricalRange =
		"DataOptionsDialogCustomHistoricalRange";
    public static final String kDataOptionsDialogCurrentDataSelection = 
        "DataOptionsDialogCurrentDataSelection";
    public static final String kDataOptionsDialogLabelsOrLegendVisible = 
        "DataOptionsDialogLabelsOrLegendVisible";
	public static final String kDataOptionsDialogShowMinMax =
		"DataOptionsDialogShowMinMax";
	public static final String kDataOptionsDialogViewPeriod =
		"DataOptionsDialogViewPeriod";
    public static final String kDataOptionsDialogTrafficLightType =
        "DataOptionsDialogTrafficLightType";
    public static final String kDataOptionsDialogDataPickerDataType =
        "DataOptionsDialogDataPickerDataType";
    public static final String kDataOptionsDialogDataPickerDataSelection =
        "DataOptionsDialogDataPickerDataSelection";
    public static final String kDataOptionsValidationErrorPrefix =
    	"DataOptionsValidationErrorPrefix";

	/**
	 * Dashboard editor save-changes, properties, size, save-failed and rename keys, plus an
	 * unknown widget translator error.
	 */
	public static final String kSaveDashboardEditorChangesDialogTitle = "SaveDashboardEditorChangesDialogTitle";
	public static final String kSaveDashboardEditorChangesDialogPrompt = "SaveDashboardEditorChangesDialogPrompt";
	public static final String kDashboardPropertiesDialogTitle = "DashboardPropertiesDialogTitle";
    public static final String kDashboardSizeDialogPrompt = "DashboardSizeDialogPrompt";
	public static final String kCheckedSaveDashboardFailedDialogPrompt = "CheckedSaveDashboardFailedDialogPrompt";
	public static final String kUnknownWidgetTranslatorError = "UnknownWidgetTranslatorError";
	public static final String kDashboardRenameDialogTitle = "DashboardRenameDialogTitle";
	public static final String kDashboardRenameDialogPrompt = "DashboardRenameDialogPrompt";

    /**
     * A folder name key, then item-picker labels for name and domain, available items and included
     * items.
     */
    public static final String kSuperUserFolderName = "SuperUserFolderName";

    public static final String kItemNameAndDomain = "ItemNameAndDomain";
    public static final String kAvailableItems = "AvailableItems";
    public static final String kIncludedItems = "IncludedItems";

    /**
     * Construct combo box keys cover none selected and selection needed. The export data keys
     * cover a header, an error title, error messages with unknown and specified causes, data no
     * longer available, and a viewer with no data.
     */
    public static final String kConstructComboBoxNoneSelected = "ConstructComboBoxNoneSelected";
    public static final String kConstructComboBoxSelectionNeeded = "ConstructComboBoxSelectionNeeded";
    public static final String kExportDataHeaderText = "ExportDataHeaderText";
    public static final String kExportDataErrorDialogTitle = "ExportDataErrorDialogTitle";
    public static final String kExportDataErrorDialogMessageUnknownCause = "ExportDataErrorDialogMessageUnknownCause";
    public static final String kExportDataErrorDialogMessageSpecifiedCause = "ExportDataErrorDialogMessageSpecifiedCause";
    public static final String kExportDataErrorDataNoLongerAvailable = "ExportDataErrorDataNoLongerAvailable";
    public static final String kExportDataViewerHasNoDataMessage = "ExportDataViewerHasNoDataMessage";

	/**
	 * Expression keys for process specifiers, metrics, agents and EP. Values repeat the field
	 * names without the k.
	 */
	public static final String kProcessSpecifierAgentExpressions = "ProcessSpecifierAgentExpressions";
	public static final String kMetricExpressions = "MetricExpressions";
	public static final String kMGAgentExpressions = "MGAgentExpressions";
    public static final String kMMAgentExpressions = "MMAgentExpressions";
    public static final String kMGEPExpressions = "MGEPExpressions";
    public static final String kMGEPUseMMAgentExpressions = "MGEPUseMMAgentExpressions";
    public static final String kMGEPUseMGAgentExpressions = "MGEPUseMGAgentExpressions";
	
    /**
     * Trace view keys; kOverview holds only "Overview", so that entry must stay unique across the
     * resource file.
     */
    public static final String kOverview = "Overview";
    public static final String kSummaryView = "SummaryView";
    public static final String kTreeView = "TreeView";
    public static final String kTraceView = "TraceView";
    public static final String kCorrelatedThreadsView = "CorrelatedThreadsView";
    public static final String kTraceNavigationItemName = "TraceNavigationItemName";

	//Localized time unit labels, looked up when the interface is loaded
	 public static final String durationColms = Messages.getString("TimeUnitsHelper.DurationColmillis");
	  /**
	   * These twelve fields are not compile-time constants, because their initializers call a
	   * method. They are assigned once, when the interface is first initialized, which happens on
	   * reading one of them or the zoom array; reading a literal field alone does not trigger it.
	   * The values are the looked-up text, fixed for the life of the class. If Messages.getString
	   * throws then, the error surfaces as ExceptionInInitializerError, and later reads fail with
	   * NoClassDefFoundError.
	   */
	  public static final String durationColmicros =Messages.getString("TimeUnitsHelper.DurationColmicros");
	  public static final String durationColseconds = Messages.getString("TimeUnitsHelper.DurationColseconds");
	  /**
	   * The lookup arguments use mixed casing, e.g. "TimeUnitsHelper.CallTimems" beside
	   * "TimeUnitsHelper.callTimemicros", and each is passed exactly as written. durationColms
	   * asks for "DurationColmillis", so its field suffix and key suffix differ.
	   */
	  public static final String durationsmicroLabel = Messages.getString("TimeUnitsHelper.DurationsMicroLabel");
	  public static final String durationsmilliLabel =Messages.getString("TimeUnitsHelper.DurationsMilliLabel");
	  public static final String durationsecsLabel = Messages.getString("TimeUnitsHelper.DurationSecsLabel");
	  /**
	   * Call-time and unit-label fields come in millisecond, microsecond and second forms. Each
	   * form reads a different key, and no field here picks among them.
	   */
	  public static final String callTimems = Messages.getString("TimeUnitsHelper.CallTimems");
	  public static final String callTimemicros =Messages.getString("TimeUnitsHelper.callTimemicros");
	  public static final String callTimeseconds =Messages.getString("TimeUnitsHelper.callTimeseconds");
	  public static final String unitLabelms = Messages.getString("TimeUnitsHelper.unitLabelms");
	  public static final String unitLabelmicros = Messages.getString("TimeUnitsHelper.unitLabelmicros");
	  public static final String unitLabelsecs = Messages.getString("TimeUnitsHelper.unitLabelsecs");

    /**
     * Preview pane title key; its value "PreviewPaneTitle" omits the "Key" in the field name.
     */
    public static final String kPreviewPaneTitleKey = "PreviewPaneTitle";
    
    /**
     * Time-series filter keys cover the action name, dialog window name, default and custom
     * options, view-from-this and view-from-all choices, and a using-defaults message.
     */
    public static final String kGraphTimeSeriesChangeFilterOptionsActionNameKey = "GraphTimeSeriesChangeFilterOptionsActionNameKey";
    public static final String kGraphTimeSeriesDataFilterDialogWindowName = "GraphTimeSeriesDataFilterDialogWindowName";
    public static final String kGraphTimeSeriesDataFilterDialogDefaultOptions = "GraphTimeSeriesDataFilterDialogDefaultOptions";
    public static final String kGraphTimeSeriesDataFilterDialogCustomOptions = "GraphTimeSeriesDataFilterDialogCustomOptions";
    public static final String kGraphTimeSeriesDataFilterDialogViewFromThis = "GraphTimeSeriesDataFilterDialogViewFromThis";
    public static final String kGraphTimeSeriesDataFilterDialogViewFromAll = "GraphTimeSeriesDataFilterDialogViewFromAll";
    public static final String kGraphTimeSeriesDataFilterDialogUsingDefaultOptions = "GraphTimeSeriesDataFilterDialogUsingDefaultOptions";
    
    /**
     * The value "typeviewer.Searching" uses a dotted lower-case prefix like the Messages arguments
     * above, unlike the other literal keys. It is still a plain literal, not a lookup.
     */
    public static final String kTypeViewerSearching = "typeviewer.Searching";
    /**
     * Preview drawing view name and time-range validation prefix are standalone keys.
     */
    public static final String kPreviewDrawingViewName = "PreviewDrawingViewName";
    public static final String kTimeRangeValidationErrorPrefix = "TimeRangeValidationErrorPrefix";
    
    /**
     * Dynamic instrumentation labels cover export, change and remove, plus making instrumentation
     * or its level permanent.
     */
    public static final String kExportDynamicInstrumentationLabel = "ExportDynamicInstrumentationLabel";
    public static final String kChangeDynamicInstrumentationLabel = "ChangeDynamicInstrumentationLabel";
    public static final String kRemoveDynamicInstrumentationLabel = "RemoveDynamicInstrumentationLabel";
    public static final String kMakeInstrumentationPermanentLabel = "MakeInstrumentationPermanentLabel";
    public static final String kMakeInstrumentationLevelPermanentLabel = "MakeInstrumentationLevelPermanentLabel";

    /**
     * Log message key for a failed host-name resolution of a web link, on the "Workstation_Log_"
     * stem.
     */
    public static final String kWorkstationLogWebLinkHostNameResolutionFailedMessage =
        "Workstation_Log_WebLink_HostName_Resolution_Failed_Message";

    /**
     * Historical query usability keys: a message, a dialog title and button text. The dialog title
     * value joins "UsabilityDialog" and "TitleMessage" without separators.
     */
    public static final String kWorkstationHistoricalQueryUsabilityMessage =
        "Workstation_Historical_Query_Usability_Message";
    public static final String kWorkstationHistoricalQueryUsabilityDialogTitleMessage =
        "Workstation_Historical_Query_UsabilityDialog_TitleMessage";
    public static final String kWorkstationHistoricalQueryUsabilityButtonTextMessage =
        "Workstation_Historical_Query_Usability_Button_Text_Message";

}
