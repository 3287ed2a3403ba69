package com.dorratra.util.texthelp;

/**
 * Gives the help text of one command.
 */
public interface ISingleCommandHelpProvider
{
	/**
	 * @return what the command does
	 */
	public String ISingleCommandHelpProvider_getHelpText();

	/**
	 * @return how the argument that follows the command is shown, such as "&lt;file&gt;", or null
	 *         when the command takes none
	 */
	public String ISingleCommandHelpProvider_getArgumentPrompt();

	/**
	 * @return true to leave the command out of the help listing
	 */
	public boolean ISingleCommandHelpProvider_shouldSuppress();
}
