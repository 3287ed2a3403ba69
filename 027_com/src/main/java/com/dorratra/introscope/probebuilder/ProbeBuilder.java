/*
 * Command-line tool that instruments classes. It first builds a localizer and parses the
 * arguments. It then either prints help or runs a batch compile with these steps: validate the
 * environment, open a log file (or fall back to a SummaryLog), merge the built-in required
 * directives with the user's directive files into compiler settings, run the personality's batch
 * compiler, and print a summary. Every failure is reported as localized text at the layer that
 * knows its meaning and is then rethrown. main turns any thrown failure into exit status 1 and a
 * clean run into status 0.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.DGVersion;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.batch.IBatchCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.DGCompilerLog;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.ISummaryInfo;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.log.SummaryLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.introscope.etc.AIntroscopeApplication;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

public class ProbeBuilder extends AIntroscopeApplication
{
   /**
    * Put before the exception text when instrument writes an I/O failure to the compiler log.
    */
   private static final String kProbeBuilderErrorPrefix = "ProbeBuilder error: ";
   
   /**
    * Parsed command line; it supplies the compiler environment and the help text.
    */
   private final AProbeBuilderCommandLine fCommands;
   /**
    * Receives progress, summary and most error messages; stack traces go to fErrorWriter instead.
    */
   private final PrintWriter fOutputWriter;
   private final PrintWriter fErrorWriter;

   /**
    * Runs in two stages. Setup builds the feedback and the localizer, and a failure there can only
    * be reported as plain text. The run stage parses the arguments and runs instrumentation.
    */
   public static void main(final String[] args)
   {
      // Autoflush is on, so each println is flushed at once and nothing stays buffered when
      // System.exit ends the process.
      final PrintWriter outputWrapper = new PrintWriter(System.out, true);
      final PrintWriter errorWrapper = new PrintWriter(System.err, true);
      try
      {
         // Declared outside the try so the run stage can use them; if setup fails, the rethrow
         // skips that stage while they are still null.
         ApplicationFeedback feedback = null;
         IStringLocalizer localizer = null;
         try
         {
            feedback = new ApplicationFeedback("ProbeBuilder", false);
            localizer = new MultipleResourceBundleStringLocalizer(feedback, ProbeBuilder.class.getClassLoader(), new String[] {"com.dorratra.introscope.probebuilder.properties.ProbeBuilderReleaseStrings",
                                                                                                     "com.dorratra.properties.CoreCommonStrings",
                                                                                                     "com.dorratra.properties.CoreErrorMessages",
                                                                                                     "com.dorratra.introscope.properties.IntroscopeCommonStrings",
                                                                                                     "com.dorratra.introscope.properties.IntroscopeVersionStrings",
                                                                                                     "com.dorratra.introscope.properties.IntroscopeErrorMessages",
                                                                                                     "com.dorratra.introscope.probebuilder.properties.ProbeBuilderStrings",
                                                                                                     "com.dorratra.diagnos.properties.DiagnosStrings"});
                                                                                                     
         }
         catch (Throwable t)
         {
            // No localizer may exist yet, so this message is a fixed string and not a localized
            // one.
            errorWrapper.println("Introscope Command-Line ProbeBuilder could not startup:" + t.getMessage());
            t.printStackTrace(errorWrapper);
            // Rethrown so that the outer catch ends the process with status 1.
            throw t;
         }

         try
         {
            // initialize and parse both run before the builder is built, so a bad argument raises
            // ParsingException before any instrumentation starts.
            final AProbeBuilderCommandLine commands = NativeProbeBuilderCommandLineFactory.newNativeProbeBuilderCommandLine(args, localizer);
            commands.initialize();
            commands.parse();
            final ProbeBuilder commandLineProbeBuilder = new ProbeBuilder(feedback, outputWrapper, errorWrapper, localizer, new IntroscopeVersion(localizer), commands);
            commandLineProbeBuilder.runInstrumentation();
         }
         catch (ParsingException pe)
         {
            // Only argument errors get their message here; runInstrumentation prints its own
            // failures before rethrowing, so those pass straight to the outer catch.
            errorWrapper.println(localizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Invalid_Argument", pe.getMessage()));
            throw pe;
         }
      }
      catch (Throwable e)
      {
         // Every failure from either stage ends here with exit status 1 and no further output.
         System.exit(1);
      }

      System.exit(0);
   }

   /**
    * Gives the base application its localized long and short names. main passes in a command line
    * that has already been parsed, and runInstrumentation reads the environment from it directly.
    */
   public ProbeBuilder(final ApplicationFeedback feedback, final PrintWriter outputWriter, final PrintWriter errorWriter, final IStringLocalizer localizer, final IVersion version, final AProbeBuilderCommandLine commands)
   throws IOException
   {
      super(feedback,
            localizer,
            version,
            localizer.IStringLocalizer_getLocalizedString("Introscope_Probe_Builder_Long_Name"),
            localizer.IStringLocalizer_getLocalizedString("Introscope_Probe_Builder_Short_Name"),
            false);
      
      fCommands = commands;
      fOutputWriter = outputWriter;
      fErrorWriter = errorWriter;
   }
   
   private PrintWriter getOutputWriter()
   {
      return fOutputWriter;
   }
   
   private PrintWriter getErrorWriter()
   {
      return fErrorWriter;
   }
   
   /**
    * Prints help or runs instrument and reports the elapsed time. The catch clauses turn each
    * failure type into localized output and then rethrow it, so main can exit with status 1.
    */
   private void runInstrumentation()
   throws Throwable
   {
      try
      {
         final CompilerEnvironment env = fCommands.getProbeBuilderEnvironment();
         getOutputWriter().println();
         if (env.shouldGiveHelp())
         {
            giveHelp();
         }
         else
         {
            final long start = MasterClock.currentTimeMillis();
            instrument(env);
            // The duration is in milliseconds and is printed in whole seconds by integer division:
            // a 2500 ms run shows as 2, and any run under 1000 ms shows as 0.
            final long duration = MasterClock.currentTimeMillis() - start;
            getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Completed"));
            getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Duration", String.valueOf(duration / 1000)));
         }
      }
      catch (DGCompilationFailedException dgcfe)
      {
         // Compile, parse and directives failures carry their own localizable message, which is
         // printed without a stack trace.
         getOutputWriter().println(dgcfe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw dgcfe;
      }
      catch (DGParserException dgpe)
      {
         getOutputWriter().println(dgpe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw dgpe;
      }
      catch (DirectivesException de)
      {
         getOutputWriter().println(de.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw de;
      }
      catch (ValidationException ve)
      {
         // Names the condition that was not met, then prints the general help hint.
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Validation_Failure", ve.getRequiredCondition().ILocalizableMessage_getLocalizedMessage(getStringLocalizer())));
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Validation_Exception_Help_Message"));
         throw ve;
      }
      catch (FileNotFoundException fnfe)
      {
         // Caught ahead of the Throwable clause, so a missing file gets a short message with no
         // stack trace; other IOExceptions fall through to the general handler.
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_File_Not_Found_Message", fnfe.getMessage()));
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Failure"));
         throw fnfe;
      }
      catch (Throwable t)
      {
         // Any other failure prints a failure line, its stack trace on the error writer, and the
         // help hint.
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Failure"));
         t.printStackTrace(getErrorWriter());
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Validation_Exception_Help_Message"));
         throw t;
         
      }
   }
   
   public void giveHelp()
   {
      // Writes the usage text from the parsed command line to the output writer.
      fCommands.printHelp(getOutputWriter());
   }
   
   /**
    * Prints the counts kept by the compiler log, then a closing message chosen by the error count,
    * then the log location if there is one.
    */
   private void showSummary(final ISummaryInfo summary, final String logPath)
   {
      final PrintWriter out = getOutputWriter();
      out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_Header"));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Num_Classes", String.valueOf(summary.ISummaryInfo_getNumClasses())));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Num_Modified_Classes", String.valueOf(summary.ISummaryInfo_getNumModifiedClasses())));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Num_Skipped_Classes", String.valueOf(summary.ISummaryInfo_getNumSkippedClasses())));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Num_Archives", String.valueOf(summary.ISummaryInfo_getNumArchives())));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Copied_Files", String.valueOf(summary.ISummaryInfo_getNumCopiedFiles())));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Num_Skipped_Files", String.valueOf(summary.ISummaryInfo_getNumSkippedFiles())));
      out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Num_Errors", String.valueOf(summary.ISummaryInfo_getNumErrors())));

      // The error count picks the closing message: 0 gives the no-error text, 1 the single-error
      // text, and 2 or more the multiple-error text.
      switch (summary.ISummaryInfo_getNumErrors())
      {
         case 0:
         {
            out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_No_Error_Message"));
            break;
         }
         case 1:
         {
            out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_Single_Error_Message"));
            break;
         }
         default:
         {
            out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_Multiple_Error_Message"));
            break;
         }
      }

      // A null log path ends the summary with a blank line instead of a location.
      if (logPath != null)
      {
         out.println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Summary_Log_File_Location_Message", logPath));
      }
      else
      {
         out.println();
      }
   }
   
   /**
    * Validates the environment, opens the log, loads the required and user directives, builds the
    * compiler and file settings, and runs the batch compile. Failures are written to the log where
    * possible and then rethrown to runInstrumentation.
    */
   private void instrument(final CompilerEnvironment env)
   throws DGClassException, DGParserException, DirectivesException, IOException, ValidationException
   {
      // Runs before the log is opened and outside the logging try, so a ValidationException from
      // here reaches runInstrumentation with no log entry.
      env.IValidatable_validate();

      getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Processing", env.getTargetName()));
      
      ICompilerLog log = NullCompilerLog.getInstance(); // We'll reset it to a proper log when we open the log file
      File logFile = env.getLogFilePath();
      // Directories created when the log was opened; they are later handed to the file settings as
      // ignored files. Stays null if the log could not be opened.
      File[] createdDirs = null;
      try
      {
         final DGCompilerLog pbLog = new DGCompilerLog(logFile, getStringLocalizer().IStringLocalizer_getLocalizedString("Introscope_Probe_Builder_Long_Name"), getStringLocalizer(), getModuleFeedback());
         // The header is written before log is switched over, so a failure while writing it takes
         // the same fallback as a failed open.
         pbLog.ICompilerLog_logHeader(getStringLocalizer().IStringLocalizer_getLocalizedString("Long_Copyright"),
                                      getVersion().IVersion_getReleaseAndBuildString(getStringLocalizer()),
                                      DGVersion.getVersionString());
         createdDirs = pbLog.getCreatedDirectories();
         // From here on, every log call in this method goes to the file log.
         log = pbLog;
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Log_File_Opened", logFile.getAbsolutePath()));
      }
      catch (IOException ioe)
      {
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Could_Not_Create_Log_File", ExtendedFile.safeGetCanonicalPath(logFile), ioe.getMessage()));
         // The run continues with a SummaryLog in place of the file log, and the problem is shown
         // only on the console.
         log = new SummaryLog();
         logFile = null; // No log file was created, so there is none to skip
      }

      // The compiler UI shares the same writers and localizer, so its messages mix into the same
      // console output.
      final ICompilerUI ui = new ProbeBuilderUI(env, getOutputWriter(), getErrorWriter(), getStringLocalizer());

      try
      {
         // The personality loads the required directives and creates the directive list, the
         // settings builder and the batch compiler.
         final ICompilerPersonality personality = NativePersonality.getNativePersonality();
         final DirectivesFile requiredDirectives = InternalDirectivesLoader.loadRequiredDirectives(personality);
         // A missing built-in directives file is treated as a validation failure: it is logged by
         // the catch below and reported by runInstrumentation.
         if (requiredDirectives == null)
         {
            throw new ValidationException(new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_No_Required_Directives_Specified_Error"));
         }

         final String[] userDirectivesFiles = env.getUserDirectivesFiles();
         // In verbose mode each user directives file is printed before the files are loaded.
         if (env.isVerbose())
         {
            for (int x = 0; x < userDirectivesFiles.length; x++)
            {
               getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_User_Directives_File", userDirectivesFiles[x]));
            }
         }
                 
         final DirectivesFileList directives = new DirectivesFileList(getModuleFeedback(), log, getStringLocalizer(), personality);

         // Required directives are added before the user directives.
         directives.add(requiredDirectives);
         directives.add(userDirectivesFiles);
         
         final CompilerSettingsBuilder builder = new CompilerSettingsBuilder(getModuleFeedback(), log, getStringLocalizer(), personality);
         // The directives are applied to the builder, the release and build string is stamped in,
         // and only then are the final settings generated.
         directives.applyToSettings(builder, log);
         builder.setInstrumentationInfo(getVersion().IVersion_getReleaseAndBuildString(getStringLocalizer()));
         final DGCompilerSettings settings = builder.generateSettings(log);
         // File settings carry the copy-items choice from the command line. They skip the log file
         // and ignore the directories the log created.
         final DGFileSettings fileSettings = new DGFileSettings();
         fileSettings.setShouldCopyItems(env.getCopyItems());
         fileSettings.addSkippedFile(logFile); // Make sure the log file, if present, does not get copied
         fileSettings.addIgnoredFiles(createdDirs);
         // The file settings are recorded in the log before compiling starts.
         log.ICompilerLog_logFileSettings(fileSettings);

         final IBatchCompiler cmp = personality.newBatchCompiler(env, settings, fileSettings, ui, log, getModuleFeedback(), getStringLocalizer());
         try
         {
            cmp.compileAll();
         }
         finally
         {
            // The summary prints even when compileAll throws. Its own errors are swallowed so they
            // cannot replace the exception from the compile.
            try
            {
               showSummary(log.ICompilerLog_getSummaryInfo(), log.ICompilerLog_getPath());
            }
            catch (Throwable ignore) {}
         }
      }
      catch (DGParserException dgpe)
      {
         // Parse, directives and validation failures are each recorded in the log as invalid
         // settings before being rethrown.
         log.ICompilerLog_logInvalidSettings(dgpe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw dgpe;
      }
      catch (DirectivesException de)
      {
         log.ICompilerLog_logInvalidSettings(de.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw de;
      }
      catch (ValidationException ve)
      {
         log.ICompilerLog_logInvalidSettings(ve.getRequiredCondition().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw ve;
      }
      catch (DGCompilationFailedException dgcfe)
      {
         // Rethrown with no log entry of its own; this clause sits before the IOException handler
         // below.
         throw dgcfe;
      }
      catch (IOException e)
      {
         // Other I/O errors go to the log twice, first as a prefixed message and then as the
         // exception itself, before they propagate.
         log.ICompilerLog_logMessage(kProbeBuilderErrorPrefix + e);
         log.ICompilerLog_logException(e);
         throw e;
      }
      finally
      {
         // The log is closed on every path, and a failure to close is swallowed so it cannot hide
         // an earlier exception.
         try { log.ICompilerLog_close(); } catch (Throwable ignore) {}
      }
   }

   /**
    * No-op lifecycle hooks; all processing in this class is driven from main through
    * runInstrumentation.
    */
   protected void doStart() throws Exception {}
   protected void doStop() throws Exception {}
}
