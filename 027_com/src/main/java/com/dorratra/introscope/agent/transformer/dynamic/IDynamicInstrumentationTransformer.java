/*
 * Declares the operations a live re-instrumentation transformer exposes on top of ITransformer. It
 * has paired accessors for pluggable collaborators: the redefinition delegate, the directives
 * service, the instrumentation service and filters. It has redefinition entry points that range
 * from a single class to all classes or a named group. It also has lifecycle calls for directives,
 * bootstrap transformation and deactivation. Every redefine method returns a boolean, and the
 * callback parameters let callers receive per-class or link-time notice of redefinition.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ITransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.HashSet;

/** A transformer that supports live re-instrumentation of running JVMs. To reinstrument a
 *  currently loaded class, provide a redefinition callback and call one of the
 *  redefineClassTree methods.
 */
public interface IDynamicInstrumentationTransformer extends ITransformer
{
	IAgent getAgent();

	/** Returns the most recent load time stamp.
	 */
	public long getMostRecentLoadTimeStamp();
	
    public void setClassRedefinitionDelegate(IClassRedefinitionDelegate delegate);
    public IClassRedefinitionDelegate getClassRedefinitionDelegate();
    
	public void setDynamicDirectivesService(IDynamicDirectivesService delegate);
	public IDynamicDirectivesService getDynamicDirectivesService();
	
	public IDynamicInstrumentationService getDynamicInstrumentationService();
	public void setDynamicInstrumentationService(IDynamicInstrumentationService delegate);
    
	/**
	 * Adding and getting are the only filter operations declared; there is no way to remove a
	 * filter once added.
	 */
	public IDynamicInstrumentationFilter getDynamicInstrumentationFilter();
    public void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter delegate);
    
    /** Redefines the named class, and optionally its matching subclasses.
     */
    public boolean redefineClassTree(
    		IClassName className, IClassRedefinitionCallback callback, boolean synchronous, boolean onlyRedefineMatchingClass);
    /**
     * The shorter overloads drop trailing parameters of the four-argument redefineClassTree: this
     * one omits onlyRedefineMatchingClass, and redefineClass below also drops the synchronous
     * flag.
     */
    public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback, boolean synchronous);
    public boolean redefineClass(IClassName className, IClassRedefinitionCallback callback);
    public boolean redefineAll();

    /**
     * redefineGroup takes two callbacks: an IRedefinitionCallback for link-time redefinition and
     * an IClassRedefinitionCallback for per-class redefinition, alongside the group name.
     */
    public boolean redefineGroup(IRedefinitionCallback linkTimeRedefinitionCallback, String groupName, IClassRedefinitionCallback classRedefinitionCallback);
    public boolean redefineAll(IClassRedefinitionCallback callback);
    
    /**
     * Both overloads share the batching parameters, a cap on worker threads and the size of the
     * first batch of classes; the second also accepts a per-class callback.
     */
    public boolean IClassRedefinitionDelegate_redefineAsynchronously(
    		int maxThreadsToUse, int maxClassesInFirstBatch);
    public boolean IClassRedefinitionDelegate_redefineAsynchronously(
    		int maxThreadsToUse, int maxClassesInFirstBatch, IClassRedefinitionCallback callback);
    public Class[] getInstrumentedClasses();
    /**
     * The returned repository type is declared inside IClassRedefinitionDelegate, whereas
     * getInstrumentedClasses above returns a plain Class array.
     */
    public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses();
    
    public void deactivate();

    public boolean initializeDynamicInstrumentation();
	public boolean checkDynamicInstrumentationDirective(int directiveId, DynamicInstrumentationResult result);
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String fileName, boolean includeOnlyChanged);
	public ITracerProviderService getTracerProviderService();
	public ICodeIntrospectionService getCodeIntrospectionService();
	public int getDynamicInstrumentationStatusCode(boolean flag);
	public void executeBootstrapTransform();
	public void registerBootstrapTransformer();
	public void addClassloaderVerifier(IClassLoaderVerifier classLoaderVerifier);
	public void registerDirectiveLoadListener(IDirectiveLoadListener loadListener);
	public void redefinitionComplete();
	/**
	 * reloadDirectives takes a HashSet of paths, so a path named twice is passed only once.
	 */
	public boolean reloadDirectives(HashSet<String> pbfPaths);
	public boolean hasTransformationMutations(IModeledClass classMicro);
}
