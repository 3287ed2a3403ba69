package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ITransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.HashSet;
import java.util.List;

/**
 * Extends ITransformer and adds redefinition, directive and bootstrap control for dynamic
 * instrumentation.
 */
public interface IDynamicInstrumentationTransformer extends ITransformer {

	/**
	 * @return the Agent with which this managed is registered
	 */
	public IAgent getAgent();
	
	/**
	 * 
	 * @return long that contains the most recent timestamp
	 */
	public long getMostRecentLoadTimeStamp();
	
	
	/**
	 * The delegate carries out the actual redefinition; the redefine methods here depend on it
	 * being set.
	 */
	public void setClassRedefinitionDelegate(IClassRedefinitionDelegate aDelegate);
	
	public IClassRedefinitionDelegate getClassRedefinitionDelegate();
	
	//Allows to update the DynamicDirectivesService AFTER the Dynamic Instrumentation Manager class has been initiated.
	public void setDynamicDirectivesService(IDynamicDirectivesService dynamicDirectivesService);
	
	public IDynamicDirectivesService getDynamicDirectivesService();
	
	//Allows to update the DynamicInstrumentationService AFTER the Dynamic Instrumentation Manager class has been initiated.
	public void setDynamicInstrumentationService(IDynamicInstrumentationService dynamicInstrumentatuonService);
	
	public IDynamicInstrumentationService getDynamicInstrumentationService();
	

	public IDynamicInstrumentationFilter getDynamicInstrumentationFilter();
	/**
	 * Filters are added one by one, yet the getter returns a single filter.
	 */
	public void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter aFilter);
	
	
 
	
	
	/**
	 * The four-argument overload adds useDirectives to choose whether directives take part in the
	 * tree redefinition.
	 */
	public boolean redefineClassTree(IClassName clsName, IClassRedefinitionCallback callback, boolean interfacesHaveChanged);
	boolean redefineClassTree(IClassName clsName, IClassRedefinitionCallback callback, boolean interfacesHaveChanged, boolean useDirectives);
	
	/**
	 *  Resubmits a given class back to the vm for redefinition.
	 */
	public boolean redefineClass(IClassName clsName, IClassRedefinitionCallback callback);

	/**
	 * Starts a full instrumentation of all loaded classes in the VM, or those that are marked as instrumentable.
	 * @return
	 */
	public boolean redefineAll();

	/**
	 * @param feedback
	 * @param byteCodeInstrumentationGroup
	 * @return true if the group is found and redefinition can start, otherwise false
	 */
	public boolean redefineGroup(IRedefinitionCallback feedback, String byteCodeInstrumentationGroup, IClassRedefinitionCallback callback);

	/**
	 * Same as redefineAll, with a callback receiving the outcome for each class.
	 */
	public boolean redefineAll(IClassRedefinitionCallback callback);
	
	/**
	 *  Instrument all classes whose names fall between the parameters, inclusive.
	 */
	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int startRequestID, int endRequestID);
	
	
	/**
	 *  Instrument all classes whose names fall between the parameters, inclusive.
	 */
	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int startRequestID, int endRequestID, IClassRedefinitionCallback callback);
	

	/**
	 * Only classes this transformer has instrumented, not every class loaded in the VM.
	 */
	public Class[] getInstrumentedClasses();
	
	
	/**
	 * This provides a repository from which all classes that are loaded in the VM at
	 * the time of the request will be returned.
	 */
	public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses();
	

	
	
	
	/**
	 * Disables Dynamic Instrumentation at a system level, effectively removing
	 * all instrumentation.
	 */
	void deactivate();

	
	
	/**
	 * The boolean reports whether initialisation succeeded.
	 */
	public boolean initializeDynamicInstrumentation();
	/**
	 * checkId ties the check to the given instrumentation collection.
	 */
	public boolean checkDynamicInstrumentationDirective(int checkId, DynamicInstrumentationResult aInstrumentationCollection);
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener aListener, String classSeparator,
			boolean showEmptyInstrumentation);
	public ITracerProviderService getTracerProviderService();
	public ICodeIntrospectionService getCodeIntrospectionService();

	int getDynamicInstrumentationStatusCode(boolean showUserDefined);
	
	/**
	 * These three calls run the bootstrap transform, register its transformer, and list the
	 * classes it instrumented.
	 */
	public void executeBootstrapTransform();
	public void registerBootstrapTransformer();
	public List getAllBootstrapInstrumentationClasses();
	
	/**
	 * Several verifiers may be added; each is consulted for class loaders.
	 */
	public void addClassloaderVerifier(IClassLoaderVerifier classloaderVerifier);
	
	/**
	 * Add a listener for directive loading.
	 *
	 * @param directiveLoadListener
	 */
	public void registerDirectiveLoadListener(IDirectiveLoadListener directiveLoadListener);



	/**
	 * Signals the end of a redefinition pass.
	 */
	public void redefinitionComplete();

	/**
	 * Reloads only the directives whose labels are in the set.
	 */
	boolean reloadDirectives(HashSet<String> asyncDirectiveLabels);
	
	/**
	 * True when transformation would alter the modeled class.
	 */
	boolean hasTransformationMutations(IModeledClass clazz);
	
	
	/**
	 * Decides per loaded class whether it is worth retransforming.
	 */
	public boolean shouldRetransform(Class<?> cz);
}
