package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;

/**
 * Base for one tracked collection or map. It records where the object was allocated and which
 * fields it was assigned to, and on each check asks its leak detector whether it is leaking.
 * Potential-leak state lives in an addendum that is created only once a leak is first seen.
 */
public abstract class ATrackedLeakReference implements ITrackedLeakReference
{
	private static final int											kInitialAssignedFieldAllocationSize = 3;
	private static final String								kPersistentIdentifierSeparator = "-";
	private static final String								kUnknownName="<unknown>";
	public static final String								kClassAndMethodSeparator=".";
	/**
	 * The controller shared by all tracked references.
	 */
	private static LeakHunterController sController;
	/**
	 * This must be called before any reference is constructed, because the constructor builds a
	 * leak detector from the controller's settings.
	 */
	public static void setController(LeakHunterController controller)
	{
		sController = controller;
	}
	private static LeakHunterController getController()
	{
		return sController;
	}
	
	/**
	 * Returns the module feedback channel (the one for LeakHunter).
	 *            
	 * @return a non-null, valid module feedback channel for LeakHunter.
	 */
	public final IModuleFeedbackChannel getModuleFeedback()
	{
		return getLeakHunterSettings().getModuleFeedback();
	}

	public final IStringLocalizer getStringLocalizer()
	{
		return getLeakHunterSettings().getStringLocalizer();
	}
	
	/**
	 * The weak reference to the object reference that this ATrackedLeakReference corresponds to.
	 */
	private WeakReference									 fTrackedObjectReference;
	private final IPotentialLeakDetector		fLeakDetector;
	private String[]												fAssignedFields;
	private String													fAllocationClassName;
	private String													fAllocationMethodName;
	private String													fAllocationMethodDescriptor;
	private long														fAllocationTimestamp;
	/**
	 * Only created when the settings ask for allocation stack traces.
	 */
	private AllocationStackTrace					fAllocationStackTrace;
	private PotentialLeakAddendum					fPotentialLeakAddendum;
	
	/**
	 * The Potential leak addendum BY DEFINITION has the potential leak ID OF the currently
	 * allocated reference, as well as all of the PotentialLeakMetrics WITHOUT needing to
	 * have space be utilized UNLESS there is a need.
	 */
	private final static class PotentialLeakAddendum
	{
		public String																fTrackedObjectClassName;
		public String																fPotentialLeakID;
		public PotentialLeakMetrics									fPotentialLeakMetrics;
		public boolean															fIsCurrentLeak;
	}

	/**
	 * Constructor for all ATrackedLeakReference instances. Requires the
	 * controller to have been set via setController(LeakHunterController).
	 */
	protected ATrackedLeakReference()
	{
		Assertion.wilyAssert(getController() != null);
		
		fTrackedObjectReference = null;
		// createLeakDetector is overridable and runs from this constructor, so an override runs
		// before the subclass's own fields are initialised.
		fLeakDetector = createLeakDetector();
		fAssignedFields = null;
		fAllocationClassName = null;
		fAllocationMethodName = null;
		fAllocationMethodDescriptor = null;
		// -1 means no allocation was noticed; getAllocationTimestamp reports a negative value in
		// that case.
		fAllocationTimestamp = -1;
		fAllocationStackTrace = null;
		fPotentialLeakAddendum = null;
	}

	/**
	 * ITrackedLeakReference_setReference()
	 */
	public final void ITrackedLeakReference_setReference(WeakReference reference)
	{
		fTrackedObjectReference = reference;
	}
	
	/**
	 * ITrackedLeakReference_getReference()
	 */
	public final WeakReference ITrackedLeakReference_getReference()
	{
		return fTrackedObjectReference;
	}
	
	/**
	 * ITrackedLeakReference_noticeObjectCreation()
	 */
		public final synchronized void ITrackedLeakReference_noticeObjectCreation(String allocationClass,
			String allocationMethod, String allocationDescriptor) {
		fAllocationClassName = allocationClass;
		fAllocationMethodName = allocationMethod;
		fAllocationMethodDescriptor = allocationDescriptor;
		fAllocationTimestamp = System.currentTimeMillis();
		// The Throwable is created inside this call, so its captured frames include the allocating
		// code.
		if(getLeakHunterSettings().collectAllocationStackTraces())
			fAllocationStackTrace = new AllocationStackTrace();
	}
	
	/**
	 * ITrackedLeakReference_noticeFieldAssignment()
	 */
	public final synchronized void ITrackedLeakReference_noticeFieldAssignment(String fieldClass, String fieldName)
	{
		addFieldAssignment(FieldRecord.create(fieldClass, fieldName));
	}
	
	/**
	 * ITrackedLeakReference_isValidReference()
	 */	
	public final boolean ITrackedLeakReference_isValidReference()
	{
		// Returns false once the tracked object has been collected, or once tearDown has cleared
		// the weak reference.
		if (fTrackedObjectReference.get() == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * ITrackedLeakReference_isPotentialLeak()
	 */
	public final boolean ITrackedLeakReference_isPotentialLeak()
	{
		return isPotentialLeak();
	}
	
	/**
	 * ITrackedLeakReference_checkForLeak()
	 */
	public final void ITrackedLeakReference_checkForLeak(long nowInMillis)
	{
		Object trackedObject;
		boolean hasLeak;
		int size;
		
		// Get the object within a synchronization on this reference - this ensures
		// that the object accessed acts as a barrier to the weak reference.
		synchronized (this)
		{
			trackedObject = fTrackedObjectReference.get();
		}
		
		// Make sure that the tracked object was OK.
		if (trackedObject == null)
		{
			return;
		}
		
		// Calculate the size of the tracked object.
		try
		{
			// size() calls into the tracked collection and may run while other threads modify it.
			// It is therefore called outside the lock on this reference.
			size = getTrackedObjectSize(trackedObject);
		}
		catch (ConcurrentModificationException cce)
		{
			// A failure inside size() skips only this pass. The leak state is left unchanged and
			// the next check tries again.
			getController().getAgent().IAgent_getModuleFeedback().debug("ConcurrentModificationException while calling size(), will skip current class on this pass", cce);
			return;
		}
		catch (NullPointerException npe)
		{
			getController().getAgent().IAgent_getModuleFeedback().debug("NullPointerException while calling size(), will skip current class on this pass", npe);
			return;
		}
		
		// Only one thread may enter synchronize on this tracked reference to determine if there is a leak.
		synchronized (this)
		{
			// Ask the leak detector whether the tracked object is leaking.
			hasLeak = fLeakDetector.IPotentialLeakDetector_hasLeak(nowInMillis, size, trackedObject);
			
			// If this is already identified as a potential leak...
			if (isPotentialLeak())
			{
				// Only transitions are logged, from leaking to not leaking and back. A steady
				// state just updates the metrics.
				if (fPotentialLeakAddendum.fIsCurrentLeak && !hasLeak)
				{
					getLeakHunterLogFile().logNoLongerLeaking(getPotentialLeakID(), getTrackedObjectClassName(), size);
				}
				else if (!fPotentialLeakAddendum.fIsCurrentLeak && hasLeak)
				{
					getLeakHunterLogFile().logLeakingAgain(getPotentialLeakID(), getTrackedObjectClassName(), size);
				}
				fPotentialLeakAddendum.fPotentialLeakMetrics.updateValues(size, hasLeak);
				fPotentialLeakAddendum.fIsCurrentLeak = hasLeak;
			}
            
			// Leak beginning has been detected, and no other thread is simultaneously modifying this
			// potential leak's state.
			else if (hasLeak)
			{
				// The addendum is created only on the first positive result, so a reference that
				// never leaks carries no ID, class name or metrics.
				setAsPotentialLeak(size, hasLeak, trackedObject);
			}
		}
	}
	
	
	public final void ITrackedLeakReference_tearDown()
	{
		// The weak reference is cleared first, so a concurrent or later check sees no object and
		// returns early.
		fTrackedObjectReference.clear();
		tearDown();
	}
	
	/**
	 * Creates the leak detector used to detect leaks in the object
	 * calling this. Will never be null.
	 * 
	 * @return A non-null leak detector.
	 */
	protected IPotentialLeakDetector createLeakDetector()
	{
		return new NNewHighsPotentialLeakDetector(getLeakHunterSettings());
	}

	/**
	 * Similar to close for a file.
	 */
	private void tearDown()
	{
		if (isPotentialLeak())
		{
			fPotentialLeakAddendum.fPotentialLeakMetrics.tearDown();
		}
	}
	
	private void setAsPotentialLeak(int size, boolean hasLeak, Object trackedObject)
	{
		if(fPotentialLeakAddendum == null)
			fPotentialLeakAddendum = new PotentialLeakAddendum();
		// The ID and class name must be stored before the metrics and the log entry are built,
		// because both read them back through getPotentialLeakID and getTrackedObjectClassName.
		fPotentialLeakAddendum.fPotentialLeakID = calculatePotentialLeakID();
		fPotentialLeakAddendum.fTrackedObjectClassName = calculateTrackedObjectClassName(trackedObject);
		fPotentialLeakAddendum.fIsCurrentLeak = hasLeak;
		fPotentialLeakAddendum.fPotentialLeakMetrics =
				new PotentialLeakMetrics(getController().getAgent(), getPotentialLeakID(), getTrackedObjectClassName(),
						getFullyQualifiedFormattedAllocationMethod(), getAllocationTimestamp(),
						getAllocationStackTraceAsString(), getAssignedFields(), size, hasLeak);
		getLeakHunterLogFile().logNewPotentialLeak(getPotentialLeakID(), getTrackedObjectClassName(),
				getFullyQualifiedFormattedAllocationMethod(), getAllocationTimestamp(),
				getAllocationStackTraceAsString(), getAssignedFields(), size);
	}
	
	/**
	 * @return True once this reference has been marked as a potential leak. False otherwise.
	 */
	private boolean isPotentialLeak()
	{
		if(fPotentialLeakAddendum != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Calculate the potential leak ID to use for the Collection that this ATrackedLeakReference
	 * represents. 
	 * 
	 * @return The potential leak ID to use for the currently tracked collection. 
	 */
	private String calculatePotentialLeakID()
	{
		// Fallback order is: the allocation method with its class hash, else the first assigned
		// field (the smallest, since the array is kept sorted), else "<unknown>" with hash 0.
		String						name = kUnknownName;
		int classNameHashCode = 0;

		if (hasAllocationData())
		{
			name = getAllocationMethodName();
			classNameHashCode = getAllocationClassName().hashCode();
		}
		else if (getAssignedFields().length > 0)
		{
			String field = getAssignedFields()[0];
			if (field != null)
			{
				name = FieldRecord.getFieldName(field);
				classNameHashCode = FieldRecord.getFieldClassName(field).hashCode();
			}
		}
	
		String persistentIdentifier = buildPersistentIdentifier(name, classNameHashCode);
		return getPotentialLeakIDFactory().generateUniqueID(persistentIdentifier);			
	}
	
	/**
	 * Build up a persistent identifier for use in calculatePotentialLeakID from a method
	 * name and a hash that disambiguates similarly named methods in different classes.
	 *
	 * Will never be null.
	 *
	 * @param method The method name to base the identifier on.
	 * @param hashCode A hash for the class that declares that method.
	 * @return A non-null persistent identifier for the tracked collection. 
	 */
	private String buildPersistentIdentifier(String method, int hashCode) {
	
		// Reduce the hash to a zero-padded four-digit string.
		String hashCodeString = String.valueOf(Math.abs(hashCode % 10000) + 10000).substring(1);
		// Example: method "init" with hash -123456 gives remainder -3456, then 3456, then "13456",
		// then "init-3456". A hash of 42 gives "init-0042". Math.abs cannot overflow here because
		// the remainder's magnitude is below 10000.
		return new StringBuilder(String.valueOf(method))
			.append(kPersistentIdentifierSeparator)
			.append(hashCodeString).toString();
	}
	
	/**
	 * Gets the potential leak ID calculated for the currently tracked object. Will
	 * only return a non-null value if the Tracked object represents a potential
	 * leak.
	 * 
	 * May be null.
	 * 
	 * @return An identifier for the potential leak if ITrackedLeakReference.
	 *         isPotentialLeak(), null otherwise.
	 */
	protected String getPotentialLeakID()
	{
		if(fPotentialLeakAddendum != null)
			return fPotentialLeakAddendum.fPotentialLeakID;
		else
			return null;
	}
	
	private String calculateTrackedObjectClassName(Object trackedObject) {
		return trackedObject.getClass().getName();
	}
	
	/**
	 * Gets the class name of the object that is being tracked for leaks. Only has
	 * a value once this reference has been marked as a potential leak.
	 * 
	 * May be null.
	 * 
	 * @return The class name of the tracked object if this is a potential leak,
	 *         or null otherwise.
	 */
	private String getTrackedObjectClassName()
	{
		if (fPotentialLeakAddendum != null)
		{
			return fPotentialLeakAddendum.fTrackedObjectClassName;
		}
		return null;
	}
	
	
	
	/**
	 * @return fully qualified name with signature of the method at which the tracked reference
	 *   object was allocated, or null if unknown or if the signature could not be parsed
	 */
	private String getFullyQualifiedFormattedAllocationMethod()
	{
		if (!hasAllocationData())
		{
			return null;
		}
		
		String returnString = null;
		try {
			IMethodSignature md = NativeClassSchemaPolicy.getNativeClassSchemaPolicy().getMethodSignature(getAllocationMethodDescriptor());
			returnString = new StringBuilder(String.valueOf(getAllocationClassName()))
				.append(kClassAndMethodSeparator)
				.append(getAllocationMethodName()).append(md.getSignatureString()).toString();
		} catch (Exception e) {
            // If the descriptor cannot be parsed, the error is reported and null is returned, so
            // the leak is still recorded without a formatted method.
            this.getModuleFeedback().error(e.getMessage());
            this.getModuleFeedback().verbose(e);
		}
		
		return returnString;
	}
	
	/**
	 * Answer if a final destination method was saved for the location where the tracked collection object
	 * was allocated.
	 * 
	 * @return True if the collection allocation point was saved.
	 */
	private boolean hasAllocationData()
	{
		// Allocation data is keyed on the method name alone; noticeObjectCreation sets the class,
		// method and descriptor together.
		if (getAllocationMethodName() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Gets the name of the class that allocated the collection that is being tracked
	 * for leaks, as passed to ITrackedLeakReference_noticeObjectCreation.
	 * 
	 * May be null.
	 * 
	 * @return The class name of the class that allocated the collection that is being
	 *         tracked, or null if an allocation point was not provided.
	 */
	private String getAllocationClassName()
	{
		return fAllocationClassName;
	}
	
	/**
	 * Gets the name of the method that allocated the collection that is being tracked
	 * for leaks, as passed to ITrackedLeakReference_noticeObjectCreation.
	 * 
	 * May be null.
	 * 
	 * @return The method name that allocated the collection that is being
	 *         tracked, or null if an allocation point was not provided.
	 */
	private String getAllocationMethodName()
	{
		return fAllocationMethodName;
	}
        
        private String getAllocationMethodDescriptor()
	{
		return fAllocationMethodDescriptor;
	}
	
	/**
	 * Gets the timestamp of when the currently tracked collection was allocated from
	 * the method specified by {@link #getAllocationMethodName()} in class
	 * {@link #getAllocationClassName()}. This may be negative if no allocation
	 * point was provided to this tracked collection instance.
	 * 
	 * @return The timestamp at which the collection was allocated, or a negative
	 *         value if no allocation point was provided to this instance.
	 */
	private long getAllocationTimestamp()
	{
		return fAllocationTimestamp;
	}
	
	/**
	 * Gets the stack trace leading to the allocation of the currently
	 * allocated collection. Only has a value if allocation stack traces
	 * were being collected when the allocation was noticed.
	 * 
	 * May be null.
	 * 
	 * @return The stack trace leading up to the allocation of the
	 *         collection, or null if none was collected.
	 */
	private String getAllocationStackTraceAsString()
	{
		if(fAllocationStackTrace != null)
			return fAllocationStackTrace.getStackTraceAsString();
		return null;
	}
	
	/**
	 * Get an array of all the fields that were assigned at the moment this function
	 * was called. This does NOT return a copy - so please do not change the contents
	 * of the returned array!
	 * 
	 * @return A valid assigned fields array (do not change
	 *         the contents of the returned array!)
	 */
	private String[] getAssignedFields()
	{
		if (fAssignedFields != null)
		{
			return fAssignedFields;
		}
		else
		{
			// This shared empty array is returned to every caller, so it must not be written to
			// either.
			return FieldRecord.kZeroLengthAssignedFields;
		}
	}
	
	/**
	 * Gets the leak hunter settings (globally set) for use in the TrackedLeakReference. 
	 * 
	 * @return The controller's settings.
	 */
	private LeakHunterSettings getLeakHunterSettings()
	{
		return getController().getLeakHunterSettings();
	}
	
	/**
	 * Gets LeakHunter's log file for use in the TrackedReference. 
	 * 
	 * @return The controller's log file.
	 */
	private LeakHunterLogFile getLeakHunterLogFile()
	{
		return getController().getLeakHunterLogFile();
	}
	
	/**
	 * Gets the identifier factory for LeakHunter to keep the IDs of LeakHunter managed. 
	 * 
	 * @return The controller's ID factory. 
	 */
	protected PotentialLeakIDFactory getPotentialLeakIDFactory()
	{
		return getController().getPotentialLeakIDFactory();
	}
	
	/**
	 * Get the size of the currently tracked object.
	 * 
	 * @param trackedObject
	 *            A valid, non-null reference to the tracked object.
	 * @return The size of the tracked object.
	 */
	protected abstract int getTrackedObjectSize(Object trackedObject);
	
	/**
	 * Adds a field record to the assigned fields, if not already present, and
	 * forwards it to the potential leak metrics if this is a potential leak.
	 * 
	 * @param field
	 *              A non-null assigned field record.
	 */
	private void addFieldAssignment(String field)
	{
		// A repeated field assignment is ignored. The metrics receive a new field here only after
		// the reference has become a potential leak; earlier fields reach them through the
		// PotentialLeakMetrics constructor.
		if (!containsAssignedField(field))
		{
			addAssignedField(field);
			if (isPotentialLeak())
			{
				fPotentialLeakAddendum.fPotentialLeakMetrics.addAssignedField(field);
			}
		}
	}
	/**
	 * Checks whether the given field record is already among the assigned fields.
	 * @param field The non-null field record to look for.
	 * @return True if the field record is already assigned.
	 */
	public boolean containsAssignedField(String field)
	{
		if (fAssignedFields == null)
		{
			return false;
		}
		
		// Entries fill the array from index 0 and nulls appear only after them, so the first null
		// ends the search.
		for (int i = 0; i < fAssignedFields.length; ++i)
		{
			if (fAssignedFields[i] == null)
			{
				 // null element - end of array - not found
				return false;
			}
			else if (field.equals(fAssignedFields[i]))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Add an assigned field to the currently allocated list of assigned fields.
	 *
	 * @param field The non-null instance of the field record to add.
	 */
	public void addAssignedField(String field)
	{
		if (fAssignedFields == null)
		{
			// The first field gets a 3-slot array. Later growth doubles it: 3, 6, 12.
			fAssignedFields = new String[kInitialAssignedFieldAllocationSize];
			fAssignedFields[0] = field;
		}
		else
		{
			int						oldSize = sizeAssignedFields(), i;
			
			// Ensure that there is enough space to store the field.
			if (oldSize >= fAssignedFields.length)
			{
				int newSize = fAssignedFields.length * 2;
				String[] newAssignedFieldsArray = new String[newSize];
				System.arraycopy(fAssignedFields, 0, newAssignedFieldsArray, 0, fAssignedFields.length);
				fAssignedFields = newAssignedFieldsArray;
			}
			
			// Now insert the field - shift everything on the array up, then insert the field in order.
			for (i = oldSize; i > 0 && fAssignedFields[i - 1].compareTo(field) > 0; --i)
			{
				fAssignedFields[i] = fAssignedFields[i - 1];
			}
			fAssignedFields[i] = field;
		}
	}
	
	/**
	 * The size of the assigned field array.
	 *
	 * @return The number of assigned fields in the array.
	 */
	public int sizeAssignedFields()
	{
		int size = 0;
		
		if (fAssignedFields != null)
		{
			// This counts the leading non-null entries, which costs a full scan on every call.
			for (int i = 0; i < fAssignedFields.length; ++i)
			{
				if (fAssignedFields[i] == null)
				{
					break;
				}
				else
				{
					++size;
				}
			}
		}
		
		return size;
	}
}
