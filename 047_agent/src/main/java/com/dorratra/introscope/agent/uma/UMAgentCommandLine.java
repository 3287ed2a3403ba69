/*
 * Parses the unified agent's command line and adds two options to the base agent options. One is a
 * help flag (-help, -h or -?), and the other is a hidden install base option (-installbase or -i)
 * that takes the next argument. Callers run parseCommandLine, then read isHelpMode and
 * getInstallBase.
 */
package com.dorratra.introscope.agent.uma;

import com.dorratra.introscope.agent.util.AgentCommandLine;
import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

public class UMAgentCommandLine extends AgentCommandLine {

	private final IStringLocalizer fLocalizer;

	private static final String[] kHelpOptions = new String[] { "-help", "-h", "-?" };

	private static final String[] kInstallBaseOptions = new String[] { "-installbase", "-i" };

	private String fInstallBase;

	private boolean fHelpMode = false;

	/**
	 * Creates an agent command line processor.
	 * 
	 * @param theCommandLineStrings
	 *            the command lines arguments to process.
	 * @param theLocalizer
	 *            the localizer used for command line help.
	 */
	public UMAgentCommandLine(String[] theCommandLineStrings, IStringLocalizer theLocalizer) {
		super(theCommandLineStrings);
		fLocalizer = theLocalizer;
		// Both parsers are registered here so the base class parse step recognizes these options
		// alongside its own.
		this.addParser(new HelpParser());
		this.addParser(new InstallBaseParser());
	}

	@Override
	public boolean parseCommandLine() {
		boolean result = super.parseCommandLine();

		if (!result) {
			// On failure fException holds the parse error, and String.valueOf turns a null message
			// into the text "null". The localized usage header and the option help are printed
			// after it.
			StringBuilder message = new StringBuilder(String.valueOf(fException.getLocalizedMessage())).append(System.lineSeparator());
			message.append(fLocalizer.IStringLocalizer_getLocalizedString("Agent_Command_Line_Options_Header"));
			printHelp(message.toString());
		}

		return result;
	}

	private void setHelpMode(boolean helpMode) {
		this.fHelpMode = true;
	}

	public boolean isHelpMode() {
		return fHelpMode;
	}

	private void setInstallBase(String installBase) {
		this.fInstallBase = installBase;
	}

	public String getInstallBase() {
		return fInstallBase;
	}

	private class HelpParser extends ACommandLineParser {

		public HelpParser() {
			super(kHelpOptions);
		}

		@Override
		public void ICommandLineParser_parseCommand(CommandLine theCommandLine, String theNextArgument) {
			// Any of the three help aliases turns help mode on.
			setHelpMode(true);
		}

		@Override
		public String ISingleCommandHelpProvider_getHelpText() {
			return fLocalizer.IStringLocalizer_getLocalizedString("Agent_Command_Line_Help_Help_Command");
		}
	}

	private class InstallBaseParser extends ACommandLineParser {

		public InstallBaseParser() {
			super(kInstallBaseOptions);
		}

		@Override
		public void ICommandLineParser_parseCommand(CommandLine theCommandLine, String theNextArgument) throws ParsingException {
			// Takes the argument after the option as the install base. If none follows, the
			// localized missing-argument message, filled in with theNextArgument, is reported.
			String nextArgument = consumeNextCommand(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Collector_Command_Line_Missing_Argument", new String[] { theNextArgument }));
			setInstallBase(nextArgument);
		}

		@Override
		public String ISingleCommandHelpProvider_getHelpText() {
			// It is hidden from help.
			return "suppressed";
		}

		@Override
		public boolean ISingleCommandHelpProvider_shouldSuppress() {
			return true;
		}
	}

	/**
	 * Prints the option help under the localized header, with no error message before it.
	 */
	public void printHelp() {
		printHelp(fLocalizer.IStringLocalizer_getLocalizedString("Agent_Command_Line_Options_Header"));
	}
}
