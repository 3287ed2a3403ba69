package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.directives.ClassModificationFilterBuilder;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesListFile;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IDirectiveCollection;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.OptionalExtensionsManager;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadSettings;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines directive settings into a complete collection of compiler
 * settings.
 */
public class CompilerSettingsBuilder {
    
    private static final String [] kNullTracerKeysArray = new String [1];
    private static final String kDirectivesFileContextPrefix = "Using directives specified in ";
    private static final String kDirectivesListFileContextPrefix = "Using directives list file ";
    
    /**
     * Default threshold for jump widening, used when the system property
     * is not set or holds no positive number.
     */
    public static final int kDefaultMinUnsignedOffsetForJumpWidening = 25000;
    public static final String kUnsignedOffsetForJumpWideningSystemProperty =
        "com.dorratra.introscope.probebuilder.widenJumpOffsetThreshold";
        
    private final IModuleFeedbackChannel fFeedback;
    private final ICompilerLog fLog;
    private final IStringLocalizer fLocalizer;
    private final ICompilerPersonality fPersonality;
    
    /**
     * Information that is passed to the instrumentation module at run time to determine
     * what instrumentation to use.
     */
    private String fInstrumentationInfo;
    
    /** Metrics are held on a separate instrumentation class to the instrumented classes. */
    private IClassName fTraceClassName;
    
    /** Threshold offset for jump widening. */
    private int fMinOffsetForJumpWidening;
    
    /** Builds the class modification filter. */
    private final ClassModificationFilterBuilder fFilterBuilder;
    
    /** A map from a tracer resource keys back to the MethodTracers themselves. */
    private final TracerClassMapping fTracerMapping;
    
    /** Map&lt;FlagName, TracerGroupBuilder&gt; quick lookup of Flags in this module. */
    private final Map fTracerGroupBuilders;
    
    /** List&lt;ITransformationBuilders&gt; */
    private final List fTransformations;
    
    /** List&lt;MethodTracerBuilders&gt; */
    private final List fTracers;
    
    private boolean fIntelligentInstrumentationEnabled;
    
    private IAutoProbeConfig fAutoProbeConfig;
    
    private IAgent fAgent;

    /**
     * Build the settings.
     * 
     * @param feedback The module feedback that this class will inform about how
     *          settings are added.
     * @param log The log passed to the filter and tracer group builders.
     * @param localizer The localizer that is used to build formatted messages. 
     * @param personality The personality class.
     */
    public CompilerSettingsBuilder(IModuleFeedbackChannel feedback, ICompilerLog log, IStringLocalizer localizer, ICompilerPersonality personality) {
        fFeedback = feedback;
        fLog = log;
        fLocalizer = localizer;
        fPersonality = personality;
        // The system property is read on every construction. The settings-based constructor then
        // overwrites it with the settings' value.
        fMinOffsetForJumpWidening = loadMinOffsetForJumpWidening();
        fFilterBuilder = new ClassModificationFilterBuilder(fLog);
        
        fTracerGroupBuilders = new HashMap();
        fTracerMapping = new TracerClassMapping();
        fTracers = new ArrayList(); 
        fTransformations = new ArrayList();
    }
    
    /**
     * Build the settings, starting from existing compiler settings.
     * 
     * @param feedback The module feedback that this class will inform about how
     *          settings are added.
     * @param log The log passed to the filter and tracer group builders.
     * @param localizer The localizer that is used to build formatted messages.
     * @param settings Settings whose personality is used and which are applied.
     */
    public CompilerSettingsBuilder(IModuleFeedbackChannel feedback, ICompilerLog log, IStringLocalizer localizer, DGCompilerSettings settings) {
        // The personality must be taken from the settings before this() runs. The settings' values
        // are then applied over the defaults, and the property-derived threshold is replaced.
        this(feedback, log, localizer, settings.getPersonality());
        applySettings(settings);
    }
    
    
    /** 
     * Context which is informed about the settings. 
     * @return Module Feedback.
     */  
    private IModuleFeedbackChannel getModuleFeedback() {
        return fFeedback;
    }
    
    /** 
     * When an error occurs, this localizer is used to build help text.
     * @return Localizer which will build text for the user.
     */ 
    private IStringLocalizer getStringLocalizer() {
        return fLocalizer;
    }
    
    /**
     * The personality of the platform that Diagnos is instrumenting.
     * @return Personality.
     */
    public ICompilerPersonality getPersonality() {
        return fPersonality;
    }
    
    /**
     * Gets a defined override of the offset threshold for jump widening.
     * This value is read from a system property.
     * 
     * @return The defined override of the offset threshold for jump widening
     * if the system property is defined, otherwise the default.
     */
    private int loadMinOffsetForJumpWidening() {
        String value = null;
        // Every failure falls back to 25000. For example "0", "-5" and "abc" all give 25000, while
        // "30000" gives 30000.
        int minOffset = kDefaultMinUnsignedOffsetForJumpWidening;
        try
        {
            // Reading the property may be denied by a security manager; that case only warns and
            // keeps the default.
            value = System.getProperty(kUnsignedOffsetForJumpWideningSystemProperty);
        }
        catch (SecurityException se)
        {
            // Print a warning
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Diagnos_Security_Exception_Getting_Widen_Jump_Offset_Threshold", //$NON-NLS-1$
                        kUnsignedOffsetForJumpWideningSystemProperty, Integer.toString(minOffset)));
            getModuleFeedback().verbose(se);
        }
        if (value != null)
        {
            try
            {
                // When parseInt throws, no assignment happens, so minOffset still holds the
                // default in the catch block below.
                minOffset = Integer.parseInt(value);
                if (minOffset <= 0)
                {
                    minOffset = kDefaultMinUnsignedOffsetForJumpWidening;
                    getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Diagnos_Nonpositive_Widen_Jump_Offset_Threshold", //$NON-NLS-1$
                        kUnsignedOffsetForJumpWideningSystemProperty, Integer.toString(minOffset)));
                }
                else
                {
                    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Diagnos_Using_Specified_Widen_Jump_Offset_Threshold", //$NON-NLS-1$
                        kUnsignedOffsetForJumpWideningSystemProperty, Integer.toString(minOffset)));
                }
            }
            catch (NumberFormatException e)
            {
                getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Diagnos_Non_Number_Widen_Jump_Offset_Threshold", //$NON-NLS-1$
                        kUnsignedOffsetForJumpWideningSystemProperty, Integer.toString(minOffset)));
            }
        }
        return minOffset;
    }
    
    
    /** 
     * @return Information that is passed to the instrumentation module at run
     *      time to determine what instrumentation to use. 
     */
    public String getInstrumentationInfo() {
        return fInstrumentationInfo;
    }
    
    /**
     * Metrics are held on a separate instrumentation class to the instrumented
     * classes.
     */
    public IClassName getInstrumentationClassName() {
        return fTraceClassName;
    }


    public int getMinOffsetForJumpWidening()
    {
        return fMinOffsetForJumpWidening;
    }
    
    /**
     * Apply a directives list file.
     * @param listFile The list file whose directive files are applied.
     * @param log Feedback is sent to this log about the settings and any errors.
     * @throws ValidationException Error wrapping problems loading the file.
     */
    public void applySettings(DirectivesListFile listFile, ICompilerLog log) throws ValidationException {
        // A null log only skips the dump; the listed files are still applied.
        if (log != null) {
            String location = listFile.getLocation();
            String logString = kDirectivesListFileContextPrefix + location;
            // The file text is dumped only when there is no auto-probe config, or when that config
            // reports the file as modified.
            if (null == fAutoProbeConfig || fAutoProbeConfig.isDirectiveFileModified(location))
                log.ICompilerLog_dumpFile(logString, location, listFile.getText());
        }
        
        // Files are applied in list order, so later files overwrite scalar settings from earlier
        // ones and cannot replace an earlier duplicate transformation.
        for (Iterator files = listFile.getDirectiveFiles(); files.hasNext(); ) {
            DirectivesFile curFile =  (DirectivesFile) files.next();
            applySettings(curFile, log);
        }
    }

    /**
     * Apply settings from a DirectivesFile or Directives Pak.
     * @param file File to use.
     * @param log Feedback is sent to this log about the settings.
     * @throws ValidationException Problems loading the settings.
     */
    public void applySettings(IDirectiveCollection file, ICompilerLog log) throws ValidationException {        
        String name = file.getName();
        // A null log only skips the dump; the directives are still applied.
        if (log != null) {
            String logString = kDirectivesListFileContextPrefix + name;
            if (null == fAutoProbeConfig || fAutoProbeConfig.isDirectiveFileModified(name))
                log.ICompilerLog_dumpFile(logString, name, file.getText());
        }
 
        try {
            Iterator iter = file.getDirectives();
            while (iter.hasNext()) {
                IDirective directive = (IDirective) iter.next();
                // Each directive changes this builder directly. A ValidationException stops the
                // loop, and directives applied before it stay in effect.
                directive.IDirective_applyToSettings(this);
            }
        } catch (ValidationException e) { 
            // The owning extension is marked as failed before rethrowing, so the caller still sees
            // the original failure.
            reportErrorToExtensionManager(name, e);
            throw e;
        }
    }

    private void reportErrorToExtensionManager(String fileName, Throwable e)
    {
        // Without an agent there is nowhere to report to; the caller still rethrows the exception.
        if (fAgent == null)
            return;
        String strExt = File.separatorChar + "extensions" + File.separatorChar; //$NON-NLS-1$
        int index = fileName.lastIndexOf(strExt);
        OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
        if (oem == null || index == -1)
            return;
        // The extension name is the directory right after the last "extensions" segment of the
        // path: for a file under "extensions/foo/bar.pbd" this gives "foo".
        int indexOfSep = fileName.indexOf(File.separatorChar, index+strExt.length());
        if (indexOfSep == -1)
            return;
        String ext = fileName.substring(index+strExt.length(), indexOfSep);
        
        oem.addExtensionWithError(ext , e);
    }
       
    /**
     * Add settings from a DGCompilerSettings object, instead of loading them
     * from file.
     * @param settings The settings to apply.
     */
    public void applySettings(DGCompilerSettings settings) {
        // Filters, transformations and tracers accumulate across calls. Instrumentation info,
        // threshold and trace class are overwritten by the last settings applied.
        getFilterBuilder().addClassModificationFilter(settings.getFilter());
        setInstrumentationInfo(settings.getInstrumentationInfo());
        setMinOffsetForJumpWidening(settings.getMinOffsetForJumpWidening());
        setInstrumentationTraceClass(settings.getInstrumentationTraceClass());
        
        Iterator iterator = settings.getTransformationsIterator();
        while (iterator.hasNext()) {
            ITransformation transformation = (ITransformation) iterator.next();           
            // Each transformation is turned back into a builder so it passes through the same
            // duplicate check as directive-built ones.
            ITransformationBuilder builder = transformation.generateTransformationBuilder(this);
            addTransformation(builder);
        }
        
        iterator = settings.getTracersIterator();
        while (iterator.hasNext()) {
            MethodTracer tracer = (MethodTracer) iterator.next();
            MethodTracerBuilder builder = new MethodTracerBuilder(this, tracer);
            addTracer(builder);
        }
    }

    /** 
     * Information that is passed to the instrumentation module at run time to
     * determine what instrumentation to use.
     * @param instrumentationInfo Information passed to the agent at runtime.
     */
    public void setInstrumentationInfo(String instrumentationInfo) {
        fInstrumentationInfo = instrumentationInfo;
    }

    /**
     * Sets the offset threshold for jump widening.
     * This is set to <code>kDefaultMinUnsignedOffsetForJumpWidening</code>
     * by default.
     */
    public void setMinOffsetForJumpWidening(int minOffsetForJumpWidening)
    {
        // There is no range check here, unlike the system property path, so zero or negative
        // values are stored as given.
        fMinOffsetForJumpWidening = minOffsetForJumpWidening;
    }

    /**
     * Set the trace class used to hold metrics as they're being instrumented.
     * @param className Instrumentation class.
     */
    public void setInstrumentationTraceClass(IClassName className) {
        fTraceClassName = className;
    }

    /**
     * Get the current collection of tracer/class mappings available.
     * @return Mapping from a tracer's resource key back to the MethodTracer.
     */
    public TracerClassMapping getTracerClassMapping() {
        return fTracerMapping;
    }
    
    /**
     * Find the TracerGroupBuilder associated with the specified tracerGroupName, return null if one does not exist
     * @param tracerGroupName The name of the flag to look up.
     * @return The flag if found, otherwise null.
     */
    public TracerGroupBuilder findTracerGroupBuilder(FlagName tracerGroupName) {
        // This only looks up and never creates, so callers must handle null.
        return (TracerGroupBuilder) fTracerGroupBuilders.get(tracerGroupName);
    }

    /**
     * Get a flag associated with the specified tracerGroupName, creating one if it doesn't exist
     * @param tracerGroupName The name of the flag to look up or create.
     * @return The flag if found, otherwise a new one created using the tracerGroupName.
     */
    public TracerGroupBuilder getTracerGroupBuilder(FlagName tracerGroupName) {
        TracerGroupBuilder tracerGroupBuilder = (TracerGroupBuilder) fTracerGroupBuilders.get(tracerGroupName);
        if (tracerGroupBuilder == null) {
            tracerGroupBuilder = new TracerGroupBuilder(fLog, tracerGroupName);
            // The agent is copied in only when the group builder is created, so setAgent must be
            // called before directives are applied to reach all groups.
            tracerGroupBuilder.setAgent(fAgent);
            fTracerGroupBuilders.put(tracerGroupName, tracerGroupBuilder);
        }
        return tracerGroupBuilder;
    }
    
    /**
     * Gets an existing TracerGroupBuilder corresponding to the specified tracerGroup, creates a new TracerGroupBuilder if none are found
     * @param tracerGroup The flag is used to find or create a builder.
     * @return If the named tracerGroup's builder is found in this compiler settings, that one is used, otherwise a new one is created.
     */
    public TracerGroupBuilder getTracerGroupBuilder(TracerGroup tracerGroup) {
        // A null group gives null and adds no map entry, unlike the FlagName overload, which
        // always creates one.
        if (tracerGroup == null) {
            return null;
        }
        
        // This shares its key space with the FlagName overload. If a group with this name already
        // exists, the TracerGroup passed in is ignored and the existing builder is returned.
        TracerGroupBuilder tracerGroupBuilder = (TracerGroupBuilder) fTracerGroupBuilders.get(tracerGroup.getName());
        if (tracerGroupBuilder == null) {
            tracerGroupBuilder = new TracerGroupBuilder(fLog, tracerGroup);
            tracerGroupBuilder.setAgent(fAgent);
            fTracerGroupBuilders.put(tracerGroup.getName(), tracerGroupBuilder);
        }
        return tracerGroupBuilder;
    }
    

    /**
     * Detect multiple uses of a transformation for a class. This is checked
     * for:
     * <ul>
     * <li/>Catch Exception.
     * <li/>Throw Exception.
     * <li/>Agent initialization.
     * </ul>
     *
     * @param transformation New transform to check.
     * @return True if the transformation is a duplicate.
     */
    private boolean isDuplicateInstrumentPoint(ITransformationBuilder transformation) {
        // Only the first transformation of each of these three kinds is kept; later ones are
        // dropped with just a debug message, never an error.
        if (transformation instanceof AgentInitializationTransformationBuilder
            && hasTransformation(AgentInitializationTransformationBuilder.class)) 
        {
            if (getModuleFeedback().isDebugEnabled()) {
                getModuleFeedback().debug("Multiple AgentInitialization transformations applied");
            }
            return true;
        }
        
        if (transformation instanceof CatchExceptionTransformationBuilder
            && hasTransformation(CatchExceptionTransformationBuilder.class))
        {
            if (getModuleFeedback().isDebugEnabled()) {
                getModuleFeedback().debug("Multiple CatchException transformations applied");
            }
            return true;
        }
        
        if (transformation instanceof ThrowExceptionTransformationBuilder
            && hasTransformation(ThrowExceptionTransformationBuilder.class)) {
            if (getModuleFeedback().isDebugEnabled()) {
                getModuleFeedback().debug("Multiple ThrowException transformations applied");
            }
            return true;
        }
        return false;
    }

    /**
     * Check if the transformation has already been applied.
     * @param transformationClass Kind of transformation to check.
     * @return True when the supplied transformation has been applied.
     */
    private boolean hasTransformation(Class transformationClass) {
        Iterator iterator = fTransformations.iterator();
        while (iterator.hasNext()) {
            ITransformationBuilder builder = (ITransformationBuilder) iterator.next();
            // This is exact class equality, not instanceof, so an existing subclass instance does
            // not count as a duplicate of its parent type.
            if (builder.getClass() == transformationClass) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Add a class transformation.
     * @param transformation How to modify a class file.
     */
    public void addTransformation(ITransformationBuilder transformation) {
        // Duplicates are discarded silently, so the first one added wins and the order in which
        // directives are applied decides which one is kept.
        if (!isDuplicateInstrumentPoint(transformation)) {
            fTransformations.add(transformation);
        }
    }

    /**
     * Add a configuration for how a method should be instrumented.
     * @param tracer Method match for instrumentation.
     */
    public void addTracer(MethodTracerBuilder tracer) {
        // Every tracer shares this one mapping, so all tracers' keys are validated together in
        // evaluate().
        tracer.setTracerClassMapping(fTracerMapping);
        fTracers.add(tracer);
    }
    
    /**
     * @return Builder containing all the filter information.
     */
    public ClassModificationFilterBuilder getFilterBuilder() {
        return fFilterBuilder;
    }
    
    /**
     * Makes sure that all required settings have been combined correctly for 
     * transformations at runtime.
     * 
     * @throws ValidationException Exception describing the validation error.
     */
    private void evaluate() throws ValidationException {
        // A trace class is required, because every transformation and tracer is generated against
        // it.
        if (fTraceClassName == null) {
            throw new ValidationException(
                new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Settings_Missing_Trace_Class", //$NON-NLS-1$
                    "InstrumentTraceClass:", false));
        }
        
        // Evaluate each of the tracer group builders in the Map
        Iterator iterator = fTracerGroupBuilders.values().iterator();
        while (iterator.hasNext()) {
            TracerGroupBuilder flag = (TracerGroupBuilder) iterator.next();
            flag.evaluate();
        }
        
        // The mapping is validated only after all groups have been evaluated.
        fTracerMapping.IValidatable_validate();
    }

    /**
     * Groups marked unchangeable are never touched. When enabling, only groups recorded as
     * originally true are switched on, and groups missing from the original map are left as they
     * are. When disabling, every group is switched off except names in forceOnFlags, which are
     * forced on.
     */
    public void updateAllFlagsExcept(Set forceOnFlags, Module kModule, boolean enabled, Map originalTracerGroupSettings)
    {
        Iterator flagsItr = fTracerGroupBuilders.entrySet().iterator();
        while (flagsItr.hasNext())
        {
            Map.Entry flag = (Map.Entry) flagsItr.next();
            TracerGroupBuilder tgBuilder = (TracerGroupBuilder)flag.getValue();
            // Both lookups here use the plain string name, not the FlagName key of the builder
            // map.
            if (OverheadSettings.isUnchangeable(tgBuilder.getName().getName()))
            {
                fFeedback.debug(kModule, "Feature " + tgBuilder.getName() + " is unchangeable.");
            }
            else
            {
                if (enabled)
                {
                    Boolean originalStatus = (Boolean)originalTracerGroupSettings.get(tgBuilder.getName().getName());
                    if (originalStatus != null)
                    {
                        if (!originalStatus.booleanValue())
                        {
                            fFeedback.debug(kModule, "Feature " + tgBuilder.getName() + " was originally disabled.");
                            // Skipping is enough here, because the disabling branch below cannot
                            // run while enabled is true.
                            continue;
                        }
                        tgBuilder.setEnabled(true);
                        fFeedback.debug(kModule, "Feature " + tgBuilder.getName() + " is enabled.");
                    }
                }
                if (!enabled)
                {
                    if (!forceOnFlags.contains(tgBuilder.getName().getName()))
                    {
                        tgBuilder.setEnabled(false);
                        fFeedback.debug(kModule, "Feature " + tgBuilder.getName() + " is disabled.");
                    }
                    else
                    {
                        tgBuilder.setEnabled(true);
                        fFeedback.debug(kModule, "Feature " + tgBuilder.getName() + " is enabled.");
                    }
                }
            }
        }
    }

    /**
     * The result maps the string name of each group to its current enabled state. This is the same
     * shape updateAllFlagsExcept reads as its original settings.
     */
    public Map getTracerGroupMap()
    {
        Map tracerGroups = new HashMap();
        
        Iterator flagsItr = fTracerGroupBuilders.entrySet().iterator();
        while (flagsItr.hasNext())
        {
            Map.Entry flag = (Map.Entry) flagsItr.next();
            TracerGroupBuilder tgBuilder = (TracerGroupBuilder)flag.getValue();
            tracerGroups.put(tgBuilder.getName().getName(), tgBuilder.isEnabled());
        }
        
        return tracerGroups;
    }


    /**
     * Validate this builder without access to a real compiler log.
     */
    public void validate() throws ValidationException {
        // This runs the full generation and discards the result, so validation fails exactly where
        // generateSettings would.
        generateSettings(new NullCompilerLog());
    }
    
    /**
     * @param log Single consumer of all the data generated as settings are
     *      evaluated.
     * 
     * @return Instance for use in all transformations and method tracing. The
     *      settings returned provide complete data.
     * 
     * @throws ValidationException Any settings that do not meet minimum criteria.
     */
    public DGCompilerSettings generateSettings(ICompilerLog log) throws ValidationException {
        // The trace class check runs first, so a missing trace class fails before any builder
        // generates output. Each group builder's evaluate() runs here and again in
        // generateTracerGroups, so it must give the same result when repeated.
        evaluate();
        
        // Tracer groups must exist before transformations and tracers, because both are generated
        // from them.
        Map tracerGroups = generateTracerGroups(fTracerGroupBuilders);
        ITransformation [] transformations = generateTransformations(log, tracerGroups);
        Map tracerMap = new HashMap();
        MethodTracer [] tracers = generateMethodTracers(tracerGroups, tracerMap);
        // This is null when intelligent instrumentation is off, or when no tracer has that
        // resource name.
        MethodTracer intelligentTracer = fIntelligentInstrumentationEnabled ? getIntelligentInstrumentationTracer(tracers) : null;
        
        return new DGCompilerSettings(
            getPersonality(),
            getFilterBuilder().generateFilter(),
            getInstrumentationInfo(),
            getMinOffsetForJumpWidening(),
            transformations,
            tracers,
            tracerMap,
            getInstrumentationClassName(),
            tracerGroups,
            intelligentTracer);
    }

    /**
     * Find the appropriate method tracer used in intelligent instrumentation
     * @param tracers method tracers to search in
     * @return MethodTracer found, or null on not found
     */
    private MethodTracer getIntelligentInstrumentationTracer(MethodTracer[] tracers)
    {
        for (int i=0;i<tracers.length;i++)
        {
            MethodTracer t = tracers[i];
            
            // The match ignores case, and the first matching tracer in array order is used.
            if (t.getTracerResource().equalsIgnoreCase("IntelligentAllMethodsResource"))
            {
                return t;
            }
        }
        return null;
    }
    
    /**
     * Evaluate all the Flag settings object and generate a summary Map mapping names back to the settings.
     * Flag names (FlagName) are used as keys and each maps to a TracerGroup object.
     * @param flags A TracerGroupBuilders Map from flag names to TracerGroupBuilders.
     * @return A Map from flag names (FlagName) to TracerGroup objects containing the flag settings.
     * @throws ValidationException
     */
    private Map generateTracerGroups(Map flags) throws ValidationException {
        Map results = new HashMap();
        Iterator iterator = flags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlagName name = (FlagName) entry.getKey();
            TracerGroupBuilder flag = (TracerGroupBuilder) entry.getValue();
            TracerGroup tracerGroup = flag.evaluate();
            results.put(name, tracerGroup);
        }
        return results;
    }

    /**
     * Evaluate all the transformations built up. Add each transformation
     * to a transformation array.
     * @param log Context for transformation to log their errors and progress.
     * @return All the transformations to use when modifying a class.
     */
    private ITransformation [] generateTransformations(ICompilerLog log, Map tracerGroups) {
        List results = new ArrayList();
        Iterator iterator = fTransformations.iterator();
        while (iterator.hasNext()) {
            ITransformationBuilder builder = (ITransformationBuilder) iterator.next();
            ITransformation transformation = builder.generateTransformation(log, getInstrumentationClassName(), tracerGroups);
            results.add(transformation);
        }
        // The zero-length array only sets the result type; with no builders the result is an empty
        // array.
        return (ITransformation[]) results.toArray(ITransformation.kZeroLengthArray);
    }
    
    /**
     * Evaluate all the method tracer builders and while doing that build a tracerMap indexed by
     * the tracer key.
     * 
     * @param tracerGroups used to determine the instructions that will go into each MethodTracer.
     * @param targetTracerMap a map that will be filled with tracer keys mapped to
     *        lists of MethodTracers.
     * @return An array of MethodTracers built from the tracer builders.
     * @throws ValidationException
     */
    private MethodTracer[] generateMethodTracers(Map tracerGroups, Map targetTracerMap) throws ValidationException {
        List results = new ArrayList();
        Iterator iterator = fTracers.iterator();
        while (iterator.hasNext()) {
            MethodTracerBuilder builder = (MethodTracerBuilder) iterator.next();
            MethodTracer tracer = builder.generateMethodTracer(getInstrumentationClassName(), tracerGroups);
            
            // A tracer with several keys is added to several lists. A key shared by several
            // tracers collects them in the order the builders were added.
            String [] tracerKeys = tracer.getTracerKeys();
            for (int i = 0; i < tracerKeys.length; i++) {
                List currentMethodTracers = (List)targetTracerMap.get(tracerKeys[i]);
                if (currentMethodTracers == null) {
                    currentMethodTracers = new ArrayList();
                    targetTracerMap.put(tracerKeys[i], currentMethodTracers);
                }
                currentMethodTracers.add(tracer);
            }
            
            results.add(tracer);
        }
        // The zero-length array only sets the result type; with no builders the result is an empty
        // array.
        return (MethodTracer[]) results.toArray(MethodTracer.kZeroLengthArray);
    }
    
    /**
     * @return Iterator across all the tracers.
     */
    public Iterator getTracerIterator() {
        // This iterates the live internal list, not a copy.
        return fTracers.iterator();
    }
    
    /////////////////////////////
    // DEBUG
    
    TracerGroupBuilder [] debug_getFlags() {
        // This returns a copy; changes to the array do not affect the builder.
        return (TracerGroupBuilder []) fTracerGroupBuilders.values().toArray(TracerGroupBuilder.kZeroLengthArray);
    }

    ITransformationBuilder [] debug_getTransformations() {
        return (ITransformationBuilder []) fTransformations.toArray(ITransformationBuilder.kZeroLengthArray);
    }

    MethodTracerBuilder [] debug_getTracers() {
        return (MethodTracerBuilder []) fTracers.toArray(MethodTracerBuilder.kZeroLengthArray);
    }

    public void setIntelligentInstrumentationEnabled(boolean bEnabled)
    {
        fIntelligentInstrumentationEnabled = bEnabled;
    }

    public void setAutoProbeConfig(IAutoProbeConfig conf)
    {
        fAutoProbeConfig = conf;        
    }

    public void setAgent(IAgent agent)
    {
        fAgent = agent;
    }

}
