package com.dorratra.introscope.spec.server.beans.properties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *	A change event that happened to an agent property.
 *
 */

public class PropertyEvent implements Externalizable
{

	/**
	 * Fixed serialization id; changing it stops instances written with this value from being read
	 * back.
	 */
	private static final long	serialVersionUID	= -2828287268716354826L;

	/**
	 * The empty PropertyEvent array
	 */
	public static final PropertyEvent [] kEmptyPropertyEventArray = new PropertyEvent[0];	
	
	/**
	 * An Event describing the addition of a property
	 */
	public static final int kAdded			= 1;
	
	/**
	 * An Event describing the removal of a property
	 */
	public static final int kRemoved 		= 3;
	
	/**
	 * An Event describing the change of a property value
	 */
	public static final int kChanged		= 5;
	
	/**
	 * The name of the property that was changed
	 */
	private String fName;
	
	/**
	 * The old value of the property that was changed (only used with kChanged)
	 */
	private String fOldValue;
	
	/**
	 * The value of the added, removed or changedproperty 
	 */
	private String fValue;
	
	/**
	 * The state change the property event implements
	 */
	private int fState;
	
	
	/**
	 * Creates a new PropertyEvent instance
	 * with an Empty PropertyEvent. 
	 * Only to be used for deserialization
	 */
	public PropertyEvent()
	{}
	
	/**
	 * Creates a new PropertyEvent instance
	 *  
	 * @param theState the state change of the event taking place.
	 *                 describing the behavior this event creates on the property that it belongs to
	 * @param theName the name of the property that is changed 
	 * @param theValue the new value of the property
	 * @param theOldValue the old value of the property
	 */
	private PropertyEvent(int theState, String theName, String theValue, String theOldValue)
	{
		// Private, so events are made only through the three static creators, which fix the state
		// and whether an old value is present.
		fState = theState;
		fName = theName;
		fValue = theValue;
		fOldValue = theOldValue;
	}

	/**
	 * Statis creator method to create a kAdded implemented event
	 * for the property having the given name and having the given value.
	 * 
	 * @param theName the name of the property that is added
	 * @param theValue the value of the property that is added
	 * @return a PropertyEvent implementing the described behavior
	 */
	public static PropertyEvent createAddedEvent(String theName, String theValue )
	{
		// Added events never carry an old value.
		return new PropertyEvent(kAdded, theName, theValue, null);
	}	
	
	/**
	 * Statis creator method to create a kRemoved implemented event
	 * for the property having the given name and having the given value.
	 * 
	 * @param theName the name of the property that is removed
	 * @param theValue the value of the property that is removed
	 * @return a PropertyEvent implementing the described behavior
	 */
	public static PropertyEvent createRemovedEvent(String theName, String theValue)
	{
		// Removed events carry the removed value and never an old value.
		return new PropertyEvent(kRemoved, theName, theValue, null);
	}
	
	/**
	 * Statis creator method to create a kChanged implemented event
	 * for the property having the given name and having a the new value and that
	 * has old value
	 * 
	 * @param theName the name of the property that is changed
	 * @param theValue the new value of the property that is changed
	 * @param theOldValue the old value of the property that is changed
	 * @return a PropertyEvent implementing the described behavior
	 */
	public static PropertyEvent createChangedEvent(String theName, String theValue, String theOldValue)
	{
		// The only creator that sets an old value.
		return new PropertyEvent(kChanged, theName, theValue, theOldValue);
	}		
	
	/**
	 * Returns the property name that this event affects
	 * @return the name of the property
	 */
	public String getPropertyName() 
	{	
		return fName;
	}
	
	/**
	 * Returns the value of the old property, or null when 
	 * the value is not available
	 * @return the old value of the property or null if that 
	 *         value is not available
	 */
	public String getOldPropertyValue() 
	{	
		// Null for added and removed events, since only createChangedEvent sets it.
		return fOldValue;
	}	
	
	/**
	 * Returns the value of the property that this event affects
	 * @return the value of the new property which was
	 *         changed  by the change event
	 */
	public String getPropertyValue() 
	{	
		return fValue;
	}		
	
	/**
	 * Returns true when this property event is an added event, false otherwise
	 * @return true when this property event is an added event, false otherwise
	 */
	public boolean isAddedEvent()
	{
		if (fState == kAdded)
			return true;
		return false;	
	}
	
	/**
	 * Returns true when this property event is a removed event, false otherwise
	 * @return true when this property event is a removed event, false otherwise
	 */
	public boolean isRemovedEvent()
	{
		if (fState == kRemoved)
			return true;
		return false;	
	}	
	
	/**
	 * Returns true when this property event is a changed event, false otherwise
	 * @return true when this property event is changed event, false otherwise
	 */
	public boolean isChangedEvent()
	{
		if (fState == kChanged)
			return true;
		return false;	
	}	
	
	/**
	 * Returns integer repreenting the state of this property event
	 * @return one of {@link #kAdded}, {@link #kRemoved} or {@link #kChanged}
	 */
	public int getState()
	{
		return fState;
	}	

	/**
	 * Returns true the other object is a PropertyEvent 
	 * describing the same behavior as this  
	 * 
	 * @param theObject the object tho cimpare to this one
	 * @return true when the event belongs to the same event.
	 *         false otherwise
	 */
	public boolean equals(Object theObject)
	{
		if (theObject == null) return false;
		if (theObject instanceof PropertyEvent == false) return false;
		
		PropertyEvent tOtherEvent  = (PropertyEvent) theObject;		
		// State, name, value and old value must all match; a null value or old value matches only
		// another null.
		if (getState() != tOtherEvent.getState()) return false;
		if (getPropertyName().equals(tOtherEvent.getPropertyName()) == false) return false;
		if (getPropertyValue() == null)
		{
			if (tOtherEvent.getPropertyValue() != null) return false;
		}
		else
		{
			if (getPropertyValue().equals(tOtherEvent.getPropertyValue()) == false) return false;
		}
		
		if (getOldPropertyValue() == null)
		{
			if (tOtherEvent.getOldPropertyValue() != null) return false;
		}
		else
		{
			if (getOldPropertyValue().equals(tOtherEvent.getOldPropertyValue()) == false) return false;
		}

		return true;
	}
	
	/**
	 * Returns the hashcode as a bitwise XOR of the property name's hashcode
	 * and the state
	 * 
	 * @return the hashcode of this property event
	 */
	public int hashCode()
	{
		// Uses only the name and state, both of which equals compares, so equal events hash alike.
		// Example: name hash 8 with kChanged 5 gives 13.
		return fName.hashCode() ^ fState;
	}
	
	/**
	 * Returns a string nicly representing this property event
	 * @return the string representing this property event
	 */
	public String toString()
	{
		// Any state other than kAdded or kRemoved prints as Changed. Example: x changed from 1 to
		// 2 gives "Changed x=2 (1)".
		String tState = getState() == kAdded ? "Added " :  getState() == kRemoved ? "Removed " : "Changed ";
		StringBuilder tBuf = new StringBuilder();
		tBuf.append(tState);
		tBuf.append(getPropertyName());
		tBuf.append("=");
		tBuf.append(getPropertyValue());		
		if (getOldPropertyValue() != null)
		{
			tBuf.append(" (");
			tBuf.append(getOldPropertyValue());
			tBuf.append(")");
		}
		return tBuf.toString();
	}

	/**
	 * Decodes a PropertyEvent from the given input
	 * 
	 * @param theInput the stream from witch to fetch the object 
	 * @throws IOException some error occured on the stream
	 * @throws ClassNotFoundException a string could not be decoded into a object
	 */
	public void readExternal( ObjectInput theInput) throws IOException, ClassNotFoundException
	{
		// Read order must match writeExternal: state, name, value, old value.
		fState	 		= theInput.readInt();
		fName				= (String) theInput.readObject();
		fValue 		   = (String) theInput.readObject();
		fOldValue      = (String) theInput.readObject();
	}
	
	/**
	 * Encodes this PropertyEvent
	 * @param theOutput the stream to write into the objects bytes into
	 * @throws IOException an error occurd in the stream during writing
	 */
	public void writeExternal(ObjectOutput theOutput) throws IOException
	{
		// The strings go through writeObject, so null values are written and read back as null.
		theOutput.writeInt(fState);
		theOutput.writeObject(fName);
		theOutput.writeObject(fValue);
		theOutput.writeObject(fOldValue);
	}

	/**
	 * Returns true when the value of this property is a boolean representing a true value
	 * @return {@link Boolean#valueOf(String)} evaluated to boolean
	 */
	public boolean getPropertyValueAsBoolean()
	{
		// Only "true", in any letter case, gives true; null or any other text gives false.
		return Boolean.valueOf(fValue);
	}
	
}
