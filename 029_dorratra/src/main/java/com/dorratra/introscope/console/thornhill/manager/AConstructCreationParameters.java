/*
 * Holds the settings shared by every construct creation request (name, initial activation state
 * and creation flags) and leaves it to subclasses to turn them into a concrete descriptor. Name
 * and flags can be changed after construction, but the activation state is set only by
 * construction or copying.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

	/**
	 * <p>The purpose of this class is to capture the various properties
	 * of constructing and configuring an AESEConstructID:
	 * name, initial activation state and creation flags.<p>
	 */
public abstract class AConstructCreationParameters<D extends IDescriptor> implements IConstructCreationParameters<D>, Cloneable
{
	private String fName;
	private boolean fInitiallyActive;
	private int fCreationFlags;
	
	
	protected AConstructCreationParameters(String name, boolean initiallyActive, int creationFlags)
	{
		fName = name;
		fInitiallyActive = initiallyActive;
		fCreationFlags = creationFlags;
	}
	
	
	/**
	 * @return the Descriptor that sets the desired properties.
	 */
	public abstract D IConstructCreationParameters_getConcreteDescriptor() throws BadlyFormedNameException, ESEDescriptorException;
    

    

	/**
	 * @see com.dorratra.introscope.console.thornhill.manager.IConstructCreationParameters#IConstructCreationParameters_getCreationFlags()
	 */
	public int IConstructCreationParameters_getCreationFlags()
	{
		// Reads the same field as getCreationFlags, set at construction or by setCreationFlags.
		return fCreationFlags;
	}
    
    
	/**
	 * Package-private copy constructor that copies the three shared values through the source's
	 * getters, letting subclasses copy parameters without clone.
	 */
	AConstructCreationParameters(AConstructCreationParameters paramsToClone)
	{
		fName = paramsToClone.getName();
		fInitiallyActive = paramsToClone.getInitiallyActive();
		fCreationFlags = paramsToClone.IConstructCreationParameters_getCreationFlags();
	}
	
	
	public String getName()
	{
		return fName;
	}
	
	
	public void setName(String name)
	{
		fName = name;
	}
	
	
	public void setCreationFlags(int creationFlags)
	{
		fCreationFlags = creationFlags;
	}
	
	
	public int getCreationFlags()
	{
		return fCreationFlags;
	}
	
	
	public boolean getInitiallyActive()
	{
		return fInitiallyActive;
	}
	
	
	/**
	 * Shallow copy through Object.clone. Because the class is Cloneable, the exception path is not
	 * expected; if it is reached, it asserts unimplemented with a localized message and returns
	 * null.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			Assertion.unimplemented(Messages.getString("AConstructCreationParameters.CloneNotSupportedException_Log")); //$NON-NLS-1$
		}
		
		return null;
	}
	
}
