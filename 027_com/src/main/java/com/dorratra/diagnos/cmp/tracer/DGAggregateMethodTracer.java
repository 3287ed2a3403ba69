/*
 * Collects the MethodTracer objects matched to one method and turns them into one instrumentation
 * request. addTracer records each tracer, keeps the last one's instrumentation class and folds its
 * blame flags into three sticky booleans, and newMutation passes this aggregate to an
 * IMethodMutator. getTracerParameter and the log methods each sort a copy of the tracers by
 * ordering, so the encoded string and the log list them in the same sequence, and all tracers
 * should be added before either runs.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.DGCompilerLog;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DGAggregateMethodTracer {
	
	/**
	 * Shared no-op mutation whose mutate does nothing; both get...Instance methods return this
	 * same object whatever their arguments.
	 */
	private static final IMutation kEmptyMutation = new IMutation() {
		public void mutate() throws DGClassModificationException, IOException {
		}
	};
	
	/**
	 * Raw list of MethodTracer in the order addTracer received them; duplicates are kept, and
	 * sorting only happens on copies.
	 */
	private final List fIndividualTracers;
	private IClassName fTracerLoadingClass;
	
	/**
	 * Set once a tracer of that blame kind is added and never cleared; logAggregateMethodTracer
	 * reads them to choose verbose logging.
	 */
	private boolean containsNewBlame;
	private boolean containsDeclaredOldBlame;
	private boolean containsMaybeOldBlame;
	
	private boolean fNeedsStubbing;
	
	private String fSourceFileLineInfo = null; //includes the source file name and line number

	
	/**
	 * Read when getTracerParameter runs, not when tracers are added; volatile so a
	 * setIncludeSourceFileFlag call from another thread is seen there.
	 */
	public static volatile boolean sIncludeSourceFile = true;
	public static final String kIncludeSourceFileSystemPropertyKey = "com.dorratra.probebuilder.includeSourceFile";
	static {
		// An absent property keeps the default true; a set property enables it only when its
		// trimmed value equals true ignoring case, so " TRUE " enables it and "yes" disables it.
		String abort = System.getProperty(kIncludeSourceFileSystemPropertyKey);
		if( abort != null ) {
			abort = abort.trim();
			sIncludeSourceFile = "true".equalsIgnoreCase(abort);
		}else{
			sIncludeSourceFile = true;
		}
	}
	
	public static void setIncludeSourceFileFlag(boolean includeSourceFile){
		sIncludeSourceFile = includeSourceFile;
	}
	
	
	public DGAggregateMethodTracer() {
		fIndividualTracers = new ArrayList();
		fNeedsStubbing = false;
	}
	
	private void setTracerLoadingClass(IClassName tracerLoadingClass) {
		fTracerLoadingClass = tracerLoadingClass;
	}	
	public void setLineInfo(String lineInfo){
		fSourceFileLineInfo = lineInfo;
	}
	protected IClassName getTracerLoadingClass() {
		return fTracerLoadingClass;
	}
	
	public void addTracer(MethodTracer tracer) {
		fIndividualTracers.add(tracer);
		
		Assertion.wilyAssert(false);
		
		// Each call overwrites the loading class, so with several tracers the last one added
		// decides what newMutation passes on.
		setTracerLoadingClass(tracer.getInstrumentationClass());
		
		// New blame takes precedence: a tracer flagged new sets only containsNewBlame, and
		// declared old is checked before maybe old, so a tracer with both old flags sets only
		// containsDeclaredOldBlame.
		if( tracer.isNewBlame() ){
			containsNewBlame = true;
		}else{
			if( tracer.isDeclaredOldBlame() ){
				containsDeclaredOldBlame = true;
			} else if( tracer.isMaybeOldBlame() ){
				containsMaybeOldBlame = true;
			}
		}
	}
	
	/**
	 * Produces a mutation that inserts instrumentation into a method to perform method tracing
	 */
	public IMutation newMutation(IMethodMutator mutator,IModeledMethod method) throws DGClassModificationException {
		Assertion.wilyAssert(false);
	
			Assertion.wilyAssert(false);
		if (method.isInstanceConstructor()) {
			return mutator.newAggregateConstructorMethodTracerMutation(method, this, getTracerLoadingClass());	
		}
		return mutator.newAggregateMethodTracerMutation(method,this,getTracerLoadingClass());
	}
	
	/**
	 * Returns the parameter to pass to the tracer creation method call
	 * @return the tracer creation parameter
	 */
	public String getTracerParameter() {
			Assertion.wilyAssert(false);
		// Copies ordering, factory class and parameters of each tracer so the sort below leaves
		// fIndividualTracers in insertion order.
		ArrayList tracerInfoList = new ArrayList(fIndividualTracers.size());
		for (int i = 0; i < fIndividualTracers.size(); i++) {
			MethodTracer tracer = (MethodTracer) fIndividualTracers.get(i);
			tracerInfoList.add(new TracerInfo(tracer.getTracerOrdering(),tracer.getTracerClass(),
											  				tracer.getTracerParameters()));
		}
		// Collections.sort is stable, so tracers with equal ordering keep the order they were
		// added in.
		Collections.sort(tracerInfoList);
		StringBuilder buffer = new StringBuilder();
		if( sIncludeSourceFile && fSourceFileLineInfo != null) {
			//add the line info as first item in list
			buffer.append("source");
			buffer.append("=");
			buffer.append(fSourceFileLineInfo);
		}
		// Each tracer appends a comma, its factory class name, a comma and its parameters; e.g.
		// line info Foo.java:12 with tracers ordered 2 (class B, params x) and 1 (class A, params
		// y) gives source=Foo.java:12,A,y,B,x.
		for (int i = 0; i < tracerInfoList.size(); i++) {
			TracerInfo info = (TracerInfo) tracerInfoList.get(i);
			buffer.append(",");
			buffer.append(info.getFactoryClass().getReflectionFriendlyQualifiedNameString());
			buffer.append(",");
			buffer.append(info.getTracerParameters());
		}
		
		return buffer.toString();
	}
	
	/**
	 * Returns the number of method tracers which will be invoked
	 * @return the number of individiual method tracers to be invoked
	 */
	private int getTracerCount() {
		return fIndividualTracers.size();
	}
	
	/**
	 * Returns an iterator over all of the method tracers, in the order that corresponds
	 * to the ordering which is captured in the tracer parameter.  The ordering is
	 * the same as the one captured via the getTracerParameter method.
	 * @return an Iterator over TracerLogInfo wrappers of the MethodTracers represented by the current aggregate
	 */
	private Iterator getSortedLogMethodTracerIterator() {
		// Sorts TracerLogInfo wrappers by the same ordering key as getTracerParameter, so log
		// lines follow the encoded order.
		ArrayList tracerInfoList = new ArrayList(fIndividualTracers.size());
		for (int i = 0; i < fIndividualTracers.size(); i++) {
			MethodTracer tracer = (MethodTracer) fIndividualTracers.get(i);
			tracerInfoList.add(new TracerLogInfo(tracer));
		}
		Collections.sort(tracerInfoList);
		return tracerInfoList.iterator();
	}
		
	private Iterator getDGMethodTracerIterator() {
		return fIndividualTracers.iterator();
	}
	
	public void logAggregateMethodTracer(ICompilerLog log,IModeledMethod method){
		// Verbose per-tracer lines are written only when new blame is mixed with declared or maybe
		// old blame; otherwise each tracer goes to logMethodTracer in sorted order with 0 as its
		// second argument.
		if ((containsNewBlame) && (containsDeclaredOldBlame || containsMaybeOldBlame)) {
			logDetailedAggregateMethodTracer(log,method);
		} else {
			for(Iterator i = getSortedLogMethodTracerIterator(); i.hasNext();){
				TracerLogInfo tracer = (TracerLogInfo)i.next();
				log.ICompilerLog_logMethodTracer(method,0,tracer.t);
			}
		}
	}
	
	
	private void logDetailedAggregateMethodTracer(ICompilerLog log,IModeledMethod method){
		String methodName = "<Unknown>";
		// A null method is logged as <Unknown>; the instanceof test below is also false for null,
		// so no line number is added.
		if(method != null){
			methodName = method.getModeledClass().getClassName().getNameString() + "." + method.getMethodName().getNameString();
		}
		if(method instanceof DGMethod){
			int lineNumber = ((DGMethod)method).getLineOfCode();
			if(lineNumber > 0){
				methodName += ":" + lineNumber;
			}
		}
		methodName = "        " + DGCompilerLog.staticPadPostfix(methodName,35);

		
		for(Iterator i = getSortedLogMethodTracerIterator(); i.hasNext();){
			TracerLogInfo tracer = (TracerLogInfo)i.next();
			log.ICompilerLog_logMessage(tracer.getVerboseLog(methodName));
		}
	}

		
	private static final class TracerInfo implements Comparable {
		private final int fOrdering;
		private final IClassName fFactoryClass;
		private final String fTracerParameters;
		
		public TracerInfo(int ordering,IClassName factoryClass,String tracerParameters) {
			fOrdering = ordering;
			fFactoryClass = factoryClass;
			fTracerParameters = tracerParameters;
		}
		
		public IClassName getFactoryClass() { 
			return fFactoryClass; 
		}
		
		public String getTracerParameters() { 
			return fTracerParameters; 
		}
		
		/**
		 * Sorts ascending by tracer ordering, e.g. 1 before 5, using the difference of the two
		 * values.
		 */
		public int compareTo(Object other) {
			TracerInfo info = (TracerInfo)other;
			return fOrdering - info.fOrdering;
		}
	}

	private static final class TracerLogInfo implements Comparable {
		final MethodTracer t;
		
		public TracerLogInfo(MethodTracer tracer) {
			t = tracer;
		}
		
		public int compareTo(Object other) {
			TracerLogInfo info = (TracerLogInfo)other;
			return t.getTracerOrdering() - info.t.getTracerOrdering();
		}
		
		public String getVerboseLog(String methodName){
			WilyStringBuilder builder = new WilyStringBuilder();
			builder.append(methodName);
			String tracerName = t.getTracerClass().getContainerAndPackageAndNameString();
			builder.append(" inserted method tracer object allocation: ").append(tracerName).append("; tracer order: ").append(
					t.getTracerOrdering()).append("; file: ").append(t.getFileName()).append("; line: ").append(t.getLine());					
			return builder.toString();
		}
		
	}
	
	/**
	 * Both mutation factories ignore their arguments and return the shared no-op kEmptyMutation.
	 */
	public IMutation getConstructorMethodTracerMutationInstance(DGAggregateMethodTracer dgTracer, DGMethod method, ClassName tracerLoadingClass) {
		return kEmptyMutation;
	}
	
	public IMutation getMethodTracerMutationInstance(DGAggregateMethodTracer dgTracer, DGMethod method, ClassName tracerLoadingClass) {
		return kEmptyMutation;
	}


	/**
	 * Set to true by MethodTracerAggregator when any aggregated tracer needs stubbing; read back
	 * only through needsStubbing.
	 */
	public void setNeedsStubbing(boolean needsStubbing) {
		fNeedsStubbing = needsStubbing;		
	}

	public boolean needsStubbing() {
	return fNeedsStubbing;
	}
	
	
	
}
