package com.dorratra.introscope.resource;

/**
 * A node in a resource hierarchy. contains is true for the node itself and its descendants.
 */
public interface IResource
{
	/**
	 * @return true if this resource contains the resource argument. A resource contains the input argument if 
	 * its hierarchy contains (or IS) the input argument. 
	 */
	boolean IResource_contains(IResource input);
	
	/**
	 * Implementations may return null instead of an empty array; ServerResource does.
	 */
	IResource[] IResource_getChildren(); 
	
	IResource IResource_getParent();
	
	String IResource_getName();
	/**
	 * The full name may incorporate the hierarchy structure of the resources 
	 */
	String IResource_getFullName();
	
	/**
	 * The type of resource 
	 */
	String IResource_getType();
}
