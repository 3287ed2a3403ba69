package com.dorratra.org.apache.commons.io.filefilter;

import java.util.List;

/**
 * Defines operations for conditional file filters.
 * 
 * Contains method allowing filters to be added and removed.
 * 
 */
public interface ConditionalFileFilter {

	/**
	 * Adds the specified file filter.
	 * 
	 * @param ioFileFilter
	 *            the filter to be added
	 */
	void addFileFilter(IOFileFilter ioFileFilter);

	/**
	 * Gets the list of implementation file filters
	 * 
	 * @return The list of implementation file filters
	 */
	List<IOFileFilter> getFileFilters();

	/**
	 * Removes the specified file filter.
	 * 
	 * @param ioFileFilter
	 *            filter to be removed
	 * @return <code>true</code> if the filter was found in the list, <code>false</code> otherwise
	 */
	boolean removeFileFilter(IOFileFilter ioFileFilter);

	/**
	 * Sets file filters.
	 * 
	 * @param fileFilters
	 *            filters to set
	 */
	void setFileFilters(List<IOFileFilter> fileFilters);

}
