/*
 * Holds the string identifiers used for error, warning and other message keys, each a public
 * static final field whose value is the identifier itself rather than any message text. Callers
 * refer to the fields through the class name. Each field is a compile-time constant set from a
 * literal, so its value is copied into every class that reads it, and a changed value only reaches
 * classes recompiled afterwards. Most values spell the field name without the leading k, with
 * underscores between words, but several do not, so a value has to be taken from the code and not
 * inferred from the field name.
 */
package com.dorratra.introscope.properties;

/**
 * Being abstract, the class cannot be instantiated directly. It declares no constructor, so the
 * implicit one still lets subclasses exist, and they inherit every field.
 */
public abstract class KIntroscopeErrorMessagesKeys {

  /**
   * The permission values name the failing case more narrowly than the field names.
   * kPermissionsInvalidPermissions ends in For_Single_Domain, kPermissionsInvalidActivity reads
   * Permissions_For_Activity, and kPermissionsInvalidResource inserts Permission_ before Resource.
   */
  public static final String kPermissionsInvalidPermissions = "Permissions_Invalid_Permissions_For_Single_Domain";
  public static final String kPermissionsInvalidActivity = "Permissions_Invalid_Permissions_For_Activity";
  public static final String kPermissionsInvalidDomain = "Permissions_Invalid_Domain_For_User";
  public static final String kPermissionsInvalidPermissionType = "Permissions_Invalid_Permission_Type";
  public static final String kPermissionsInvalidResource = "Permissions_Invalid_Permission_Resource";
  /**
   * These are two generic fallbacks with separate values, Unknown_Error and
   * Unexpected_Error_Occurred, so anything matching one will not match the other.
   */
  public static final String kUnknownError = "Unknown_Error";
  public static final String kUnexpectedErrorOccurred = "Unexpected_Error_Occurred";

  /**
   * The logging configuration keys split the case where no configuration was found from the case
   * where loading one failed, and each case has its own value.
   */
  public static final String kNoLoggingConfigurationFoundError = "No_Logging_Configuration_Found_Error";
  public static final String kLoadingLoggingConfigurationError = "Loading_Logging_Configuration_Error";
  public static final String kConstructNotModifiableError = "Construct_Not_Modifiable_Error";
  /**
   * The duplicate-name pair differs only by Update in the value, which keeps the creation case
   * apart from the rename case.
   */
  public static final String kDuplicateNameError = "Duplicate_Name_Error";
  public static final String kDuplicateNameUpdateError = "Duplicate_Name_Update_Error";
  public static final String kDescriptorError = "Descriptor_Error";
  public static final String kIllegalDescriptorChangeError = "Illegal_Descriptor_Change_Error";
  public static final String kIllegalIndexedPropertiesChangeError = "Illegal_Indexed_Properties_Change_Error";
  public static final String kDuplicateIndexedPropertyError = "Duplicate_Indexed_Property_Error";
  public static final String kIllegalConstructInModuleError = "Illegal_Construct_In_Module_Error";
  public static final String kConstructInUseByOtherConstructError = "Construct_In_Use_By_Other_Construct_Error";
  public static final String kServerNotAvailableError = "Server_Not_Available_Error";
  /**
   * The module XML keys come in creation and change variants, each with an already-exists case and
   * a save-failure case, giving four values in all.
   */
  public static final String kModuleMissingXMLFileNameError = "Module_Missing_XML_File_Name_Error";
  public static final String kConstructMustHaveOwningModuleError = "Construct_Must_Have_Owning_Module_Error";
  public static final String kCurrentOwningModuleNotModifiableError = "Current_Owning_Module_Not_Modifiable_Error";
  public static final String kTargetOwningModuleNotModifiableError = "Target_Owning_Module_Not_Modifiable_Error";
  public static final String kModuleCreationFailedWithXMLSaveError = "Module_Creation_Failed_With_XML_Save_Error";
  public static final String kModuleCreationFailedXMLAlreadyExistsError = "Module_Creation_Failed_XML_Already_Exists_Error";
  public static final String kModuleChangeFailedXMLAlreadyExistsError = "Module_Change_Failed_XML_Already_Exists_Error";
  public static final String kModuleChangeFailedWithXMLSaveError = "Module_Change_Failed_With_XML_Save_Error";
  public static final String kModuleInvalidJarFileNameError = "Module_Invalid_Jar_File_Name_Error";
  /**
   * kModuleInvalidJar's value ends in Jar_File with no Error suffix, unlike the file-name key just
   * above it.
   */
  public static final String kModuleInvalidJar = "Module_Invalid_Jar_File";
  /**
   * Each regular-expression and replacement-pattern key has a twin whose value adds _Internal, so
   * the two sides of each pair are distinct identifiers.
   */
  public static final String kIllegalRegularExpressionError = "Illegal_Regular_Expression_Error";
  public static final String kIllegalReplacementPatternError = "Illegal_Replacement_Pattern_Error";
  public static final String kIllegalRegularExpressionErrorInternal = "Illegal_Regular_Expression_Error_Internal";
  public static final String kIllegalReplacementPatternErrorInternal = "Illegal_Replacement_Pattern_Error_Internal";
  public static final String kConstructCreationHasNoNameError = "Construct_Creation_Has_No_Name_Error";
  
  /**
   * These calculator keys each begin Calculator_Has_, covering the operation, frequency,
   * target-metric, grouping and duplicate-target cases.
   */
  public static final String kCalculatorHasIllegalOperationCookieError = "Calculator_Has_Illegal_Operation_Cookie_Error";
  public static final String kCalculatorHasNoFrequencyError = "Calculator_Has_No_Frequency_Error";
  public static final String kCalculatorHasNoTargetMetricError = "Calculator_Has_No_Target_Metric_Error";
  public static final String kCalculatorHasNoInputMetricGroupingError = "Calculator_Has_No_Input_Metric_Grouping_Error";
  public static final String kCalculatorHasDuplicateTargetMetricError = "Calculator_Has_Duplicate_Target_Metric_Error";
  /**
   * There are ten alert validation keys, from the name-characters check to the two negative-delay
   * keys. Caution and danger delays each have their own value.
   */
  public static final String kAlertNameInvalidCharactersError = "Alert_Name_Invalid_Characters_Error";
  public static final String kAlertHasBadPeriodNumbersError = "Alert_Has_Bad_Period_Numbers_Error";
  public static final String kAlertHasNoInputMetricGroupingError = "Alert_Has_No_Input_Metric_Grouping_Error";
  public static final String kAlertHasNoFrequencyError = "Alert_Has_No_Frequency_Error";
  public static final String kAlertHasIllegalCombinationOperatorCookieError = "Alert_Has_Illegal_Combination_Operator_Cookie_Error";
  public static final String kAlertHasIllegalComparisonOperatorCookieError = "Alert_Has_Illegal_Comparison_Operator_Cookie_Error";
  public static final String kAlertHasNoDangerTargetLevelError = "Alert_Has_No_Danger_Target_Level_Error";
  public static final String kAlertHasIllegalTriggerModeError = "Alert_Has_Illegal_Trigger_Mode_Error";
  public static final String kAlertHasNegativeCautionDelayError = "Alert_Has_Negative_Caution_Delay_Error";
  public static final String kAlertHasNegativeDangerDelayError = "Alert_Has_Negative_Danger_Delay_Error";
  /**
   * The Collection and CollectionGenerator keys mirror each other for the timeslice and consumer
   * cases, but the input case differs: Input_Metric for a collection, Input_Metric_Grouping for a
   * generator. The SNMP collection key follows the generator form.
   */
  public static final String kCollectionHasNoInputMetricError = "Collection_Has_No_Input_Metric_Error";
  public static final String kCollectionHasNoInputTimesliceError = "Collection_Has_No_Input_Timeslice_Error";
  public static final String kCollectionHasNoConsumerError = "Collection_Has_No_Consumer_Error";
  public static final String kCollectionGeneratorHasNoInputMetricGroupingError = "CollectionGenerator_Has_No_Input_Metric_Grouping_Error";
  public static final String kCollectionGeneratorHasNoInputTimesliceError = "CollectionGenerator_Has_No_Input_Timeslice_Error";
  public static final String kCollectionGeneratorHasNoConsumerError = "CollectionGenerator_Has_No_Consumer_Error";
  public static final String kSnmpCollectionHasNoInputMetricGroupingError = "SnmpCollection_Has_No_Input_Metric_Grouping_Error";
  /**
   * The three SMTP values drop the word Action and begin SMTPMailCommand_Has_No_, so their value
   * prefix does not match the field name prefix.
   */
  public static final String kUnknownActionError = "Unknown_Action_Error";
  public static final String kInvalidActionError = "Invalid_Action_Error";
  public static final String kShellCommandActionHasNoInputShellCommandError =  "ShellCommandAction_Has_No_Input_ShellCommand_Error";
  public static final String kSMTPMailCommandActionHasNoSenderError = "SMTPMailCommand_Has_No_Sender_Error";
  public static final String kSMTPMailCommandActionHasNoRecipientError = "SMTPMailCommand_Has_No_Recipient_Error";
  public static final String kSMTPMailCommandActionHasNoSMTPHostError = "SMTPMailCommand_Has_No_SMTPHost_Error";
  public static final String kUIMAlertActionHasEmptyFieldError = "UIMAlertAction_Has_EmptyField_Error";
  /**
   * The report template keys keep a missing duration apart from a non-positive one. A duration of
   * zero or below therefore has its own identifier, separate from an absent duration and from
   * absent units.
   */
  public static final String kReportTemplateHasNoTitleError = "ReportTemplate_Has_No_Title_Error";
  public static final String kReportTemplateHasNoDurationError = "ReportTemplate_Has_No_Duration_Error";
  public static final String kReportTemplateHasNonPositiveDurationError = "ReportTemplate_Has_Non_Positive_Duration_Error";
  public static final String kReportTemplateHasNoDurationUnitsError = "ReportTemplate_Has_No_Duration_Units_Error";
  public static final String kReportTemplateGraphHasNoTitleError = "ReportTemplate_Graph_Has_No_Title_Error";
  public static final String kReportTemplateGraphHasNoPersistentCollectionError = "ReportTemplate_Graph_Has_No_Persistent_Collection_Error";
  /**
   * The report duration keys separate an invalid number from invalid units, and neither value
   * carries the ReportTemplate prefix.
   */
  public static final String kReportDurationHasInvalidNumberError = "ReportDuration_Has_Invalid_Number_Error";
  public static final String kReportDurationHasInvalidUnitsError = "ReportDuration_Has_Invalid_Units_Error";
  /**
   * Cross-domain reference keys come as two values, one that names an unknown target and one
   * general, plus a separate key for an unknown construct reference.
   */
  public static final String kUnknownConstructReferenceError = "Unknown_Construct_Reference_Error";
  public static final String kInvalidCrossDomainReferenceUnknownTargetError = "Invalid_Cross_Domain_Reference_Unknown_Target_Error";
  public static final String kInvalidCrossDomainReferenceError = "Invalid_Cross_Domain_Reference_Error";

  /**
   * kMetricNameMustBeNonEmptyError is the only metric-name value ending in _Error. The
   * badly-formed, trailing-spaces and too-long values, and the agent-name and type-mismatch
   * values, carry no suffix.
   */
  public static final String kMetricNameMustBeNonEmptyError = "Metric_Name_Must_Be_Non_Empty_Error";
  public static final String kMetricNameIsBadlyFormed = "Metric_Name_Is_Badly_Formed";
  public static final String kMetricNameHasTrailingSpaces = "Metric_Name_Has_Trailing_Spaces";
  public static final String kMetricNameIsTooLong = "Metric_Name_Is_Too_Long";
  public static final String kAgentNameIsBadlyFormed = "Agent_Name_Is_Badly_Formed";
  public static final String kMetricTypeMismatch = "Metric_Type_Mismatch";

  public static final String kUnknownTypeIdentifier = "Unknown_Type_Identifier";
  
  /**
   * The four danger-versus-caution keys differ only in the relation words Greater_Than, Less_Than,
   * Equal_To and Be_Not_Equal_To. Choosing among them changes nothing but that part of the
   * identifier.
   */
  public static final String kDangerValueMustBeGreaterThanCautionValue = "Danger_Value_Must_Be_Greater_Than_Caution_Value";
  public static final String kDangerValueMustBeLessThanCautionValue = "Danger_Value_Must_Be_Less_Than_Caution_Value";
  public static final String kDangerValueMustBeEqualToCautionValue = "Danger_Value_Must_Be_Equal_To_Caution_Value";
  public static final String kDangerValueMustBeNotEqualToCautionValue = "Danger_Value_Must_Be_Not_Equal_To_Caution_Value";
  /**
   * The sustain and period-limit values use the Must_Be and Must_Not_Be phrasing of the danger
   * keys, not an _Error suffix.
   */
  public static final String kSustainAtLeastMustBeGreaterThanOfLastValue = "Sustain_At_Least_Must_Be_Greater_Than_Of_Last_Value";

  public static final String kAlertPeriodLimitMustNotBeExceeded = "Alert_Period_Limit_Must_Not_Be_Exceeded";

  /**
   * The XML structure keys cover an absent required sub-element and more than one sub-element
   * where one is allowed.
   */
  public static final String kXMLElementMissingRequiredSubElement = "XML_Element_Missing_Required_Sub_Element";
  public static final String kXMLElementOnlyAllowsOneSubElement = "XML_Element_Only_Allows_One_Sub_Element";

  public static final String kConstructInflationError = "Construct_Inflation_Error";
  public static final String kManagementModuleBootstrapError = "Management_Module_Bootstrap_Error";
  /**
   * kServerError's value is Server_Communication_Error rather than Server_Error, and it differs
   * from kServerNotAvailableError's value.
   */
  public static final String kServerError = "Server_Communication_Error";
  /**
   * The not-found keys come as plain, generic, with-name and with-name-in-bundle variants, each
   * its own value. The image variants differ from these by an Image_ prefix.
   */
  public static final String kConstructNotFoundError = "Construct_Not_Found_Error";
  public static final String kConstructNotFoundGenericError = "Construct_Not_Found_Generic_Error";
  public static final String kConstructNotFoundWithNameError = "Construct_Not_Found_With_Name_Error";
  public static final String kConstructNotFoundWithNameInBundleError = "Construct_Not_Found_With_Name_In_Bundle_Error";
  public static final String kImageConstructNotFoundWithNameError = "Image_Construct_Not_Found_With_Name_Error";
  public static final String kImageConstructNotClonedError = "Image_Construct_Not_Cloned_Error";
  public static final String kConstructHasBeenDeletedError = "Construct_Has_Been_Deleted_Error";
  public static final String kDashboardNotModifiable = "Dashboard_Not_Modifiable_Error";
  /**
   * The database and SNMP availability keys share a Not_Available_Error ending. The SNMP
   * no-collections key is a separate value.
   */
  public static final String kDatabaseNotAvailableError = "Database_Not_Available_Error";
  public static final String kSnmpServicesNotAvailableError = "Snmp_Services_Not_Available_Error";
  public static final String kSnmpNoCollectionsExistError = "Snmp_No_Collections_Exist_Error";
  /**
   * The agent connection keys separate still-connected from not-connected, and the not-connected
   * case also has a with-name variant.
   */
  public static final String kAgentStillConnectedError = "Agent_Still_Connected_Error";
  public static final String kAgentNotConnectedError = "Agent_Not_Connected_Error";
  public static final String kAgentNotConnectedWithNameError = "Agent_Not_Connected_With_Name_Error";
  /**
   * The metric purge keys are a plain value plus three With variants: metric known, historical
   * data and metric not found. kMetricNotFoundError and kMetricHasHistoricalData are separate
   * values without the purge prefix.
   */
  public static final String kMetricCannotBePurgedError = "Metric_Cannot_Be_Purged_Error";
  public static final String kMetricCannotBePurgedWithMetricKnownError = "Metric_Cannot_Be_Purged_With_Metric_Known_Error";  
  public static final String kMetricCannotBePurgedWithHistoricalDataError = "Metric_Cannot_Be_Purged_With_Historical_Data_Error";
  public static final String kMetricCannotBePurgedWithMetricNotFoundError = "Metric_Cannot_Be_Purged_With_Metric_Not_Found_Error";
  /**
   * The going-away pair mirrors the purge pattern, with a plain value and a With_Reason value.
   */
  public static final String kMetricAlreadyGoingAwayError = "Metric_Already_Going_Away_Error";
  public static final String kMetricAlreadyGoingAwayWithReasonError = "Metric_Already_Going_Away_With_Reason_Error";
  public static final String kMetricNotFoundError = "Metric_Not_Found_Error";
  public static final String kMetricHasHistoricalData = "Metric_Has_Historical_Data";
  
  /**
   * Duplicate favorites have separate values for the general case and the editor case.
   */
  public static final String kDuplicateFavoriteError = "Duplicate_Favorite_Error";
  public static final String kDuplicateFavoriteInEditorError = "Duplicate_Favorite_In_Editor_Error";
  public static final String kImageNotFoundWithNameError = "Image_Not_Found_With_Name_Error";
  
  /**
   * This value has no underscores, unlike most values here, and equals the field name without its
   * k.
   */
  public static final String kNoViewerForAttributesMessage = "NoViewerForAttributesMessage";
  
  public static final String kSortFilterDialogPositiveFilterSizeRequiredError = "Sort_Filter_Dialog_Positive_Filter_Size_Required_Error";
  public static final String kSortFilterDialogNumericFilterSizeRequiredError = "Sort_Filter_Dialog_Numeric_Filter_Size_Required_Error";
  /**
   * This value ends in _Warning, the only one in the class. The two sort-filter keys before it
   * split a non-positive filter size from a non-numeric one.
   */
  public static final String kSortFilterDialogMoreIncludedMetricsThanFilterSizeWarning = "Sort_Filter_Dialog_More_Included_Metrics_Than_Filter_Size_Warning";

  public static final String kDashboardContainsInvalidDataProviderError = "Dashboard_Contains_Invalid_DataProvider_Error";   

  /**
   * The report template keys for an invalid logo image and an invalid persistent collection are
   * separate values.
   */
  public static final String kReportTemplateContainsInvalidLogoImageError = "ReportTemplate_Contains_Invalid_Logo_Image_Error"; 
  public static final String kReportTemplateContainsInvalidPersistentCollectionError = "ReportTemplate_Contains_Invalid_PersistentCollection_Error"; 
  
  
  /**
   * Among the domain keys, the parent and root removal values begin Cant_Remove rather than
   * echoing their field names.
   */
  public static final String kDuplicateDomainError = "Duplicate_Domain_Error";
  public static final String kParentDomainRemovalError = "Cant_Remove_Parent_Error";
  public static final String kSuperdomainRemovalError = "Cant_Remove_Root_Error";
  public static final String kDuplicateRootDomainError = "Duplicate_Root_Domain_Error";
  public static final String kMissingDomainError = "Missing_Domain_Error";
  public static final String kReloadDomainError = "Reload_Domain_Error";

  /**
   * The internal viewer keys come as a pair, one value for log text and one for user text, and
   * neither has underscores.
   */
  public static final String kInternalViewerErrorLogMessage = "InternalViewerErrorLogMessage";
  public static final String kInternalViewerErrorUserMessage = "InternalViewerErrorUserMessage";
  
  public static final String kDataModelBehindUserMessage = "Data_Model_Behind_User_Message";
  
  /**
   * The permission message values end in _Message and are distinct from the Permissions_ values
   * near the top.
   */
  public static final String kInvalidPermissionTypeMessage = "Invalid_Permission_Type_Message";
  public static final String kOldPermissionsWillBeLoadedMessage = "Old_Permissions_Will_Be_Loaded_Message";
  public static final String kInvalidPermissionContextMessage = "Invalid_Permission_Context_Message";

  /**
   * The undo and redo values end in _Caught, not _Error.
   */
  public static final String kCannotUndoException = "CannotUndoException_Caught";
  public static final String kCannotRedoException = "CannotRedoException_Caught";
  
  public static final String kHistoricalTransactionTraceNotFound = "Historical_Transaction_Trace_Not_Found";
  
  /**
   * There are five login keys, each a separate value beginning Login_Error_.
   */
  public static final String kLoginErrorUserPassword = "Login_Error_User_Password";
  public static final String kLoginErrorUserInRealm = "Login_Error_User_In_Realm";
  public static final String kLoginErrorCredentials = "Login_Error_Credentials";
  public static final String kLoginErrorNoRealms = "Login_Error_No_Realms";
  public static final String kLoginErrorArtifact = "Login_Error_Artifact";
  
  /**
   * This value orders its words Agent_CDV_Connect_Error, not the field name's order.
   */
  public static final String kAgentConnectToCDVError = "Agent_CDV_Connect_Error";
  
  /**
   * The triage map and map entity keys keep subscribe and unsubscribe failures as separate values.
   */
  public static final String kTriageMapSubscriptionError = "Triage_Map_Subscription_Error";
  public static final String kTriageMapContribSubscriptionError = "Triage_Map_Contrib_Subscription_Error";
  public static final String kMapEntitySubscriptionError = "Map_Entity_Subscription_Error";
  public static final String kMapEntityUnsubscribeError = "Map_Entity_Unsubscribe_Error";
  
  /**
   * kInvalidContructError's value is Invalid_Construct_Error, which is spelled differently from
   * the field name and is separate from kInvalidActionError's value.
   */
  public static final String kInvalidContructError = "Invalid_Construct_Error";

}
