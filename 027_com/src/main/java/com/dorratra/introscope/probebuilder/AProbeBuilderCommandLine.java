/*
 * Turns probe-builder command-line options into settings on one CompilerEnvironment, which the
 * constructor creates and every inner parser writes into. Call initialize() before parsing: it
 * registers help and directives first, then whatever parsers the subclass appends in
 * doAddRuntimeSpecificParsers, then log, skip-items, verbose and prompt, and hands the list to
 * setParsers. Options that take a value read it with consumeNextCommand and raise a
 * ParsingException on a second occurrence. Flag options only set a boolean. initialize() does not
 * register the jar, class, directory and assembly parsers; a subclass can add them through the
 * hook.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.util.StringUtils;
import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class AProbeBuilderCommandLine extends CommandLine {
	/**
	 * Separator for the directives argument: "a.pbd,b.pbd" yields two file names through
	 * StringUtils.parseList.
	 */
	private static final String kListSeparator = ",";

	/**
	 * Each array lists the spellings one parser answers to, so "-help", "-h" and "-?" all reach
	 * HelpParser and count as the same option.
	 */
	private static final String[] kHelpOptions = new String[] { "-help", "-h", "-?" };
	private static final String[] kDirectivesOptions = new String[] { "-directives", "-pbd" };
	private static final String[] kSourceDirOptions = new String[] { "-origdir", "-srcdir" };
	private static final String[] kDestDirOptions = new String[] { "-destdir" };
	private static final String[] kSourceJarOptions = new String[] { "-origjar", "-srcjar" };
	private static final String[] kDestJarOptions = new String[] { "-destjar" };
	private static final String[] kSourceClassOptions = new String[] { "-origclass", "-srcclass" };
	private static final String[] kDestClassOptions = new String[] { "-destclass" };
	private static final String[] kLogRedirectOptions = new String[] { "-log" };
	private static final String[] kSkipItemsOptions = new String[] { "-skipitems" };
	private static final String[] kVerboseOptions = new String[] { "-verbose", "-v" };
	private static final String[] kCommandLineUIOptions = new String[] { "-prompt" };

        /**
         * Assembly options follow the same pattern as jar and class; their parsers are only in
         * effect when a subclass registers them.
         */
        private static final String[] kSourceAssemblyOptions = new String[] { "-origassembly", "-srcassembly" };
	private static final String[] kDestAssemblyOptions = new String[] { "-destassembly" };


	/**
	 * All parsers on this instance write into this one environment; its has* checks are what
	 * detect a repeated option.
	 */
	private CompilerEnvironment fProbeBuilderEnvironment;
	private IStringLocalizer fStringLocalizer;
  
	/**
	 * The environment shares the caller's localizer. No parsers are registered here; that waits
	 * for initialize().
	 */
	protected AProbeBuilderCommandLine(String[] commandLineStrings, IStringLocalizer localizer) {
		super(commandLineStrings);
		fStringLocalizer = localizer;
    fProbeBuilderEnvironment = new CompilerEnvironment(localizer);
	}

	/**
	 * Final, so the fixed parsers and their order cannot be overridden; only the hook's insertion
	 * point varies. The list order is the order passed to setParsers.
	 */
	public final void initialize() {
		List parserList = new ArrayList();

		parserList.add(new HelpParser());
		parserList.add(new DirectivesParser());

    // Whatever the subclass appends lands after help and directives and before the log,
    // skip-items, verbose and prompt parsers.
    doAddRuntimeSpecificParsers(parserList);

    parserList.add(new LogRedirectParser());
		parserList.add(new SkipItemsParser());
		parserList.add( new VerboseParser( ) );
		parserList.add( new CommandLineUIParser( ) );

		// toArray with a zero-length typed array returns an ICommandLineParser[] sized to the
		// list; if a subclass added an element of another type, toArray throws
		// ArrayStoreException.
		ICommandLineParser[] parserArray = (ICommandLineParser[]) parserList.toArray(new ICommandLineParser[0]);
		this.setParsers(parserArray);
	}

  /**
   * Receives the live, raw list and appends to it; removing or reordering entries here would also
   * change the fixed parsers already added.
   */
  protected abstract void doAddRuntimeSpecificParsers(List parserList);

	/**
	 * Returns the shared environment itself, so callers read whatever the parsers have set so far.
	 */
	public CompilerEnvironment getProbeBuilderEnvironment() {
		return fProbeBuilderEnvironment;
	}

  public IStringLocalizer getStringLocalizer() {
    return fStringLocalizer;
  }

	/**
	 * Prints the localized body and options header, then lets the base class emit each registered
	 * parser's help. The flush makes the text appear even if the caller does not flush the writer.
	 */
	public void printHelp(PrintWriter o) {
		o.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Body"));
		o.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Options_Header"));
		this.iterateParserHelp(o);
		o.flush();
	}

	/**
	 * Takes no argument; it only turns on help mode, so repeating it has no further effect.
	 */
	private class HelpParser extends ACommandLineParser {
		public HelpParser() {
			super(AProbeBuilderCommandLine.kHelpOptions);
		}

		/**
		 * Nothing is consumed from the command line, so the next token is parsed as its own
		 * option.
		 */
		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) {
			getProbeBuilderEnvironment().setHelpMode(true);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Help_Command");
		}

	}

	/**
	 * Value option: the token after "-origjar" or "-srcjar" becomes the source jar. "-origjar
	 * a.jar -srcjar b.jar" fails on the second option, because both spellings feed the same
	 * hasSourceJar check.
	 */
	protected class SourceJarParser extends ACommandLineParser {
		public SourceJarParser() {
			super(AProbeBuilderCommandLine.kSourceJarOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			// The missing-argument message is formatted with the spelling the user typed, e.g.
			// "-srcjar", rather than a fixed alias.
			String sourceJar = consumeNextCommand(getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", 
                                                                      currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			// A duplicate is detected only after its argument is consumed. The exception stops
			// this parser before the second value can overwrite the first.
			if (env.hasSourceJar()) {
				throwParsingException(getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", 
                                                                              currentCommand));
			}
			env.setSourceJar(sourceJar);
		}

		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Jar_Command");
		}

	}

	/**
	 * Writes the instrumented destination jar; its duplicate check is independent of the source
	 * jar's, so one of each is allowed.
	 */
	protected class DestinationJarParser extends ACommandLineParser {
		public DestinationJarParser() {
			super(
					AProbeBuilderCommandLine.kDestJarOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String destJar = consumeNextCommand(
                            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", 
                                                                                                          currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			// Checks hasInstrumentedDestinationJar, which pairs with the setter below, so a second
			// "-destjar" is rejected.
			if (env.hasInstrumentedDestinationJar()) {
				throwParsingException(getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
			}
			env.setInstrumentedDestinationJar(destJar);
		}

		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Jar_Command");
		}

	}

	/**
	 * Same consume-then-reject-duplicate pattern as the jar parser, applied to the single source
	 * class setting.
	 */
	protected class SourceClassParser extends ACommandLineParser {
		public SourceClassParser() {
			super(AProbeBuilderCommandLine.kSourceClassOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String sourceClass = consumeNextCommand(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Probe_Builder_Command_Line_Missing_Argument",
							currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			if (env.hasSourceClass()) {
				throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
			}
			env.setSourceClass(sourceClass);
		}

		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Class_Command");
		}
	}

	/**
	 * Stores the instrumented destination class; a second "-destclass" raises the
	 * specified-only-once error.
	 */
	protected class DestinationClassParser extends ACommandLineParser {
		public DestinationClassParser() {
			super(
					AProbeBuilderCommandLine.kDestClassOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String destClass = consumeNextCommand(getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			if (env.hasInstrumentedDestinationClass()) {
			    throwParsingException(getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
			env.setInstrumentedDestinationClass(destClass);
		}

		/**
		 * Uses the file-argument prompt, like the jar parsers, whereas the directory parsers use
		 * the directory prompt.
		 */
		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString(
					"Probe_Builder_Command_Line_Help_File_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer()
					.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Class_Command");
		}
	}

	/**
	 * Both "-origdir" and "-srcdir" set the one source directory, so giving either twice, or both,
	 * is an error.
	 */
	protected class SourceDirectoryParser extends ACommandLineParser {
		public SourceDirectoryParser() {
			super(AProbeBuilderCommandLine.kSourceDirOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String sourceDir = consumeNextCommand(
                            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",
                                                                                                     currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			if (env.hasSourceDirectory()) {
				throwParsingException(getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
			}
			env.setSourceDirectory(sourceDir);
		}

		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			// Directory options show the directory-argument prompt in help instead of the file
			// one.
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Directory_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Dir_Command");
		}

	}

	/**
	 * Stores the instrumented destination directory, using the same consume, check and set order
	 * as the other value options.
	 */
	protected class DestinationDirectoryParser extends ACommandLineParser {
		public DestinationDirectoryParser() {
			super(AProbeBuilderCommandLine.kDestDirOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String destDir = consumeNextCommand(
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",                                                                                                     currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			if (env.hasInstrumentedDestinationDirectory()) {
				throwParsingException(getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", 
                                                                              currentCommand));
			}
			env.setInstrumentedDestinationDirectory(destDir);
		}

		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Directory_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Dir_Command");
		}
	}

  /**
   * Assembly counterpart of SourceJarParser; both "-origassembly" and "-srcassembly" share the
   * hasSourceAssembly check.
   */
  protected class SourceAssemblyParser extends ACommandLineParser {
    public SourceAssemblyParser() {
      super(AProbeBuilderCommandLine.kSourceAssemblyOptions);
    }

    public void ICommandLineParser_parseCommand(CommandLine commandLine,
                                                String currentCommand) throws ParsingException {
      String sourceAssembly = consumeNextCommand(
                                                 getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",
                                                                                                                   currentCommand));

      CompilerEnvironment env = getProbeBuilderEnvironment();
      if (env.hasSourceAssembly()) {
	throwParsingException(getStringLocalizer()
                              .IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
      }
      env.setSourceAssembly(sourceAssembly);
    }

    public String ISingleCommandHelpProvider_getArgumentPrompt() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
    }

    public String ISingleCommandHelpProvider_getHelpText() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Assembly_Command");
    }

  }

  /**
   * Stores the instrumented destination assembly, and a repeated "-destassembly" is rejected.
   */
  protected class DestinationAssemblyParser extends ACommandLineParser {
    public DestinationAssemblyParser() {
      super(AProbeBuilderCommandLine.kDestAssemblyOptions);
    }

    public void ICommandLineParser_parseCommand(CommandLine commandLine,
                                                String currentCommand) throws ParsingException {
      String destAssembly = consumeNextCommand(
                                               getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",
                                                                                                                 currentCommand));

      CompilerEnvironment env = getProbeBuilderEnvironment();
      if (env.hasInstrumentedDestinationAssembly()) {
	throwParsingException(getStringLocalizer()
                              .IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once",
                                                                            currentCommand));
      }
      env.setInstrumentedDestinationAssembly(destAssembly);
    }

    public String ISingleCommandHelpProvider_getArgumentPrompt() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
    }

    public String ISingleCommandHelpProvider_getHelpText() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Assembly_Command");
    }
  }


	/**
	 * Always registered by initialize(). The single argument after "-log" becomes the log
	 * location, and a second "-log" raises a ParsingException.
	 */
	private class LogRedirectParser extends ACommandLineParser {
		public LogRedirectParser() {
			super(AProbeBuilderCommandLine.kLogRedirectOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String logLocation = consumeNextCommand(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();
			if (env.hasLogLocation()) {
				throwParsingException(getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once",
								currentCommand));
			}
			env.setLogLocation(logLocation);
		}


		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Log_Redirect_Command");
		}

	}

	/**
	 * Flag option with no argument. Each occurrence sets copy-items to false, so repeating it
	 * changes nothing.
	 */
	private class SkipItemsParser extends ACommandLineParser {

		public SkipItemsParser() {
			super(AProbeBuilderCommandLine.kSkipItemsOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) {
			getProbeBuilderEnvironment().setCopyItems(false);
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer()
					.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Skip_Items_Command");
		}

	}

	/**
	 * Flag option that turns verbose mode on; there is no option here that turns it off again.
	 */
	private class VerboseParser extends ACommandLineParser {
		public VerboseParser() {
			super(AProbeBuilderCommandLine.kVerboseOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) {
			getProbeBuilderEnvironment().setVerboseMode( true );
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Verbose_Command");
		}
	}

	/**
	 * "-prompt" turns on command-line UI mode and consumes no argument.
	 */
	private class CommandLineUIParser extends ACommandLineParser {
		public CommandLineUIParser() {
			super(AProbeBuilderCommandLine.kCommandLineUIOptions);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) {
			getProbeBuilderEnvironment().setCommandLineUIMode( true );
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Command_Line_UI_Command");
		}
	}

	/**
	 * Value option whose argument is a comma-separated list of directives files. Within this file
	 * only the no-argument constructor is used, with kDirectivesOptions.
	 */
	private class DirectivesParser extends ACommandLineParser {

		public DirectivesParser() {
			this(AProbeBuilderCommandLine.kDirectivesOptions);
		}

		/**
		 * Lets the same parsing run under a different set of option spellings.
		 */
		public DirectivesParser(String[] options) {
			super(options);
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine,
				String currentCommand) throws ParsingException {
			String settings = consumeNextCommand(getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument",currentCommand));

			CompilerEnvironment env = getProbeBuilderEnvironment();

			// Because a second "-directives" or "-pbd" is rejected, every user directives file
			// must go in one argument, e.g. "-pbd a.pbd,b.pbd".
			if (env.hasUserDirectivesFiles()) {
				throwParsingException(getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once",
								currentCommand));
			}
			// Splits the raw argument on kListSeparator; "a.pbd,b.pbd" becomes {"a.pbd", "b.pbd"},
			// and the whole array is stored at once.
			String[] filesList = StringUtils.parseList(settings, kListSeparator);
			env.setUserDirectivesFiles(filesList);
		}

		public String ISingleCommandHelpProvider_getArgumentPrompt() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_List_Argument");
		}

		public String ISingleCommandHelpProvider_getHelpText() {
			return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Directives_Command");
		}

	}

}
