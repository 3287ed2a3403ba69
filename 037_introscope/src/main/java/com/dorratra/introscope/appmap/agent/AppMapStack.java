/*
 * Keeps the stack as a list of frames whose last element is the top. Adding a component pushes a
 * frame after asking the oracle for its vertex; removing one pops back to its topmost occurrence.
 * The caller of a new frame is the frame below it, or, on an empty stack, the calling agent's
 * component taken from the cross-process data. An edge is claimed as unique with the oracle before
 * it is queued, and the claim is given back when queueing or sending fails. The blame stack
 * methods do nothing beyond clearing or checking the frames.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.trace.AUniqueCandidate;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.ICallBackOnSent;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app map stack of one thread, for one stack type (an owner type at a hierarchy level): the map
 * components the app map tracers add while a transaction runs. Each component becomes a vertex
 * owned by the thread's current owner; a component added above another gives an edge from the
 * lower (calling) vertex to it, and the first component of a transaction that came from another
 * agent gives an edge from the calling agent's component. Each edge new to the oracle is sent to
 * the server. The stack keeps no blame metrics.
 */
public class AppMapStack implements IBlameStack, IAppMapStack {

	/**
	 * One pushed component: its name, the vertex the oracle returned (null when there was no
	 * oracle or no component), and the owner and application current at push time. These become
	 * the caller side of an edge to the next component pushed above it.
	 */
	private static final class Frame {
		final String fComponent;
		final IAppMapStackCollectDataStructure fVertex;
		final IAppMapOwner fOwner;
		/** the application the component runs in (the edges' head and tail owners) */
		final IAppMapOwner fApplication;

		Frame(String component, IAppMapStackCollectDataStructure vertex, IAppMapOwner owner, IAppMapOwner application) {
			fComponent = component;
			fVertex = vertex;
			fOwner = owner;
			fApplication = application;
		}
	}

	/**
	 * Used to find the application name helper and owner repository, whatever this stack's own
	 * owner type is.
	 */
	private static final String kOwnerTypeApplication = "Application";

	private final IAgent fAgent;
	private final IStackType fStackType;
	/**
	 * Passed to every getNode call, for a pushed component and for a remote caller alike.
	 */
	private final String fHierarchyLevel;
	/**
	 * Selects the name helper and owner repository for the current owner, and is part of every
	 * edge's uniqueness key.
	 */
	private final String fOwnerType;
	private final IAppMapDecisionSupportBean fOracle;
	private final List<Frame> fFrames = new ArrayList<Frame>();

	public AppMapStack(IAgent agent, IStackType stackType, String hierarchyLevel, String ownerType,
			IAppMapDecisionSupportBean oracle) {
		fAgent = agent;
		fStackType = stackType;
		fHierarchyLevel = hierarchyLevel;
		fOwnerType = ownerType;
		fOracle = oracle;
	}

	public IStackType getStackType() {
		return fStackType;
	}

	private IAppMapNameHelper nameHelper() {
		return AppMapNameHelperFactory.getNameHelper(fAgent, fOwnerType);
	}

	/**
	 * Falls back to the helper's null owner when no owner is current, so the later getName and
	 * isNullInstance calls have an object to work on.
	 */
	private IAppMapOwner currentOwner() {
		IAppMapOwner owner = nameHelper().peekCurrentOwnerName();
		return owner != null ? owner : nameHelper().getNullOwner();
	}

	/** The thread's current application (the application name tracers act on every stack). */
	private IAppMapOwner currentApplication() {
		IAppMapNameHelper applications = AppMapNameHelperFactory.getNameHelper(fAgent, kOwnerTypeApplication);
		IAppMapOwner application = applications.peekCurrentOwnerName();
		return application != null ? application : applications.getNullOwner();
	}

	public void directAddMapComponent(String component, HashMap parameters) {
		directAddMapComponent(component, parameters, null);
	}

	public void directAddMapComponent(String component, HashMap parameters, ICallBackOnSent callbackOnError) {
		// Read first so that even a frame with no vertex records the owner and application.
		IAppMapOwner owner = currentOwner();
		IAppMapOwner application = currentApplication();
		// A frame is still pushed so that a later remove of this component finds it. Because its
		// vertex is null, a component pushed right above it gets no edge.
		if (fOracle == null || component == null) {
			fFrames.add(new Frame(component, null, owner, application));
			return;
		}
		// No agent triplet is given here, unlike the remote caller lookup below, which passes the
		// calling agent's triplet.
		IAppMapStackCollectDataStructure vertex = fOracle.getNode(null, null, null, component, owner.getName(),
			fHierarchyLevel, false, parameters, owner);
		IAppMapStackCollectDataStructure caller = null;
		IAppMapOwner callerOwner = null;
		IAppMapOwner callerApplication = null;
		// A component pushed above another is called by it, so the top frame supplies the caller's
		// vertex, owner and application.
		if (!fFrames.isEmpty()) {
			Frame top = fFrames.get(fFrames.size() - 1);
			caller = top.fVertex;
			callerOwner = top.fOwner;
			callerApplication = top.fApplication;
		} else {
			// On an empty stack the only possible caller is a component in another agent, known
			// from the incoming transaction's cross-process data.
			SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
			String[] triplet = AppMapCrossProcessHelper.getCallingAgentTriplet(cache);
			// The flag passed to getCallingComponentName is true only for the two class-level
			// stack types.
			boolean classLevel = fStackType == AppMapService.kStackTypeClassApp || fStackType == AppMapService.kStackTypeClassBT;
			String callerComponent = AppMapCrossProcessHelper.getCallingComponentName(cache, classLevel);
			// Without both the calling agent's triplet and its component there is no caller, so
			// the first component gets no edge.
			if (triplet != null && callerComponent != null) {
				IOwnerRepository owners = fOracle.getCurrentOwnerList(fOwnerType);
				// Uses the last owner received from the remote side when the repository has one,
				// and the null owner otherwise.
				callerOwner = owners != null && owners.hasLastRemoteOwner() ? owners.getLastRemoteOwner() : nameHelper().getNullOwner();
				IOwnerRepository applications = fOracle.getCurrentOwnerList(kOwnerTypeApplication);
				callerApplication = applications != null && applications.hasLastRemoteOwner() ? applications.getLastRemoteOwner()
					: AppMapNameHelperFactory.getNameHelper(fAgent, kOwnerTypeApplication).getNullOwner();
				Map<String, String> callerParameters = new HashMap<String, String>();
				String callerType = AppMapCrossProcessHelper.getCallingComponentType(cache);
				if (callerType != null) {
					// Added only when the caller's type is known; otherwise the caller node gets
					// empty parameters.
					callerParameters.put("nodeType", callerType);
				}
				caller = fOracle.getNode(triplet[0], triplet[1], triplet[2], callerComponent, callerOwner.getName(),
					fHierarchyLevel, false, callerParameters, callerOwner);
			}
		}
		// Pushed before the edge is reported, so the frame stays on the stack whatever happens to
		// the edge.
		fFrames.add(new Frame(component, vertex, owner, application));
		// Both ends need a vertex; e.g. push A, then B, and the edge goes from A's vertex to B's.
		if (caller != null && vertex != null) {
			reportEdge(caller, callerOwner, callerApplication, vertex, owner, application, callbackOnError);
		}
	}

	/**
	 * Sends the edge when the oracle has not seen it; a failed send lets it be sent again later. Its head and tail
	 * owners are the applications the called and calling components run in.
	 */
	private void reportEdge(IAppMapStackCollectDataStructure caller, IAppMapOwner callerOwner, IAppMapOwner callerApplication,
			IAppMapStackCollectDataStructure called, IAppMapOwner calledOwner, IAppMapOwner calledApplication,
			final ICallBackOnSent callbackOnError) {
		// The key holds the string forms of both vertices' unique keys, the called owner's name
		// and the owner type; String.valueOf turns a null into "null" instead of failing.
		final AUniqueCandidate candidate = AUniqueCandidate.getInstance(String.valueOf(caller.getUniqueKeyObject()),
			String.valueOf(called.getUniqueKeyObject()), String.valueOf(calledOwner.getName()), fOwnerType);
		// False means the oracle already holds this edge, so nothing is sent.
		if (!fOracle.evaluateDependencyUniqueness(candidate)) {
			return;
		}
		// When the called side has only the null owner, the edge takes the caller's owner if there
		// is one.
		IAppMapOwner owner = calledOwner.isNullInstance() && callerOwner != null ? callerOwner : calledOwner;
		List<IAppMapStackCollectDataStructure> edges = new ArrayList<IAppMapStackCollectDataStructure>();
		edges.add(fOracle.getEdge(owner, caller, called, calledApplication, callerApplication));
		// On a failed send, the callback gives the uniqueness claim back and passes the failure on
		// to the error callback, if any; a successful send reaches neither.
		boolean queued = fOracle.reportEdge(new ICallBackOnSent() {
			public void onSent(boolean sent) {
				if (!sent) {
					fOracle.revertDependencyUniqueness(candidate);
				}
				if (callbackOnError != null && !sent) {
					callbackOnError.onSent(sent);
				}
			}
		}, edges);
		// A report that was not queued will not be sent, so the claim is given back at once.
		if (!queued) {
			fOracle.revertDependencyUniqueness(candidate);
		}
	}

	public void directRemoveMapComponent(String component, IComponentParameterCallback callback) {
		directRemoveMapComponent(component, callback, null);
	}

	/** Takes the topmost frame of the component (and those above it) off the stack. */
	public void directRemoveMapComponent(String component, IComponentParameterCallback callback,
			ICallBackOnSent callbackOnError) {
		// Scans from the top, so a component on the stack twice loses only its upper frame: with
		// A, B, A, C, removing A leaves A, B. A null component matches only a null frame, and when
		// nothing matches the stack is unchanged.
		for (int i = fFrames.size() - 1; i >= 0; i--) {
			String c = fFrames.get(i).fComponent;
			if (c == null ? component == null : c.equals(component)) {
				while (fFrames.size() > i) {
					fFrames.remove(fFrames.size() - 1);
				}
				return;
			}
		}
	}

	public void removeMapComponent(IStackType type, String component, IComponentParameterCallback callback) {
		// Stack types are compared by reference; a call for another stack type does nothing.
		if (type == fStackType) {
			directRemoveMapComponent(component, callback);
		}
	}

	public boolean peekLastMapComponentWasMe(IStackType type, String component) {
		if (type != fStackType || fFrames.isEmpty()) {
			return false;
		}
		String top = fFrames.get(fFrames.size() - 1).fComponent;
		// False when the top component is null, even if the component asked about is null too.
		return top != null && top.equals(component);
	}

	public void addMapComponent(IStackType type, String componentName) {
		if (type == fStackType) {
			directAddMapComponent(componentName, new HashMap());
		}
	}

	public void addMapComponent(IStackType type, String componentName, String key, String value) {
		if (type == fStackType) {
			HashMap parameters = new HashMap();
			// Wraps the one key and value in a new parameter map.
			parameters.put(key, value);
			directAddMapComponent(componentName, parameters);
		}
	}

	public void addMapComponent(IStackType type, String componentName, HashMap<String, String> parameters) {
		if (type == fStackType) {
			directAddMapComponent(componentName, parameters);
		}
	}

	public void removeMapComponent(IStackType type, String componentName) {
		removeMapComponent(type, componentName, null);
	}

	public void popMapComponent(IStackType stackType, String component) {
		removeMapComponent(stackType, component, null);
	}

	public boolean IBlameStack_isEmpty() {
		return fFrames.isEmpty();
	}

	public void IBlameStack_tearDown() {
		// Drops all frames at once and reports no edges.
		fFrames.clear();
	}

	public BlameStackSnapshot IBlameStack_getSnapshot(String exceptionType) {
		// Always the shared empty snapshot, since the stack keeps no blame data.
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	public BlameStackSnapshot getDefaultBackendSnapshot() {
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	/**
	 * Does nothing; components reach this stack only through addMapComponent or
	 * directAddMapComponent.
	 */
	public void IBlameStack_addComponent(String componentName) {
	}

	public void IBlameStack_addComponent(String componentName, String paramName, String paramValue) {
	}

	public void IBlameStack_addComponent(String componentName, IComponentParameterCallback parameterCallback) {
	}

	public void IBlameStack_addExtraParameter(String name, String value) {
	}

	public void IBlameStack_removeComponent(String componentName) {
	}

	public void setEndBoundary(String endBoundary) {
	}

	public void setFrontBoundary(String frontBoundary) {
	}

	public boolean hasFrontBoundary() {
		return false;
	}

	public void endBoundaryPopped(String calledComponent) {
	}

	public void frontBoundaryPopped(String callerComponent) {
	}

	public boolean noteBoundaryError() {
		return false;
	}

	public String[] getDefaultBackendData() {
		return null;
	}

	public void setDefaultBackendComponent(String paramName, String paramValue) {
	}

	public void addRootParameter(String key, String value) {
	}

	public boolean getHeadFilteringStatus() {
		return false;
	}

	public boolean shouldCurrentTraceBePropagated() {
		return false;
	}
}
