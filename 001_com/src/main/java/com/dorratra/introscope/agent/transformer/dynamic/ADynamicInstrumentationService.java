/*
 * Exposes dynamic instrumentation operations for an agent by forwarding them to a pluggable
 * delegate, and falls back to fixed "not available" results while no delegate is present or it has
 * not initialized. Calls that change instrumentation first update the delegate's records and then
 * ask the transformer to redefine the affected class, class tree or group; anonymous callbacks
 * pass the new bytes back to the delegate and fold failures into the shared result object. A
 * cached status code, a busy flag and a force-broadcast flag are kept here. Group redefinitions
 * set the busy flag through a synchronized check-and-set, and the transformer's completion
 * callback clears it.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ADynamicInstrumentationService implements
		IDynamicInstrumentationService {
	
	private static final String kRemoteAgentDynamicInstrumentationEnabledKey = "introscope.agent.remoteagentdynamicinstrumentation.enabled";
	private Module kModule = new Module("ADynamicInstrumentationService");
	private IDynamicInstrumentationDelegate fServiceDelegate;
	private IDynamicInstrumentationTransformer fTransformer;
	/**
	 * Only checkInitialized assigns this, so once the delegate has initialized it stays true.
	 */
	private boolean isInitialized = false;
	private IAgent fAgent;
	/**
	 * Cached value that getDynamicInstrumentationStatusCode(false) returns. It starts at -1.
	 * resetStatus sets it to -2 or -1, setNotInitialized sets it to 0, and a refreshing read
	 * recomputes it.
	 */
	private int fDIStatus = -1;
	/**
	 * Set by forceBroadcast and by every busy transition; isForcedBroadcast reads it and clears
	 * it.
	 */
	private boolean fForceBroadcast;
	private IModuleFeedbackChannel fLog;
	private String fDatabaseName;
	private static final String kModulename = "ADynamicInstrumentationService";
	private IOldDeepInheritanceHelper fDeepInheritanceHelper;
	/**
	 * Set through checkBusy(true) in setGroupDirective. It is cleared by unBusy, either right away
	 * when the group directive call fails or later from the group redefinition callback.
	 */
	private boolean fIsBusy = false;

	/**
	 * Initializes lazily. With no delegate, or after setNotInitialized has cleared fCanRun, this
	 * returns false. Otherwise it retries delegate.initialize on each call until that returns
	 * true. On success it recomputes the cached status, so an enabled agent moves from -1 to -2.
	 */
	private synchronized boolean checkInitialized() {
		if (fServiceDelegate == null || !fCanRun) {
			return false;
		} else if (!isInitialized) {
			isInitialized = fServiceDelegate.initialize(fTransformer);
			if (isInitialized) {
				resetStatus();
			}
		}
		return isInitialized;

	}
	
	//returns the previous busy flag; marks the service busy when toggleBusy is set
	private synchronized boolean checkBusy(boolean toggleBusy){
		boolean result = fIsBusy;
		if(toggleBusy){
			fLog.trace(kModule, "Setting status busy");
			fIsBusy = true;
			// Any busy transition arms the broadcast flag, so the next isForcedBroadcast call
			// reports true and the status is recomputed without the delegate.
			fForceBroadcast = true;
			resetStatus();
		}
		return result;
	}
	
	/**
	 * Reached from setGroupDirective when the directive call fails, and from the redefineGroup
	 * completion callback.
	 */
	private synchronized void unBusy(){
		fLog.info(kModule, "Setting status unbusy");
		fIsBusy = false;
		fForceBroadcast = true;
		resetStatus();
	}

	/**
	 * No delegate is set here. Until addServiceDelegate is called, every guarded method returns
	 * its status-106 fallback result.
	 */
	public ADynamicInstrumentationService(IAgent agent,
			IDynamicInstrumentationTransformer transformer,
			IModuleFeedbackChannel log) {
		fAgent = agent;
		fTransformer = transformer;
		fLog = log;
	}

	/**
	 * Typical guarded pass-through: checkInitialized triggers lazy initialization, and the
	 * fallback result carries status 106 with kDefaultVerboseCause.
	 */
	public DynamicInstrumentationResult getMethodCalls(String metric) {
		if (checkInitialized()) {
			return fServiceDelegate.getMethodCalls(metric);
		} else {
			return getNotAvailableDynamicInstrumentationResult();
		}
	}

	public IDynamicInstrumentationService getDynamicInstrumentationService() {
		return this;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getDynamicDirectiveCollection()
	 */
	public DynamicDirectivesResult getDynamicDirectiveCollection() {
		if (checkInitialized()) {
			return fServiceDelegate.getDynamicDirectiveCollection();
		} else {
			return getNotAvailableDynamicDirectivesResult();
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getDynamicDirectiveCollectionByLabel(java.lang.String)
	 */
	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label) {
		if (checkInitialized()) {
			return fServiceDelegate.getDynamicDirectiveCollectionByLabel(label);
		} else {
			return getNotAvailableDynamicDirectivesResult();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getDynamicDirectiveById(int)
	 */
	public DynamicDirectivesResult getDynamicDirectiveById(int id) {
		if (checkInitialized()) {
			return fServiceDelegate.getDynamicDirectiveById(id);
		} else {
			return getNotAvailableDynamicDirectivesResult();
		}
	}
	
	private static final String kDefaultVerboseCause = "Dynamic instrumentation extension is not loaded in agent"; 

	/**
	 * All fallback builders use status 106 and the same verbose cause, so callers see one
	 * consistent result whichever query type they used.
	 */
	private DynamicDirectivesResult getNotAvailableDynamicDirectivesResult() {
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.setStatus(106);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#setDynamicDirectiveStatus(int, int)
	 */
	public DynamicDirectivesResult setDynamicDirectiveStatus(int id, int status) {
		if (checkInitialized()) {
			return fServiceDelegate.setDynamicDirectiveStatus(id, status);
		} else {
			return getNotAvailableDynamicDirectivesResult();
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getInstrumentationInfo(com.dorratra.util.classfile.IClassName, com.dorratra.util.classfile.IMethodName, boolean)
	 */
	public InstrumentationInfoResult getInstrumentationInfo(
			IClassName classPattern, IMethodName methodPattern, boolean alsoInactive) {
		if (checkInitialized()) {
			return fServiceDelegate.getInstrumentationInfo(classPattern, methodPattern, alsoInactive);
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getInstrumentationInfo(boolean)
	 */
	public InstrumentationInfoResult getInstrumentationInfo(boolean alsoInactive) {
		if (checkInitialized()) {
			return fServiceDelegate.getInstrumentationInfo(alsoInactive);
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getInstrumentationInfoByGroup(java.lang.String, boolean)
	 */
	public InstrumentationInfoResult getInstrumentationInfoByGroup(String group, boolean alsoInactive) {
		if (checkInitialized()) {
			return fServiceDelegate.getInstrumentationInfoByGroup(group, alsoInactive);
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getInstrumentationInfoByLabel(java.lang.String, boolean)
	 */
	public InstrumentationInfoResult getInstrumentationInfoByLabel(String label, boolean alsoInactive) {
		if (checkInitialized()) {
			return fServiceDelegate.getInstrumentationInfoByLabel(label, alsoInactive);
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}

	/**
	 * Picks a redefinition of the whole class tree or of the single class. Only the tree variant
	 * receives the extra true flag. The transformer's boolean result is logged and returned
	 * unchanged.
	 */
	private boolean redefineClass(final IClassName className,
			IClassRedefinitionCallback callback, boolean redefineTree) {
		if (redefineTree) {
			boolean result = fTransformer.redefineClassTree(className, callback, true);
			fLog.info(kModule,
					"Dynamic instrumentation of class tree rooted on " + className +
					" done successfully: " + result);
			return result;
		} else {
			boolean result = fTransformer.redefineClass(className, callback);
			fLog.info(kModule,
					"Dynamic instrumentation of class " + className +
					" done successfully: " + result);
			return result;
		}
	}
	
	/**
	 * The busy flag is cleared from the completion callback, not on return. A group stays busy
	 * until the transformer reports completion, whether or not that completion succeeded.
	 */
	private boolean redefineGroup(final String groupName) {
		boolean result = fTransformer.redefineGroup(new IRedefinitionCallback() {
			public void executeOnComplete(boolean success) {
				if(success){
					fLog.debug(kModule,
						"Dynamic instrumentation of group " + groupName +
						" done successfully");
				}
				else{
					fLog.warn(kModule,
							"Could not dynamically instrumentat group " + groupName);
				}
				// Runs on both success and failure, so group redefinition always ends the busy
				// period, including runs started by setGroupDirectiveWithoutBusy.
				unBusy();
			}			
		}, groupName, fServiceDelegate);
		
		return result;
	}

	/**
	 * isInitialized is not reset here. The next guarded call runs initialize only if no earlier
	 * delegate had already succeeded.
	 */
	public void addServiceDelegate(IDynamicInstrumentationDelegate service) {
		fServiceDelegate = service;
	}

	public DynamicInstrumentationResult cleanTransientData(IClassName className,
			IMethodName methodName) {
		if (checkInitialized()) {
			return fServiceDelegate.cleanTransientData(className, methodName);
		} else {
			return getNotAvailableDynamicInstrumentationResult();
		}
	}
	
	public DynamicInstrumentationResult cleanTransientClassData(IClassName className) {
		if (checkInitialized()) {
			return fServiceDelegate.cleanTransientClassData(className);
		} else {
			return getNotAvailableDynamicInstrumentationResult();
		}
	}

	private DynamicInstrumentationResult getNotAvailableDynamicInstrumentationResult() {
		return new DynamicInstrumentationResult(106).setVerboseCause(kDefaultVerboseCause);
	}

	private MethodCallsResult getNotAvailableMethodCallsResult() {
		MethodCallsResult result = new MethodCallsResult(
				106);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}

	public DynamicInstrumentationResult getAvailableTracers(IClassName className,
			IMethodName methodName) {
		// Always returns status 105 without consulting the delegate or checking initialization.
		return new DynamicInstrumentationResult(105);
	}
	
	public DynamicInstrumentationResult isActive() {
		if (checkInitialized()) {
			return fServiceDelegate.isActive();
		} else {
			return getNotAvailableDynamicInstrumentationResult();
		}
	}

	public MethodCallsResult getMethodCalls(IClassName className,
			IMethodName methodName) {
		if (checkInitialized()) {
			return fServiceDelegate.getMethodCalls(className, methodName);
		} else {
			return getNotAvailableMethodCallsResult();
		}
	}

	public InstrumentationInfoResult addInstrumentation(IClassName className,
			IMethodName methodName, String resourceName,
			String tracerType, String groupName, int status, int type,
			IClassName callingClassName, IMethodName callingMethodName) {
		
		// Temporary instrumentation goes through the labelled overload using the shared temporary
		// label returned by getTemporaryLabel.
		return addInstrumentation(className, methodName, getTemporaryLabel(), 
				resourceName, tracerType, groupName, status, type, callingClassName, 
				callingMethodName);
	}
	
	private String getTemporaryLabel() {
		//a single label shared by all temporary instrumentation
		return "@Temporary Label Prefix@";
	}

	/**
	 * The delegate records the directive first, and only a non-error record leads to class
	 * redefinition. For types 4 and 5, the calling class is redefined first to add a conditional
	 * anchor. The target is then redefined, as a whole tree for types 3 and 5. The status is reset
	 * in every initialized case, including errors.
	 */
	public InstrumentationInfoResult addInstrumentation(
			final IClassName className, final IMethodName methodName,
			final String labelName, final String resourceName, final String tracerType,
			final String groupName, final int status, final int type,
			final IClassName callingClassName, final IMethodName callingMethodName) {
		if (checkInitialized()) {
			final InstrumentationInfoResult result = fServiceDelegate
				.addInstrumentation(className, methodName, labelName, resourceName, tracerType,
						groupName, status, type, callingClassName, callingMethodName);
			fLog.debug(kModule,
					"Adding dynamic instrumentation " + resourceName + 
					" in class " +	className + " and method " + methodName);
			if (!result.isError()) {
				// Example: type 5 sets both redefineTree and the calling-class step, type 4 only
				// the calling-class step, and type 3 only the tree.
				boolean redefineTree = type == 3 ||
					type == 5;
				if (type == 5 ||
						type == 4) {
					IClassRedefinitionCallback callbackOnCallingClassRedefinition =
						new IClassRedefinitionCallback() {
						public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream) {
							fServiceDelegate.executeOnRedefinition(redefinedClass, stream);
							fLog.debug(kModule,
									"Added conditional anchor in class " + callingClassName +
									" and method " + callingMethodName);
						}

						public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream) {
							fLog.debug(kModule,
									"Unable to added conditional anchor in class " + callingClassName +
									" and method " + callingMethodName);
							// Writes into the shared result. If this runs before redefine returns,
							// the isError check below skips redefining the target class.
							result.setStatus(117);
							result.setException(exception);
						}
					};
					redefine(callingClassName, callingMethodName, result, 
							callbackOnCallingClassRedefinition, false);
				}
				// Re-checked because the calling-class redefinition may have marked the result
				// with status 117 or 104.
				if (!result.isError()) {
					IClassRedefinitionCallback callback = new IClassRedefinitionCallback() {
						public void executeOnRedefinition(Class redefinedClass,
								ByteArrayInputStream stream) {
							fServiceDelegate.executeOnRedefinition(
									redefinedClass, stream);
							// A tree redefinition can report classes other than the requested one.
							// Each such class gets its own delegate record with type 2, copying
							// the original label, resource, tracer, group, status and calling
							// site.
							if (!redefinedClass.getName()
									.equals(
											className
													.getReflectionFriendlyQualifiedNameString())) {
								try {
									IClassName redefinedClassName = ClassName
											.getClassName(redefinedClass
													.getName());
									fServiceDelegate.addInstrumentation(
											redefinedClassName, methodName,
											labelName, resourceName,
											tracerType, groupName, status,
											2,
											callingClassName, callingMethodName);
									fLog
											.debug(
													kModule,
													"Added implicit dynamic instrumentation " + resourceName + 
													" in class " +	className + " and method " + methodName);
								} catch (InvalidClassNameException e) {
								}
							}
						}

						public void executeOnUnsupportedOperation(
								UnsupportedDIOperationException exception,
								Class candidate, ByteArrayInputStream stream) {
							result.setStatus(117);
							result.setException(exception);
						}
					};
					redefine(className, methodName, result, callback, 
							redefineTree);
				}
			}
			// Recomputed after any change, so a cached status the delegate reported earlier is
			// replaced by -2 or -1.
			resetStatus();
			return result;
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}

	private InstrumentationInfoResult getNotAvailableInstrumentationInfoResult() {
		InstrumentationInfoResult result = new InstrumentationInfoResult(
				106);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}

	/**
	 * Recomputes without asking the delegate: -2 when running, initialized and enabled, otherwise
	 * -1. The busy bit is not applied here.
	 */
	private void resetStatus() {
		//default to unavailable unless running, initialized and enabled
		if (fCanRun && isInitialized && isEnabled()) {
			fLog.trace(kModule, "resetting status to -2");
			fDIStatus = -2;
		} else {
			fLog.trace(kModule, "resetting status to -1");
			fDIStatus = -1;
		}
	}

	/**
	 * The delegate removes its records first, and the classes are then redefined without the
	 * directive. Both callback paths run the same cleanup, so the delegate's records are updated
	 * even when the redefinition is unsupported.
	 */
	public InstrumentationInfoResult removeInstrumentation(
			final IClassName className, final IMethodName methodName,
			final String resourceName, final String tracerType, final String groupName,
			final boolean redefineTree) {
		if (checkInitialized()) {
			final InstrumentationInfoResult result = fServiceDelegate
				.removeInstrumentation(className, methodName, resourceName,tracerType, 
						groupName, redefineTree);
			fLog.debug(kModule,
					"Removed dynamic instrumentation " + resourceName + 
					" in class " +	className + " and method " + methodName);
			IClassRedefinitionCallback callback = new IClassRedefinitionCallback() {
				public void executeOnRedefinition(Class redefinedClass,
						ByteArrayInputStream stream) {
					redefineAndCleanup(className, methodName, resourceName,
							tracerType, groupName, redefineTree, result, redefinedClass,
							stream);
				}

				public void executeOnUnsupportedOperation(
						UnsupportedDIOperationException exception,
						Class candidate, ByteArrayInputStream stream) {
					redefineAndCleanup(className, methodName, resourceName,
							tracerType, groupName, redefineTree, result, candidate,
							stream);
				}

				private void redefineAndCleanup(final IClassName className,
						final IMethodName methodName, final String resourceName,
						final String tracerType, final String groupName,
						final boolean redefineTree,
						final InstrumentationInfoResult result,
						Class redefinedClass, ByteArrayInputStream stream) {
					// The delegate receives the class bytes on both paths. In the unsupported case
					// these are the candidate class's bytes.
					fServiceDelegate.executeOnRedefinition(redefinedClass,
							stream);
					try {
						IClassName redefinedClassName = ClassName
								.getClassName(redefinedClass.getName());
						// Classes reached through the tree other than the requested one have their
						// own records removed, which mirrors the implicit additions made in
						// addInstrumentation.
						if (!redefinedClass.getName()
								.equals(className.getReflectionFriendlyQualifiedNameString())) {
							fServiceDelegate.removeInstrumentation(
									redefinedClassName, methodName,
									resourceName, tracerType, groupName, redefineTree);
							fLog.debug(kModule,
									"Removed dynamic instrumentation " + resourceName + 
									" in class " +	className + " and method " + methodName);
						}
						// Within the removal result, entries of the removed group are marked not
						// permanent. A match needs the class in container/package/name form, the
						// method in name-and-signature form, and the resource and tracer type.
						Map instrumentationInfos = result.getIntrumentationInfo();
						List infosForGroup = (List)instrumentationInfos.get(groupName);
						if (infosForGroup != null) {
							Iterator i = infosForGroup.iterator();
							while (i.hasNext()) {
								InstrumentationInfo info = (InstrumentationInfo) i.next();
								if (info.getClassName().equals(
										redefinedClassName.getContainerAndPackageAndNameString()) &&
										info.getMethodName().equals(
										methodName.getNameAndSignatureString()) &&
										info.getResourceName().equals(resourceName) &&
										info.getTracerType().equals(tracerType) && 
										info.isPermanent()) {
									fLog.debug("Marking instrumentation for class " + info.getClassName() +
											" and method " + info.getMethodName() + " and resource " +
											info.getResourceName() + " not permanent");
									info.setPermanent(false);
								}
							}
						}
					} catch (InvalidClassNameException e) {
					}
				}
			};
			redefine(className, methodName, result, callback, redefineTree);
		// The status is reset even when the redefinition above failed and marked the result.
		resetStatus();
		return result;			
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}

	/**
	 * Takes the first instrumentation info of the result, if any. An empty list or any lookup
	 * exception leaves it null, so a failed redefinition then deactivates no directive.
	 */
	private void redefine(IClassName className, IMethodName methodName, InstrumentationInfoResult result, 
			IClassRedefinitionCallback callback, boolean redefineTree) {
		InstrumentationInfo info = null;
		try {
			info = (InstrumentationInfo)result.getInstrumentationInfos().get(0);
		} catch (Exception e1) {
		}
		redefine(className, methodName, result, info, callback, redefineTree);
	}
	
	/**
	 * Does nothing once the result is an error. Otherwise transient data for the method is cleaned
	 * first. If cleanup fails, its messages are imported into the result and no redefinition runs.
	 * If the redefinition reports false, the status becomes 104, unless a callback already set
	 * 117, and the directive at the info's line number is set inactive.
	 */
	private void redefine(IClassName className, IMethodName methodName, InstrumentationInfoResult result, 
			InstrumentationInfo info, IClassRedefinitionCallback callback, boolean redefineTree) {
		DynamicInstrumentationResult resultOfCleanup = null;
		if (!result.isError()) {
			resultOfCleanup = fServiceDelegate.cleanTransientData(className, methodName);
			if (!resultOfCleanup.isError()) {
				if (!redefineClass(className, callback, redefineTree)) {
					int status = result.getStatus();
					// Keeps the more specific 117 from an unsupported-operation callback. Example:
					// a callback sets 117 and redefineClass returns false, so the status stays 117
					// rather than becoming 104.
					if (status != 117) {
						result.setStatus(104);
					}
					if (info != null) {
						try {
							int lineNumber = info.getLineNumber();
							fServiceDelegate.setDynamicDirectiveInactive(lineNumber);
						} catch(Exception e) {							
						}
					}
				}
			} else {
				result.importAll(resultOfCleanup);
			}
		}
	}

	/**
	 * Only setNotInitialized assigns this. Once false, checkInitialized returns false on every
	 * call.
	 */
	private boolean fCanRun = true;

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#setNotInitialized()
	 */
	public void setNotInitialized() {
		if (fServiceDelegate != null) {
			fServiceDelegate.setNotInitialized();
		}
		fCanRun  = false;
		fDIStatus = 0;
		forceBroadcast();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getDynamicInstrumentationStatusCode(boolean)
	 */
	public int getDynamicInstrumentationStatusCode(boolean refresh) {
		if (refresh == false) {
			return fDIStatus;
		} else {
			if (fCanRun && isInitialized && isEnabled()) {
				fDIStatus = fServiceDelegate.getDynamicInstrumentationStatusCode(refresh);
			} else if (fCanRun && isEnabled()) {
				fDIStatus = -1;
			} else {
				fDIStatus = 0;
			}
			// The false argument only reads the flag and leaves the busy state and the broadcast
			// flag unchanged.
			if(checkBusy(false)){
				fDIStatus |= 0x100;
			}
			return fDIStatus;
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#setRepositoryName(java.lang.String)
	 */
	public void setRepositoryName(String name) {
		// The name is stored raw; sanitizing happens on read.
		fDatabaseName = name;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getRepositoryName()
	 */
	public String getRepositoryName() {
		// Replaces every non-word character with an underscore, so "my-db.1" is returned as
		// "my_db_1". setRepositoryName must have stored a non-null name first, because the
		// replacement runs on the stored field.
		return safeName(fDatabaseName);
	}

	/**
	 * The answer comes through the listener in both cases. When the service is not initialized,
	 * the fallback is delivered synchronously.
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly) {
		if (checkInitialized()) {
			fTransformer.getDynamicInstrumentationPBD(listener, label, permanentOnly);
		} else {
			listener.deliverResult(getNotAvailableDynamicDirectivesResult());
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#makePermanent(java.lang.String)
	 */
	public InstrumentationInfoResult makePermanent(String labelName) {
		// Each returned info is resolved back to class and method names, then redefined with the
		// delegate as the callback, covering the tree when the info affects it. An unresolvable
		// name sets status 108, with the class name as the cause. The loop stops at the first
		// error, so later infos are left untouched.
		if (checkInitialized()) {
			InstrumentationInfoResult makePermResult = fServiceDelegate.makePermanent(labelName);
			Iterator i = makePermResult.getInstrumentationInfos().iterator();
			while (i.hasNext()) {
				InstrumentationInfo info = (InstrumentationInfo)i.next();
				IClassName classToRedefine = fServiceDelegate.getClassName(
						info.getClassName());
				IMethodName methodToRedefine = fServiceDelegate.getMethodName(
						info.getMethodName());
				if (classToRedefine != null && methodToRedefine != null) {
					redefine(classToRedefine, methodToRedefine, 
							makePermResult, fServiceDelegate, info.isAffectingClassTree());
				} else {
					makePermResult.setStatus(108);
					makePermResult.setVerboseCause(info.getClassName());
				}
				if (makePermResult.isError()) {
					break;
				}
			}
			return makePermResult;
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}
	
	/**
	 * Works like makePermanent, but only active infos trigger a redefinition, and the method
	 * returns as soon as the result becomes an error.
	 */
	public InstrumentationInfoResult assignLabel(IClassName className,
			IMethodName methodName, String labelName, String resourceName,
			String tracerType, String groupName) {
		if (checkInitialized()) {
			InstrumentationInfoResult assignLabelResult =
				fServiceDelegate.assignLabel(className, methodName, labelName,
					resourceName, tracerType, groupName);
			if (!assignLabelResult.isError()) {
				Iterator i = assignLabelResult.getInstrumentationInfos().iterator();
				while (i.hasNext()) {
					InstrumentationInfo info = (InstrumentationInfo)i.next();
					if (info.isActive()) {
						IClassName classToRedefine = fServiceDelegate.getClassName(
								info.getClassName());
						IMethodName methodToRedefine = fServiceDelegate.getMethodName(
								info.getMethodName());
						if (classToRedefine != null && methodToRedefine != null) {
							redefine(classToRedefine, methodToRedefine, assignLabelResult,
									fServiceDelegate, info.isAffectingClassTree());
						} else {
							assignLabelResult.setStatus(108);
							assignLabelResult.setVerboseCause(info.getClassName());
						}
						if (assignLabelResult.isError()) {
							return assignLabelResult;
						}
					}
				}
				return assignLabelResult;
			} else {
				return assignLabelResult;
			}
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}
	
	/**
	 * Checks only that a delegate exists, not initialization, so this works before initialization
	 * and after setNotInitialized. No class is redefined.
	 */
	public DynamicInstrumentationResult createPermanentDirective(
			IClassName className, IMethodName methodName, String labelName,
			String resourceName, String tracerType, String groupName, IClassName callingClassName,
			IMethodName callingMethodName) {
		if (fServiceDelegate != null) {
			return fServiceDelegate.createPermanentDirective(
				className, methodName, labelName, resourceName, tracerType, 
				groupName, callingClassName, callingMethodName);
		} else {
			return getNotAvailableDynamicInstrumentationResult();
		}
	}
	

	/**
	 * Also bypasses initialization and the fCanRun check. On success the whole class tree is
	 * always redefined, and the status is recomputed.
	 */
	public InstrumentationInfoResult removeTemporaryInstrumentation(
			int lineNumber, IClassName className, IMethodName methodName) {
		if (fServiceDelegate != null) {
			InstrumentationInfoResult result = fServiceDelegate.
				removeTemporaryInstrumentation(lineNumber, className, methodName);
			if (!result.isError()) {
				redefine(className, methodName, result, fServiceDelegate, true);
				resetStatus();
			}
			return result;
		} else {
			return getNotAvailableInstrumentationInfoResult();
		}
	}

	public boolean isEnabled() {
		// Read from agent properties on every call, with a default of false, so changing the
		// property takes effect on the next status computation.
		boolean isEnabled = fAgent.IAgent_getIndexedProperties()
			.safeGetBooleanProperty(kRemoteAgentDynamicInstrumentationEnabledKey,
			false,
			fAgent.IAgent_getModuleFeedback(),
			fAgent.IAgent_getStringLocalizer());
		return isEnabled;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#getGroupsDirectives()
	 */
	public GroupInstrumentationInfoResult getGroupsDirectives() {
		if (checkInitialized()) {
			return fServiceDelegate.getGroupsDirectives();
		} else {
			return getNotAvailableGroupInstrumentationInfoResult();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#makePermanentGroupDirectives()
	 */
	public GroupInstrumentationInfoResult makePermanentGroupDirectives() {
		if (checkInitialized()) {
			return fServiceDelegate.makePermanentGroupDirectives();
		} else {
			return getNotAvailableGroupInstrumentationInfoResult();
		}
	}

	public GroupInstrumentationInfoResult createPermanentGroupDirective(
		String groupName, boolean isActive) {
		if (fServiceDelegate != null) {
			// Creating a permanent group directive is a delegate setGroupDirective call with
			// status 0. It needs no initialization, sets no busy flag and redefines nothing.
			return fServiceDelegate.setGroupDirective(groupName, isActive, 0);
		} else {
			return getNotAvailableGroupInstrumentationInfoResult();
		}
	}
	
	private GroupInstrumentationInfoResult getNotAvailableGroupInstrumentationInfoResult() {
		GroupInstrumentationInfoResult result =
			new GroupInstrumentationInfoResult();
		result.setStatus(106);
		result.setVerboseCause(
			"Dynamic instrumentation extension is not loaded in agent");
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#setGroupDirective(java.lang.String, boolean, int)
	 */
	public GroupInstrumentationInfoResult setGroupDirective(String groupName,
		boolean turnOn, int status) {
		// checkBusy(true) marks the service busy and returns the earlier state. If a group
		// operation is already running, the call is refused with status 115 and the busy flag
		// stays set.
		if(checkBusy(true)){
			GroupInstrumentationInfoResult busyResult = new GroupInstrumentationInfoResult();
			busyResult.setStatus(115);
			return busyResult;
		}
		GroupInstrumentationInfoResult result = executeSetGroupDirective(groupName,
				turnOn, status);
		// On an error, including the 106 fallback, no completion callback will clear the busy
		// flag, so it is cleared here. On success it stays set until redefineGroup's callback
		// runs.
		if(result.isError()){
			unBusy();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService#setGroupDirectiveWithoutBusy(java.lang.String, boolean, int)
	 */
	public GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName,
			boolean turnOn, int status){
		//similar in functionality to setGroupDirective but assumes that another call has taken care
		//of setting the busy flag
		return executeSetGroupDirective(groupName, turnOn, status);
	}

	/**
	 * A successful delegate update leads to redefinition of the group. If the transformer does not
	 * accept the request, the status becomes 104 and an exception is attached.
	 */
	private GroupInstrumentationInfoResult executeSetGroupDirective(String groupName, boolean turnOn,
			int status){
		GroupInstrumentationInfoResult result = null;
		if (checkInitialized()) {
			result = fServiceDelegate.setGroupDirective(
					groupName, turnOn, status);
			if (!result.isError()) {
				if(!redefineGroup(groupName)){
					result.setException(new Exception("Could not reinstrument group"));
					result.setStatus(104);
				}
			}
		} else {
			result = getNotAvailableGroupInstrumentationInfoResult();
		}
		
		return result;
	}

	/**
	 * Read-and-clear under the object lock, so only the first caller after the flag is set sees
	 * true.
	 */
	public synchronized boolean isForcedBroadcast() {
		fLog.trace(kModule, "Reading forceBroadcast");
		if (fForceBroadcast) {
			fForceBroadcast = false;
			fLog.trace(kModule, "Reading forceBroadcast: true; setting forceBroadcast to false");
			return true;
		}
		fLog.trace(kModule, "Reading forceBroadcast: false");
		return false;
	}

	public void forceBroadcast() {
		fLog.trace(kModule, "setting forceBroadcast to true");
		// Arms the flag that isForcedBroadcast consumes.
		fForceBroadcast = true;
	}

	private String safeName(String databaseName) {
		String result  = fDatabaseName;
		result = result.replaceAll("\\W", "_").replaceAll(" ", "_");
		return result;
	}

	public IOldDeepInheritanceHelper getDeepInheritanceHelper() {
		// Holds whatever helper setDeepInheritanceHelper stored, and is null until then.
		return fDeepInheritanceHelper;
	}

	public void setDeepInheritanceHelper(IOldDeepInheritanceHelper helper) {
		fDeepInheritanceHelper = helper;
	}
}
