/*
 * Builds one tracer configuration per probe from its parameter listing and serves it to subclasses
 * while invocations are traced. The constructor reads the name, nameformatter, resultfilter and
 * agentcomponent parameters. From them it derives a resource (the name before its last colon),
 * whether the name holds numbered placeholders, and whether a custom formatter must run on every
 * call; it then formats the name and resource once against a sample traced object. At call time
 * subclasses use formatParameterizedName or formatParameterizedResource to finish those strings
 * with invocation data, and invocationPassesResultFilter to decide whether to report. The
 * constructor's order matters because each derived value reads the ones before it.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

public abstract class ATracerFactory implements ITracerFactory {

    /**
     * Decides per invocation whether a result is reported; the factory is passed in so the shared
     * filter objects can log through it without holding any state.
     */
    private static interface IResultFilter {
        public boolean IResultFilter_shouldReportResult(ATracerFactory tracerFactory, InvocationData data);
    }

    /**
     * Applied last in initialFormat, after any cached custom formatter, so its output is what the
     * formatted name and resource hold.
     */
    protected static final ICachedNameFormatter kDefaultFormatter = new DefaultNameFormatter();
    
    /**
     * The three filters have no fields, so one instance of each serves every factory.
     */
    private static final AllResultFilter kAllResultFilter = new AllResultFilter();
    private static final NormalCompletionResultFilter  kNormalCompletionResultFilter = new NormalCompletionResultFilter();
    private static final ThrownExceptionResultFilter kThrownExceptionResultFilter = new ThrownExceptionResultFilter();
    
    private final IAgent fAgent;
    private final AttributeListing fTracerParameters;
    private final ProbeIdentification fProbeIdentification;
    /**
     * Null when there is no nameformatter parameter.
     */
    private final INameFormatter fCustomNameFormatter;
    
    private final String fName;
    /**
     * Text of the name before its last colon, or null when the name has no colon past index 0.
     */
    private final String fResource;
    private final boolean fHasParametersInName;
    /**
     * True only for a custom formatter that does not implement ICachedNameFormatter; such a
     * formatter cannot be applied once up front and must run on every invocation.
     */
    private final boolean fUseFormatter;
    /**
     * True when neither per-call formatting nor placeholder substitution applies, so the formatted
     * name is already final.
     */
    private final boolean fCanUseCaching;
    
    /**
     * Result of the one-time formatting; placeholders such as {0} are still present and are filled
     * per invocation by runtimeFormat.
     */
    private final String fFormattedName;
    private final String fFormattedResource;
    
    private final ComponentTracer fComponentTracer;
    private final IResultFilter fResultFilter;
    
    /**
     * Set the first time a result filter finds no method result, so that error is logged at most
     * once per factory.
     */
    private boolean fLoggedUsageRequiresParameters;
    
    /**
     * Set to -1 only by the no-argument constructor; the full constructor leaves it at 0 unless
     * agentcomponent matches a known prefix.
     */
    private int fAgentComponent;
    
    // listeners notified when metric names are formatted
    private List fMetricNameFormatListeners;
    
    /**
     * Every dependency stays null here, so methods that read parameters or the agent, such as
     * getParameter, would dereference null; they need the full constructor.
     */
    public ATracerFactory(){
        fAgent = null;
        fTracerParameters = null;
        fProbeIdentification = null;
        fCustomNameFormatter = null;
        
        fName = null;
        fResource = null;
        fHasParametersInName = false;
        fUseFormatter = false;
        fCanUseCaching = false;
        
        fFormattedName = null;
        fFormattedResource = null;
        
        fComponentTracer = null;
        fResultFilter = null;
        fAgentComponent = -1;
    }
    
    /**
     * The sample traced object is used only for the one-time formatting of the name and resource
     * and is not kept.
     */
    public ATracerFactory(IAgent agent, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject){
        Assertion.wilyAssert(agent != null);
        Assertion.wilyAssert(tracerParameters != null);
        Assertion.wilyAssert(probeIdentification != null);
        
        fAgent = agent;
        fTracerParameters = tracerParameters;
        fProbeIdentification = probeIdentification;
        // Must come after fTracerParameters is assigned, because getParameter reads it, and before
        // the flags and formatting below, which read this formatter.
        fCustomNameFormatter = calculateNameFormatter(agent);
       
        fName = getParameter("name");
        // Needs fName set on the line above, because calculateResource reads it through
        // getNameParameter.
        fResource = calculateResource();
        
        fUseFormatter = calculateUseFormatter();
        fHasParametersInName = calculateHasParametersInName();
        // Combines the two flags computed just above, so it must follow them.
        fCanUseCaching = calculateCanUseCaching();
        
        // Runs after the flags; fResource must already be set for the resource formatting on the
        // next line.
        fFormattedName = calculateFormattedName(sampleTracedObject);
        fFormattedResource = calculateFormattedResource(sampleTracedObject);
        
        fComponentTracer = getAgent().IAgent_getComponentTracer();
        fResultFilter = calculateResultFilter();
        fLoggedUsageRequiresParameters = false;
        setAgentComponent();
    }

    /**
     * Matches the prefix case-sensitively: "SQLServer" gives 1 and "Socket" gives 2, while "sql"
     * or "Http" leave the value unchanged.
     */
    private void setAgentComponent() {
        String component = getParameter("agentcomponent");
        if( component != null ) {
            // 1 = SQL component, 2 = socket component
            if( component.startsWith( "SQL" ) ) {
                fAgentComponent = 1;
            } else if( component.startsWith( "Soc" ) ) {
                fAgentComponent = 2;
            }
        }
    }

    public final ProbeIdentification getProbeIdentification(){
        return fProbeIdentification;
    }
    
    private final INameFormatter calculateNameFormatter(IAgent agent){
        String value = getParameter("nameformatter");
        
        if(value == null){
            return null;
        }
        
        // Loading is delegated to the agent's tracer administrator, which is given the parameter's
        // text.
        return agent.IAgent_getTracerAdministrator().loadNameFormatter(value);
    }
    
    /**
     * Matches case-insensitively, so "NormalCompletion" selects the normal-completion filter; a
     * missing or unknown value selects the filter that reports everything.
     */
    private final IResultFilter calculateResultFilter(){
        String resultFilter = getParameter("resultfilter");
        
        if (resultFilter != null){
            if (resultFilter.equalsIgnoreCase("normalcompletion")){
                return kNormalCompletionResultFilter;
            }else if (resultFilter.equalsIgnoreCase("thrownexception")){
                return kThrownExceptionResultFilter;
            }
        }
        
        return kAllResultFilter;
    }
    
    private final String calculateResource(){
        String name = getNameParameter();
        
        if(name == null){
            return null;
        }
        
        // Uses the last colon, so "a:b:c" gives "a:b"; a colon at index 0 or no colon gives null.
        int lastColon = name.lastIndexOf(":");
        
        if(lastColon > 0){
            return name.substring(0, lastColon);
        }else{
            return null;
        }
    }
    
    private final boolean calculateUseFormatter(){
        INameFormatter formatter = getCustomNameFormatter();
        
        if((formatter != null) && !(formatter instanceof ICachedNameFormatter)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * For "Query {0}" the brace is at index 6 and the next character '0' is a digit, so the result
     * is true; "{x}" or a trailing "{" gives false.
     */
    private final boolean calculateHasParametersInName(){
        String name = getNameParameter();
        
        if(name != null){
            //scan for occurences of "{numeric", indicating parameter substitution
            for(int bracket = name.indexOf("{"); bracket != -1;
                bracket = name.indexOf("{", (bracket + 1))){
                    // Guards against a brace at the last position, where reading the next
                    // character would be out of range.
                    if(bracket < (name.length() - 1)){
                        if(Character.isDigit(name.charAt(bracket + 1))){
                            return true;
                        }
                    }
            }
        }
        
        return false;
    }
    
    private final boolean calculateCanUseCaching(){
        return !hasParametersInName() && !shouldUseFormatter();
    }
    
    private final String calculateFormattedName(Object sampleTracedObject){
		return initialFormat( getNameParameter(), sampleTracedObject);
    }
    
    private final String calculateFormattedResource(Object sampleTracedObject){
        String resource = getResource();
        if(resource != null){
        	return (initialFormat( resource, sampleTracedObject ));
        }else{
            return null;
        }
    }
    
    /**
     * Applies a cached custom formatter first, then the default formatter. If either step throws,
     * the error is logged and the text from the last step that succeeded is returned; that is the
     * raw input if the first step fails. ThreadDeath is rethrown so that stopping a thread is not
     * swallowed by the Throwable catch.
     */
    private final String initialFormat(String input, Object sampleTracedObject){
        String output = input;
        
        try{
        	INameFormatter customFormatter = getCustomNameFormatter();
        
			if ( (customFormatter!= null) && (customFormatter instanceof ICachedNameFormatter) ) {
				ICachedNameFormatter cachedFormatter = (ICachedNameFormatter) customFormatter;
				output = 
					cachedFormatter.ICachedNameFormatter_format(
						output,
						getProbeIdentification(),
						sampleTracedObject);
			}

			output =
				kDefaultFormatter.ICachedNameFormatter_format(
					output,
					getProbeIdentification(),
					sampleTracedObject);

        }catch(ThreadDeath td){
            throw td;
        }catch(Throwable t){
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Formatting_Name_Error_Message", //$NON-NLS-1$
                    output, 
                    getProbeIdentification().getProbeClassName(), 
                    getProbeIdentification().getProbeMethodName(),
                    getProbeIdentification().getProbeMethodDescriptor()));
            getModuleFeedback().verbose(t);
        }
        
        return output;
    }
    
    /**
     * Runs the custom formatter with the invocation data; on any failure other than ThreadDeath it
     * logs and returns the input unchanged.
     */
    private final String customFormat(String input, InvocationData data){
        String output = input;
        
        try{
            INameFormatter customFormatter = getCustomNameFormatter();
            
            if(customFormatter != null){
                output = customFormatter.INameFormatter_format(output, data);
            }
        }catch(ThreadDeath td){
            throw td;
        }catch(Throwable t){
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Formatting_Name_Error_Message", //$NON-NLS-1$
                    input, 
                    getProbeIdentification().getProbeClassName(), 
                    getProbeIdentification().getProbeMethodName(),
                    getProbeIdentification().getProbeMethodDescriptor()));
            getModuleFeedback().verbose(t);
        }
        
        return output;
    }
    
    /**
     * Matches exactly and case-sensitively; any other value, or none, gives back the caller's
     * default.
     */
    protected final ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel reentrancyLevel){
        String value = getParameter("reentrancy");
        
        if(value != null){
            if(value.equals("instance")){
                return ReentrancyLevel.kInstance;
            }else if(value.equals("methodname")){
                return ReentrancyLevel.kMethodName;
            }
        }
        
        return reentrancyLevel;
    }
    
    protected final boolean calculateUseBlame(boolean useBlame){
        return calculateBooleanParameter("useblame", useBlame);
    }
    
    /**
     * Boolean.valueOf yields true only for "true" in any case, so a present but misspelled value
     * such as "yes" gives false rather than the default.
     */
    protected final boolean calculateBooleanParameter(String parameterName, boolean defaultValue) {
        String p = getParameter( parameterName );        
        if( p != null ) {
            return( Boolean.valueOf(p).booleanValue() );
        }
        return( defaultValue );
    }
    
    /**
     * True if the level parameter is "true". Otherwise it is true if the name parameter contains
     * the probe's method name, ignoring case; for example "getConnection,execute" matches method
     * "execute". If the level parameter is absent, the result is false even when the name
     * parameter would match.
     */
    protected final boolean calculateMethodInstanceLevel( String methodLevelParameterName, String methodNameParameterName ){
        String p = getParameter( methodLevelParameterName );
        if( p != null ) {
            if( "true".equalsIgnoreCase(p) ) {
                return true;
            }
            p = getParameter( methodNameParameterName );
            if( p != null ) {
                if( p.toLowerCase().contains(getProbeIdentification().getProbeMethodName().toLowerCase()) ) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Unlike getIntegerParameter, a non-numeric value makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    protected final int calculateIntegerParameter( String parameterName, int defaultValue ) {
        String p = getParameter( parameterName );
        if( p != null ) {
            return( Integer.parseInt(p) );
        }

        return( defaultValue );
    }

    protected final IAgent getAgent(){
        return fAgent;
    }
    
    protected final IModuleFeedbackChannel getModuleFeedback(){
        return getAgent().IAgent_getModuleFeedback();
    }
    
    protected final IStringLocalizer getStringLocalizer(){
        return getAgent().IAgent_getStringLocalizer();
    }
    
    protected final IndexedProperties getIndexedProperties(){
        return getAgent().IAgent_getIndexedProperties();
    }
    
    protected final DataAccumulatorFactory getDataAccumulatorFactory(){
        return getAgent().IAgent_getDataAccumulatorFactory();
    }
    
    protected final ComponentTracer getComponentTracer(){
        return fComponentTracer;
    }
    
    protected final INameFormatter getCustomNameFormatter(){
        return fCustomNameFormatter;
    }
    
    protected final String getResource(){
        return fResource;
    }
    
    public final String getParameter(String key){
        return fTracerParameters.get(key);
    }
    
    public final int getAgentComponent() {
        return fAgentComponent;
    }
    
    protected final String getNameParameter(){
        return fName;
    }
    
    private final boolean hasParametersInName(){
        return fHasParametersInName;
    }
    
    private final boolean shouldUseFormatter(){
        return fUseFormatter;
    }
    
    protected final boolean canUseCaching(){
        return fCanUseCaching;
    }
    
    public final String getFormattedName(){
        return fFormattedName;
    }
    
    public final String getFormattedResource(){
        return fFormattedResource;
    }
    
    /**
     * Runs the per-call custom formatter before placeholder substitution, so that formatter still
     * sees the placeholders; when canUseCaching is true neither step runs and the input is
     * returned as is.
     */
    private final String runtimeFormat(String result, InvocationData data){
        if(shouldUseFormatter()){
            result = customFormat(result, data);
        }
        if(hasParametersInName()){
            result = data.formatWithParameters(result);
        }

        return result;
    }
    
    protected final String formatParameterizedName(InvocationData data){
        return runtimeFormat(getFormattedName(), data);
    }
    
    protected final String formatParameterizedResource(InvocationData data){
        return runtimeFormat(getFormattedResource(), data);
    }
    
    /**
     * An absent or empty value gives the default; a non-numeric one also gives the default and is
     * logged only at debug level.
     */
    protected final int getIntegerParameter(String parameterName, int defaultValue){
        String input = getParameter(parameterName);
        int output = defaultValue;
        
        if((input != null) && (!input.equals(""))){
            try{
                output = Integer.parseInt(input);
            }catch(NumberFormatException nfe){
                getModuleFeedback().debug(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Tracer_Expected_Integer_Parameter_Error_Message", //$NON-NLS-1$
                        new String[]{parameterName, input, getClass().getName(), getProbeIdentification().getProbeClassName(), getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()}));
            }
        }
        
        return output;
    }
    
    protected final boolean invocationPassesResultFilter(InvocationData data){
        return fResultFilter.IResultFilter_shouldReportResult(this, data);
    }
    
    private final void logUsageRequiresParameters(){
        if(!fLoggedUsageRequiresParameters){
            fLoggedUsageRequiresParameters = true;
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Tracer_Requires_Parameters_Error_Message", //$NON-NLS-1$
                    getClass().getName(), getProbeIdentification().getProbeClassName(), getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()));
        }
    }
    
    /**
     * Reports every invocation, whatever its outcome.
     */
    private static final class AllResultFilter implements IResultFilter{
        public final boolean IResultFilter_shouldReportResult(ATracerFactory tracerFactory, InvocationData data){
            return true;
        }
    }
    
    /**
     * Reports only invocations that completed without throwing; when no method result is available
     * it logs once and reports nothing.
     */
    private static final class NormalCompletionResultFilter implements IResultFilter{
        public final boolean IResultFilter_shouldReportResult(ATracerFactory tracerFactory, InvocationData data){
            if(data.hasMethodResultAvailable()){
                return (!data.hasInvocationThrownException());
            }else{
                tracerFactory.logUsageRequiresParameters();
                return false;
            }
        }
    }
    
    /**
     * The opposite of the normal-completion filter: it reports only invocations that threw, with
     * the same handling when no method result is available.
     */
    private static final class ThrownExceptionResultFilter implements IResultFilter{
        public final boolean IResultFilter_shouldReportResult(ATracerFactory tracerFactory, InvocationData data){
            if(data.hasMethodResultAvailable()){
                return data.hasInvocationThrownException();
            }else{
                tracerFactory.logUsageRequiresParameters();
                return false;
            }
        }
    }
    
    /**
     * Registers a listener to be notified when metric names are formatted
     * @param metricNameFormatListener listener
	 */
    public void ITracerFactory_addMetricNameFormatListener( IMetricNameFormatListener metricNameFormatListener ){
		// Created lazily with room for one, since most factories get at most a single listener.
		if( fMetricNameFormatListeners == null ) {
			fMetricNameFormatListeners = new ArrayList( 1 );
		}
		fMetricNameFormatListeners.add(  metricNameFormatListener );
	}
	
	/**
	 * Each listener receives the original and the formatted string, in the order the listeners
	 * were added.
	 */
	protected void notifyMetricListenerInitialFormat( String original, String formatted ) {
		if( fMetricNameFormatListeners != null ) {
			for( int i = 0; i < fMetricNameFormatListeners.size(); ++i ) {
				IMetricNameFormatListener listener = (IMetricNameFormatListener)fMetricNameFormatListeners.get(i);
				listener.notifyFormatting( original, formatted );
			}
		}
		
	}
	
	/**
	 * Notifies listeners exactly as notifyMetricListenerInitialFormat does; the separate method
	 * lets subclasses report formatting done at call time.
	 */
	protected void notifyMetricListenerRuntimeFormat( String original, String formatted ) {
		if( fMetricNameFormatListeners != null ) {
			for( int i = 0; i < fMetricNameFormatListeners.size(); ++i ) {
				IMetricNameFormatListener listener = (IMetricNameFormatListener)fMetricNameFormatListeners.get(i);
				listener.notifyFormatting( original, formatted );
			}
		}
	}    
	
    
    /**
     * Reports the raw name parameter alongside the component name already stored in the invocation
     * data at tracerIndex, without formatting anything again.
     */
    public void exportParameterNameAndRuntimeFormat( IMetricNameFormatListener listener,
            int tracerIndex, InvocationData data ) {
        listener.notifyFormatting(
                getNameParameter(),
                data.getComponentNameAt( tracerIndex ) );
    }	
}
