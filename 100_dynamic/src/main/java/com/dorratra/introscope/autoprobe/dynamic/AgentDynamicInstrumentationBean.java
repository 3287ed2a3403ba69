/*
 * Serves remote dynamic instrumentation requests for the agent. Most operations first check that
 * java.lang.instrument is present, that the enabling property is true and that the transformer is
 * not busy. They then forward to the transformer's instrumentation, code introspection or group
 * services and convert the answer to the result type the caller expects. The callback overloads
 * wrap the same synchronous operations in ExecuteWithCallback, which opens a listener to the
 * caller's notification, keeps it in a bounded list and delivers the result through it. A
 * per-thread depth counter shared by isNotBusy and decreaseBusy lets nested operations skip the
 * busy query, so every isNotBusy call needs a matching decreaseBusy in a finally block. Temporary
 * additions attach a callback that schedules a rollback on a static heartbeat, and changes that
 * may be permanent are written back as one pbd file per label.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IGroupInstrumentationService;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.AbstractInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.AbstractInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.SimpleBaseDINotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.task.IExecutableItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Agent bean that serves remote dynamic instrumentation requests by delegating them
 * to the agent's dynamic instrumentation transformer and its services.
 */
public class AgentDynamicInstrumentationBean extends AAgentRemoteBean implements IAgentDynamicInstrumentationServiceWithCallbacks {
	
	/**
	 * Prefix put in front of the generated resource name when instrumentation of called methods is
	 * added with the temporary status 1; the startsWith check keeps it from being added twice.
	 */
	private final static String kTemporaryInstrumentationPrefix = "Temporary Instrumentation|";
	private static final String TRACER_TYPE_PARAMETER_IS_NOT_VALID = "Tracer Type parameter is not valid";
	/**
	 * Suffixes appended to a resource name when instrumentation is spread to the methods a method
	 * calls; getFormatter picks one by which of the {method} and {classname} placeholders the name
	 * already holds, and the placeholders stay literal text.
	 */
	private final static String ADDED_BY_DI =  " called {method} in {classname} (DI)";
	private final static String METHOD_CALLED_ADDED_BY_DI =  " called {method} (DI)";
	private final static String CALLED_IN_CLASSNAME_ADDED_BY_DI = " called in {classname} (DI)";
	private final static String CALLED_ADDED_BY_DI = " called (DI)";
	/**
	 * Besides null, the only tracer type checkTracerType accepts and the only one
	 * getAvailableTracerTypes reports; it is also the tracer type given to every child added for
	 * called methods.
	 */
	private final static String DYNAMIC_BLAME_POINT_TRACER = "DynamicBlamePointTracer";
	private static final String CANNOT_ACCESS_CLASS_REPOSITORY = "Cannot access class repository";
	private static final String AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET = "Agent Instrumentation Transformer or its servicer are not set";
	private static final String INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid method name in dynamic intrumentation request: ";
	private static final String INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid class name in dynamic intrumentation request: ";
	private static final String AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_IS_NOT_SET_OR_IS_SET_TO_FALSE = "Agent dynamic instrumentation property is not set or is set to false";
	private final static String AGENT_IS_BUSY = "Agent is busy";
	private final static String NOT_IMPLEMENTED = "Not implemented";
	private static final String DYNAMIC_INSTRUMENTATION_NOT_AVAIILABLE_JAVA_14 = "Agent is running in a Java environment that does not support DynamicInstrumentation";
	

	/**
	 * Listeners opened by ExecuteWithCallback, oldest first; registerListener appends to it under
	 * the bean's lock and closes and drops the oldest once more than kMaxOpenListeners are held.
	 */
	private LinkedList fListeners = new LinkedList();

	/**
	 * Agent property read by isEnabled on every request; when it is absent it counts as false, and
	 * the checks then answer with status 112 and the property cause.
	 */
	private static final String kRemoteAgentDynamicInstrumentationEnabledKey = "introscope.agent.remoteagentdynamicinstrumentation.enabled";
	private static final String kRemoteAgentDynamicInstrumentationStrictMethodCallsKey = "introscope.agent.remoteagentdynamicinstrumentation.strictMethodCalls";
	/**
	 * Agent property read by isStrictMethod: when true, class patterns are used as given instead
	 * of being resolved through findClassWithMethod to the class that implements the method.
	 */
	private static final String kRemoteAgentDynamicInstrumentationStrictMethodKey = "introscope.agent.remoteagentdynamicinstrumentation.strictMethod";
	
	/**
	 * Reported by getDefaultRemoteAgentDynamicIntrumentationEnabled; isEnabled reads the property
	 * with its own default of false.
	 */
	private static final boolean kDefaultRemoteAgentDynamicInstrumentationEnabled = true;
	/**
	 * Set once in the static block: true only when java.lang.instrument.Instrumentation can be
	 * loaded. When false, the checks answer with status 112 and the Java environment cause before
	 * anything else is tried, except the label checks, which come first.
	 */
	private static final boolean fIsInstrumentationAvailable;
	/**
	 * True when the performance data system property is present at all, whatever its value; it
	 * turns on the timing log in ExecuteWithCallback and makes getPerformanceDescription build
	 * argument strings.
	 */
	private static final boolean fIsPerformanceDebugEnabled;
	/**
	 * Feedback module for normal logging; timing lines go to kPerformanceModule instead.
	 */
	private static final Module kModule = new Module("DynamicInstrumentation");
	private static final Module kPerformanceModule = new Module("DynamicInstrumentation.Performance");
	/**
	 * Cap on open listeners: registering the 501st listener closes and removes the first one.
	 */
	private static final int kMaxOpenListeners = 500;
	

	 static {
		    // Looking the class up by name means its absence shows up as a caught Throwable,
		    // including linkage errors, and leaves the flag false.
		    boolean value = false;

		    // dynamic instrumentation needs java.lang.instrument
		    try
		    {
		      Class c = Class.forName("java.lang.instrument.Instrumentation");
		      value = c != null;
		    }
		    catch (Throwable e1) {
		      value = false;
		    }
		    fIsInstrumentationAvailable = value;
		    // Only presence is tested, so the property's value does not matter.
		    fIsPerformanceDebugEnabled = (System.getProperty("introscope.agent.remoteagentdynamicinstrumentation.performancedata.enabled") != null);
		  }

	/**
	 * Builds a result with status 0 and the given cause; the two getInstrumentationInfo overloads
	 * that answer without checks or queries return it, and it carries no instrumentation infos.
	 */
	private InstrumentationInfoResult getScaffolding(final String verboseCause) {
		InstrumentationInfoResult result = new InstrumentationInfoResult();
		result.setStatus(0);
		result.setVerboseCause(verboseCause);
		return result;
	}

	/**
	 * Runs an addition with a temporary status and, when it succeeds, arranges for rollback to
	 * undo it after the caller's callback closes. Subclasses keep the result of execute in a field
	 * so that rollback can read the infos it created.
	 */
	private abstract class ExecuteTemporary {
		abstract DynamicInstrumentationResult execute();
		abstract void rollback();
		/**
		 * Returns execute's result unchanged. Only a successful result gets a Callback, built on
		 * the parent's post office around an ICallback whose closing schedules the rollback; error
		 * results carry no callback and are never rolled back.
		 */
		DynamicInstrumentationResult executeTemporary(final AgentDynamicInstrumentationBean parent) {
			final DynamicInstrumentationResult result  = execute();
			if (!result.isError()) {
				ICallback callback = new ICallback() {

					public void closing() throws ConnectionException {
						// schedule the rollback, retrying until the agent is no longer busy
						IntervalHeartbeat heartbeat = kTempInstrumentationHeartbeat;
						if (heartbeat == null) {
							heartbeat = getAgent().IAgent_getConfigHeartbeat();
						}
						new WaitAndExecuteBehavior(heartbeat, 100, "Rolling Back Temporary Intrumentation" + System.currentTimeMillis()) {
							// A busy answer returns false before rollback runs; true is returned
							// after rollback, even when it threw, since the failure is only
							// logged. isNotBusy raises the thread's depth on every call, so the
							// finally decreaseBusy is needed on the busy path too, and the removal
							// calls inside rollback see a nonzero depth and skip the status query.
							protected boolean execute() {
								try {
									if (!isNotBusy(false)) {
										return false;
									}
									rollback();
								} catch (Throwable t) {
									getLog().error(kModule, "Unable to remove Temporary instrumentation on callback closing");
									getLog().debug(kModule, "Unable to remove Temporary instrumentation on callback closing", t);
								} finally  {
									decreaseBusy();
								}
								return true;
							}
						};
					}

				};

				// The ICallback is exposed through the parent's post office as a Callback and
				// stored on the result, so the remote caller receives it with the answer.
				Callback notification = new Callback(parent.getPostOffice(), ICallback.class, callback);
				result.setCallback(notification);
			}
			return result;
		}
		/**
		 * Undoes one temporary entry by its line number, class and method. Names that no longer
		 * parse are ignored, so rollback does not fail on them; the removal's status is only
		 * logged at verbose level.
		 */
		protected void removeInstrumentationByLineNumber(InstrumentationInfo info) {
			try {
				int lineNumber = info.getLineNumber();
				IClassName className = ClassName.getClassName(info.getClassName());
				IMethodName methodName = MethodName.getMethodName(info.getMethodName());
				getLog().verbose(kModule, "Temporary instrumentation for class "+className + " is being removed");
				// Goes through removeTemporaryInstrumentation, which runs checkAndExecute and
				// rewrites the pbd files of labels found in its result.
				InstrumentationInfoResult internalResult = removeTemporaryInstrumentation(lineNumber, className, methodName);
				getLog().verbose(kModule, "Temporary instrumentation for class "+className + " has been removed: " + internalResult.getStatus());
			} catch (InvalidClassNameException e) {
				// invalid name: nothing to remove
			} catch (InvalidMethodDescriptorException e) {
				// invalid name: nothing to remove
			} catch (InvalidMethodNameException e) {
				// invalid name: nothing to remove
			}
		}
	}
	


	private boolean isInstrumentationAvailable() {
		return fIsInstrumentationAvailable;
	}


    protected boolean getDefaultRemoteAgentDynamicIntrumentationEnabled() {
        return kDefaultRemoteAgentDynamicInstrumentationEnabled;
    }


    protected String getRemoteAgentDynamicIntrumentationEnabledKey() {
        return kRemoteAgentDynamicInstrumentationEnabledKey;
    }

    /**
     * Interface under which this bean is exposed; createChangeListener passes it to the name
     * change listener as well.
     */
    protected Class getServiceClass() {
        return IAgentDynamicInstrumentationServiceWithCallbacks.class;
    }      

    /**
     * Returns the input itself when it already is a DynamicDirectivesResult, otherwise a new one
     * with everything imported from it, and null for null. The null case matters for the export
     * paths, whose executors return null after a successful check.
     */
    private DynamicDirectivesResult getDatabaseDirectivesResult(DynamicInstrumentationResult input) {
        if (input != null) {
            if ((Object) input instanceof DynamicDirectivesResult) {
                return (DynamicDirectivesResult) (Object) input;
            } else {
                DynamicDirectivesResult result = new DynamicDirectivesResult();
                result.importAll(input);
                return result;
            }
        } else {
            return null;
        }
    }


	/**
	 * Same conversion for InstrumentationInfoResult: error results from the checks, which are
	 * plain DynamicInstrumentationResult objects, come back as InstrumentationInfoResult with
	 * their contents imported, so callers can call isError and read infos without a type test.
	 */
	private InstrumentationInfoResult getInstrumentationInfoResult(DynamicInstrumentationResult input) {
		if (input != null) {
			if (input instanceof InstrumentationInfoResult) {
				return (InstrumentationInfoResult) input;
			} else {
				InstrumentationInfoResult result = new InstrumentationInfoResult();
				result.importAll(input);
				return result;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Same conversion for group results; null stays null.
	 */
	private GroupInstrumentationInfoResult getGroupInstrumentationInfoResult(DynamicInstrumentationResult input) {
		if (input != null) {
			if (input instanceof GroupInstrumentationInfoResult) {
				return (GroupInstrumentationInfoResult) input;
			} else {
				GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult();
				result.importAll(input);
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same conversion for method call results; null stays null.
	 */
	private MethodCallsResult getMethodCallsResult(DynamicInstrumentationResult input) {
		if (input != null) {
			if (input instanceof MethodCallsResult) {
				return (MethodCallsResult) input;
			} else {
				MethodCallsResult result = new MethodCallsResult();
				result.importAll(input);
				return result;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Rewrites the pbd files of labels named in a successful result. An IOException replaces the
	 * whole result with a new one of status 100 holding the exception, so the caller no longer
	 * sees the infos of the change already made. Error inputs are returned untouched.
	 */
	private InstrumentationInfoResult synchronizePermanentResult(InstrumentationInfoResult input) {
		InstrumentationInfoResult result = input;
		if (!input.isError()) {
			try {
				synchronizePermanent(input);
			}
			catch (IOException e) {
				result = new InstrumentationInfoResult(100);
				result.setException(e);
			}
		}
		return result;
	}
	
	/**
	 * Group counterpart of the method above, with the same status 100 replacement when writing the
	 * files fails.
	 */
	private GroupInstrumentationInfoResult synchronizePermanentResult(GroupInstrumentationInfoResult input) {
		GroupInstrumentationInfoResult result = input;
		if (!input.isError()) {
			try {
				synchronizePermanent(input);
			}
			catch (IOException e) {
				result = new GroupInstrumentationInfoResult(100);
				result.setException(e);
			}
		}
		return result;
	}
	
	/**
	 * Default checks: an unknown transformer status counts as busy and a busy transformer refuses
	 * the request.
	 */
	private DynamicInstrumentationResult checkAndExecute(ExecuteInstrumentation execute) {
		return checkAndExecute(execute, false, false);
	}

	/**
	 * Checks, in order, that java.lang.instrument exists, that the enabling property is true and
	 * that the transformer is not busy, answering status 112, 112 or 115 with a cause for each
	 * failure. The finally block pairs decreaseBusy with isNotBusy whether execute returns or
	 * throws. With acceptBusyStatus the work goes ahead when busy, but the status is still queried
	 * and the depth still moves. The executor's result is passed through as it is, null included.
	 */
	private DynamicInstrumentationResult checkAndExecute(ExecuteInstrumentation execute, final boolean acceptUnknownStatus, final boolean acceptBusyStatus) {
		if (isInstrumentationAvailable()) {
			if (isEnabled()) {
				try {
					boolean isNotBusy = isNotBusy(acceptUnknownStatus);
					isNotBusy = isNotBusy || acceptBusyStatus;
					if (isNotBusy) {
						return execute.execute();
					} else {
						return new DynamicInstrumentationResult(115).setVerboseCause(AGENT_IS_BUSY);
					}
				} finally {
					decreaseBusy();
				}
			} else {
				return new DynamicInstrumentationResult(112).setVerboseCause(AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_IS_NOT_SET_OR_IS_SET_TO_FALSE);
			}
		} else {
			return new DynamicInstrumentationResult(112).setVerboseCause(DYNAMIC_INSTRUMENTATION_NOT_AVAIILABLE_JAVA_14);
		}
	}
	
	/**
	 * Refuses while busy and treats an unknown status as busy.
	 */
	private DynamicInstrumentationResult checkLabelAndExecute(String label, ExecuteInstrumentation execute) {
		return checkLabelAndExecute(label, execute, false);
	}

	/**
	 * Rejects a null or empty label with status 114 before any other check, so a bad label is
	 * reported even where instrumentation is unavailable or disabled.
	 */
	private DynamicInstrumentationResult checkLabelAndExecute(String label, ExecuteInstrumentation execute, boolean acceptBusyStatus) {
		if (label == null) {
			DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
			result.setVerboseCause("Label is null");
			return result;
		}
		if (label.equals("")) {
			DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
			result.setVerboseCause("Label is empty");
			return result;
		}
		return checkAndExecute(execute, false, acceptBusyStatus);
	}

	/**
	 * Like checkAndExecute, but after the busy check it validates the tracer type (status 114) and
	 * resolves the target and then the calling patterns against the transformer's redefined class
	 * repository, answering status 108 with the introspection error and text for whichever fails
	 * first. It takes no acceptance flags, so an unknown or busy status always refuses. Only with
	 * both names resolved does the executor run.
	 */
	private DynamicInstrumentationResult checkClassNameAndExecute(final String classPattern, final String methodPattern, final String callingClassPattern, final String callingMethodPattern, final String tracerType, ExecuteInstrumentationWithClassNames execute) {
		if (isInstrumentationAvailable()) {
			if (isEnabled()) {
				try {
					boolean isNotBusy = isNotBusy(false);
					if (isNotBusy) {
						boolean  tracerIsOk = checkTracerType(tracerType);
						if (tracerIsOk) {
							// The repository is fetched once per call and used for both lookups.
							IClassRedefinitionDelegate.IRedefinedClassRepository rep = getDynamicInstrumentationTransformer().getClasses();
							ICodeIntrospectionService.ClassMethodName names = getCodeIntrospectionService().getClassMethodName(rep, classPattern, methodPattern);
							if (names.isError()) {
								DynamicInstrumentationResult result = new DynamicInstrumentationResult(108);
								result.setException(names.getException()).
								setVerboseCause(names.getVerbose());
								return result;
							} else {
								// Callers pass null calling patterns for unconditional requests;
								// the executors then test callingNames.getClassName() against null
								// to decide whether the directive is conditional.
								ICodeIntrospectionService.ClassMethodName callingNames = getCodeIntrospectionService().getClassMethodName(rep, callingClassPattern, callingMethodPattern);
								if (callingNames.isError()) {
									DynamicInstrumentationResult result = new DynamicInstrumentationResult(108);
									result.setException(callingNames.getException()).
									setVerboseCause(callingNames.getVerbose());
									return result;									
								} else {
									return execute.execute(names, callingNames);
								}
							}

						} else {
							return new DynamicInstrumentationResult(114).setVerboseCause(TRACER_TYPE_PARAMETER_IS_NOT_VALID);	
						}
					} else {
						return new DynamicInstrumentationResult(115).setVerboseCause(AGENT_IS_BUSY);
					}
				} finally {
					decreaseBusy();
				}
			} else {
				return new DynamicInstrumentationResult(112).setVerboseCause(AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_IS_NOT_SET_OR_IS_SET_TO_FALSE);
			}
		} else {
			return new DynamicInstrumentationResult(112).setVerboseCause(DYNAMIC_INSTRUMENTATION_NOT_AVAIILABLE_JAVA_14);
		}

	}

	/**
	 * Accepts null, meaning no tracer type was given, and the dynamic blame point tracer name; any
	 * other name is rejected.
	 */
	private boolean checkTracerType(String tracerType) {
		if (tracerType != null && (tracerType == null || !tracerType.equals(DYNAMIC_BLAME_POINT_TRACER)))
			return false;
		else return true;
	}

	/**
	 * Label check first, then the same checks and name resolution as checkClassNameAndExecute.
	 */
	private DynamicInstrumentationResult checkClassNameAndLabelAndExecute(String label, final String classPattern, final String methodPattern, final String callingClassPattern, final String callingMethodPattern, String tracerType, ExecuteInstrumentationWithClassNames execute) {
		if (label == null) {
			DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
			result.setVerboseCause("Label is null");
			return result;
		}
		if (label.equals("")) {
			DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
			result.setVerboseCause("Label is empty");
			return result;
		}
		return checkClassNameAndExecute(classPattern, methodPattern, callingClassPattern, callingMethodPattern, tracerType, execute);

	}

	/**
	 * Returns the transformer's service when both exist; otherwise a proxy answers in its place,
	 * so callers do not test for null.
	 */
	private IDynamicInstrumentationService getDynamicInstrumentationService() {
		IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
		if (dit != null) {
			IDynamicInstrumentationService result = dit.getDynamicInstrumentationService();
			if (result != null)
				return result;
		}
		// fallback service answering every call with an error result
        return (IDynamicInstrumentationService) Proxy.newProxyInstance(
        		AgentDynamicInstrumentationBean.class.getClassLoader(),
                new Class[] {IDynamicInstrumentationService.class},
                new InvocationHandler() {
					// Every method of the proxy, whatever its arguments, answers with status 106
					// and the cause naming the missing transformer or servicer; for methods
					// declared void the value is ignored.
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return new DynamicInstrumentationResult(106).setVerboseCause(AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET);
					}
                }
                );
	}

	/**
	 * May return null when the administrator has no dynamic transformer;
	 * getDynamicInstrumentationService, getGroupInstrumentationService and synchronizePermanent
	 * test for that.
	 */
	private IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() {
		TransformerAdministrator tAdm = getAgent().IAgent_getTransformerAdministrator();
		return tAdm.getDynamicInstrumentationTransformer();
	}
	
	/**
	 * The transformer itself serves group requests when it implements
	 * IGroupInstrumentationService. Otherwise a proxy returns one shared empty HashMap from every
	 * method, so getStaticGroups yields no groups and updateWithStaticInformation leaves results
	 * as they are.
	 */
	private IGroupInstrumentationService getGroupInstrumentationService() {
		IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
		if (dit != null && dit instanceof IGroupInstrumentationService) {
			return (IGroupInstrumentationService) dit;
		}
		
		return (IGroupInstrumentationService) Proxy.newProxyInstance(
				AgentDynamicInstrumentationBean.class.getClassLoader(), new Class[] { IGroupInstrumentationService.class }, 
				new InvocationHandler() {
					// Created once per proxy and never filled.
					private HashMap map = new HashMap();
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return map;
					}
				}
		);
	}

	private IModuleFeedbackChannel getLog() {
		return getAgent().IAgent_getModuleFeedback();
	}

	/**
	 * Read from the agent's indexed properties on every request; an absent or unreadable property
	 * counts as false.
	 */
	private boolean isEnabled() {
		IAgent agent = getAgent();
		boolean isEnabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(kRemoteAgentDynamicInstrumentationEnabledKey, false, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		return isEnabled;
	}

	/**
	 * Common parent of the executor interfaces; it declares no methods.
	 */
	private interface CommonExecute {}

	/**
	 * Work run by checkAndExecute or checkLabelAndExecute after their checks pass.
	 */
	private interface ExecuteInstrumentation extends CommonExecute {
		DynamicInstrumentationResult execute();
	}

	/**
	 * Executors whose output goes to a listener: their execute calls executeWithCallbacks and
	 * returns null.
	 */
	private interface ExecuteInstrumentationWithCallback extends ExecuteInstrumentation  {
		void executeWithCallbacks();
	}

	/**
	 * Work run by checkClassNameAndExecute, receiving the resolved target and calling names.
	 */
	private interface ExecuteInstrumentationWithClassNames extends CommonExecute {
		DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames);
	}

	/**
	 * Temporary form of the method-calls expansion: execute runs the private addInstrumentation
	 * with status 1, and rollback removes every info it returned, one by one, by line number. The
	 * cast holds because execute hands back the InstrumentationInfoResult made by
	 * getInstrumentationInfoResult.
	 */
	public InstrumentationInfoResult addTemporaryInstrumentation(final String methodPattern, final String classPattern, final String resourceName) {
		return (InstrumentationInfoResult) new ExecuteTemporary() {
			InstrumentationInfoResult resultOfInstrumentation;
			DynamicInstrumentationResult execute() {
				resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, resourceName, 1);
				return resultOfInstrumentation;
			}
			void rollback() {
				if (resultOfInstrumentation != null && (!resultOfInstrumentation.isError())) {
					Iterator i = resultOfInstrumentation.getInstrumentationInfos().iterator();
					while (i.hasNext()) {
						InstrumentationInfo info = (InstrumentationInfo) i.next();
						removeInstrumentationByLineNumber(info);
					}
				}
			}
		}.executeTemporary(this);
	}
	
	
	/**
	 * Passes status 2, as the other plain addInstrumentation overloads do; temporary overloads
	 * pass 1 and addPermanentInstrumentation passes 0.
	 */
	public InstrumentationInfoResult addInstrumentation(String methodPattern, String classPattern, final String resourceName) {
		return addInstrumentation(methodPattern, classPattern, resourceName, 2);
	}
	
	/**
	 * Instruments the methods called by the requested method rather than the method itself. It
	 * resolves the implementing class, takes group, label, tracer type and resource name from an
	 * existing entry of the method, then adds conditional instrumentation on each callee with the
	 * requested method as caller. Failed additions are dropped, so the result has status 0 and
	 * holds only the infos that were created, possibly none.
	 */
	private InstrumentationInfoResult addInstrumentation(final String methodPattern, String classPatterns, final String resourceName, final int status) {
		// Resolved before the checks, so both the lookup of existing entries and the callers of
		// the child directives use the class that implements the method.
		final String actualClassPattern = getActualClassWithMethod(classPatterns, methodPattern);
		return getInstrumentationInfoResult(checkClassNameAndExecute(actualClassPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {

			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames) {
				InstrumentationInfoResult resultOfMethodInfo = new InstrumentationInfoResult(0);
				// This and the calls below re-enter checked operations; the depth set by the outer
				// check makes their isNotBusy calls skip the status query, so the nested work is
				// not refused as busy.
				InstrumentationInfoResult intrumentationForCallingMethod = getInstrumentationInfo(methodPattern, actualClassPattern);
				List infos = intrumentationForCallingMethod.getInstrumentationInfoByResourceName(resourceName);		
				String parentGroupName=null;
				String labelName ="";
				String parentTracerType = null;
				String parentResourceName = resourceName;
				InstrumentationInfo parentInfo = null;
				// Settings are inherited only when exactly one existing entry carries the
				// requested resource name; zero or several matches keep the defaults below.
				if (infos.size() == 1) {
					parentInfo = (InstrumentationInfo) infos.get(0);
					parentGroupName = parentInfo.getGroupName();
					labelName = parentInfo.getLabelName();
					parentTracerType = parentInfo.getTracerType();
				} 
				// A null or empty group name becomes Dynamic.
				if (!(parentGroupName != null && !parentGroupName.equals(""))) {
					parentGroupName = "Dynamic";
				}
				// A null, empty or Undefined label becomes the marker from getTemporaryLabel; the
				// label-checking overload used for each callee would reject an empty one.
				if (labelName == null || labelName.equals("") || labelName.equals("Undefined")) {
					labelName = getTemporaryLabel();
				}
				if (parentResourceName == null) 
					parentResourceName = "";

				// The child tracer type does not depend on the parent's type.
				String childTracerType = getDynamicChildType(parentTracerType);

				// Example: Backends|{classname} holds only the class placeholder, so it becomes
				// Backends|{classname} called {method} (DI); with status 1 it then becomes
				// Temporary Instrumentation|Backends|{classname} called {method} (DI). A null
				// resource name became empty above and gets the full suffix naming both
				// placeholders.
				String newResourceName = getResourceName(parentResourceName);

				if (status == 1 && !newResourceName.startsWith(kTemporaryInstrumentationPrefix)) {
					newResourceName = kTemporaryInstrumentationPrefix+newResourceName;
				}


				// The callee list comes from getMethodCalls with the class pattern as requested,
				// not the resolved one; getMethodCalls resolves it again itself and filters the
				// calls.
				MethodCallsResult methodCalls = getMethodCalls(methodPattern, classPatterns);
				Iterator j = methodCalls.getMethodCalls().iterator();
				while (j.hasNext()) {
					DynamicInstrumentationResult.ClassMethodPair pair = (DynamicInstrumentationResult.ClassMethodPair) j.next();
					String methodName = pair.getMethodSignature();
					String className = pair.getClassName();
					// The callee becomes the target and the requested method, with its resolved
					// class, becomes the caller, so each child directive is conditional on being
					// called from the requested method.
					final InstrumentationInfoResult addInstrumentationResult = addInstrumentation(methodName, className, methodPattern, actualClassPattern, newResourceName, childTracerType, parentGroupName, labelName, status);
					if (!addInstrumentationResult.isError())
						resultOfMethodInfo.addIntrumentationInfo(addInstrumentationResult.getInstrumentationInfos());			
				}
				return resultOfMethodInfo;
			}

			// Appends one of the four (DI) suffixes; the placeholders are left as literal text in
			// the returned name.
			private String getResourceName(String resourceName) {
				boolean hasClass = resourceName.indexOf("{classname}") >= 0;
				boolean hasMethod = resourceName.indexOf("{method}") >= 0;
				String formatter = getFormatter(hasClass, hasMethod);
				return resourceName + formatter;
			}

			// The suffix adds whichever placeholders the name lacks: both present gives called
			// (DI), only method gives called in {classname} (DI), only class gives called {method}
			// (DI), neither gives the suffix naming both.
			private String getFormatter(boolean hasClass, boolean hasMethod) {
				if (hasMethod && hasClass)
					return CALLED_ADDED_BY_DI;
				else if (hasMethod)
					return CALLED_IN_CLASSNAME_ADDED_BY_DI;
				else if (hasClass)
					return METHOD_CALLED_ADDED_BY_DI;
				else return ADDED_BY_DI;
			}

			// The argument is not used; every child gets the dynamic blame point tracer.
			private String getDynamicChildType(String tracerType) {
				return DYNAMIC_BLAME_POINT_TRACER;
			}

		}));
	}

	/**
	 * Temporary single-method addition with tracer type and group: execute passes status 1 and no
	 * calling patterns, and rollback removes only the first info of the result, by line number.
	 */
	public InstrumentationInfoResult addTemporaryInstrumentation(final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) {
		return  getInstrumentationInfoResult(new ExecuteTemporary() {
			InstrumentationInfoResult resultOfInstrumentation;
			DynamicInstrumentationResult execute() {
				resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, 1);
				return resultOfInstrumentation;
			}
			void rollback() {
				if (!resultOfInstrumentation.isError()) {
					InstrumentationInfo info = (InstrumentationInfo) resultOfInstrumentation.getInstrumentationInfos().get(0);
					removeInstrumentationByLineNumber(info);
				}
			}
		}.executeTemporary(this));
	}

	/**
	 * Single-method addition with status 2 and no calling method, so the directive is
	 * unconditional.
	 */
	public InstrumentationInfoResult addInstrumentation(String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName) {
		return addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, 2);
	}

	/**
	 * Adds one directive on a resolved method, optionally conditioned on a calling method. The
	 * calling class is resolved to its implementing class unless strict mode is on, while null
	 * calling patterns stay null. The directive type comes from getDirectiveType, given whether a
	 * caller was resolved and whether the target is an interface or abstract method.
	 */
	private InstrumentationInfoResult addInstrumentation(String methodPattern, String classPattern, String callingMethodPattern, String callingClassPattern, final String resourceName, final String tracerType, final String groupName, final int status) {
		final String actualClassPattern = getActualClassWithMethod(callingClassPattern, callingMethodPattern);
		return getInstrumentationInfoResult(checkClassNameAndExecute(classPattern, methodPattern, actualClassPattern, callingMethodPattern, tracerType, new ExecuteInstrumentationWithClassNames() {

			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames) {
				// A caller counts as present when the calling class resolved to a non-null name.
				final boolean isConditional = callingNames.getClassName() != null;
				final boolean isInheriting = (names.isInterface() || names.isAbstractMethod());
				// Example: a target on an interface with no caller gives type 3; the same target
				// called from a given method gives 5.
				final int tracerDirectiveType = getDirectiveType(isConditional, isInheriting);
				final IDynamicInstrumentationService dynamicInstrumentationService = getDynamicInstrumentationService();
				{
					DynamicInstrumentationResult addInstrumentation = dynamicInstrumentationService.addInstrumentation(
				names.getClassName(), names.getMethodName(), resourceName, tracerType, groupName, status, tracerDirectiveType, callingNames.getClassName(), callingNames.getMethodName()
				); 
					return addInstrumentation;
				}
			}

		}
		));
	}

	/**
	 * Here the caller comes first and the target second; they are reordered for the private
	 * overload, which takes the target first.
	 */
	public InstrumentationInfoResult addInstrumentation(String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName) {
		return addInstrumentation(methodPattern, classPattern,callingMethodPattern, callingClassPattern, resourceName, tracerType, groupName, 2);
	}

	/**
	 * Temporary conditional addition with the caller first in the parameter list; rollback removes
	 * only the first returned info.
	 */
	public InstrumentationInfoResult addTemporaryInstrumentation(String callingMethodPattern, String callingClassPattern, final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) {
		return  getInstrumentationInfoResult(new ExecuteTemporary() {
			InstrumentationInfoResult resultOfInstrumentation;

			DynamicInstrumentationResult execute() {
				resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, callingMethodPattern, callingClassPattern, resourceName, tracerType, groupName, 1);
				return resultOfInstrumentation;
			}

			void rollback() {
				if (!resultOfInstrumentation.isError()) { 
					InstrumentationInfo info = (InstrumentationInfo) resultOfInstrumentation.getInstrumentationInfos().get(0);
					removeInstrumentationByLineNumber(info);
				}
			}
		}.executeTemporary(this));
	}

	/**
	 * Exports permanent directives of all labels, with a null label, through the given listener. A
	 * successful check returns the executor's null; a failed check's error result is discarded,
	 * and the listener then gets nothing from this method.
	 */
	public void exportInstrumentation(final IDynamicInstrumentationListener listener) {
		checkAndExecute(new ExecuteInstrumentationWithCallback() {
			public void executeWithCallbacks() {
				boolean executeForPermanentOnly = true;
				getDynamicInstrumentationService().getDynamicInstrumentationPBD(listener, null, executeForPermanentOnly);
			}
			public DynamicInstrumentationResult execute() {
				executeWithCallbacks();
				return null;
			}});
	}

	/**
	 * The callback overloads share one shape: ExecuteWithCallback opens a listener on the caller's
	 * notification, runs the synchronous operation and delivers its result before returning a
	 * Callback. Here a passing check yields a list of one tracer type.
	 */
	public Callback getAvailableTracerTypes(DynamicInstrumentationNotification callback, String methodPattern, String classPattern) throws ConnectionException {
		String description = getPerformanceDescription("getAvailableTracerTypes", methodPattern, classPattern);			
		return new ExecuteWithCallback(description){

			protected void execute(IDynamicInstrumentationListener listener) {
				DynamicInstrumentationResult result = checkAndExecute( new ExecuteInstrumentation() {
					public DynamicInstrumentationResult execute() {
						DynamicInstrumentationResult result = new DynamicInstrumentationResult(0);
						List list = new ArrayList();
						list.add(DYNAMIC_BLAME_POINT_TRACER);
						result.setAvailableTracers(list);
						return result;
					}});
				listener.deliverResult(result);
			}}.execute(callback);
	}
	
	/**
	 * Class names matching the package pattern are gathered in a TreeSet, so the delivered
	 * collection is sorted and without duplicates.
	 */
	public Callback getClasses(DynamicInstrumentationNotification callback, final String packagePattern) throws ConnectionException {
		String description = getPerformanceDescription("getClasses", packagePattern);			
		return new ExecuteWithCallback(description) {

			protected void execute(IDynamicInstrumentationListener listener) {
				DynamicInstrumentationResult result = checkAndExecute( new ExecuteInstrumentation() {
					public DynamicInstrumentationResult execute() {
						SortedSet classes = new TreeSet();
						getCodeIntrospectionService().getClasses(packagePattern, classes);						
						DynamicInstrumentationResult result = new DynamicInstrumentationResult(0);
						result.setCodeCollection(classes);
						return result;
					}});
				listener.deliverResult(result);
			}
			
		}.execute(callback);
	}

	/**
	 * Returns what the service's isActive reports, or the check's error result.
	 */
	public DynamicInstrumentationResult getDynamicInstrumentationStatus() {
		return checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
			return getDynamicInstrumentationService().isActive();
			}
		});
	}

	/**
	 * Group directives from the service are merged with every static group, adding entries for
	 * static groups the service does not list; error results skip the merge.
	 */
	public GroupInstrumentationInfoResult getGroups() {
		GroupInstrumentationInfoResult databaseResult = getGroupInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {	
				return getDynamicInstrumentationService().getGroupsDirectives();
			}}));
		if (!databaseResult.isError()) {
			final boolean addAllStaticInfo = true;
			updateWithStaticInformation(databaseResult, addAllStaticInfo);
		}
		return databaseResult;
	}

/**
 * Merges static tracer groups into the result map, keyed by group name. A group can be toggled
 * only when its map value says changeable and the static group is disabled. Unknown groups are
 * added as static entries only when addAllStaticInfo is set; known ones are marked permanent, not
 * temporary, labelled Static, and forced inactive when locked disabled. Their static active flag
 * is copied only when they have no permanent instrumentation of any kind.
 */
private void updateWithStaticInformation(GroupInstrumentationInfoResult databaseResult, final boolean addAllStaticInfo) {
	Map databaseDirectives = databaseResult.getIntrumentationInfo();
	Map staticGroups = getGroupInstrumentationService().getStaticGroups();
	Iterator i = staticGroups.entrySet().iterator();

	while (i.hasNext()) {
		Map.Entry entry = (Map.Entry) i.next();
		TracerGroup group = (TracerGroup) entry.getKey();
		
		String groupName = group.getName().getName();
		
		boolean isStaticActive = group.isEnabled();
		Boolean isChangeable = (Boolean) entry.getValue();
		// Example: a changeable group that is statically enabled cannot be toggled; only a
		// changeable group that is disabled can.
		isChangeable = isChangeable && !isStaticActive;
		
		GroupInstrumentationInfo info = (GroupInstrumentationInfo) databaseDirectives.get(groupName);
		boolean isStaticLockedDisabled = group.isLockedDisabled();
		// With addAllStaticInfo false, as in executeSetGroupDirective, groups missing from the
		// result stay missing.
		if (info == null && addAllStaticInfo) {
			// New static entries take status 0 and both active flags from the static enabled
			// state.
			databaseResult.addGroupIntrumentationInfo(0, groupName, isStaticActive, isStaticActive, true, "Static", isChangeable, true);
		}
		else if (info != null) {
			// Locked disabled wins over any stored state: both active flags are cleared.
			if (isStaticLockedDisabled) {
				info.setStaticActive(false);
				info.setActive(false);
			} else {
				// Entries with permanent instrumentation, permanent status or permanent group
				// instrumentation keep their own static active flag.
				if (!info.hasPermanentInstrumentation() && !info.isPermanent() && !info.hasPermanentGroupInstrumentation()) {
					info.setStaticActive(isStaticActive);
				}
			}
			info.setPermanent(true);
			info.setTemporary(false);
			info.setCanBeToggled(isChangeable);
			info.setLabelName("Static");
		}
		
	}
}

	/**
	 * Makes the group directives permanent, then rewrites the pbd files of labels in the result.
	 */
	public GroupInstrumentationInfoResult saveGroups() {
		return synchronizePermanentResult(getGroupInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {	
				return getDynamicInstrumentationService().makePermanentGroupDirectives();
			}})));		
	}
	
	/**
	 * Synchronous form of the single group toggle: status 2 is passed to the group directive and
	 * the result is merged only with static groups it already holds.
	 */
	GroupInstrumentationInfoResult  setGroupEnabledStatus(final String groupName, final Boolean isEnabled) {
		return synchronizePermanentResult(getGroupInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
				return executeSetGroupDirective(groupName, isEnabled, 2);
			}})));		
	}

	/**
	 * Uses the class pattern as given, without findClassWithMethod, and asks the service for that
	 * method's infos, passing false unchanged.
	 */
	public InstrumentationInfoResult getInstrumentationInfo(final String methodPattern, final String classPattern) {
		return getInstrumentationInfoResult(checkClassNameAndExecute(classPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {
			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames) {
				return getDynamicInstrumentationService().getInstrumentationInfo(names.getClassName(), names.getMethodName(), false);
			}}));
	}

	/**
	 * Answers with the scaffolding result without checks or queries, so the group name is not
	 * used.
	 */
	public InstrumentationInfoResult getInstrumentationInfo(final String groupName) {
		return getScaffolding("Scaffolded getInstrumentationInfo(final String groupName)");
	}

	/**
	 * Same scaffolding answer, without checks or queries.
	 */
	public InstrumentationInfoResult getInstrumentationInfo() {
		return getScaffolding("Scaffolded getInstrumentationInfo()");
	}

	/**
	 * Only the standard checks apply; the resource name goes to the service without class
	 * resolution.
	 */
	public MethodCallsResult getMethodCalls(final String resourceName) {
		return getMethodCallsResult(checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
				return getDynamicInstrumentationService().getMethodCalls(resourceName);
			}}));
	}

	/**
	 * Resolves the implementing class through findClassWithMethod whatever strict mode says, and
	 * does so before any check runs, then asks the service for the calls made by that method.
	 */
	public MethodCallsResult getMethodCalls(final String methodPattern, final String classPattern) {
		final String actualClassPattern = getCodeIntrospectionService().findClassWithMethod(classPattern, methodPattern);
		MethodCallsResult result = getMethodCallsResult(checkClassNameAndExecute(actualClassPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {
			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames) {
				return getDynamicInstrumentationService().getMethodCalls(names.getClassName(), names.getMethodName());
			}
		}));
		// A successful, non-null call list is passed to filterMethodCallsForInstrumentation with
		// the requested pattern, and the result records both the resolved and the requested class.
		if (!result.isError()) {
			Collection methodCalls = result.getMethodCalls();
			if (methodCalls != null) {
				getCodeIntrospectionService().filterMethodCallsForInstrumentation(classPattern, methodCalls);
				result.setActualClassImplementingMethod(actualClassPattern);
				result.setRequestedClassName(classPattern);
			}
		}
		return result;
	}

	/**
	 * Copies each pair into a SimpleClassMethodPair held in a new sorted set; only these copies
	 * reach the result.
	 */
	public DynamicInstrumentationResult getMethods(final String classPattern) {
		return checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
				SortedSet methodClassPairs = new TreeSet();
				getCodeIntrospectionService().getMethods(classPattern, methodClassPairs);
				SortedSet simpleMethodClassPairs = new TreeSet();
				Iterator i = methodClassPairs.iterator();
				while (i.hasNext()) {
					DynamicInstrumentationResult.ClassMethodPair pair = (DynamicInstrumentationResult.ClassMethodPair) i.next();
					simpleMethodClassPairs.add(new DynamicInstrumentationResult.SimpleClassMethodPair(pair.getClassName(), pair.getMethodSignature()));
				}
				DynamicInstrumentationResult result = new DynamicInstrumentationResult(0);
				result.setCodeCollection(simpleMethodClassPairs);
				return result;
			}});
	}

	/**
	 * Package names are gathered in a TreeSet, so the result is sorted and without duplicates.
	 */
	public DynamicInstrumentationResult getPackagesOrAssemblies() {
		return checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
				SortedSet packages = new TreeSet();
				getCodeIntrospectionService().getPackagesOrAssemblies(packages);
				DynamicInstrumentationResult result = new DynamicInstrumentationResult(0);
				result.setCodeCollection(packages);
				return result;
			}
		});

	}

	/**
	 * Removes one directive by resolved names, passing redefineTree as true, then rewrites the pbd
	 * files of labels in the result.
	 */
	public InstrumentationInfoResult removeInstrumentation(final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) {
		return synchronizePermanentResult(getInstrumentationInfoResult(checkClassNameAndExecute(classPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {

			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names,
					ICodeIntrospectionService.ClassMethodName callingNames) {
				final boolean redefineTree = true;
				return getDynamicInstrumentationService().removeInstrumentation(names.getClassName(), names.getMethodName(), resourceName, tracerType, groupName, redefineTree);
			}}


		)));
	}

	/**
	 * Removal used by temporary rollbacks: it identifies the entry by line number and already
	 * parsed names, then synchronizes pbd files as the permanent paths do.
	 */
	private InstrumentationInfoResult removeTemporaryInstrumentation(final int lineNumber, final IClassName className, final IMethodName methodName) {
		return synchronizePermanentResult(getInstrumentationInfoResult(checkAndExecute(new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().removeTemporaryInstrumentation(lineNumber, className, methodName);
				}})));
	}

	/**
	 * On a name change, executeOnNameChanged runs first and then the new name becomes the
	 * service's repository name.
	 */
	protected INameChangeListener createChangeListener()
	{
		return new AAgentBeanNameListener(this, getServiceClass())
		{
			public void INameChangeListener_nameChanged(String newName)
			{
				executeOnNameChanged(newName);

				getDynamicInstrumentationService().setRepositoryName(newName);
			}

		};
	}

	/**
	 * Temporary labelled addition: the label is checked for null and empty before anything else,
	 * and rollback removes only the first returned info.
	 */
	public InstrumentationInfoResult addTemporaryInstrumentation(final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName, final String labelName) {
		return  getInstrumentationInfoResult(new ExecuteTemporary() {
			InstrumentationInfoResult resultOfInstrumentation;

			DynamicInstrumentationResult execute() {
				resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, labelName, 1);
				return resultOfInstrumentation;
			}

			void rollback() {
				if (!resultOfInstrumentation.isError()) {
					InstrumentationInfo info = (InstrumentationInfo) resultOfInstrumentation.getInstrumentationInfos().get(0);
					removeInstrumentationByLineNumber(info);
				}
			}
		}.executeTemporary(this));
	}

	/**
	 * Labelled unconditional addition with status 2.
	 */
	public InstrumentationInfoResult addInstrumentation(String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName, final String labelName) {
		return addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, labelName, 2);
	}

	/**
	 * Labelled form of the single-method addition; it differs from the unlabelled one only in the
	 * label check and in passing the label to the service.
	 */
	private InstrumentationInfoResult addInstrumentation(final String methodPattern, final String classPattern, final String callingMethodPattern, final String callingClassPattern, final String resourceName, final String tracerType, final String groupName, final String labelName, final int status) {
		final String actualClassPattern = getActualClassWithMethod(callingClassPattern, callingMethodPattern);
		return getInstrumentationInfoResult(checkClassNameAndLabelAndExecute(labelName, classPattern, methodPattern, actualClassPattern, callingMethodPattern, tracerType, new ExecuteInstrumentationWithClassNames() {

			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames) {
				final boolean isConditional = callingNames.getClassName() != null;
				final boolean isInheriting = (names.isInterface() || names.isAbstractMethod());
				final int tracerDirectiveType = getDirectiveType(isConditional, isInheriting);

				return getDynamicInstrumentationService().
				addInstrumentation(names.getClassName(), names.getMethodName(),labelName, resourceName, tracerType, groupName, status, tracerDirectiveType, callingNames.getClassName(), callingNames.getMethodName());
			}
		}));
	}

	/**
	 * Attaches a label to one resolved method's directive after checking the label, then rewrites
	 * the pbd files of labels in the result.
	 */
	public InstrumentationInfoResult assignLabel(final String methodPattern, final String classPattern, final String labelName, final String resourceName, final String tracerType, final String groupName) {
		return synchronizePermanentResult(getInstrumentationInfoResult(checkClassNameAndLabelAndExecute(labelName, classPattern, methodPattern, null, null, tracerType, new ExecuteInstrumentationWithClassNames() {

			public DynamicInstrumentationResult execute(ICodeIntrospectionService.ClassMethodName names, ICodeIntrospectionService.ClassMethodName callingNames) {
				return getDynamicInstrumentationService().assignLabel(names.getClassName(), names.getMethodName(), labelName, resourceName, tracerType, groupName);
			}}

		)));
	}

	/**
	 * Collects the parts of one label's export and hands the combined pbd lines to doWithResult
	 * when the last part arrives. firstResult is never cleared, so an instance used for a second
	 * export would keep appending to the first export's lines.
	 */
	public static abstract class ExportInstrumentationBaseDINotification implements IBaseDINotification {
		/**
		 * Copy of the first part; later parts' lines are appended to it.
		 */
		private DynamicDirectivesResult firstResult;

		public abstract void doWithResult(DynamicDirectivesResult result);
	
		/**
		 * Label whose export this instance collects; subclasses read it through getLabel.
		 */
		private final String fLabel;
	
	
		public ExportInstrumentationBaseDINotification(final String label) {
			super();
			this.fLabel = label;
		}
	
		/**
		 * Results may arrive in parts. The first part is copied, and later parts' pbd lines are
		 * appended to the copy. When a part flagged last arrives, doWithResult receives the
		 * accumulated lines. Parts that are not DynamicDirectivesResult are not accumulated, and a
		 * last flag with nothing accumulated, or with an error result, delivers nothing.
		 */
		public void executeOnResult(DynamicInstrumentationResult result) 
		throws ConnectionException {
			if (result != null && (Object) result instanceof DynamicDirectivesResult) {
				// accumulate the pbd lines into a local copy of the first result
				if (firstResult == null) {
					firstResult = new DynamicDirectivesResult((DynamicDirectivesResult) (Object) result);
				} 
				else if (firstResult != null) {
					firstResult.addPbdLines(((DynamicDirectivesResult) (Object) result).getPbdLines());
				}
			}
			
			if (result != null && result.isLastResult() && firstResult != null && !firstResult.isError()) {
				doWithResult(firstResult);
			}
		}
	
		protected String getLabel() {
			return fLabel;
		}
	
		/**
		 * Names IBaseDINotification as the interface this notification is exposed under.
		 */
		public Class getCharacterizingClass() throws ConnectionException {
			return IBaseDINotification.class;
		}
	
		public void closing() throws ConnectionException {
			// Do nothing
		}
	}

	/**
	 * Collects the distinct non-null labels of the result's infos and, for each one, asks the
	 * transformer for that label's pbd directives with a listener whose notification writes them
	 * to the label's file. Error results and a missing transformer do nothing. A label whose
	 * listener cannot reach its endpoint is skipped.
	 */
	private void synchronizePermanent(AbstractInstrumentationInfoResult result)  throws IOException {
		if (!result.isError()) {
			IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
			if (dit != null) {
				// A set, so a label shared by several infos is exported and written once.
				Set labelsInvolved = new HashSet();
				List infos = result.getInstrumentationInfos();
				{
					Iterator i = infos.iterator();
					while (i.hasNext()) {
						AbstractInstrumentationInfo info = (AbstractInstrumentationInfo) i.next();
						String label = info.getLabelName();
						if (label != null) {
							labelsInvolved.add(label);	
						}
					}
				}

				{
					Iterator i = labelsInvolved.iterator();
					while (i.hasNext()) {
						final String label = (String) i.next();
						try {
							// A fresh listener and notification per label, so the parts of
							// different labels are never merged.
							final DynamicInstrumentationListener listener = new DynamicInstrumentationListener(
									getLog(),
									kModule,
									getPostOffice(),
									new SimpleBaseDINotification(new ExportInstrumentationBaseDINotification(label) {
										@Override
										public void doWithResult(DynamicDirectivesResult result) {
											// Runs once the last part arrives; an I/O failure is
											// logged at error and debug level without the
											// exception, and the caller of synchronizePermanent
											// does not learn of it.
											try {
												synchronizeToFile(getLabel(), result.getPbdLines());
											}
											catch (IOException e) {
												getLog().error(kModule, "Unexpected input/output error when updating pbd files for dynamic instrumentation");
												getLog().debug(kModule, "Unexpected input/output error when updating pbd files for dynamic instrumentation");
											}
										}}) {}
										);
							dit.getDynamicInstrumentationPBD(listener, label, true);
						}
						catch (EndpointNotFoundException e1) {
							// no endpoint: the label is not synchronized
						}
					}
				}
			}
		}
	}

	/**
	 * Writes a label's pbd lines to dynamic/<safe label>.pbd in the directory of the agent
	 * configuration resource. Lines go first to a .pbd.new file, in the platform code page when
	 * getCodePage returns one, then the old file is deleted and the new one renamed into place. An
	 * empty list deletes the label's file instead.
	 */
	private void synchronizeToFile(final String label, List pbdLines) throws IOException {
		final IAgent agent = getAgent();
		final String agentConfigRootDir =  new File(agent.IAgent_getConfigurationResource().IResource_getLocation()).getParent();
		// Example: label My Label-1 with configuration at conf/agent.profile gives
		// conf/dynamic/My_Label_1.pbd, written first as My_Label_1.pbd.new.
		final String labelFileName = safeName(label);
		final String destinationFileName = agentConfigRootDir + File.separator + "dynamic" + File.separator + (labelFileName) + ".pbd";
		{
			if (pbdLines.size() > 0) {
				checkExistDirectory(agentConfigRootDir + File.separator + "dynamic");
				final String destinationTemporaryFileName = agentConfigRootDir + File.separator + "dynamic" + File.separator + (labelFileName) + ".pbd.new";
				// Creates the dynamic directory if missing; File.mkdir makes one level only, so
				// the configuration directory itself has to exist.
				if (! new File (new File(destinationTemporaryFileName).getParent()).exists())
				{ new File (new File(destinationTemporaryFileName).getParent()).mkdir(); }
				final String codePage = getCodePage();
				// Without a code page the writer uses the JVM's default charset.
				OutputStreamWriter codedWriter = codePage == null ? new OutputStreamWriter(new FileOutputStream(destinationTemporaryFileName)):
					new OutputStreamWriter(new FileOutputStream(destinationTemporaryFileName), codePage);
				BufferedWriter bw = new BufferedWriter(codedWriter);
				Iterator i = pbdLines.iterator();
				while (i.hasNext()) {
					String string = (String) i.next();
					bw.write(string);
					bw.newLine();
				}
				bw.flush();
				bw.close();
				{
					// Deletion and rename results are not checked; between the two steps the label
					// has no .pbd file on disk.
					File original = new File(destinationFileName);
					if (original.exists() && original.canWrite())
						original.delete();
				}
				{
					// The temporary file is renamed only if it exists and is writable.
					File newOne = new File(destinationTemporaryFileName);
					if (newOne.exists() && newOne.canWrite())
						newOne.renameTo(new File(destinationFileName));
				}
			} else {
				// No lines: the label's file is removed if present and writable, and no temporary
				// file is made.
				File original = new File(destinationFileName);
				if (original.exists() && original.canWrite()) {
					original.delete();
				}
			}
		}
	}

	/**
	 * Returns the ibm.system.encoding property only when platform.notASCII is exactly true;
	 * otherwise null, which selects the default charset in synchronizeToFile. The returned value
	 * is null when that encoding property is absent.
	 */
	private String getCodePage() {
		String platform_ebcdic="false";
		platform_ebcdic = System.getProperty("platform.notASCII");
		if (platform_ebcdic!=null &&(platform_ebcdic.equals("true")))
		{
			String codePage;
			String ibmSystemEncoding = System.getProperty("ibm.system.encoding");
			codePage = ibmSystemEncoding;
			return codePage;
		}
		return null;
	}

	private void checkExistDirectory(final String directory) {
	}

	/**
	 * Exports one label's directives through the listener with false as the third argument. A
	 * failed check's error result is converted and returned; a passing check returns null, because
	 * the executor does.
	 */
	public DynamicDirectivesResult exportInstrumentation(final IDynamicInstrumentationListener listener, final String labelName) {
		return getDatabaseDirectivesResult(checkLabelAndExecute(labelName, new ExecuteInstrumentationWithCallback() {
			public void executeWithCallbacks() {
				getDynamicInstrumentationService().getDynamicInstrumentationPBD(listener, labelName, false);
			}
			public DynamicInstrumentationResult execute() {
				executeWithCallbacks();
				return null;
			}}));
	}

	/**
	 * Infos of all labels: a null label goes to the service, after the standard checks but without
	 * a label check.
	 */
	public InstrumentationInfoResult getLabelInstrumentationInfo() {
		return getInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
			return getDynamicInstrumentationService().getInstrumentationInfoByLabel(null, false);
			}}));
	}

	/**
	 * Label check first, then the infos of that one label.
	 */
	public InstrumentationInfoResult getLabelInstrumentationInfo(final String labelName) {
		return getInstrumentationInfoResult(checkLabelAndExecute(labelName, new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
			return getDynamicInstrumentationService().getInstrumentationInfoByLabel(labelName, false);
			}}));
	}

	/**
	 * Label check first; the service makes the label permanent and the pbd files of labels in the
	 * result are rewritten.
	 */
	public InstrumentationInfoResult makePermanent(final String labelName) {
		return synchronizePermanentResult(getInstrumentationInfoResult(checkLabelAndExecute(labelName, new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
				return getDynamicInstrumentationService().makePermanent(labelName);
			}
		})));
	}

	/**
	 * Refuses while the transformer is busy.
	 */
	public InstrumentationInfoResult removeInstrumentation(final String labelName) {
		return removeInstrumentation(labelName, false);
	}
	/**
	 * Removes every directive of a label one by one through the five-pattern
	 * removeInstrumentation, so each removal resolves names and synchronizes pbd files on its own,
	 * and the outer synchronization runs once more on the combined result. A failed lookup returns
	 * its status and cause. acceptBusyStatus lets only the outer check proceed when busy; the
	 * nested calls pass because the depth is already set.
	 */
	public InstrumentationInfoResult removeInstrumentation(final String labelName, final boolean acceptBusyStatus) {
		return synchronizePermanentResult(getInstrumentationInfoResult(checkLabelAndExecute(labelName, new ExecuteInstrumentation() {
			public DynamicInstrumentationResult execute() {
				InstrumentationInfoResult mainResult = new InstrumentationInfoResult(0);
				InstrumentationInfoResult infoForLabel = getLabelInstrumentationInfo(labelName);
				if (!infoForLabel.isError()) {
					List InstrumentationInfos = infoForLabel.getInstrumentationInfos();
					Iterator i = InstrumentationInfos.iterator();
					while (i.hasNext()) {
						InstrumentationInfo info = (InstrumentationInfo) i.next();
						getLog().debug(kModule, "Instrumentation "+ info.getResourceName() + " for class "+ info.getClassName() + " and method " + info.getMethodName() + " is being removed");
						InstrumentationInfoResult infoFromRemove = removeInstrumentation(
								info.getMethodName(), 
								info.getClassName(), 
								info.getResourceName(), 
								info.getTracerType(), 
								info.getGroupName()
						);			
						
						// Failed removals are logged as warnings and left out of the combined
						// result, which keeps status 0.
						if (!infoFromRemove.isError()) {
							mainResult.addIntrumentationInfo(infoFromRemove.getInstrumentationInfos());
						} else {
							getLog().warn(kModule, "Instrumentation "+ info.getResourceName() + " for class "+ info.getClassName() + " and method " + info.getMethodName() + " has not been removed: errot code is " +infoFromRemove.getStatus());
						}
					}
					return mainResult;
				} else {
					mainResult.importAll(infoForLabel);
					return mainResult;
				}

			}}, acceptBusyStatus)));
	}

	/**
	 * Marker label given to children of the method-calls expansion when the parent has no usable
	 * label.
	 */
	private String getTemporaryLabel() {
		return "@Temporary Label Prefix@";
	}

	/**
	 * Replaces every character outside letters, digits and underscore with an underscore, so path
	 * separators and dots go too and the file name is one path component. Example: My Label-1
	 * becomes My_Label_1. A null name throws, which is why synchronizePermanent skips null labels.
	 */
	private String safeName(String name) {
		String result = name;
		result = result.replaceAll("\\W", "_").replaceAll(" ", "_");
		return result;
	}

	/**
	 * Callback form of the permanent addition; the listener gets the result before the Callback is
	 * returned.
	 */
	public  Callback addPermanentInstrumentation(InstrumentationInfoNotification callback, final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) throws ConnectionException {
		String description = getPerformanceDescription("addPermanentInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName);
		return new ExecuteWithCallback(description) {
			protected void execute(IDynamicInstrumentationListener listener) {
				listener.deliverResult(addPermanentInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
			}
		}.execute(callback);
	}

	/**
	 * Adds with status 0 and no caller, then rewrites pbd files on success. On failure a removal
	 * with the same patterns is attempted, its result ignored, and the original error is returned.
	 */
	public InstrumentationInfoResult addPermanentInstrumentation(final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) {
		InstrumentationInfoResult addedInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, 0);
		if (addedInstrumentation.isError()) {
			// we should just try to remove it
			removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName);
			return addedInstrumentation;
		} else {
			return synchronizePermanentResult(addedInstrumentation);
		}
	}

	/**
	 * As above, with a calling method and a label; the removal attempted on failure uses the
	 * five-pattern form, without caller or label.
	 */
	public InstrumentationInfoResult addPermanentInstrumentation(final String callingMmethodPattern, String callingClassPattern, final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName, final String labelName) {
		InstrumentationInfoResult addedInstrumentation = addInstrumentation(methodPattern, classPattern, callingMmethodPattern, callingClassPattern, resourceName, tracerType, groupName, labelName, 0);
		if (addedInstrumentation.isError()) {
			// we should just try to remove it
			removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName);
			return addedInstrumentation;
		} else {
			return synchronizePermanentResult(addedInstrumentation);
		}		
	}

	/**
	 * Callback form of the conditional labelled permanent addition; the caller comes first in the
	 * parameters.
	 */
	public Callback addPermanentInstrumentation(InstrumentationInfoNotification callback, String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName, String labelName) throws ConnectionException {
		String description = getPerformanceDescription("addPermanentInstrumentation", callingMethodPattern,  callingClassPattern,  methodPattern,  classPattern,  resourceName,  tracerType,  groupName, labelName);
        return new ExecuteWithCallback(description) {
            
            protected void execute(IDynamicInstrumentationListener myListener) {
                myListener.deliverResult(addPermanentInstrumentation(callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName, tracerType, groupName, labelName));
            }
        }.execute(callback);
	}

	/**
	 * Listener whose close shuts its notification connector, letting registerListener release the
	 * oldest listeners.
	 */
	static class AgentDynamicInstrumentationListener extends DynamicInstrumentationListener {

		public AgentDynamicInstrumentationListener(IModuleFeedbackChannel log,
				Module kModule, PostOffice postOffice, BaseDINotification callback)
				throws EndpointNotFoundException {
			super(log, kModule, postOffice, callback);
		}

		/**
		 * Closes the connector inherited from DynamicInstrumentationListener.
		 */
		public void close() {
			super.fNotificationConnector.close();
		}
	}

	/**
	 * Template for the callback overloads: execute(BaseDINotification) opens the listener, runs
	 * the abstract execute(listener) on the calling thread and returns a Callback whose closing
	 * does nothing. Each instance holds the timing state of one request, so a new one is made per
	 * call.
	 */
	abstract class ExecuteWithCallback {
		/**
		 * Start time, set only when performance debugging is on.
		 */
		private long start;
		/**
		 * Description from getPerformanceDescription; null when performance debugging is off.
		 */
		private String fPerformanceLogIdentifier;
		
		protected ExecuteWithCallback() {}

		protected ExecuteWithCallback(String logIdentifier) {
			fPerformanceLogIdentifier = logIdentifier;
		}

		/**
		 * The listener is registered before the operation runs, so it counts against the
		 * open-listener cap even when the operation fails. EndpointNotFoundException from opening
		 * the listener, and any Throwable from the operation, are logged and wrapped in
		 * ConnectionException; the finally block logs the elapsed time even then.
		 */
		public Callback execute(BaseDINotification callback) throws ConnectionException {
			if (fIsPerformanceDebugEnabled) {
				start = System.currentTimeMillis();
			}
			try {
				AgentDynamicInstrumentationListener myListener = new AgentDynamicInstrumentationListener(
						getLog(),
						kModule,
						getPostOffice(),
						callback);

				// Keeps the listener open after this call returns; only the cap in
				// registerListener closes it.
				registerListener(myListener);

				// The returned callback's closing does nothing; it only gives the caller a
				// Callback to hold.
				ICallback agentFailsafe = new ICallback(){

					public void closing() throws ConnectionException {
					}

				};
				Callback agentFailsafeNotification = new Callback(getPostOffice(), ICallback.class, agentFailsafe);
				// Runs synchronously, so the result is delivered before the Callback is returned.
				execute(myListener);
				return agentFailsafeNotification;
			}
			catch (EndpointNotFoundException e) {
				getLog().error(kModule, "Cannot connect callback");
				throw new ConnectionException(e);
			} catch (Throwable t) {
				getLog().error(kModule, "Unexpected error in Dynamic Instrumentation Invocation");
				getLog().debug(kModule, "Unexpected error in Dynamic Instrumentation Invocation", t);
				throw new ConnectionException(t);
			} finally {
				// The flag is static and final, so start was set whenever this block logs.
				if (fIsPerformanceDebugEnabled) {
					long end = System.currentTimeMillis();
					getAgent().IAgent_getModuleFeedback().debug(kPerformanceModule, "Execute in "+ (end - start) + " ms "+fPerformanceLogIdentifier);					
				}
			}

		}

		protected abstract void execute(IDynamicInstrumentationListener listener);
	}

	/**
	 * Callback form of the labelled permanent addition; it repeats the logic of
	 * addPermanentInstrumentation inline, including the removal attempt on failure.
	 */
	public  Callback addPermanentInstrumentation(InstrumentationInfoNotification callback, final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName, final String labelName) throws ConnectionException {
		String description = getPerformanceDescription("addPermanentInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName, labelName);
		return new ExecuteWithCallback(description){
				protected void execute(IDynamicInstrumentationListener listener) {
					InstrumentationInfoResult addedInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, labelName, 0);
					if (addedInstrumentation.isError()) {
						// we should just try to remove it
						removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName);
						listener.deliverResult(addedInstrumentation);
					} else {
						addedInstrumentation = synchronizePermanentResult(addedInstrumentation);
						listener.deliverResult(addedInstrumentation);
					}
				}
			}.execute(callback);
	}

	/**
	 * Synchronized on the bean so concurrent requests keep the list consistent. Example: with 500
	 * listeners held, a new one makes 501, so the oldest is removed and closed, leaving 500.
	 */
	private synchronized void registerListener(
			AgentDynamicInstrumentationListener myListener) {
		fListeners.add(myListener);
		if (fListeners.size() > kMaxOpenListeners) {
			AgentDynamicInstrumentationListener expiredListener = (AgentDynamicInstrumentationListener) fListeners.removeFirst();
			expiredListener.close();
		}
	}

	/**
	 * Fetched from the transformer on every call.
	 */
	private ICodeIntrospectionService getCodeIntrospectionService() {
		IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
		return dit.getCodeIntrospectionService();
	}

	/**
	 * Resolves a class pattern to the class that implements the method unless strict mode is on;
	 * null passes through, which is how unconditional requests keep a null caller.
	 */
	private String getActualClassWithMethod(String classPattern, String methodPattern) {
		if (classPattern == null)
			return null;
		if (isStrictMethod()) {
			return classPattern;
		} else {
			return getCodeIntrospectionService().findClassWithMethod(classPattern, methodPattern);
		}
	}
	
	/**
	 * Read on every call; absent means false, so resolution through findClassWithMethod is the
	 * default.
	 */
	private boolean isStrictMethod() {
		boolean value = getAgent().IAgent_getIndexedProperties().safeGetBooleanProperty(kRemoteAgentDynamicInstrumentationStrictMethodKey, false, getAgent().IAgent_getModuleFeedback(), getAgent().IAgent_getStringLocalizer());
		return value;	}

	// per-thread nesting depth of isNotBusy/decreaseBusy calls
	private static ThreadLocal kBusyReentrancy = new ThreadLocal() {
		// Every thread starts at depth 0, held as a boxed Integer.
		protected Object initialValue() {
			return 0;
		}};

		/**
		 * The outermost call on a thread asks the transformer for its status; nested calls return
		 * true at once. A non-negative status means not busy when its busy bit is clear; a
		 * negative one counts as not busy only when acceptUnknownStatus is set. Whatever the
		 * outcome, even if the query throws, the finally block raises this thread's depth by one.
		 * Example: 0x101 gives false, 0x001 gives true, -1 gives false unless acceptUnknownStatus
		 * is set.
		 */
		private boolean isNotBusy(boolean acceptUnknownStatus) {
			Integer currentThreadLocal = (Integer) kBusyReentrancy.get();
		try {
			// A nonzero depth means an enclosing check on this thread has already asked and holds
			// the depth.
			if (currentThreadLocal.intValue() != 0) {
				getLog().debug(kModule, "Re-entering: not busy");
				// re-entering: we assume that we are not 'busy'
				final boolean reEntrancyAllowed = true;
				return reEntrancyAllowed;

			} else {
				getLog().debug(kModule, "Entering");
				// Needs a transformer here; the false argument is passed on unchanged.
				int newStatus = getDynamicInstrumentationTransformer().getDynamicInstrumentationStatusCode(false);
				getLog().debug(kModule, "status is "+ newStatus);
				if (newStatus >= 0) {
					// 0x100 is the busy bit of the status code
					return (newStatus & 0x100) == 0;
				} else {
					if (acceptUnknownStatus) {
						return true;
					} else {
						// Reached only with a negative status, so this is always false.
						return newStatus >= 0;
					}
				}
			}
		} finally {
			// The depth read before the try is used, so a nested call never sees its own
			// increment.
			kBusyReentrancy.set(currentThreadLocal.intValue() + 1);
		}
	}

	/**
	 * Lowers the depth by one; when the outermost pair completes it is back at 0 and the next
	 * request queries the status again.
	 */
	private void decreaseBusy() {
		Integer currentThreadLocal = (Integer) kBusyReentrancy.get();
		kBusyReentrancy.set(currentThreadLocal.intValue() - 1);
	}

	/**
	 * Callback form of the method-calls expansion with status 2.
	 */
	public Callback addInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, final String resourceName) throws ConnectionException {
		String description = getPerformanceDescription("addInstrumentation", methodPattern,  classPattern,  resourceName);
		return new ExecuteWithCallback(description) {
			protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(addInstrumentation(methodPattern, classPattern, resourceName));
			}}.execute(callback);
	}

	public Callback addInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName) throws ConnectionException {
		String description = getPerformanceDescription("addInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName);
		return new ExecuteWithCallback(description){
			protected void execute(IDynamicInstrumentationListener listener) {
				listener.deliverResult(addInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
			}}.execute(callback);
	}

	public Callback addInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName, final String labelName) throws ConnectionException {
		String description = getPerformanceDescription("addInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName, labelName);			
	    return new ExecuteWithCallback(description) {
	        
	        protected void execute(IDynamicInstrumentationListener myListener) {
	            myListener.deliverResult(addInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName, labelName));
	        }
	    }.execute(callback);
	}

	public Callback addInstrumentation(InstrumentationInfoNotification callback, String callingMethodPattern, String callingClassPattern, final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) throws ConnectionException {
		String description = getPerformanceDescription("addInstrumentation", callingMethodPattern,  callingClassPattern,  methodPattern,  classPattern,  resourceName,  tracerType,  groupName);			
		return new ExecuteWithCallback(description) {		
			protected void execute(IDynamicInstrumentationListener myListener) {
				myListener.deliverResult(addInstrumentation(callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName, tracerType, groupName));
			}
		}.execute(callback);
	}

	/**
	 * Callback form of the temporary method-calls expansion; the rollback Callback travels inside
	 * the delivered result, while the returned Callback does nothing on closing.
	 */
	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, final String resourceName) throws ConnectionException {
		String description = getPerformanceDescription("addTemporaryInstrumentation", methodPattern,  classPattern,  resourceName);
		return new ExecuteWithCallback(description) {
				protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addTemporaryInstrumentation(methodPattern, classPattern, resourceName));
				}}.execute(callback);
	}

	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName) throws ConnectionException {
		String description = getPerformanceDescription("addTemporaryInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName);
		return new ExecuteWithCallback(description) {
			protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(addTemporaryInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
			}}.execute(callback);
	}

	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, final String resourceName, final String tracerType, final String groupName, String labelName) throws ConnectionException {
		String description = getPerformanceDescription("addTemporaryInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName, labelName);
	    return new ExecuteWithCallback(description) {
	        protected void execute(IDynamicInstrumentationListener myListener) {
	            myListener.deliverResult(addTemporaryInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName, labelName));
	        }
	    }.execute(callback);
	}

	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String callingMethodPattern, String callingClassPattern, final String methodPattern, final String classPattern, final String resourceName, final String tracerType, final String groupName) throws ConnectionException {
		String description = getPerformanceDescription("addTemporaryInstrumentation", callingMethodPattern,  callingClassPattern,  methodPattern,  classPattern,  resourceName,  tracerType,  groupName);
		return new ExecuteWithCallback(description) {
			protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(addTemporaryInstrumentation(callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName, tracerType, groupName));
			}}.execute(callback);
	}

	/**
	 * Callback form of assignLabel; the label is checked before anything else.
	 */
	public Callback assignLabel(InstrumentationInfoNotification callback, final String methodPattern, final String classPattern,final String labelName, String resourceName, String tracerType, String groupName) throws ConnectionException {
		String description = getPerformanceDescription("assignLabel", methodPattern,  classPattern,  labelName,  resourceName,  tracerType,  groupName);
		return new ExecuteWithCallback(description) {
				protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(assignLabel(methodPattern, classPattern, labelName, resourceName, tracerType, groupName));
			}}.execute(callback);
	}
	
    /**
     * Unlike the other callback overloads, the export is queued on the agent's shared asynchronous
     * queue, so the Callback returns before any directive is delivered. The item is skipped once
     * the caller's notification is closed, and the notification is closed when the item is aborted
     * or the export throws.
     */
    public Callback exportInstrumentation(final DynamicDirectivesNotification callback) throws ConnectionException
    {
    	String description = getPerformanceDescription("exportInstrumentation");
      return new ExecuteWithCallback(description) {
			protected void execute(final IDynamicInstrumentationListener listener) {
		      // The queued item calls the synchronous export, which discards check failures, so
		      // the notification then stays open without a result.
		      getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem(){

		        public void IExecutableItem_execute()
		        {

		          try
		          {
		            exportInstrumentation(listener);
		          }
		          catch (Throwable t)
		          {
		            getLog().error(kModule, "Unexpecte error when executing export instrumentation");
		            getLog().debug(kModule, "Unexpecte error when executing export instrumentation", t);
		            callback.close();
		          }
		        }
		        public void IExecutableItem_executionAborted()
		        {
		          callback.close();
		        }
		        // Lets the queue drop the export when the caller has already closed its
		        // notification.
		        public boolean IExecutableItem_shouldStillExecute()
		        {
		          return !callback.isClosed();
		        }
		      });
		}}.execute(callback);
    }
    
    /**
     * Queued export of one label, with the same skip and close rules as the export of all
     * permanent directives.
     */
    public Callback exportInstrumentation(final DynamicDirectivesNotification callback, final String labelName ) throws ConnectionException
    {
    	String description = getPerformanceDescription("exportInstrumentation", labelName);
      return new ExecuteWithCallback(description) {
			protected void execute(final IDynamicInstrumentationListener listener) {
		      getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem(){

		        public void IExecutableItem_execute()
		        {

		          try
		          {
		            exportInstrumentation(listener, labelName);
		          }
		          catch (Throwable t)
		          {
		            getLog().error(kModule, "Unexpecte error when executing export instrumentation");
		            getLog().debug(kModule, "Unexpecte error when executing export instrumentation", t);
		            callback.close();
		          }
		        }
		        public void IExecutableItem_executionAborted()
		        {
		          callback.close();
		        }
		        public boolean IExecutableItem_shouldStillExecute()
		        {
		          return !callback.isClosed();
		        }
		      });
		}}.execute(callback);
    }
	
    /**
     * Callback forms of the synchronous queries follow; each delivers exactly one result through
     * the listener.
     */
    public Callback getDynamicInstrumentationStatus(DynamicInstrumentationNotification callback) throws ConnectionException {
    	String description = getPerformanceDescription("getDynamicInstrumentationStatus");		
		return new ExecuteWithCallback(description) {
			protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(getDynamicInstrumentationStatus());
			}}.execute(callback);
	}

	/**
	 * Delivers the service's groups merged with every static group.
	 */
	public Callback getGroups(GroupInstrumentationInfoNotification callback) throws ConnectionException {
		String description = getPerformanceDescription("getGroups");		
		return new ExecuteWithCallback(description) {
			protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getGroups());
			}}.execute(callback);
	}

	public Callback getInstrumentationInfo(InstrumentationInfoNotification callback, String methodPattern, String classPattern) throws ConnectionException {
		String description = getPerformanceDescription("getInstrumentationInfo", methodPattern,  classPattern);		
		return new ExecuteWithCallback(description){
				protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(getInstrumentationInfo(methodPattern, classPattern));
			}}.execute(callback);
	}

	/**
	 * Delivers the scaffolding result; the group name is not used.
	 */
	public Callback getInstrumentationInfo(InstrumentationInfoNotification callback, String groupName) throws ConnectionException {
		String description = getPerformanceDescription("getInstrumentationInfo", groupName);		
		return new ExecuteWithCallback(description){
				protected void execute(IDynamicInstrumentationListener listener) {
							listener.deliverResult(getInstrumentationInfo(groupName));
			}}.execute(callback);
	}

	public Callback getInstrumentationInfo(InstrumentationInfoNotification callback) throws ConnectionException {
		String description = getPerformanceDescription("getInstrumentationInfo");		
		return new ExecuteWithCallback(description){
				protected void execute(IDynamicInstrumentationListener listener) {
					listener.deliverResult(getInstrumentationInfo());
			}}.execute(callback);
	}

	public Callback getLabelInstrumentationInfo(InstrumentationInfoNotification callback) throws ConnectionException {
		String description = getPerformanceDescription("getLabelInstrumentationInfo");		
        return new ExecuteWithCallback(description) {
            protected void execute(IDynamicInstrumentationListener listener) {
            	listener.deliverResult(getLabelInstrumentationInfo());
            }}.execute(callback);
	}

	public Callback getLabelInstrumentationInfo(InstrumentationInfoNotification callback, final String labelName) throws ConnectionException {
		String description = getPerformanceDescription("getLabelInstrumentationInfo", labelName);		
        return new ExecuteWithCallback(description) {
			@Override
            protected void execute(IDynamicInstrumentationListener listener) {
                listener.deliverResult(getLabelInstrumentationInfo(labelName));
            }}.execute(callback);
	}

	/**
	 * Delivers the calls of the resolved implementing class, filtered against the requested
	 * pattern.
	 */
	public Callback getMethodCalls(MethodCallsNotification callback, String methodPattern, String classPattern) throws ConnectionException {
		String description = getPerformanceDescription("getMethodCalls", methodPattern,  classPattern);		
        return new ExecuteWithCallback(description) {
            protected void execute(IDynamicInstrumentationListener listener) {
				listener.deliverResult(getMethodCalls(methodPattern, classPattern));
            }}.execute(callback);
	}

	public Callback getMethodCalls(MethodCallsNotification callback, String resourceName) throws ConnectionException {
		String description = getPerformanceDescription("getMethodCalls", resourceName);		
        return new ExecuteWithCallback(description) {
            protected void execute(IDynamicInstrumentationListener listener) {
                listener.deliverResult(getMethodCalls(resourceName));
            }}.execute(callback);
	}

	/**
	 * Delivers sorted class and method pairs for the pattern.
	 */
	public Callback getMethods(DynamicInstrumentationNotification callback, String classPattern) throws ConnectionException {
		String description = getPerformanceDescription("getMethods", classPattern);		
        return new ExecuteWithCallback(description) {
            protected void execute(IDynamicInstrumentationListener listener) {
                listener.deliverResult(getMethods(classPattern));
            }}.execute(callback);
	}

	public Callback getPackagesOrAssemblies(DynamicInstrumentationNotification callback) throws ConnectionException {
		String description = getPerformanceDescription("getPackagesOrAssemblies");
        return new ExecuteWithCallback(description) {
            protected void execute(IDynamicInstrumentationListener listener) {
            	listener.deliverResult(getPackagesOrAssemblies());
            }}.execute(callback);
	}
	

    /**
     * Delivers the permanent result after pbd synchronization.
     */
    public Callback makePermanent(final InstrumentationInfoNotification callback, final String labelName) throws ConnectionException {
		String description = getPerformanceDescription("makePermanent", labelName);		
		return new ExecuteWithCallback(description){
				protected void execute(IDynamicInstrumentationListener listener) {
            		listener.deliverResult(makePermanent(labelName));
            }}.execute(callback);
	}	

	public Callback removeInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException {
		String description = getPerformanceDescription("removeInstrumentation", methodPattern,  classPattern,  resourceName,  tracerType,  groupName);		
	    
        return new ExecuteWithCallback(description) {
            protected void execute(IDynamicInstrumentationListener listener) {
				listener.deliverResult(removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
            }}.execute(callback);
	}
	
    /**
     * Delivers the combined result of removing every directive of the label while refusing when
     * busy.
     */
    public Callback removeInstrumentation(InstrumentationInfoNotification callback, String labelName) throws ConnectionException {
		String description = getPerformanceDescription("removeInstrumentation", labelName);		
		return new ExecuteWithCallback(description) {
				protected void execute(IDynamicInstrumentationListener listener) {
            		listener.deliverResult(removeInstrumentation(labelName));
            }}.execute(callback);
	}	

    /**
     * Same steps as saveGroups, written inline, delivering the synchronized result.
     */
    public  Callback saveGroups(GroupInstrumentationInfoNotification callback) throws ConnectionException {
		String description = getPerformanceDescription("saveGroups");		
        return new ExecuteWithCallback(description) {
			@Override
            protected void execute(IDynamicInstrumentationListener listener) {
                listener.deliverResult(synchronizePermanentResult(getGroupInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
					public DynamicInstrumentationResult execute() {	
						return getDynamicInstrumentationService().makePermanentGroupDirectives();
					}}))));
			}}.execute(callback);
    }
    
    /**
     * Single group toggle with status 2, merged with the static groups already in the result,
     * synchronized and delivered as one result.
     */
    public  Callback setGroupEnabledStatus(GroupInstrumentationInfoNotification callback, final String groupName, final Boolean isEnabled) throws ConnectionException {
		String description = getPerformanceDescription("setGroupEnabledStatus", groupName, isEnabled.toString());		
        return new ExecuteWithCallback(description) {
			@Override
            protected void execute(IDynamicInstrumentationListener listener) {
                final GroupInstrumentationInfoResult result = synchronizePermanentResult(getGroupInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
					public DynamicInstrumentationResult execute() {
						return executeSetGroupDirective(groupName, isEnabled, 2);
					}})));
                listener.deliverResult(result);
			}}.execute(callback);
    }

    /**
     * Applies each map entry as its own checked request, in the map's iteration order, delivering
     * one result per entry. An empty map delivers nothing.
     */
    public  Callback setGroupEnabledStatus(GroupInstrumentationInfoNotification callback, final Map groupNamesWithStatus) throws ConnectionException {
		String description = getPerformanceDescription("setGroupEnabledStatus", groupNamesWithStatus);		
        return new ExecuteWithCallback(description) {
			@Override
            protected void execute(IDynamicInstrumentationListener listener) {
                for (Iterator i = groupNamesWithStatus.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    final String groupName = (String) e.getKey();
                    final Boolean isEnabled = (Boolean) e.getValue();
                    // Uses setGroupDirectiveWithoutBusy and a check that accepts an unknown status
                    // but refuses when busy, then merges only static groups already in the result.
                    final GroupInstrumentationInfoResult result = synchronizePermanentResult(getGroupInstrumentationInfoResult(checkAndExecute( new ExecuteInstrumentation() {
    					public DynamicInstrumentationResult execute() {
    						GroupInstrumentationInfoResult result = getDynamicInstrumentationService().setGroupDirectiveWithoutBusy(groupName, isEnabled, 2);
    						updateWithStaticInformation(result, false);
    						return result;
    					}
    			    }, true, false)
					));
                    // Every result but the one for the last entry is marked not last, so the
                    // receiver can tell when the batch ends.
                    if (i.hasNext()) {
                        result.setLastResult(Boolean.FALSE);
                    }
                    else {
                        result.setLastResult(Boolean.TRUE);
                    }
					listener.deliverResult(result);
                }                
			}}.execute(callback);
    }
    


	PostOffice getMyPostOffice() {
		return getPostOffice();
	}

	/**
	 * Example: conditional and inheriting gives 5, conditional only 4, inheriting only 3, neither
	 * 0; the initial -1 is never returned.
	 */
	private int getDirectiveType(final boolean isConditional, final boolean isInheriting) {
		int tracerDirectiveType = -1;
		if (isConditional) {
			if (isInheriting) {
				tracerDirectiveType = 5;
			} else {
				tracerDirectiveType = 4;
			}
		} else {
			if (isInheriting) {
				tracerDirectiveType = 3;
			} else {
				tracerDirectiveType = 0;
			}
		}
		return tracerDirectiveType;
	}

	/**
	 * Exports each label in order through a wrapping listener that marks results not last while
	 * labels remain, so only results of the last label pass their own last flag through. An export
	 * that throws is logged and the loop goes on; the caller's notification is closed after the
	 * loop, which runs on the calling thread, unlike the queued single-label export.
	 */
	public Callback exportInstrumentation(final DynamicDirectivesNotification callback, final List labels) throws ConnectionException {
		String description = getPerformanceDescription("exportInstrumentation", labels);		
		return new ExecuteWithCallback(description) {
			@Override
			protected void execute(final IDynamicInstrumentationListener listener) {
				for (Iterator i = labels.iterator(); i.hasNext();) {
				    IDynamicInstrumentationListener myListener = new IDynamicInstrumentationListener() {

						public void deliverResult(DynamicInstrumentationResult result) {
							// Reads the shared iterator when the result arrives, after next() has
							// already taken this label.
							if (result != null && i.hasNext()) {
								result.setLastResult(Boolean.FALSE);
							}
							listener.deliverResult(result);
						}
				    	
				    };
					String labelName = (String) i.next();
		            try
		            {
		              exportInstrumentation(myListener, labelName);
		            }
		            catch (Throwable t)
		            {
		              getLog().error(kModule, "Unexpected error when executing export instrumentation");
		              getLog().debug(kModule, "Unexpected error when executing export instrumentation", t);
		            }
				}
				// Closed after every label has been tried, whether or not they succeeded.
				callback.close();
			}}.execute(callback);
	}

	/**
	 * Removes each label in order, accepting a busy transformer, and marks every result but the
	 * last one as not last.
	 */
	public Callback removeInstrumentation(InstrumentationInfoNotification callback, final List labels) throws ConnectionException {
		String description = getPerformanceDescription("removeInstrumentation", labels);		
		return new ExecuteWithCallback(description){
			@Override
			protected void execute(IDynamicInstrumentationListener listener) {
				for (Iterator i = labels.iterator(); i.hasNext();) {
					String labelName = (String) i.next();
					// Each label's removal runs and is delivered before the next label starts.
					InstrumentationInfoResult r = removeInstrumentation(labelName, true);
					if (i.hasNext()) {
						r.setLastResult(Boolean.FALSE);
					}
					else {
						r.setLastResult(Boolean.TRUE);
					}
					listener.deliverResult(r);
				}
			}}.execute(callback);
	}

	/**
	 * Sets one group's directive through the service and merges only the static groups the result
	 * already holds.
	 */
	private GroupInstrumentationInfoResult executeSetGroupDirective(final String groupName, final boolean isEnabled, int status) {
		final GroupInstrumentationInfoResult result = getDynamicInstrumentationService().setGroupDirective(groupName, isEnabled, status);
		updateWithStaticInformation(result, false);
		return result;
	}

	/**
	 * These overloads return null unless performance debugging is on, so descriptions are built
	 * only when ExecuteWithCallback will log them.
	 */
	private static final String getPerformanceDescription(String methodName) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {});
		} else {
			return null;
		}
	}

	private static final String getPerformanceDescription(String methodName, String arg1) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1});
		} else {
			return null;
		}
	}

	private static final String getPerformanceDescription(String methodName, Map arg1) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new Object[] {arg1.entrySet().toArray()});
		} else {
			return null;
		}
	}

	private static final String getPerformanceDescription(String methodName, List arg1) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new Object[] {arg1.toArray()});
		} else {
			return null;
		}
	}

	private static final String getPerformanceDescription(String methodName, String arg1, String arg2) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1,arg2});
		} else {
			return null;
		}
	}

	private static final String getPerformanceDescription(String methodName, String arg1, String arg2, String arg3) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1,arg2,arg3});
		} else {
			return null;
		}
	}

	private String getPerformanceDescription(String methodName, String arg1, String arg2, String arg3, String arg4, String arg5) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1,arg2,arg3,arg4,arg5});
		} else {
			return null;
		}
	}

	private String getPerformanceDescription(String methodName, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1,arg2,arg3,arg4,arg5,arg6});
		} else {
			return null;
		}
	}

	private String getPerformanceDescription(String methodName, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1,arg2,arg3,arg4,arg5,arg6, arg7});
		} else {
			return null;
		}
	}

	private String getPerformanceDescription(String methodName, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
		if (fIsPerformanceDebugEnabled) {
			return getPerformanceDescription(methodName, new String[] {arg1,arg2,arg3,arg4,arg5,arg6, arg7, arg8});
		} else {
			return null;
		}
	}

	/**
	 * Joins the arguments with comma and space inside parentheses after the method name. Example:
	 * getMethods with the single argument com.x gives getMethods(com.x); no arguments give
	 * getMethods(); a null argument prints as null.
	 */
	private static String getPerformanceDescription(String methodName, Object[] arguments) {
		StringBuilder sb = new StringBuilder(2048);
		
		sb.append(methodName).append("(");
		for (int i = 0; i < arguments.length-1; i++) {			
			sb.append(arguments[i]).append(", ");
		}
		if (arguments.length >= 1) {
			sb.append(arguments[arguments.length-1]).append(")");
		} else {
			sb.append(")");
		}
		return sb.toString();		
	}

    /**
     * Shared by all bean instances; set by the first setAgent and read by rollbacks, which use the
     * configuration heartbeat while it is still null.
     */
    static private volatile IntervalHeartbeat kTempInstrumentationHeartbeat;
    
	@Override
	public void setAgent(IAgent aAgent) {
		// The base agent is set first because the heartbeat below is built from this agent's
		// thread factory, feedback and localizer.
		super.setAgent(aAgent);
		
        // shared heartbeat used to schedule the rollback of temporary instrumentation
		if (kTempInstrumentationHeartbeat == null) {
			// Created and started only when no heartbeat exists yet; later beans reuse it.
			kTempInstrumentationHeartbeat	 = new IntervalHeartbeat(
					"Temp Instrumentation Queue",
					getAgent().IAgent_getAgentThreadFactory(),
					getAgent().IAgent_getModuleFeedback(),
					getAgent().IAgent_getStringLocalizer()
			); 
			kTempInstrumentationHeartbeat.start();
		}

	}

}
