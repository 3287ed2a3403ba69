/*
 * Gathers the fixed string identifiers that the rest of the program refers to by symbolic name,
 * one public static final String per message or label, with no methods, state or behavior of its
 * own. Every field is a compile-time constant set from a literal, so the Java compiler copies each
 * literal into every class that reads it; a changed value only reaches callers after they are
 * recompiled. The constants sit in blocks separated by blank lines and by name prefix: version
 * text, parsing errors and syntax help, constant pool and settings errors, instrumentation limits,
 * directives list errors, log and progress messages, and builder validation errors.
 */
package com.dorratra.diagnos.properties;

/**
 * Declared abstract with no constructor and no instance members, so it cannot be instantiated
 * directly and acts only as a namespace; callers read fields statically, such as
 * KDiagnosStringKeys.kExceptionSkippedClass. The trailing NOI18N marker is a common IDE convention
 * that flags a literal as an identifier rather than text for translation, so new entries should
 * keep it.
 */
abstract public class KDiagnosStringKeys {

    /**
     * Stands alone before the first blank-line group. Like most values here, the literal is the
     * field name with the leading k dropped, a Diagnos_ prefix added and words split by
     * underscores: kDiagnosVersionText becomes Diagnos_Version_Text. Any lookup by this key sees
     * only the literal, never the field name.
     */
    public static final String kDiagnosVersionText = "Diagnos_Version_Text"; // NOI18N

    /**
     * Starts the block whose field names begin with kExceptionParsing, running through
     * kExceptionParsingAlreadyAggregateFlagKey; their values all begin Diagnos_Exception_Parsing_,
     * which keeps them apart from the Diagnos_Parsing_ help and syntax keys that follow.
     */
    public static final String kExceptionParsingUnsupportedCharacterMessage = "Diagnos_Exception_Parsing_Unsupported_Character_Message"; // NOI18N
    public static final String kExceptionParsingMissingDirectiveMessage = "Diagnos_Exception_Parsing_Missing_Directive_Message"; // NOI18N
    /**
     * The wrong-argument-count case has two separate keys, this Plural one and the Singular one
     * below. Nothing in this class picks between them, so a caller that reports a count must
     * choose the key matching that number itself, for example Singular for one argument and Plural
     * for three.
     */
    public static final String kExceptionParsingWrongNumberOfArgumentsPlural = "Diagnos_Exception_Parsing_Wrong_Number_Of_Arguments_Plural"; // NOI18N
    public static final String kExceptionParsingWrongNumberOfArgumentsSingular = "Diagnos_Exception_Parsing_Wrong_Number_Of_Arguments_Singular"; // NOI18N
    public static final String kExceptionParsingInvalidInstrumentationPoint = "Diagnos_Exception_Parsing_Invalid_Instrumentation_Point"; // NOI18N
    /**
     * Opens six keys whose names start with kExceptionParsingSubstitute, ending with the one about
     * a void return. Each holds its own literal even though several differ only in a word or two,
     * so renaming one never affects its neighbours.
     */
    public static final String kExceptionParsingSubstituteResultOneParameterOnly = "Diagnos_Exception_Parsing_Substitute_Result_One_Parameter_Only"; // NOI18N
    public static final String kExceptionParsingSubstituteResultParameterMustBeObjectReference = "Diagnos_Exception_Parsing_Substitute_Result_Parameter_Must_Be_Object_Reference"; // NOI18N
    public static final String kExceptionParsingSubstituteResultParameterAndReturnTypeMustMatch = "Diagnos_Exception_Parsing_Substitute_Result_Parameter_And_Return_Type_Must_Match"; // NOI18N
    public static final String kExceptionParsingSubstituteResultReturnTypesMustMatch = "Diagnos_Exception_Parsing_Substitute_Result_Return_Types_Must_Match"; // NOI18N
    public static final String kExceptionParsingSubstituteMethodDescriptorsMustMatch = "Diagnos_Exception_Parsing_Substitute_Method_Descriptors_Must_Match"; // NOI18N
    public static final String kExceptionParsingSubstituteResultReturnMustNotBeVoid = "Diagnos_Exception_Parsing_Substitute_Result_Return_Must_Not_Be_Void"; // NOI18N
    public static final String kExceptionParsingUnrecognizedDirective = "Diagnos_Exception_Parsing_Unrecognized_Directive"; // NOI18N
    /**
     * Three keys named for notification methods follow, covering the parameter count, the
     * parameter type and the return type. Their literals keep the same word order as the field
     * names, for example Must_Be_Java_Lang_Object.
     */
    public static final String kExceptionParsingNotificationMethodOneParameterOnly = "Diagnos_Exception_Parsing_Notification_Method_One_Parameter_Only"; // NOI18N
    public static final String kExceptionParsingNotificationMethodParameterMustBeJavaLangObject = "Diagnos_Exception_Parsing_Notification_Method_Parameter_Must_Be_Java_Lang_Object"; // NOI18N
    public static final String kExceptionParsingNotificationMethodReturnTypeMustBeVoid = "Diagnos_Exception_Parsing_Notification_Method_Return_Type_Must_Be_Void"; // NOI18N
    /**
     * The three keys named Wrapper, with and without help and location specific, are separate from
     * the message keys above. Their literals end in _Wrapper with no _Message suffix, so searching
     * for the literal must use that exact ending.
     */
    public static final String kExceptionParsingSyntaxErrorWrapper = "Diagnos_Exception_Parsing_Syntax_Error_Wrapper"; // NOI18N
    public static final String kExceptionParsingSyntaxErrorWithHelpWrapper = "Diagnos_Exception_Parsing_Syntax_Error_With_Help_Wrapper"; // NOI18N
    public static final String kExceptionParsingLocationSpecificWrapper = "Diagnos_Exception_Parsing_Location_Specific_Wrapper"; // NOI18N
    /**
     * Unlike its block neighbours, the literal here ends in _Key, carried over from the field
     * name, so the full value is Diagnos_Exception_Parsing_Already_Aggregate_Flag_Key.
     */
    public static final String kExceptionParsingAlreadyAggregateFlagKey = "Diagnos_Exception_Parsing_Already_Aggregate_Flag_Key"; // NOI18N
    /**
     * Begins the large block of parsing help and argument syntax keys. Their values start with
     * Diagnos_Parsing_ and carry no Exception word, and most end in _Syntax_Key, so the field-name
     * rule from the top of the class holds for the bulk of them.
     */
    public static final String kParsingExpectedSyntaxHelpMessage = "Diagnos_Parsing_Expected_Syntax_Help_Message"; // NOI18N
    public static final String kParsingInternalSyntaxHelpMessage = "Diagnos_Parsing_Internal_Syntax_Help_Message"; // NOI18N
    public static final String kParsingClassArgumentSyntaxKey = "Diagnos_Parsing_Class_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingFlagArgumentSyntaxKey = "Diagnos_Parsing_Flag_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingPackageArgumentSyntaxKey = "Diagnos_Parsing_Package_Argument_Syntax_Key"; // NOI18N
    /**
     * Here the literal joins PackagePrefix without an underscore although the field name is split
     * like every other word. NamespacePrefix, InstrumentPoint and 2Flags below follow the same
     * pattern, so a literal cannot be rebuilt from its field name by splitting at capitals; copy
     * the existing value instead.
     */
    public static final String kParsingPackagePrefixArgumentSyntaxKey = "Diagnos_Parsing_PackagePrefix_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingNamespaceArgumentSyntaxKey = "Diagnos_Parsing_Namespace_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingNamespacePrefixArgumentSyntaxKey = "Diagnos_Parsing_NamespacePrefix_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingInstrumentPointArgumentSyntaxKey = "Diagnos_Parsing_InstrumentPoint_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingClassFlagArgumentsSyntaxKey = "Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingAnnotationFlagArgumentsSyntaxKey = "Diagnos_Parsing_Annotation_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingAttributeFlagArgumentsSyntaxKey = "Diagnos_Parsing_Attribute_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagFlagArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Flag_Arguments_Syntax_Key"; // NOI18N
    /**
     * The value keeps the digit and the word together as 2Flags, matching the field name, so this
     * key is Diagnos_Parsing_2Flags_Flag_Arguments_Syntax_Key.
     */
    public static final String kParsing2FlagsFlagArgumentsSyntaxKey = "Diagnos_Parsing_2Flags_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingMethodTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Method_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassMethodTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassMethodLabelFlagTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Class_Method_Label_Flag_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassMethodLabelFlagTracerNameCondArgumentsSyntaxKey = "Diagnos_Parsing_Class_Method_Label_Flag_Tracer_Name_Cond_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagMethodTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Method_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagMethodGlobTracerNameArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Method_Glob_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagMethodArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Method_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassTracerNameThresholdArgumentsSyntaxKey = "Diagnos_Parsing_Class_Tracer_Name_Threshold_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagTracerNameThresholdArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Tracer_Name_Threshold_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassMethodTracerNameThresholdArgumentsSyntaxKey = "Diagnos_Parsing_Class_Method_Tracer_Name_Threshold_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingFlagMethodTracerNameThresholdArgumentsSyntaxKey = "Diagnos_Parsing_Flag_Method_Tracer_Name_Threshold_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingPackageFlagArgumentsSyntaxKey = "Diagnos_Parsing_Package_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingPackagePrefixFlagArgumentsSyntaxKey = "Diagnos_Parsing_PackagePrefix_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingNamespaceFlagArgumentsSyntaxKey = "Diagnos_Parsing_Namespace_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingNamespacePrefixFlagArgumentsSyntaxKey = "Diagnos_Parsing_NamespacePrefix_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassGlobFlagArgumentsSyntaxKey = "Diagnos_Parsing_Class_Glob_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingMethodGlobFlagArgumentsSyntaxKey = "Diagnos_Parsing_Method_Glob_Flag_Arguments_Syntax_Key"; // NOI18N
    /**
     * Four keys named Assembly and AssemblyPrefix sit among the parsing syntax keys; the prefix
     * variants again join AssemblyPrefix without an underscore, while the plain ones use Argument
     * for the single form and Flag_Arguments for the paired form.
     */
    public static final String kParsingAssemblyArgumentSyntaxKey = "Diagnos_Parsing_Assembly_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingAssemblyPrefixArgumentSyntaxKey = "Diagnos_Parsing_AssemblyPrefix_Argument_Syntax_Key"; // NOI18N
    public static final String kParsingAssemblyFlagArgumentsSyntaxKey = "Diagnos_Parsing_Assembly_Flag_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingAssemblyPrefixFlagArgumentsSyntaxKey = "Diagnos_Parsing_AssemblyPrefix_Flag_Arguments_Syntax_Key"; // NOI18N
    /**
     * The field name says Argument but the literal says Arguments, so the value is
     * Diagnos_Parsing_Flag_Class_Tracer_Name_Arguments_Syntax_Key. Lookups use the literal, so
     * searching for the singular form will not find it.
     */
    public static final String kParsingFlagClassTracerNameArgumentSyntaxKey = "Diagnos_Parsing_Flag_Class_Tracer_Name_Arguments_Syntax_Key"; // NOI18N
    public static final String kParsingClassBooleanArgumentSyntaxKey = "Diagnos_Parsing_Class_Boolean_Argument_Syntax_Key"; // NOI18N
    /**
     * From here through the priority key, the literals drop the Argument word that the field names
     * carry, ending directly in _Syntax_Key; kParsingClassMethodArgumentSyntaxKey, for example,
     * holds Diagnos_Parsing_Class_Method_Syntax_Key.
     */
    public static final String kParsingClassMethodArgumentSyntaxKey = "Diagnos_Parsing_Class_Method_Syntax_Key"; // NOI18N
    public static final String kParsingTracerNameClassValidatorArgumentSyntaxKey = "Diagnos_Parsing_Tracer_Name_Class_Validator_Syntax_Key"; // NOI18N
    public static final String kParsingTracerNameParamValueArgumentSyntaxKey = "Diagnos_Parsing_Tracer_Name_Param_Value_Syntax_Key"; // NOI18N
    public static final String kParsingTracerNamePriorityArgumentSyntaxKey = "Diagnos_Parsing_Tracer_Name_Priority_Syntax_Key"; // NOI18N
    /**
     * These two literals have neither a _Syntax nor a _Key ending and join SubstMethod and
     * SubstProxy as single words, so they break the naming rule twice over.
     */
    public static final String kParsingFlagMethodSubstMethodSyntaxKey = "Diagnos_Parsing_Flag_Method_SubstMethod"; // NOI18N
    public static final String kParsingFlagMethodSubstProxySyntaxKey = "Diagnos_Parsing_Flag_Method_SubstProxy"; // NOI18N
    /**
     * The next seven keys are named for single-value checks rather than whole argument lists: a
     * method descriptor, running out of parameters, an integer, a non-negative integer, a tracer
     * name, a flag name and a reserved tracer parameter.
     */
    public static final String kParsingInvalidMethodDescriptorKey = "Diagnos_Parsing_Invalid_Method_Descriptor_Key"; // NOI18N
    public static final String kParsingNoMoreParametersKey = "Diagnos_Parsing_No_More_Parameters_Key"; // NOI18N
    public static final String kParsingIntegerValueExpectedKey = "Diagnos_Parsing_Integer_Value_Expected_Key"; // NOI18N
    public static final String kParsingNonNegativeIntegerValueExpectedKey = "Diagnos_Parsing_Non_Negative_Integer_Value_Expected_Key"; // NOI18N
    public static final String kParsingInvalidTracerNameKey = "Diagnos_Parsing_Invalid_Tracer_Name_Key"; // NOI18N
    public static final String kParsingInvalidFlagNameKey = "Diagnos_Parsing_Invalid_Flag_Name_Key"; // NOI18N
    public static final String kParsingInvalidReservedTracerParameterKey = "Diagnos_Parsing_Invalid_Reserved_Tracer_Parameter_Key"; // NOI18N
    /**
     * Starts keys named kException that are not about parsing, from constant pool type and index
     * through magic number, incomplete data, UTF data and version. Their literals begin
     * Diagnos_Exception_ directly, with no Parsing word.
     */
    public static final String kExceptionUnknownConstantType = "Diagnos_Exception_Unknown_Constant_Type"; // NOI18N
    public static final String kExceptionInvalidConstantPoolIndex = "Diagnos_Exception_Invalid_Constant_Pool_Index"; // NOI18N
    public static final String kExceptionInvalidConstantPoolType = "Diagnos_Exception_Invalid_Constant_Pool_Type"; // NOI18N
    public static final String kExceptionSkippedClass = "Diagnos_Exception_Skipped_Class"; // NOI18N
    public static final String kExceptionInvalidMagicNumber = "Diagnos_Exception_Invalid_Magic_Number"; // NOI18N
    public static final String kExceptionIncompleteClassFile = "Diagnos_Exception_Incomplete_Class_File"; // NOI18N
    public static final String kExceptionInvalidUTFData = "Diagnos_Exception_Invalid_UTF_Data"; // NOI18N
    public static final String kExceptionUTFDataTooLong = "Diagnos_Exception_UTF_Data_Too_Long"; // NOI18N
    public static final String kExceptionInvalidVersion = "Diagnos_Exception_Invalid_Version"; // NOI18N
    /**
     * One general compilation-failed key is followed by four option keys named Copy, Skip, Stop
     * and Unknown, each with its own literal, so adding another option name means adding another
     * constant alongside these.
     */
    public static final String kExceptionCompilationFailed = "Diagnos_Exception_Compilation_Failed"; // NOI18N
    public static final String kExceptionCompilationFailedCopyOption = "Diagnos_Exception_Compilation_Failed_Copy_Option"; // NOI18N
    public static final String kExceptionCompilationFailedSkipOption = "Diagnos_Exception_Compilation_Failed_Skip_Option"; // NOI18N
    public static final String kExceptionCompilationFailedStopOption = "Diagnos_Exception_Compilation_Failed_Stop_Option"; // NOI18N
    public static final String kExceptionCompilationFailedUnknownOption = "Diagnos_Exception_Compilation_Failed_Unknown_Option"; // NOI18N
    /**
     * Fifteen keys whose names start kExceptionInvalidSettings run from the missing trace class
     * through the flag that uses name matching only; every literal starts
     * Diagnos_Exception_Invalid_Settings_.
     */
    public static final String kExceptionInvalidSettingsMissingTraceClass = "Diagnos_Exception_Invalid_Settings_Missing_Trace_Class"; // NOI18N
    public static final String kExceptionInvalidSettingsMissingTracerLoadingClass = "Diagnos_Exception_Invalid_Settings_Missing_Tracer_Loading_Class"; // NOI18N
    public static final String kExceptionInvalidSettingsUndeclaredFlag = "Diagnos_Exception_Invalid_Settings_Undeclared_Flag"; // NOI18N
    public static final String kExceptionInvalidSettingsCircularDependencies = "Diagnos_Exception_Invalid_Settings_Circular_Dependencies"; // NOI18N
    public static final String kExceptionInvalidSettingsConflictingTracerMappings = "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Mappings"; // NOI18N
    public static final String kExceptionInvalidSettingsUnknownTracerClass = "Diagnos_Exception_Invalid_Settings_Unknown_Tracer_Class"; // NOI18N
    public static final String kExceptionInvalidSettingsConflictingTracerValidationClasses = "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Validation_Classes"; // NOI18N
    public static final String kExceptionInvalidSettingsConflictingTracerOrderings = "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Orderings"; // NOI18N
    public static final String kExceptionInvalidSettingsTracerOrderingWithoutMapping = "Diagnos_Exception_Invalid_Settings_Tracer_Ordering_Without_Mapping"; // NOI18N
    public static final String kExceptionInvalidSettingsConflictingTracerParameters = "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Parameters"; // NOI18N
    public static final String kExceptionInvalidSettingsTracerParameterWithoutMapping = "Diagnos_Exception_Invalid_Settings_Tracer_Parameter_Without_Mapping"; // NOI18N
    public static final String kExceptionInvalidSettingsCannotLoadValidationClass = "Diagnos_Exception_Invalid_Settings_Cannot_Load_Validation_Class"; // NOI18N
    public static final String kExceptionInvalidSettingsInvalidValidationClass = "Diagnos_Exception_Invalid_Settings_Invalid_Validation_Class"; // NOI18N
    public static final String kExceptionInvalidSettingsCannotInstantiateValidationClass = "Diagnos_Exception_Invalid_Settings_Cannot_Instantiate_Validation_Class"; // NOI18N
    public static final String kExceptionInvalidSettingsFlagUsesNameMatchingOnly = "Diagnos_Exception_Invalid_Settings_Flag_Uses_Name_Matching_Only"; // NOI18N
    /**
     * Keys named for attribute version, already instrumented, size limits on stack, locals, method
     * length and constant pool entries, jump widening, conditional opcodes, zero jump offsets and
     * skipped methods follow, still under the Diagnos_Exception_ prefix.
     */
    public static final String kExceptionInvalidAttributeVersion = "Diagnos_Exception_Invalid_Attribute_Version"; // NOI18N
    public static final String kExceptionAlreadyInstrumented = "Diagnos_Exception_Already_Instrumented"; // NOI18N
    public static final String kExceptionMaxStackTooLarge = "Diagnos_Exception_Max_Stack_Too_Large"; // NOI18N
    public static final String kExceptionMaxLocalsTooLarge = "Diagnos_Exception_Max_Locals_Too_Large"; // NOI18N
    public static final String kExceptionMethodTooLong = "Diagnos_Exception_Method_Too_Long"; // NOI18N
    public static final String kExceptionTooManyConstantPoolEntries = "Diagnos_Exception_Too_Many_Constant_Pool_Entries"; // NOI18N
    public static final String kExceptionExceptionOccurredWhileWideningJumps = "Diagnos_Exception_Exception_Occurred_While_Widening_Jumps"; // NOI18N
    public static final String kExceptionJumpWideningWhileInstrumentingNotSupported = "Diagnos_Exception_Jump_Widening_While_Instrumenting_Not_Supported"; // NOI18N
    public static final String kExceptionJumpWideningWithStackMapNotSupported = "Diagnos_Exception_Jump_Widening_With_StackMap_Not_Supported"; // NOI18N
    public static final String kExceptionConstantIndexWideningNotSupported = "Diagnos_Exception_Constant_Index_Widening_Not_Supported"; // NOI18N
    public static final String kExceptionConditionalOpcodeExpected = "Diagnos_Exception_Conditional_Opcode_Expected"; // NOI18N
    public static final String kExceptionZeroJumpOffsetFound = "Diagnos_Exception_Zero_Jump_Offset_Found"; // NOI18N
    public static final String kExceptionMethodSkipped = "Diagnos_Exception_Method_Skipped"; // NOI18N
    /**
     * Four keys are named for the widen jump offset threshold; only this one carries the word
     * Security. In the second one the literal spells Nonpositive as one word while the field name
     * uses NonPositive, so both spellings appear.
     */
    public static final String kSecurityExceptionGettingWidenJumpOffsetThreshold = "Diagnos_Security_Exception_Getting_Widen_Jump_Offset_Threshold"; // NOI18N
    public static final String kNonPositiveWidenJumpOffsetThreshold = "Diagnos_Nonpositive_Widen_Jump_Offset_Threshold"; // NOI18N
    public static final String kUsingSpecifiedWidenJumpOffsetThreshold = "Diagnos_Using_Specified_Widen_Jump_Offset_Threshold"; // NOI18N
    public static final String kNonNumberWidenJumpOffsetThreshold = "Diagnos_Non_Number_Widen_Jump_Offset_Threshold"; // NOI18N
    /**
     * A single deletion-failure key sits alone between the threshold keys and the directives list
     * block.
     */
    public static final String kExceptionDeletionFailed = "Diagnos_Exception_Deletion_Failed"; // NOI18N
    /**
     * Eleven keys named kDirectivesListFile follow, with literals starting
     * Diagnos_Directives_List_File_; two of them differ only in the trailing InResource word, so
     * each case has its own key.
     */
    public static final String kDirectivesListFileMultipleTitleDirectivesError = "Diagnos_Directives_List_File_Multiple_Title_Directives_Error"; // NOI18N
    public static final String kDirectivesListFileMultipleDescriptionDirectivesError = "Diagnos_Directives_List_File_Multiple_Description_Directives_Error"; // NOI18N
    public static final String kDirectivesListFileInvalidFileLocationError = "Diagnos_Directives_List_File_Invalid_File_Location_Error"; // NOI18N
    public static final String kDirectivesListFileMissingTitleError = "Diagnos_Directives_List_File_Missing_Title_Error"; // NOI18N
    public static final String kDirectivesListFileMissingDescriptionError = "Diagnos_Directives_List_File_Missing_Description_Error"; // NOI18N
    public static final String kDirectivesListFileInvalidEntryError = "Diagnos_Directives_List_File_Invalid_Entry_Error"; // NOI18N
    public static final String kDirectivesListFileUnknownIOError = "Diagnos_Directives_List_File_Unknown_IO_Error"; // NOI18N
    public static final String kDirectivesListFileUnknownIOErrorInResource = "Diagnos_Directives_List_File_Unknown_IO_Error_In_Resource"; // NOI18N
    public static final String kDirectivesListFileEmptyListError = "Diagnos_Directives_List_File_Empty_List_Error"; // NOI18N
    public static final String kDirectivesListFileInvalidEntryContentsError = "Diagnos_Directives_List_File_Invalid_Entry_Contents_Error"; // NOI18N
    public static final String kDirectivesListFileInvalidListContentsError = "Diagnos_Directives_List_File_Invalid_List_Contents_Error"; // NOI18N
    /**
     * Two directory keys are named for a path that does not exist and a path that is not a
     * directory; their literals start Diagnos_Directives_Directory_.
     */
    public static final String kDirectivesDirectoryDoesNotExistError = "Diagnos_Directives_Directory_Does_Not_Exist_Error"; // NOI18N
    public static final String kDirectivesDirectoryNotADirectoryError = "Diagnos_Directives_Directory_Not_A_Directory_Error"; // NOI18N
    /**
     * Five keys named Unsupported ... ChangeInfo follow. In the package prefix key the literal
     * splits Package_Prefix with an underscore, unlike the parsing keys above, so the same word
     * pair appears in two spellings.
     */
    public static final String kDirectivesUnsupportedSubstituteClassInstrumentationChangeInfo = "Diagnos_Directives_Unsupported_SubstituteClass_Instrumentation_Change_Info"; // NOI18N
    public static final String kDirectivesUnsupportedClassSkipInstrumentationChangeInfo = "Diagnos_Directives_Unsupported_Class_Skip_Instrumentation_Change_Info"; // NOI18N
    public static final String kDirectivesUnsupportedPackageSkipInstrumentationChangeInfo = "Diagnos_Directives_Unsupported_Package_Skip_Instrumentation_Change_Info"; // NOI18N
    public static final String kDirectivesUnsupportedPackagePrefixSkipInstrumentationChangeInfo = "Diagnos_Directives_Unsupported_Package_Prefix_Skip_Instrumentation_Change_Info"; // NOI18N
    public static final String kDirectivesUnsupportedMethodSkipInstrumentationChangeInfo = "Diagnos_Directives_Unsupported_Method_Skip_Instrumentation_Change_Info"; // NOI18N

    /**
     * The log file keys form their own blank-line group of three: renamed, renaming failed and
     * unable to open.
     */
    public static final String kDiagnosLogFileRenamed = "Diagnos_Log_File_Renamed"; // NOI18N
    public static final String kDiagnosLogFileRenamingFailed = "Diagnos_Log_File_Renaming_Failed"; // NOI18N
    public static final String kDiagnosLogFileUnableToOpenLogFile = "Diagnos_Log_File_Unable_To_Open_Log_File"; // NOI18N

    /**
     * Two progress keys, one named for collecting file info and one for flushing the target
     * directory, close the Diagnos_ part of the class.
     */
    public static final String kDiagnosCollectingFileInfo = "Diagnos_Collecting_File_Info"; // NOI18N
    public static final String kDiagnosFlushingTargetDirectory = "Diagnos_Flushing_Target_Directory"; // NOI18N

    /**
     * The last block of twenty-one keys uses the Probe_Builder_Validation_Exception_ prefix
     * instead of Diagnos_, and the field names leave that prefix out.
     * kNoUserDirectivesSpecifiedError, for example, holds
     * Probe_Builder_Validation_Exception_No_User_Directives_Specified_Error.
     */
    public static final String kNoUserDirectivesSpecifiedError = "Probe_Builder_Validation_Exception_No_User_Directives_Specified_Error"; // NOI18N
    public static final String kMixedDirectivesError = "Probe_Builder_Validation_Exception_Mixed_Directives_Error"; // NOI18N
    public static final String kMissingSourceDirError = "Probe_Builder_Validation_Exception_Missing_Source_Dir_Error"; // NOI18N
    public static final String kSourceDirDoesNotExistError = "Probe_Builder_Validation_Exception_Source_Dir_Does_Not_Exist_Error"; // NOI18N
    public static final String kSourceDirNotADirectoryError = "Probe_Builder_Validation_Exception_Source_Dir_Not_A_Directory_Error"; // NOI18N
    public static final String kMissingDestDirError = "Probe_Builder_Validation_Exception_Missing_Dest_Dir_Error"; // NOI18N
    public static final String kMissingSourceJarError = "Probe_Builder_Validation_Exception_Missing_Source_Jar_Error"; // NOI18N
    public static final String kMissingSourceAssemblyError = "Probe_Builder_Validation_Exception_Missing_Source_Assembly_Error"; // NOI18N
    public static final String kSourceJarDoesNotExistError = "Probe_Builder_Validation_Exception_Source_Jar_Does_Not_Exist_Error"; // NOI18N
    public static final String kMissingDestJarError = "Probe_Builder_Validation_Exception_Missing_Dest_Jar_Error"; // NOI18N
    public static final String kMissingDestAssemblyError = "Probe_Builder_Validation_Exception_Missing_Dest_Assembly_Error"; // NOI18N
    public static final String kMissingSourceClassError = "Probe_Builder_Validation_Exception_Missing_Source_Class_Error"; // NOI18N
    public static final String kSourceClassDoesNotExistError = "Probe_Builder_Validation_Exception_Source_Class_Does_Not_Exist_Error"; // NOI18N
    public static final String kMissingDestClassError = "Probe_Builder_Validation_Exception_Missing_Dest_Class_Error"; // NOI18N
    public static final String kNoOptionsSpecifiedError = "Probe_Builder_Validation_Exception_No_Options_Specified_Error"; // NOI18N
    /**
     * Four keys cover matching source and destination for directory, jar, assembly and class, one
     * per kind, so each kind of input reports its own message key.
     */
    public static final String kSameSourceAndDestDirError = "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Dir_Error"; // NOI18N
    public static final String kSameSourceAndDestJarError = "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Jar_Error"; // NOI18N
    public static final String kSameSourceAndDestAssemblyError = "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Assembly_Error"; // NOI18N
    public static final String kSameSourceAndDestClassError = "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Class_Error"; // NOI18N
    public static final String kIncompatibleArchiveTypesError = "Probe_Builder_Validation_Exception_Incompatible_Archive_Types_Error"; // NOI18N
    /**
     * The final key is named for an unknown validation error; its literal follows the same
     * Probe_Builder_Validation_Exception_ prefix as the rest of the block.
     */
    public static final String kUnknownValidationError = "Probe_Builder_Validation_Exception_Unknown_Validation_Error"; // NOI18N

}
