package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.event.IEventNoticer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * ALeakHunterEventNoticer is the abstract base class for all leak hunter event noticers. It handles the
 * most basic of shared functionality between all leak hunter event noticers.
 */
public abstract class ALeakHunterEventNoticer implements IEventNoticer, ITrackedLeakReferenceCreator
{
	/** LeakHunter's manager of all resources and various global state. */
	private final LeakHunterController				 					fController;

	private BadCollectionFilter 												fFilter; 
	
	private IAgent																			fAgent;
	
	/** Current ignore list, compared against on configuration changes. */
	private String[]																	 fIgnoreCollectionArray = new String[0]; 
	private volatile boolean										 fEventNoticerInitialized = false;
	private IConfigurationListener							 fListener;
	/**
	 * Default (required) constructor for all LeakHunter Event Noticers.
	 * Will associate itself with the agent's controller to retrieve if
	 * it should start tracking new references (after a reference was
	 * found OR when a reference is created).
	 * 
	 * @param agent A non-null agent.
	 */
	public ALeakHunterEventNoticer(IAgent agent) {
		fAgent = agent;
		fController = LeakHunterController.getController(agent);
		fFilter = fController.getLeakHunterSettings().getBadCollectionFilter();

		fIgnoreCollectionArray = agent.IAgent_getIndexedProperties().getAndCondenseAllTrimmedIndexedProperties("introscope.agent.leakhunter.ignore");
		// Each noticer registers its own listener, so a change of the ignore list reaches the filter
		// of every noticer.
		synchronized (this.getClass()) {
			if (!fEventNoticerInitialized) {
				initializeListener();
				fEventNoticerInitialized = true;
			}
		}
	}
	/**
	 * Set up a configuration listener to update BadCollectionFilter if 
	 * ignore options change 
	 */
	public void initializeListener() {
		
		// The listener is an inner class of this instance, so a configuration change updates the
		// filter and ignore list of the noticer that registered it.
		fListener = new IConfigurationListener() {

		 public void onChange(IndexedProperties props) {
			 String[] newPropArray =  props.getAndCondenseAllTrimmedIndexedProperties("introscope.agent.leakhunter.ignore");
			 // A missing ignore list is treated as empty, so Arrays.equals compares two arrays and
			 // a rebuilt filter never receives null.
			 if (newPropArray == null) {
				 newPropArray = new String[0];
			 }
			 String[] oldPropArray = fIgnoreCollectionArray;

			 // The filter is rebuilt only when the list really changed. A new filter starts with
			 // an empty class-name cache, so earlier verdicts are dropped.
			 boolean areEqual = Arrays.equals(newPropArray, oldPropArray);
			 if (!areEqual)
			 {
				 fFilter = new BadCollectionFilter(newPropArray);
				 fAgent.IAgent_getModuleFeedback().info("Leakhunter ignore collection list has been updated");
				 // The new list is stored last, so the next change is compared against the list
				 // the current filter was built from.
				 fIgnoreCollectionArray = newPropArray;
			 }		
		 }
		};
			fAgent.addConfigurationListener(fListener);
	}
	/**
	 * Whether or not the object calling this should start a leak tracking process.
	 */
	protected boolean shouldTrackNewReferences()
	{
		return fController.shouldTrackNewReferences();
	}
	
	/**
	 * Find the tracked leak reference with the given object reference.
	 * Will return null if the tracked reference was not found. Will never
	 * create a tracked reference.
	 * 
	 * @param objectReference Any valid Object (non-null).
	 * @return A valid ITrackedLeakReference if the object reference was
	 *         found as the tracked object, or null otherwise.
	 */
	protected ITrackedLeakReference findExistingLeakReference(Object objectReference)
	{
		// When LeakHunter is disabled, this returns null without touching the tracker.
		if (fController.isEnabled()) {
			PotentialLeakTracker tracker = fController.getPotentialLeakTracker();
			return tracker.findLeakReference(objectReference);
		}
		return null;
	}
	
	/**
	 * Find the tracked leak reference with the given object reference.
	 * Will create a tracked reference through this noticer if none is
	 * found. Returns null if LeakHunter is disabled.
	 * 
	 * @param objectReference Any valid Object (non-null).
	 * @return A valid ITrackedLeakReference if the object reference was
	 *         found or created as the tracked object, or null otherwise.
	 */
	protected ITrackedLeakReference findLeakReference(Object objectReference)
	{
		if (fController.isEnabled()) {
			PotentialLeakTracker tracker = fController.getPotentialLeakTracker();
			return tracker.createIfNecessary(objectReference, this);
		}
		return null;
	}
	
	/**
	 * ITrackedLeakReferenceCreator.createReference()
	 * May return null if the tracked instance object does not
	 * allow for tracking (it is filtered out, or it is neither a
	 * Collection nor a non-weak Map).
	 */
	public final ITrackedLeakReference createReference(final Object trackedObject)
	{
		// The name filter is checked first, so an ignored Collection or Map is never tracked. Any
		// other type also yields null.
		if (!fFilter.isOK(trackedObject.getClass().getName())) {
			return null;
		} 
		else if(trackedObject instanceof Collection)
			return new TrackedCollectionReference();
		// WeakHashMaps are ignored explicitly
		else if(trackedObject instanceof Map && !(trackedObject instanceof WeakHashMap))
			return new TrackedMapReference();
		else
			return null;
	}
}
