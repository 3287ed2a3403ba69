package com.dorratra.diagnos.cmp.ui;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A user interface for dg.
 */

public interface ICompilerUI
{
	/**
	 * Sets up the user interface with the total number of steps in the process.
	 */
	
	public void ICompilerUI_setup(String title, int steps);
	
	/**
	 * Updates the status of the user interface (if any).
	 */
	
	public void ICompilerUI_updateStatusBar(String path, int steps);
	
	/**
	 * Sets the user interface status text
	 */
	public void ICompilerUI_setStatusText(String message);
	
	/**
	 * Sets the user interface status text
	 */
	public void ICompilerUI_setStatusMessage(ILocalizableMessage message);
	
	/**
	 * Closes the user interface.
	 */
	
	public void ICompilerUI_close();
	
	/**
	 * Presents an exception to the user.
	 *
	 * @return true 	The parent (at least) will handle this (and
	 *					it should continue attempting to do so).
	 *			false	The exception is fatal. Terminate.
	 */
	
	public boolean ICompilerUI_handleException(Exception e);
	
	/**
	 * Handle an exception reported when processing a file.
	 *
	 * @throws DGCompilationFailedException
	 * @param path
	 * @param e
	 */
	
	public void ICompilerUI_handleExceptionProcessingFile(String path, Exception e)
		throws DGCompilationFailedException;
		
	/**
	 * Handle an exception reported when copying a file.
	 *
	 * @throws DGCompilationFailedException
	 * @param path
	 * @param e
	 */
	
	public void ICompilerUI_handleExceptionCopyingFile(String path, Exception e)
		throws DGCompilationFailedException;
}
