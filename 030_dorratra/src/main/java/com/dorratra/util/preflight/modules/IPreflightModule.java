package com.dorratra.util.preflight.modules;

/**
 * One check made before a program starts, e.g. that a file it needs is there.
 */
public interface IPreflightModule
{
	/**
	 * @return true if the check passes
	 */
	public boolean check();

	/**
	 * @return what is wrong, for the user, when the check failed
	 */
	public String getErrorMessage();
}
