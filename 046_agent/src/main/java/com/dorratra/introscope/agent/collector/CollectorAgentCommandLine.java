/*
 * Parses the collector agent's arguments at construction time with four option parsers, in the
 * order help, verbose, JSON parser choice and install base, and exposes the install base and the
 * JSON option afterwards. Parse errors do not escape the constructor; a localized header and each
 * parser's help text are printed to standard error instead. Help texts and the install-base parser
 * fetch localized strings through CollectorAgent.GetInstance(). A CollectorAgent with its
 * localizer assigned must therefore exist whenever -installbase is parsed or help is printed.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * An object that represents the command line for the collector agent.
 */
public class CollectorAgentCommandLine extends CommandLine
{
	private static final String[]	kHelpOptions	= { "-help", "-h", "-?" };
	private static final String[]	kVerboseOptions	= { "-verbose", "-v" };
	private static final String[]	kInstallBaseOptions	= { "-installbase", "-i" };
	/**
	 * Stays null unless -installbase or -i is followed by a value.
	 */
	private String fInstallBase;
	/**
	 * Kept so the caller can read the -useInternalParser or -u result through getJsonParserOption
	 * after parsing.
	 */
	private final JsonParserCommandLineOption	fJsonParserOption;


	/**
	 * Constructor (takes command line string array).
	 * 
	 * @param commandLineStrings
	 *            The array of command line strings (as obtained from the
	 *            command line).
	 * @param localizer
	 *            The string localizer used to render error messages.
	 */
	public CollectorAgentCommandLine(final String[] commandLineStrings, final IStringLocalizer localizer)
	{
		super(commandLineStrings);

		final Vector parserVector = new Vector();
		parserVector.addElement(new HelpParser());
		parserVector.addElement(new VerboseParser());
		fJsonParserOption = new JsonParserCommandLineOption();
		parserVector.addElement(fJsonParserOption);
		parserVector.addElement(new InstallBaseParser());

		// The base class takes an array, so the vector is copied into one of the same size,
		// keeping the order above.
		final ICommandLineParser[] parserArray = new ICommandLineParser[parserVector.size()];
		parserVector.copyInto(parserArray);
		setParsers(parserArray);

		try
		{
			parse();
		} catch (ParsingException e)
		{
			final PrintWriter output = new PrintWriter(System.err, true);
			output.println(localizer.IStringLocalizer_getLocalizedString("Collector_Command_Line_Options_Header"));
			iterateParserHelp(output);
			output.flush();
		}
	}

	/**
	 * Helps service "-verbose" command line argument.
	 * 
	 * @param mode
	 *            The requested verbose mode state.
	 */
	private void setVerboseMode(boolean mode)
	{
	}

	/**
	 * Helps service "-help" command line argument.
	 * 
	 * @param mode
	 *            The requested help mode state.
	 */
	private void setHelpMode(boolean mode)
	{
	}
	
	public JsonParserCommandLineOption getJsonParserOption()
	{ 
		return fJsonParserOption;
	}
	
	private void setInstallBase(String base)
	{
		this.fInstallBase = base;
	}
	
	public String getInstallBase()
	{
		return this.fInstallBase;
	}

	/**
	 * Recognizes -help, -h and -?; its help text is localized through the current CollectorAgent
	 * instance.
	 */
	private class HelpParser extends ACommandLineParser
	{
		public HelpParser()
		{
			super(kHelpOptions);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.util.commandline.ICommandLineParser#parseCommand(com.dorratra.util.commandline.CommandLine,
		 *      java.lang.String)
		 */
		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		{
			setHelpMode(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.util.commandline.ISingleCommandHelpProvider#getHelpText()
		 */
		public String ISingleCommandHelpProvider_getHelpText()
		{
			return CollectorAgent.GetInstance().getLocalizer().IStringLocalizer_getLocalizedString("Collector_Command_Line_Help_Help_Command");
		}
	}

	/**
	 * Recognizes -verbose and -v; its help text is localized through the current CollectorAgent
	 * instance.
	 */
	private class VerboseParser extends ACommandLineParser
	{
		public VerboseParser()
		{
			super(kVerboseOptions);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.util.commandline.ICommandLineParser#parseCommand(com.dorratra.util.commandline.CommandLine,
		 *      java.lang.String)
		 */
		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
		{
			setVerboseMode(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.util.commandline.ISingleCommandHelpProvider#getHelpText()
		 */
		public String ISingleCommandHelpProvider_getHelpText()
		{
			return CollectorAgent.GetInstance().getLocalizer().IStringLocalizer_getLocalizedString("Collector_Command_Line_Help_Verbose_Command");
		}
	}
	
	private class InstallBaseParser extends ACommandLineParser
	{
		public InstallBaseParser()
		{
			super(kInstallBaseOptions);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.util.commandline.ICommandLineParser#parseCommand(com.dorratra.util.commandline.CommandLine,
		 *      java.lang.String)
		 */
		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) throws ParsingException
		{
			// Takes the following argument as the install directory; the missing-argument message
			// passed along names the option as it was typed, e.g. -i.
			String installDir= consumeNextCommand(CollectorAgent.GetInstance().getLocalizer().IStringLocalizer_getFormattedLocalizedString("Collector_Command_Line_Missing_Argument", new String[] { currentCommand }));
			setInstallBase(installDir);
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see com.dorratra.util.commandline.ISingleCommandHelpProvider#getHelpText()
		 */
		public String ISingleCommandHelpProvider_getHelpText()
		{
			// Fixed text, because this option reports itself as suppressed through
			// ISingleCommandHelpProvider_shouldSuppress.
			return "suppressed";
		}

		public boolean ISingleCommandHelpProvider_shouldSuppress ()
		{
			return true;
		}
	}
}
