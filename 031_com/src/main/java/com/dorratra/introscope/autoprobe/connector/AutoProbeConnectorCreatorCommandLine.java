/*
 * Parses the creator's arguments into an AutoProbeConnectorCreatorEnvironment. The constructor
 * builds one parser for each option group (-help/-h/-?, -current, -jvm with a directory, -output
 * with a location), hands them to the base CommandLine and parses at once. A finished instance
 * therefore already holds the filled environment; otherwise the constructor has thrown
 * ParsingException. Each parser writes into the shared environment, -current, -jvm and -output
 * reject a second use, and -jvm and -output take the next argument as their value. printHelp joins
 * a body and header with each parser's help.
 */
package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class AutoProbeConnectorCreatorCommandLine extends CommandLine {

  /**
   * Three aliases for help; repeating them is harmless because HelpParser only sets a flag.
   */
  private static final String[] kHelpOptions = new String[] { "-help", "-h", "-?" };

  private static final String[] kCurrentJVMOptions = new String[] { "-current" };

  private static final String[] kJVMDirectoryOptions = new String[] { "-jvm" };

  private static final String[] kOutputLocationOptions = new String[] { "-output" };

  private final IStringLocalizer fStringLocalizer;

  /**
   * Created before parsing because the inner parsers write into it while parse runs.
   */
  private final AutoProbeConnectorCreatorEnvironment fAutoProbeConnectorCreatorEnvironment;

  public AutoProbeConnectorCreatorCommandLine(String[] commandLineStrings,
      IStringLocalizer localizer) throws ParsingException {
    super(commandLineStrings);
    fStringLocalizer = localizer;
    fAutoProbeConnectorCreatorEnvironment =
        new AutoProbeConnectorCreatorEnvironment(localizer);

    List parserList = new ArrayList();
    parserList.add(new HelpParser());
    parserList.add(new CurrentJVMParser());
    parserList.add(new JVMDirectoryParser());
    parserList.add(new OutputLocationParser());

    ICommandLineParser[] parsers =
        (ICommandLineParser[]) parserList.toArray(new ICommandLineParser[parserList.size()]);
    setParsers(parsers);

    // This call must come after setParsers and after the environment field is assigned, since the
    // inner parsers reach the environment through its getter.
    parse();
  }

  public final AutoProbeConnectorCreatorEnvironment getAutoProbeConnectorCreatorEnvironment() {
    return fAutoProbeConnectorCreatorEnvironment;
  }

  public final IStringLocalizer getStringLocalizer() {
    return fStringLocalizer;
  }

  /**
   * Prints the general help body, then an options header, then the help of each parser from the
   * base class; the final flush makes all of it appear even on a writer that does not flush
   * itself.
   */
  public void printHelp(PrintWriter output) {
    output
        .println(getStringLocalizer()
            .IStringLocalizer_getLocalizedString(
                "Auto_Probe_Connector_Creator_Command_Line_Help_Body"));
    output.println(getStringLocalizer().IStringLocalizer_getLocalizedString(
        "Auto_Probe_Connector_Creator_Command_Line_Options_Header"));
    this.iterateParserHelp(output);
    output.flush();
  }

  /**
   * Only sets the help flag, which makes run skip validation and creation.
   */
  private class HelpParser extends ACommandLineParser {
    public HelpParser() {
      super(kHelpOptions);
    }

    @Override
    public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) {
      getAutoProbeConnectorCreatorEnvironment().setShowHelp(true);
    }

    @Override
    public String ISingleCommandHelpProvider_getHelpText() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString(
          "Auto_Probe_Connector_Creator_Command_Line_Help_Help_Command");
    }
  }

  private class CurrentJVMParser extends ACommandLineParser {

    public CurrentJVMParser() {
      super(kCurrentJVMOptions);
    }

    @Override
    public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
        throws ParsingException {
      AutoProbeConnectorCreatorEnvironment env =
          getAutoProbeConnectorCreatorEnvironment();

      // A second -current is rejected; for example "-current -current" fails on the second one
      // with a message naming -current.
      if (env.useCurrentJVM()) {
        throwParsingException(getStringLocalizer()
            .IStringLocalizer_getFormattedLocalizedString(
                "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once",
                currentCommand));
      }

      env.setUseCurrentJVM(true);
    }

    @Override
    public String ISingleCommandHelpProvider_getHelpText() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString(
          "Auto_Probe_Connector_Creator_Command_Line_Help_Current_JVM_Command");
    }
  }

  private class JVMDirectoryParser extends ACommandLineParser {

    public JVMDirectoryParser() {
      super(kJVMDirectoryOptions);
    }

    @Override
    public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
        throws ParsingException {

      // The value is consumed before the duplicate check, so "-jvm /a -jvm" at the end of the line
      // reports a missing argument, not a repeated option.
      String jvmDirectory =
          consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Auto_Probe_Connector_Creator_Command_Line_Missing_Argument", currentCommand));

      AutoProbeConnectorCreatorEnvironment env =
          getAutoProbeConnectorCreatorEnvironment();

      // For example "-jvm /a -jvm /b" fails on the second -jvm with the specified-only-once
      // message.
      if (env.hasJVMDirectory()) {
        throwParsingException(getStringLocalizer()
            .IStringLocalizer_getFormattedLocalizedString(
                "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once",
                currentCommand));
      }

      env.setJVMDirectory(jvmDirectory);
    }

    /**
     * The argument prompt is shown only for options that take a value, as -jvm and -output do.
     */
    @Override
    public String ISingleCommandHelpProvider_getArgumentPrompt() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString(
          "Auto_Probe_Connector_Creator_Command_Line_Help_Directory_Argument");
    }

    @Override
    public String ISingleCommandHelpProvider_getHelpText() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString(
          "Auto_Probe_Connector_Creator_Command_Line_Help_JVM_Directory_Command");
    }
  }

  private class OutputLocationParser extends ACommandLineParser {

    public OutputLocationParser() {
      super(kOutputLocationOptions);
    }

    @Override
    public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand)
        throws ParsingException {

      // As with -jvm, the value is consumed before the duplicate check, so a trailing "-output"
      // reports a missing argument.
      String outputLocation =
          consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Auto_Probe_Connector_Creator_Command_Line_Missing_Argument", currentCommand));

      AutoProbeConnectorCreatorEnvironment env =
          getAutoProbeConnectorCreatorEnvironment();

      // For example "-output x.jar -output y.jar" fails on the second -output, so the first
      // location is never replaced.
      if (env.hasOutputLocation()) {
        throwParsingException(getStringLocalizer()
            .IStringLocalizer_getFormattedLocalizedString(
                "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once",
                currentCommand));
      }

      env.setOutputLocation(outputLocation);
    }

    @Override
    public String ISingleCommandHelpProvider_getArgumentPrompt() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString(
          "Auto_Probe_Connector_Creator_Command_Line_Help_Output_Location_Argument");
    }

    @Override
    public String ISingleCommandHelpProvider_getHelpText() {
      return getStringLocalizer().IStringLocalizer_getLocalizedString(
          "Auto_Probe_Connector_Creator_Command_Line_Help_Output_Location_Command");
    }
  }
}
