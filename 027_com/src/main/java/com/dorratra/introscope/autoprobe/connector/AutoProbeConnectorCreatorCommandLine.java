/*
 * Turns the tool's argument array into an AutoProbeConnectorCreatorEnvironment. The constructor
 * creates an empty environment, registers four option parsers and calls parse, so by the time
 * construction returns the environment holds every option found, or a ParsingException has been
 * thrown. Each parser writes a single setting into that shared environment; -current, -jvm and
 * -output reject a second occurrence, while the help options may repeat. printHelp prints a body,
 * an options header and then the option listing.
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
    * Each array lists the spellings one parser accepts: three for help and one each for the other
    * options.
    */
   private static final String[]  kHelpOptions = new String[] { "-help", "-h", "-?" };
   private static final String[]  kCurrentJVMOptions = new String[] { "-current" };
   private static final String[]  kJVMDirectoryOptions = new String[] { "-jvm" };
   private static final String[]  kOutputLocationOptions = new String[] { "-output" };
  
   private final IStringLocalizer fStringLocalizer;
   private final AutoProbeConnectorCreatorEnvironment fAutoProbeConnectorCreatorEnvironment;

   /**
    * Creates a new instance of <CODE>AutoProbeConnectorCreatorCommandLine</CODE>.
    * 
    * @param commandLineStrings An array of command-line arguments passed into <CODE>main()</CODE>
    * @param localizer An instance of <CODE>IStringLocalizer</CODE> containing locale information.
    *          
    * @throws ParsingException Upon encountering a command-line error
    */
   public AutoProbeConnectorCreatorCommandLine(String[] commandLineStrings, IStringLocalizer localizer) throws ParsingException {
      super(commandLineStrings);
      
      fStringLocalizer = localizer;
      // Created before parsing because the inner parsers write into this environment while parse
      // runs; readers such as run get it only through the getter.
      fAutoProbeConnectorCreatorEnvironment  = new AutoProbeConnectorCreatorEnvironment(localizer);
      
      final List parserList = new ArrayList();

      // install all parsers
      parserList.add(new HelpParser());
      parserList.add(new CurrentJVMParser());
      parserList.add(new JVMDirectoryParser());
      parserList.add(new OutputLocationParser());

      // The raw list is copied into the typed array that setParsers takes.
      final ICommandLineParser[] parsers = (ICommandLineParser[]) parserList.toArray(new ICommandLineParser[parserList.size()]);
      
      setParsers(parsers);
      
      // parse all commands
      super.parse();
   }
   
   /**
    * Gets the <CODE>AutoProbeConnectorCreatorEnvironment</CODE> that contains the results of parsing the command line.
    * 
    * @return An instance of <CODE>AutoProbeConnectorCreatorEnvironment</CODE>
    */
   public final AutoProbeConnectorCreatorEnvironment getAutoProbeConnectorCreatorEnvironment() {
      return fAutoProbeConnectorCreatorEnvironment;
   }
   
   /**
    * Gets an instance of <CODE>IStringLocalizer</CODE> for use in error and help text messages.
    * 
    * @return An instance of <CODE>IStringLocalizer</CODE>
    */
   public final IStringLocalizer getStringLocalizer() {
      return fStringLocalizer;
   }

   /**
    * Outputs all appropiate help text to <CODE>output</CODE>.
    * 
    * @param output The <CODE>PrintWriter</CODE> on which help text should be printed. 
    */
   public void printHelp(final PrintWriter output) {
      output.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_Body"));
      output.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Options_Header"));
      iterateParserHelp(output);
      // Flushed so the whole text appears even when the caller's writer does not flush on println.
      output.flush();
   }

   private class HelpParser extends ACommandLineParser {
      public HelpParser() {
         super(kHelpOptions);
      }
      
      /**
       * Takes no value and performs no duplicate check, so "-h -help" is accepted. The flag makes
       * run print help instead of creating a connector.
       */
      public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) {
         getAutoProbeConnectorCreatorEnvironment().setShowHelp(true);
      }

      public String ISingleCommandHelpProvider_getHelpText() {
         return getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_Help_Command");
      }
   }

   private class CurrentJVMParser extends ACommandLineParser {
      public CurrentJVMParser() {
         super(kCurrentJVMOptions);
      }
      
      public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) throws ParsingException {
         // The flag starts false and this option sets it to true. Finding it already true means
         // -current was given twice, which is rejected with the option's spelling in the message.
         final boolean initial = false;
         final boolean action = true;
         
         final AutoProbeConnectorCreatorEnvironment env = getAutoProbeConnectorCreatorEnvironment();
         
         if (env.useCurrentJVM() == initial) {
            env.setUseCurrentJVM(action);
         } else {
            throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                           "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once", 
                           currentCommand));
         }
      }
      
      public String ISingleCommandHelpProvider_getHelpText() {
         return getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_Current_JVM_Command");
      }
   }
   
   private class JVMDirectoryParser extends ACommandLineParser {
      public JVMDirectoryParser() {
         super(kJVMDirectoryOptions);
      }
      
      public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) throws ParsingException {
         // The next argument is taken as the directory; the message passed here names the option
         // for the case where no argument follows it.
         final String jvmDirectory = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Auto_Probe_Connector_Creator_Command_Line_Missing_Argument", 
                        currentCommand));
         
         final AutoProbeConnectorCreatorEnvironment env = getAutoProbeConnectorCreatorEnvironment();
         
         // A second -jvm is rejected even when it names the same directory as the first.
         if (!env.hasJVMDirectory()) {
            env.setJVMDirectory(jvmDirectory);
         } else {
            throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                           "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once", 
                           currentCommand));
         }
      }
      
      /**
       * Text shown for the value that follows -jvm in the option listing.
       */
      public String ISingleCommandHelpProvider_getArgumentPrompt() {
         return getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_Directory_Argument");
      }

      public String ISingleCommandHelpProvider_getHelpText() {
         return getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_JVM_Directory_Command");
      }
   }
   
   private class OutputLocationParser extends ACommandLineParser {
      public OutputLocationParser() {
         super(kOutputLocationOptions);
      }
      
      public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) throws ParsingException {
         // Works like -jvm: the following argument is the output location, and a second -output is
         // rejected with the option named in the message.
         final String outputLocation = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Auto_Probe_Connector_Creator_Command_Line_Missing_Argument", 
                        currentCommand));
         
         final AutoProbeConnectorCreatorEnvironment env = getAutoProbeConnectorCreatorEnvironment();
         
         if (!env.hasOutputLocation()) {
            env.setOutputLocation(outputLocation);
         } else {
            throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                           "Auto_Probe_Connector_Creator_Command_Line_Specified_Only_Once", 
                           currentCommand));
         }
      }
      
      /**
       * Text shown for the value that follows -output in the option listing.
       */
      public String ISingleCommandHelpProvider_getArgumentPrompt() {
         return getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_Output_Location_Argument");
      }
      
      public String ISingleCommandHelpProvider_getHelpText() {
         return getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Help_Output_Location_Command");
      }
   }
}
