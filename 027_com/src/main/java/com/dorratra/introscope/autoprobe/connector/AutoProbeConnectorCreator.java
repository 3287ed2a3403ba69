/*
 * Builds a jar holding two things: a rewritten copy of java/lang/ClassLoader taken from a chosen
 * JVM's runtime jar, with bytecode inserted at the start of its five-argument defineClass, and the
 * connector support classes copied from this tool's own class path. main sets up the writers, the
 * feedback object and the localizer, then parses the arguments into an environment, and run either
 * prints help or calls createConnector. createConnector validates the environment and opens the
 * runtime jar. It reads a JVM identity string and a checksum from that jar and writes a manifest
 * carrying the identity and release data. It then writes the modified ClassLoader, followed by the
 * connector classes. Each failure is printed as a localized message and rethrown, so main exits
 * with status 1; a normal finish exits with 0.
 */
package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.introscope.etc.AIntroscopeApplication;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.io.ExtendedFile;
import org.quadevex.jxutil.io.StreamCopier;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.version.IVersion;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

public class AutoProbeConnectorCreator  extends AIntroscopeApplication {

   /**
    * Every path out of the setup, parsing or run steps that throws ends in the outer catch, so the
    * exit status is 1 for any failure and 0 only when run returns normally.
    */
   public static void main(final String[] args) {
      try {
         // The four locals are declared outside the inner try so the parsing block can use them.
         // If construction throws, the rethrow skips that block, so it never sees a null writer or
         // localizer.
         PrintWriter localOutput = null;
         PrintWriter localError = null;
         ApplicationFeedback localApplicationFeedback = null;
         IStringLocalizer localStringLocalizer = null;
         try {
            localOutput = new PrintWriter(System.out, true);
            localError = new PrintWriter(System.err, true);
            localApplicationFeedback = new ApplicationFeedback("Creator", false);
            // Every message key the tool looks up, including the names passed to the base class
            // and the command-line help text, is resolved through these bundles.
            localStringLocalizer = new MultipleResourceBundleStringLocalizer(
                                  localApplicationFeedback,
                                  AutoProbeConnectorCreator.class.getClassLoader(),
                                  new String[] { "com.dorratra.introscope.autoprobe.connector.properties.AutoProbeConnectorCreatorReleaseStrings",
                                                 "com.dorratra.introscope.autoprobe.connector.properties.AutoProbeConnectorCreatorStrings",
                                                 "com.dorratra.properties.CoreCommonStrings",
                                                 "com.dorratra.properties.CoreErrorMessages",
                                                 "com.dorratra.introscope.properties.IntroscopeCommonStrings",
                                                 "com.dorratra.introscope.properties.IntroscopeErrorMessages",
                                                 "com.dorratra.diagnos.properties.DiagnosStrings",
                                                 "com.dorratra.introscope.properties.IntroscopeVersionStrings"});
         } catch (Throwable throwable) {
            // Written with plain System.out because the localizer may be the very thing that
            // failed to build.
            System.out.println("[ERROR] AutoProbe Connector Creation Utility was unable to start:" + throwable.getMessage());
            throwable.printStackTrace(System.err);
            throw throwable;
         }
         
         // parse command line and run
         try {
            // The command line is parsed inside this constructor, so a bad argument throws
            // ParsingException here before any creator object exists.
            final AutoProbeConnectorCreatorCommandLine commands = new AutoProbeConnectorCreatorCommandLine(args, localStringLocalizer);
            final AutoProbeConnectorCreator autoProbeConnectorCreator = new AutoProbeConnectorCreator(localOutput, localError, localApplicationFeedback, localStringLocalizer, new IntroscopeVersion(localStringLocalizer), commands);
            autoProbeConnectorCreator.run();
         } catch (ParsingException parsingException) {
            // Only argument errors get this pair of lines; errors raised while running are already
            // reported inside run and fall through to the outer catch.
            localOutput.println(localStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Connector_Creator_Command_Line_Invalid_Argument", parsingException.getMessage()));
            localOutput.println(localStringLocalizer.IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_How_To_Access_Help_Message"));
            throw parsingException;
         }
      } catch (Throwable th) {
         // By this point the failure has already been printed by whichever block caught it first,
         // so only the exit status is set here.
         System.exit(1);
      }      
      System.exit(0);
   }

   private final PrintWriter fOutputWriter;
   private final PrintWriter fErrorWriter;

   private final AutoProbeConnectorCreatorCommandLine fCommands;

   /**
    * Creates a new <CODE>AutoProbeConnectorCreator</CODE>.
    * 
    * @param outputWriter An instance of <CODE>PrintWriter</CODE> that can be used to communicate status information to the user.
    * @param errorWriter An instance of <CODE>PrintWriter</CODE> that can be used to communicate error information to the user.
    * @param feedback An instance of <CODE>ApplicationFeedback</CODE> that chooses when and how to present errors to the user.
    * @param stringLocalizer An instance of <CODE>IStringLocalizer</CODE> containing locale information.
    * @param version Version information
    * @param commands The command line options specified for this run of the Connector Creator.
    */
   public AutoProbeConnectorCreator(
                  final PrintWriter outputWriter,
                  final PrintWriter errorWriter,
                  final ApplicationFeedback feedback, 
                  final IStringLocalizer stringLocalizer, 
                  final IVersion version,
                  final AutoProbeConnectorCreatorCommandLine commands) throws IOException {
      // The long and short display names are fetched from the localizer, so the localizer must be
      // fully usable before a creator can be constructed.
      super(feedback, 
            stringLocalizer, 
            version, 
            stringLocalizer.IStringLocalizer_getLocalizedString("Introscope_Create_AutoProbe_Connector_Long_Name"), 
            stringLocalizer.IStringLocalizer_getLocalizedString("Introscope_Create_AutoProbe_Connector_Short_Name"), 
            false);

      fOutputWriter = outputWriter;
      fErrorWriter = errorWriter;

      fCommands = commands;
   }
   
   /**
    * Gets the writer to which status information should be written.
    * 
    * @return An instance of <CODE>PrintWriter</CODE> that can be used to communicate status information to the user.
    */
   public PrintWriter getOutputWriter() {
      return fOutputWriter;
   }

   /**
    * Gets the writer to which error information should be written.
    * 
    * @return An instance of <CODE>PrintWriter</CODE> that can be used to communicate error information to the user.
    */
   public PrintWriter getErrorWriter() {
      return fErrorWriter;
   }
   
   /**
    * Either prints the help text or creates the connector, depending on the command line options.
    *  
    * @throws Throwable Upon validation or creation failures - or any severe runtime error
    */
   void run() throws Throwable {
      try {

         // The environment was filled in while the command line was parsed; run only reads it.
         final AutoProbeConnectorCreatorEnvironment env = fCommands.getAutoProbeConnectorCreatorEnvironment();
         
         getOutputWriter().println();
         
         // Help takes priority: when any help option was given, no validation or jar creation
         // happens, even if other options were also supplied.
         if (env.shouldShowHelp()) {
            giveHelp();
         } else {
            createConnector(env);
         }
         
      } catch (ValidationException ve) {
         // Prints the unmet condition from the validation, followed by the hint on how to reach
         // help, then rethrows so main exits with status 1.
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
               "Auto_Probe_Connector_Creator_Validation_Failure", 
               ve.getRequiredCondition().ILocalizableMessage_getLocalizedMessage(getStringLocalizer())));
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_How_To_Access_Help_Message"));
         throw ve;
      } catch (AutoProbeConnectorCreationFailedException apccfe) {
         // Creation failures already carry a localized message, so it is printed as is, without a
         // stack trace.
         getOutputWriter().println( apccfe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
         throw apccfe;
      } catch (Throwable t) {
         // Anything else, such as an IOException while writing the jar, gets a generic message
         // plus a stack trace on the error writer.
         getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_Unknown_Failure"));
         t.printStackTrace(getErrorWriter());
         throw t;
      }
   }

   private void giveHelp() {
      fCommands.printHelp(getOutputWriter());
   }
   
   /**
    * The steps run in a fixed order: validate first, so a bad environment is reported before any
    * file is opened or created. Then read the JVM facts, open the output jar, and write its
    * entries.
    */
   private void createConnector(AutoProbeConnectorCreatorEnvironment environment) throws AutoProbeConnectorCreationFailedException, IOException, ValidationException {
      // validate the environment
      environment.IValidatable_validate();
      
      // load basic facts about the JVM in question
      final ZipFile runtimeJar = findRuntimeJar(environment.getJVMDirectory());
      // The identity is read once and used twice: as a manifest attribute and as an input to the
      // bytecode inserted into defineClass.
      final String jvmIdentity = loadJVMIdentity(runtimeJar);
      
      // create the output jar file
      final ExtendedFile outputFile = environment.getOutputFile();
      // Opening the stream creates or truncates the output file and writes the manifest ahead of
      // every other entry.
      final JarOutputStream outputStream = generateOutputStream(outputFile, jvmIdentity);
      
      // write the connector
      try {
         // Both writers share the one jar stream; the ClassLoader entry goes in first, then the
         // connector classes.
         modifyClassLoader(runtimeJar, jvmIdentity, outputStream);
         writeConnectorClasses(outputStream);
      } finally {
         // Both files are closed whether writing succeeded or failed; closing the jar stream is
         // what completes the jar on disk.
         runtimeJar.close();
         outputStream.close();
      }

      // Reached only after both writes have succeeded and both files are closed, so the path
      // printed is that of a finished jar.
      getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                  "Auto_Probe_Connector_Creator_Feedback_Connector_Created", 
                  outputFile.safeGetCanonicalPath()));
   }

   private JarOutputStream generateOutputStream(ExtendedFile outputFile, String jvmIdentity) throws IOException {
      // The manifest is handed to the JarOutputStream constructor, which writes it before any
      // entry added later.
      return new JarOutputStream(new FileOutputStream(outputFile.getFile()), generateManifest(jvmIdentity));
   }

   /**
    * Release and build strings come from the version object given to the base class. The identity
    * attribute records which runtime the rewritten ClassLoader was taken from, alongside a fixed
    * name and creator string.
    */
   private Manifest generateManifest(String jvmIdentity) {
      Manifest manifest = new Manifest();
      Attributes attributes = manifest.getMainAttributes();
      
      final String releaseString = getVersion().IVersion_getReleaseString();
      final String buildNumber = getVersion().IVersion_getBuildNumberString();
      attributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
      attributes.putValue("Created-By", "Acme Software Co.");
      attributes.putValue("com-wily-Name", "Introscope AutoProbe Connector");
      attributes.putValue("com-wily-Release", releaseString);
      attributes.putValue("com-wily-Build", buildNumber);
      attributes.putValue("com-wily-Connector-JVM-Identity", jvmIdentity);
      
      return manifest;
   }

   /**
    * The checksum is computed from the runtime jar before the ClassLoader entry is opened, and it
    * is passed into the inserted bytecode with the identity. The class is parsed, altered in
    * memory and written back under its original path. Class-file and rewriting errors are rethrown
    * as creation failures that keep their localizable message.
    */
   private void modifyClassLoader(ZipFile runtimeJar, String jvmIdentity, JarOutputStream outputStream) throws AutoProbeConnectorCreationFailedException, IOException {
      // load the ClassLoader
      final long classLoaderCheckSum = generateCheckSum(runtimeJar);
      final InputStream classLoader = loadClassLoader(runtimeJar);
      try {
         final DGClass dgclass = new DGClass(classLoader, new NullCompilerLog());
         
         // instrument defineClass
         addAutoProbeConnector(dgclass, jvmIdentity, classLoaderCheckSum);

         // write out the new ClassLoader to the jar file
         final JarEntry entry = new JarEntry("java/lang/ClassLoader.class");
         outputStream.putNextEntry(entry);
         // The altered class is serialized straight into the open jar entry, which is closed
         // before the connector classes add their own entries.
         dgclass.write(outputStream);
         outputStream.closeEntry();
      } catch (ClassFileException cfe) {
         throw new AutoProbeConnectorCreationFailedException(cfe.ILocalizableException_getLocalizableMessage());
      } catch (DGClassException dgce) {
         throw new AutoProbeConnectorCreationFailedException(dgce.ILocalizableException_getLocalizableMessage());
      } finally {
         // Closed in every case, including when parsing or rewriting throws, so the runtime jar's
         // entry stream is released before createConnector closes the jar itself.
         classLoader.close();
      }
   }

   /**
    * Two checks guard the change. The parsed class must match java/lang/ClassLoader exactly, or
    * the failure names the class actually found. It must also declare the defineClass overload
    * below, or creation fails with a "not found" message. Only then is the bytecode, built from
    * the connector class path, the method name addProbes, the class, the identity and the
    * checksum, added at the start of the matching method.
    */
   private void addAutoProbeConnector(DGClass dgclass, String jvmIdentity, long classLoaderCheckSum) throws AutoProbeConnectorCreationFailedException, ClassFileException, DGClassException, IOException {
      final ClassName className = ClassName.getClassName("java/lang/ClassLoader");
      // The full descriptor selects only the overload taking a name, a byte array, an offset, a
      // length and a ProtectionDomain; other defineClass overloads do not match.
      final MethodName methodName = MethodName.getMethodNameWithDescriptor("defineClass(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;");
      
      final IClassMatcher classMatcher = new DGExactClassMatcher(className);
      final IMethodMatcher methodMatcher = new NamedMethodMatcher(methodName);

      // confirm that we have ClassLoader and defineClass
      if (classMatcher.IClassMatcher_matches(dgclass)) {
         boolean foundDefineClass = false;
         // The scan stops at the first matching method, since it only has to prove that the method
         // exists.
         for (Enumeration e = dgclass.getMethods(); e.hasMoreElements(); ) {
            final DGMethod method = (DGMethod) e.nextElement();
            if (methodMatcher.IMethodMatcher_matches(method)) {
               foundDefineClass = true;
               break;
            }
         }
         
         if (foundDefineClass) {
            final DGByteCode bytecode = new AutoProbeConnectorByteCode(
                  "com/dorratra/introscope/autoprobe/connector/AutoProbeConnector",
                  "addProbes",
                  dgclass,
                  jvmIdentity,
                  classLoaderCheckSum);
            // The same matchers that were just confirmed are reused, so the insertion targets
            // exactly the class and method checked above.
            dgclass.addBytecodeToMethodStart(classMatcher, methodMatcher, bytecode);
         } else {
            throw new AutoProbeConnectorCreationFailedException(new SimpleLocalizableMessage("Auto_Probe_Connector_Creator_Define_Class_Method_Not_Found"));            
         }
      } else {
         throw new AutoProbeConnectorCreationFailedException(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Unexpected_Class_Found", dgclass.getClassName().getPackageAndNameString()));
      }
   }

   /**
    * Each class is read from the system class path of the JVM running this tool and stored under
    * the same resource path in the jar; if any one is missing, creation stops with a failure.
    */
   private void writeConnectorClasses(JarOutputStream outputStream) throws AutoProbeConnectorCreationFailedException, IOException {
      // write out the connector classes to the jar file
      writeConnectorClass(outputStream, "com/dorratra/introscope/autoprobe/connector/AutoProbeConnector.class");
      // Any value of the disableRuntimeChecks system property on the JVM running this tool counts;
      // only its presence is tested.
      final boolean hasSuperSecretSystemProperty = System.getProperty("disableRuntimeChecks") != null;
      if (hasSuperSecretSystemProperty) {
         // write this class only if the relevant system property is present
         writeConnectorClass(outputStream, "com/dorratra/introscope/autoprobe/connector/RelaxedJVMCheckMarker.class");
      }
      writeConnectorClass(outputStream, "com/dorratra/introscope/autoprobe/connector/KAutoProbeConnectorConstants.class");
      writeConnectorClass(outputStream, "com/dorratra/introscope/autoprobe/connector/AutoProbeConnectorJVMUtilities.class");
      writeConnectorClass(outputStream, "com/dorratra/introscope/autoprobe/connector/AutoProbeConnectorException.class");
   }

   private void writeConnectorClass(JarOutputStream outputStream, String resourceName) throws AutoProbeConnectorCreationFailedException, IOException {
      // A null result means the resource is not on the system class path, which turns into a
      // failure naming the resource.
      final InputStream connectorClass = ClassLoader.getSystemResourceAsStream(resourceName);
      
      if (connectorClass == null) {
         throw new AutoProbeConnectorCreationFailedException(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Connector_Class_Not_Found", resourceName));
      } else {
         final JarEntry entry = new JarEntry(resourceName);
         outputStream.putNextEntry(entry);
         StreamCopier.copy(connectorClass, outputStream);
         outputStream.closeEntry();
      }
   }

   private ZipFile findRuntimeJar(final ExtendedFile jvmDirectory) throws AutoProbeConnectorCreationFailedException, IOException {
      try {
         // The four helpers below each wrap a call into AutoProbeConnectorJVMUtilities and turn
         // its exception into a localized creation failure. This one and loadClassLoader report a
         // fixed message without the cause; the other two keep the cause and include its text.
         return AutoProbeConnectorJVMUtilities.findRuntimeJar(jvmDirectory.getFile());
      } catch (AutoProbeConnectorException e) {
         throw new AutoProbeConnectorCreationFailedException(
            new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Cannot_Find_Runtime_Jar", jvmDirectory.safeGetCanonicalPath()));
      }
   }
   
   private String loadJVMIdentity(final ZipFile runtimeJar) throws AutoProbeConnectorCreationFailedException, IOException {
      try {
         return AutoProbeConnectorJVMUtilities.loadJVMIdentity(runtimeJar);
      } catch (AutoProbeConnectorException apce) {
         throw new AutoProbeConnectorCreationFailedException(
            apce, 
            new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Cannot_Determine_JVM_Identity", apce.getMessage()));
      }
   }

   private InputStream loadClassLoader(final ZipFile runtimeJar) throws AutoProbeConnectorCreationFailedException, IOException {
      try {
         return AutoProbeConnectorJVMUtilities.loadClassLoader(runtimeJar);
      } catch (AutoProbeConnectorException e) {
         throw new AutoProbeConnectorCreationFailedException(
            new SimpleLocalizableMessage("Auto_Probe_Connector_Creator_Cannot_Find_Classloader_Entry"));
      }
   }

   private long generateCheckSum(final ZipFile runtimeJar) throws AutoProbeConnectorCreationFailedException, IOException {
      try {
         return AutoProbeConnectorJVMUtilities.generateCheckSum(runtimeJar);
      } catch (AutoProbeConnectorException apce) {
         throw new AutoProbeConnectorCreationFailedException(
            apce, 
            new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Cannot_Determine_JVM_Identity", apce.getMessage()));
      }
   }

   /**
    * Left empty; all of the tool's work is done by run, called from main.
    */
   protected void doStart() throws Exception {
      // does nothing
   }

   protected void doStop() throws Exception {
      // does nothing
   }

}
