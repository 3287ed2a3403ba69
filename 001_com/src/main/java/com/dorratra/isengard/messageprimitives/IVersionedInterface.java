package com.dorratra.isengard.messageprimitives;

/**
 * Implemented by call handlers that still serve older versions of their interface.
 */
public interface IVersionedInterface {
	/**
	 * @param version the interface version of the incoming call
	 * @return the object whose method of the called name serves that version
	 */
	public Object getOldVersionHandler(int version);
}
