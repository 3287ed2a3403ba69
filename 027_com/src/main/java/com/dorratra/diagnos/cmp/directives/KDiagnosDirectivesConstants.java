/*
 * Holds the literal keyword strings that name directives, their start and end parts, instrument
 * points and list-file headers, plus two dotted property keys. The class is abstract and has only
 * public static final String fields, so it serves as a shared namespace rather than an object with
 * state. Because each field is a compile-time constant, Java copies its value into every class
 * that reads it, so changing a value means recompiling those readers too. The text that appears in
 * directive input is the field's value, which often differs from the field's name.
 */
package com.dorratra.diagnos.cmp.directives;

public abstract class KDiagnosDirectivesConstants
{
	/**
	 * The two dotted keys come first; unlike every token below, they name no directive and carry
	 * no trailing colon.
	 */
	public static final String kEncodingSystemProperty = "com.dorratra.introscope.default.encoding";
	
	public static final String kAutoprobe_Size = "com.dorratra.autoprobe.logSizeInKB";
	
	public static final String kToken_InstrumentPoint ="InstrumentPoint:";
	public static final String kToken_SubstituteClass ="SubstituteClass:";
	public static final String kToken_SubstituteStaticField ="SubstituteStaticField:";
	public static final String kToken_SubstituteStaticMethod ="SubstituteStaticMethod:";
	/**
	 * The input text for this field is "IdentifyMatchingClassesAs:", with a trailing As that the
	 * field name lacks, so directive files must use the value, not the name.
	 */
	public static final String kToken_IdentifyMatchingClasses ="IdentifyMatchingClassesAs:";
	public static final String kToken_InstrumentTraceClass ="InstrumentTraceClass:";
	
	/**
	 * The trailing colon keeps one keyword from being a prefix of another: "SkipClass:" does not
	 * begin "SkipClassForFlag:", since the tenth character is ':' in one and 'F' in the other.
	 */
	public static final String kToken_SkipClass ="SkipClass:";
	public static final String kToken_SkipMethodForClass ="SkipMethodForClass:";
	public static final String kToken_DoNotSkipMethodForClass ="DoNotSkipMethodForClass:";
	public static final String kToken_SkipMethodForFlag ="SkipMethodForFlag:";
	public static final String kToken_SkipStaticMethodsForFlag ="SkipStaticMethodsForFlag:";
	/**
	 * Likewise "SkipPackage:" is not a prefix of "SkipPackagePrefix:", so a plain startsWith test
	 * on either one cannot match the other.
	 */
	public static final String kToken_SkipPackage ="SkipPackage:";
	public static final String kToken_SkipPackagePrefix ="SkipPackagePrefix:";
	
	/**
	 * Three of these four values drop the word Flag that their field names carry: the input text
	 * is "TurnOn:", "TurnOff:" and "MarkNotToggled:", while "SetFlag:" keeps it.
	 */
	public static final String kToken_SetFlag ="SetFlag:";
	public static final String kToken_TurnOnFlag ="TurnOn:";
	public static final String kToken_TurnOffFlag ="TurnOff:";
	public static final String kToken_MarkFlagNotToggled ="MarkNotToggled:";
	
	/**
	 * The exact, inherited and deep-inherited identify keywords read "IdentifyClassAs:",
	 * "IdentifyInheritedAs:" and "IdentifyDeepInheritedAs:", so only the first contains the word
	 * Class.
	 */
	public static final String kToken_IdentifyExactClass ="IdentifyClassAs:";
	public static final String kToken_IdentifyInheritedClass ="IdentifyInheritedAs:";
	public static final String kToken_IdentifyDeepInheritedClass ="IdentifyDeepInheritedAs:";
	
	public static final String kToken_IdentifyAnnotatedClass ="IdentifyAnnotatedClassAs:";
	public static final String kToken_IdentifyInheritedAnnotatedClass ="IdentifyInheritedAnnotatedClassAs:";
	public static final String kToken_IdentifyDeepInheritedAnnotatedClass ="IdentifyDeepInheritedAnnotatedClassAs:";
	
	/**
	 * The Corba and flag identify values, "IdentifyCorbaAs:" and "IdentifyFlagAs:", add As where
	 * the field names end in Class or Flag.
	 */
	public static final String kToken_IdentifyCorbaClass ="IdentifyCorbaAs:";
	
	public static final String kToken_IdentifyFlag ="IdentifyFlagAs:";
	public static final String kToken_IdentifyAllClasses ="IdentifyAllClassesAs:";
	
	/**
	 * The three aggregate-flag keywords differ only in Union, Intersection or Xor; each ends in
	 * "AsAggregateFlag:".
	 */
	public static final String kToken_IdentifyTwoFlagUnionAsAggregateFlag ="IdentifyTwoFlagUnionAsAggregateFlag:";
	public static final String kToken_IdentifyTwoFlagIntersectionAsAggregateFlag ="IdentifyTwoFlagIntersectionAsAggregateFlag:";
	public static final String kToken_IdentifyTwoFlagXorAsAggregateFlag ="IdentifyTwoFlagXorAsAggregateFlag:";	
	
	//flagged directives
	public static final String kToken_SubstituteClassIfFlagged ="SubstituteClassIfFlagged:";
	/**
	 * Every keyword in this flagged group ends in "IfFlagged:" or "ForFlag:" except the three that
	 * begin with SetTracer.
	 */
	public static final String kToken_SkipAnnotatedForFlag ="SkipAnnotatedForFlag:";
	public static final String kToken_SkipClassForFlag ="SkipClassForFlag:";
	public static final String kToken_SkipIfInheritedForFlag ="SkipIfInheritedForFlag:";
	
	public static final String kToken_SkipPackageForFlag ="SkipPackageForFlag:";
	public static final String kToken_SkipPackagePrefixForFlag ="SkipPackagePrefixForFlag:";
	public static final String kToken_SkipMatchingClassesForFlag ="SkipMatchingClassesForFlag:";
	public static final String kToken_SkipMatchingMethodsForFlag ="SkipMatchingMethodsForFlag:";
	
	public static final String kToken_SubstituteStaticFieldIfFlagged ="SubstituteStaticFieldIfFlagged:";
	public static final String kToken_SubstituteStaticMethodIfFlagged ="SubstituteStaticMethodIfFlagged:";
	
	public static final String kToken_SetTracerClassMapping ="SetTracerClassMapping:";
	public static final String kToken_SetTracerParameter ="SetTracerParameter:";
	public static final String kToken_SetTracerOrdering ="SetTracerOrdering:";
	
	public static final String kToken_SubstituteResultIfFlagged ="SubstituteResultIfFlagged:";
	public static final String kToken_SubstituteResultByNamedProxyIfFlagged ="SubstituteResultByNamedProxyIfFlagged:";
	public static final String kToken_SubstituteParamByNamedProxyIfFlagged ="SubstituteParamByNamedProxyIfFlagged:";
	
	/**
	 * The Notice keywords come in plain and Scoped pairs for object creation and field assignment;
	 * constructor completion has no Scoped form among these constants.
	 */
	public static final String kToken_NoticeConstructorCompletionIfFlagged ="NoticeConstructorCompletionIfFlagged:";
	public static final String kToken_NoticeObjectCreationIfFlagged ="NoticeObjectCreationIfFlagged:";
	
	public static final String kToken_NoticeFieldAssignmentIfFlagged ="NoticeFieldAssignmentIfFlagged:";
	public static final String kToken_NoticeScopedObjectCreationIfFlagged ="NoticeScopedObjectCreationIfFlagged:";
	public static final String kToken_NoticeScopedFieldAssignmentIfFlagged ="NoticeScopedFieldAssignmentIfFlagged:";
	
	//bootstrap directives
	public static final String kToken_InstrumentBootstrapClass = "InstrumentBootstrapClass:";
	/**
	 * The bootstrap keywords end in a colon like the other single-part keywords, unlike the
	 * method-tracing start tokens that follow.
	 */
	public static final String kToken_InjectFieldIntoClassIfFlagged = "InjectFieldIntoClassIfFlagged:";
	
	//method tracing directives
	public static final String kStartToken_TraceAllMethods = "TraceAllMethods";
	/**
	 * Method-tracing start tokens carry no colon. Shorter start tokens are prefixes of longer
	 * ones, for example "TraceOneMethod" begins "TraceOneMethodWithLabel",
	 * "TraceOneMethodWithThreshold" and "TraceOneMethodWithParameters", so any prefix comparison
	 * has to try the longer tokens first.
	 */
	public static final String kStartToken_TraceAllComplexMethods = "TraceAllComplexMethods";
	public static final String kStartToken_TraceAllComplexMethodsWithThreshold = "TraceAllComplexMethodsWithThreshold";
	public static final String kStartToken_TraceComplexMethods = "TraceComplexMethods";
	public static final String kStartToken_TraceComplexMethodsWithParameters = "TraceComplexMethodsWithParameters";
	public static final String kStartToken_TraceComplexMethodsWithThreshold = "TraceComplexMethodsWithThreshold";
	public static final String kStartToken_TraceAllMethodsWithThreshold ="TraceAllMethodsWithThreshold";
	public static final String kStartToken_TraceAllMethodsWithParameters ="TraceAllMethodsWithParameters";
	public static final String kStartToken_TraceRemoteMethods ="TraceRemoteMethods";
	public static final String kStartToken_TraceOneMethod ="TraceOneMethod";
	public static final String kStartToken_TraceOneMethodWithLabel ="TraceOneMethodWithLabel";
	public static final String kStartToken_ConditionallyTraceOneMethodWithLabel ="ConditionallyTraceOneMethodWithLabel";
	public static final String kStartToken_TraceOneMethodWithThreshold ="TraceOneMethodWithThreshold";
	public static final String kStartToken_TraceOneMethodWithParameters ="TraceOneMethodWithParameters";
	public static final String kStartToken_TraceMatchingMethods ="TraceMatchingMethods";
	
	/**
	 * These are the only four end tokens; each ends in a colon, unlike every start token in this
	 * class.
	 */
	public static final String kEndToken_ExactClass ="OfClass:";
	public static final String kEndToken_IfInherits ="IfInherits:";
	public static final String kEndToken_IfCorba ="IfCorba:";
	public static final String kEndToken_IfFlagged ="IfFlagged:";
	
	/**
	 * These two are colon-free start tokens like the earlier ones, and "TraceAnnotatedMethods" is
	 * again a prefix of its WithParameters form.
	 */
	public static final String kStartToken_TraceAnnotatedMethods ="TraceAnnotatedMethods";
	public static final String kStartToken_TraceAnnotatedMethodsWithParameters ="TraceAnnotatedMethodsWithParameters";
	
	//instrument point tokens
	public static final String kInstrumentPointToken_InsThrowException = "ThrowException";
	/**
	 * Instrument point names carry no colon, unlike the keywords that introduce directives.
	 */
	public static final String kInstrumentPointToken_InsCatchException = "CatchException";
	public static final String kInstrumentPointToken_InsAgentInitialization = "AgentInitialization";
	
	//list file directives
	public static final String kListFileTitleDirective = "Title:";
	public static final String kListFileDescriptionDirective = "Description:";
	
	//DotNet Directives
	public static final String kToken_SkipNamespace ="SkipNamespace:";
	/**
	 * Namespace and assembly skips follow the package skips with the same Prefix and ForFlag
	 * variants, and the colon again stops "SkipNamespace:" from being a prefix of
	 * "SkipNamespacePrefix:".
	 */
	public static final String kToken_SkipNamespacePrefix ="SkipNamespacePrefix:";
	public static final String kToken_SkipNamespaceForFlag ="SkipNamespaceForFlag:";
	public static final String kToken_SkipNamespacePrefixForFlag ="SkipNamespacePrefixForFlag:";
	public static final String kToken_SkipAssembly ="SkipAssembly:";
	public static final String kToken_SkipAssemblyPrefix ="SkipAssemblyPrefix:";
	public static final String kToken_SkipAssemblyForFlag ="SkipAssemblyForFlag:";
	public static final String kToken_SkipAssemblyPrefixForFlag ="SkipAssemblyPrefixForFlag:";
	
	/**
	 * The attribute-marked class and method keywords match the annotated ones word for word, with
	 * AttributeMarked in place of Annotated.
	 */
	public static final String kToken_IdentifyAttributeMarkedClass ="IdentifyAttributeMarkedClassAs:";
	public static final String kToken_IdentifyInheritedAttributeMarkedClass ="IdentifyInheritedAttributeMarkedClassAs:";
	public static final String kToken_IdentifyDeepInheritedAttributeMarkedClass ="IdentifyDeepInheritedAttributeMarkedClassAs:";
	
	public static final String kStartToken_TraceAttributeMarkedMethods ="TraceAttributeMarkedMethods";
	public static final String kStartToken_TraceAttributeMarkedMethodsWithParameters ="TraceAttributeMarkedMethodsWithParameters";
	
	//dynamic instrumentation tokens
	public static final String kToken_SkipDynamicInstrumentationNamespace = "SkipDynamicInstrumentationNamespace:";
	/**
	 * Seven dynamic-instrumentation skips cover namespace, package and assembly, each with a
	 * Prefix form, plus class, which has none.
	 */
	public static final String kToken_SkipDynamicInstrumentationNamespacePrefix = "SkipDynamicInstrumentationNamespacePrefix:";
	public static final String kToken_SkipDynamicInstrumentationPackage = "SkipDynamicInstrumentationPackage:";
	public static final String kToken_SkipDynamicInstrumentationPackagePrefix = "SkipDynamicInstrumentationPackagePrefix:";
	public static final String kToken_SkipDynamicInstrumentationAssembly = "SkipDynamicInstrumentationAssembly:";
	public static final String kToken_SkipDynamicInstrumentationAssemblyPrefix = "SkipDynamicInstrumentationAssemblyPrefix:";
	public static final String kToken_SkipDynamicInstrumentationClass = "SkipDynamicInstrumentationClass:";

	//intelligent instrumentation tokens
	public static final String kToken_SkipIntelligentInstrumentationPackagePrefix = "SkipIntelligentInstrumentationPackagePrefix:";
	/**
	 * Intelligent-instrumentation keywords exist only in Prefix form, with one Skip and one
	 * Include keyword for each of package and namespace.
	 */
	public static final String kToken_SkipIntelligentInstrumentationNamespacePrefix = "SkipIntelligentInstrumentationNamespacePrefix:";
	
	public static final String kToken_IncludeIntelligentInstrumentationPackagePrefix = "IncludeIntelligentInstrumentationPackagePrefix:";
	public static final String kToken_IncludeIntelligentInstrumentationNamespacePrefix = "IncludeIntelligentInstrumentationNamespacePrefix:";
	
}
