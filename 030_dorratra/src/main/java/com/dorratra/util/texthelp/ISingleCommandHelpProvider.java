package com.dorratra.util.texthelp;

/**
 * Gives the help text of one command.
 */
public interface ISingleCommandHelpProvider
{
	/**
	 * @return how the command is typed, such as "name &lt;argument&gt;"
	 */
	public String ISingleCommandHelpProvider_getSyntax();

	/**
	 * @return what the command does
	 */
	public String ISingleCommandHelpProvider_getDescription();
}
