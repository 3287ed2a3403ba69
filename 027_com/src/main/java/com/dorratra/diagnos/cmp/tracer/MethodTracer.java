package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;

/**
 * Holds one tracer directive: which classes and methods it matches, which class allocates it, its
 * factory parameters, and its ordering among tracers on the same method.
 */
public final class MethodTracer {
	
	public static final MethodTracer[] kZeroLengthArray = new MethodTracer[0];
	
	private static final String kAggregator = "customAggregator";
	
	private final TracerGroup fTracerGroup;
	
	private final IClassName fInstrumentationClass;
	
	/**
	 * The matcher for the classes this tracer should be applied to
	 */
	private final IClassMatcher fClassMatcher;
	
	/**
	 * The matcher for the methods that this tracer should be applied to
	 */
	private final IMethodMatcher fMethodMatcher;
	
	/**
	 * The parameters that should be passed to the factory to instantiate the MethodTracer
	 */
	private final String fTracerParameters;
	
	private final boolean fNeedsParameterAccess;
	
	/**
	 * The identifier of the class which will be used to allocate this method tracer
	 */
	private final IClassName fTracerClass;
	
	/**
	 * The ordering of this method tracer at the method where it is defined;  this controls
	 * the callbacks of all of the method tracers which are assigned to a method at the 
	 * point at which it is being instrumented
	 */
	private final int fTracerOrdering;
	
	/**
	 * Indicates the file to which the method tracer applies
	 */
	private final String fFileName;
	
	/**
	 * Indicates the line in the file to which the method tracer applies
	 */
	private final int fLine;
	
	private final TracerName fTracerName;
	private final String fTracerResource;

	private final boolean fIsNewBlame;
	private final boolean fIsDeclaredOldBlame;
	private final boolean fIsMaybeOldBlame;
	private boolean fNeedsStubbing;
	private boolean  fOptionalRunning;


	public MethodTracer(String fileName,int line,
							IClassName instrumentationClass,
							TracerGroup tracerGroup,
							IClassMatcher classMatcher,
						    IMethodMatcher methodMatcher,
						    String tracerParameters,
						    boolean needsParameterAccess,
						    IClassName tracerClass,
						    int tracerOrdering){
		// Short form with no tracer name or resource. It sets not new blame, not declared old,
		// maybe old, no stubbing and not optional running.
		this(fileName,line,instrumentationClass,tracerGroup,classMatcher,methodMatcher,tracerParameters,
			needsParameterAccess,tracerClass,tracerOrdering,null,null,false,false,true,false,false);
	}
	public MethodTracer(String fileName,int line,
						   IClassName instrumentationClass,
						   TracerGroup tracerGroup,
						   IClassMatcher classMatcher,
					       IMethodMatcher methodMatcher,
					       String tracerParameters,
					       boolean needsParameterAccess,
					       IClassName tracerClass,
					       int tracerOrdering,
					       TracerName tracerName,
					       String tracerResource,
					       boolean isNewBlame,
					       boolean isDeclaredOldBlame,
					       boolean isMaybeOldBlame,
					       boolean needsStubbing,
					       boolean optionalRunning) {	
		fInstrumentationClass = instrumentationClass;
		fTracerGroup = tracerGroup;
		fIsMaybeOldBlame = isMaybeOldBlame;
		// Stores the matcher's immutable form. classMatcher is dereferenced here, so it must not
		// be null.
		fClassMatcher = (classMatcher.IClassMatcher_generateImmutableMatcher());
		fMethodMatcher = (methodMatcher);
		fTracerParameters = (tracerParameters);
		fNeedsParameterAccess = (needsParameterAccess);
		fTracerClass = (tracerClass);
		fTracerOrdering = tracerOrdering;
		fLine = line;
		fFileName = fileName;
		fTracerName = tracerName;
		fTracerResource = tracerResource;
		fIsNewBlame = isNewBlame;
		fIsDeclaredOldBlame = isDeclaredOldBlame;
		fNeedsStubbing = needsStubbing;
		fOptionalRunning = optionalRunning;
	}

	
	protected final IClassName getInstrumentationClass() {
		return fInstrumentationClass;
	}
	
	public final TracerGroup getTracerGroup() {
		return fTracerGroup;
	}
	
	public final IClassMatcher getClassMatcher() {
		return fClassMatcher;
	}
	
	public final IMethodMatcher getMethodMatcher() {
		return fMethodMatcher;
	}
	
	
	public final String getTracerParameters() {
		return fTracerParameters;
	}
	
	public final boolean needsParameterAccess() {
		return fNeedsParameterAccess;
	}
	
	public final IClassName getTracerClass() {
		return fTracerClass;
	}
	
	public final int getTracerOrdering() {
		return fTracerOrdering;
	}
	
	public final TracerName getTracerName() {
		return fTracerName;
	}
	
	public final String getTracerResource(){
		return fTracerResource;
	}
		
	/**
	 * Uses the same seven fields as equals. File, line, name, resource and the blame and stubbing
	 * flags are ignored, so identical directives from different files are equal.
	 */
	public int hashCode() {
		int result = 17;
		result = HashCodeUtils.accumulateHashCode(result,fClassMatcher);
		result = HashCodeUtils.accumulateHashCode(result,fInstrumentationClass);
		result = HashCodeUtils.accumulateHashCode(result,fMethodMatcher);
		result = HashCodeUtils.accumulateHashCode(result,fTracerClass);
		result = HashCodeUtils.accumulateHashCode(result,fTracerGroup);
		result = HashCodeUtils.accumulateHashCode(result,fTracerOrdering);
		result = HashCodeUtils.accumulateHashCode(result,fTracerParameters);
		return result;
	}
	
	public boolean equals(Object other) {
		if ((other == null) || !(other instanceof MethodTracer)) {
			return false;
		} else {
			MethodTracer otherMT = (MethodTracer)other;
			if (safeEquals(otherMT.fTracerParameters,fTracerParameters) &&
				otherMT.fTracerOrdering == fTracerOrdering &&
				safeEquals(otherMT.fClassMatcher,fClassMatcher) &&
				safeEquals(otherMT.fInstrumentationClass,fInstrumentationClass) &&
				safeEquals(otherMT.fMethodMatcher,fMethodMatcher) &&
				safeEquals(otherMT.fTracerClass,fTracerClass) &&
				safeEquals(otherMT.fTracerGroup,fTracerGroup)) {
				return true;
			}
			return false;
		}
	}
	
	private boolean safeEquals(Object first,Object second) {
		// Null-tolerant: two nulls are equal, and one null against a value is not.
		return (first != null)?((second != null)?first.equals(second):false):(second == null);
	}
	
	public String getInfo() {
		return fFileName + "; line: " + fLine;
	}
	
	public String getFileName() {
		return fFileName;
	}
	
	public int getLine() {
		return fLine;
	}
	public String[] getTracerKeys(){
		 // Without a class matcher, all keys apply.
		 if(fClassMatcher!=null)
		 	return fClassMatcher.getMatcherKeys();
	   	else 
	   		return IClassMatcher.kAllKeys;
	}

	/**
	 * Is this tracer legitimate?
	 * 
	 * @return determination as to if this instance is one of:
	 * 			1. A new user generated tracer
	 * 			2. An Old tracer which is mavericked
	 * 			3. A MNB which is derived from an Old tracer
	 */

	public final boolean isNewBlame() {
		return fIsNewBlame;
	}

	/**
	 * should only return true for shim/MNT tracers that are "old"
	 * 
	 * @return determination as to if the underlying tracer is an Old tracer
	 */
	public boolean isDeclaredOldBlame(){
		return fIsDeclaredOldBlame;
	}
	
	/**
	 * should only return true for shim/MNT tracers that might be "old"
	 * 
	 * @return determination as to if the underlying tracer might be an Old tracer
	 */
	public boolean isMaybeOldBlame(){
		return fIsMaybeOldBlame;
	}

	/**
	 * Reads the custom aggregator name from the tracer parameters
	 * 
	 * @return name of custom aggregator, or null if none is given
	 */
	public String hasCustomAggregator(){
		// Example: "a=1&customAggregator=myAgg&b=2" returns "myAgg". With no "&" after the key,
		// the rest of the string is returned. The key text matches anywhere, and fTracerParameters
		// must not be null.
		int i = fTracerParameters.indexOf(kAggregator);
		if(i>=0){
			i = fTracerParameters.indexOf("=",i);
			int j = fTracerParameters.indexOf("&",i);
			if(j < 0){
				return fTracerParameters.substring(i+1);
			}else{
				return fTracerParameters.substring(i+1, j);
			}
		}
			return null;
	}
	
	public boolean needsStubbing() {
		return fNeedsStubbing;
	}
}
