/*
 * Command-line tool that builds a jar holding a rewritten copy of the runtime's
 * java.lang.ClassLoader plus the connector's support classes. main sets up console writers,
 * feedback and localized strings, parses the arguments into an environment, and run either prints
 * help or calls createConnector. createConnector validates the environment, opens the runtime jar
 * under the chosen JVM directory and reads its identity string. It then writes a jar whose
 * manifest records release, build and that identity, whose first entry is ClassLoader with
 * bytecode added at the start of the five-argument defineClass, and whose later entries are
 * connector classes copied from this tool's own class path. Failures from
 * AutoProbeConnectorJVMUtilities are rewrapped as AutoProbeConnectorCreationFailedException with
 * localized messages, which run prints before rethrowing, and main turns any throwable into exit
 * status 1.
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

/**
 * All the work happens in run, called from main; the lifecycle hooks of the application base are
 * left empty.
 */
public class AutoProbeConnectorCreator extends AIntroscopeApplication {

  /**
   * Receives normal progress and user-facing failure messages, including help text.
   */
  private final PrintWriter fOutputWriter;

  /**
   * Receives only stack traces of unexpected failures.
   */
  private final PrintWriter fErrorWriter;

  /**
   * Already parsed when passed in, so it holds the filled environment that run reads.
   */
  private final AutoProbeConnectorCreatorCommandLine fCommands;

  /**
   * Exit status is 0 when run returns and 1 for any throwable; the outer catch prints nothing
   * because the inner blocks have already reported the problem.
   */
  public static void main(String[] args) {
    try {
      PrintWriter outputWriter = null;
      PrintWriter errorWriter = null;
      ApplicationFeedback feedback = null;
      IStringLocalizer localizer = null;
      // Setup errors are printed in plain text because the localizer may not exist yet, then
      // rethrown so the outer catch exits with 1.
      try {
        outputWriter = new PrintWriter(System.out, true);
        errorWriter = new PrintWriter(System.err, true);

        feedback = new ApplicationFeedback("Creator", false);

        localizer =
            new MultipleResourceBundleStringLocalizer(feedback, AutoProbeConnectorCreator.class
                .getClassLoader(), new String[] {
                "com.dorratra.introscope.autoprobe.connector.properties.AutoProbeConnectorCreatorReleaseStrings",
                "com.dorratra.introscope.autoprobe.connector.properties.AutoProbeConnectorCreatorStrings",
                "com.dorratra.properties.CoreCommonStrings",
                "com.dorratra.properties.CoreErrorMessages",
                "com.dorratra.introscope.properties.IntroscopeCommonStrings",
                "com.dorratra.introscope.properties.IntroscopeErrorMessages",
                "com.dorratra.diagnos.properties.DiagnosStrings",
                "com.dorratra.introscope.properties.IntroscopeVersionStrings" });
      } catch (Throwable t) {
        System.out
            .println("[ERROR] AutoProbe Connector Creation Utility was unable to start:" + t.getMessage());
        t.printStackTrace(System.err);
        throw t;
      }

      // Arguments are parsed inside the command-line constructor, so a bad argument throws
      // ParsingException before the creator is built and is reported here together with the help
      // hint.
      try {
        AutoProbeConnectorCreatorCommandLine commands =
            new AutoProbeConnectorCreatorCommandLine(args, localizer);
        AutoProbeConnectorCreator autoProbeConnectorCreator =
            new AutoProbeConnectorCreator(outputWriter, errorWriter, feedback, localizer, new IntroscopeVersion(
                localizer), commands);
        autoProbeConnectorCreator.run();
      } catch (ParsingException pe) {
        outputWriter.println(localizer
            .IStringLocalizer_getFormattedLocalizedString(
                "Auto_Probe_Connector_Creator_Command_Line_Invalid_Argument", pe
                    .getMessage()));
        outputWriter
            .println(localizer
                .IStringLocalizer_getLocalizedString("Auto_Probe_Connector_Creator_How_To_Access_Help_Message"));
        throw pe;
      }
    } catch (Throwable e) {
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * The base class receives localized long and short names of the tool; the writers and parsed
   * commands are only stored for run.
   */
  public AutoProbeConnectorCreator(PrintWriter outputWriter, PrintWriter errorWriter,
      ApplicationFeedback feedback, IStringLocalizer localizer, IVersion version,
      AutoProbeConnectorCreatorCommandLine commands) throws IOException {
    super(feedback, localizer, version, localizer
        .IStringLocalizer_getLocalizedString("Introscope_Create_AutoProbe_Connector_Long_Name"), localizer
        .IStringLocalizer_getLocalizedString("Introscope_Create_AutoProbe_Connector_Short_Name"), false);
    fOutputWriter = outputWriter;
    fErrorWriter = errorWriter;
    fCommands = commands;
  }

  public PrintWriter getOutputWriter() {
    return fOutputWriter;
  }

  public PrintWriter getErrorWriter() {
    return fErrorWriter;
  }

  /**
   * Each failure is printed in a form that matches its type: validation failures with the required
   * condition, creation failures with their own localized message, and anything else with a
   * generic message plus a stack trace. All of them are rethrown so main exits with status 1.
   */
  void run() throws Throwable {
    try {
      AutoProbeConnectorCreatorEnvironment env =
          fCommands.getAutoProbeConnectorCreatorEnvironment();

      getOutputWriter().println();
      // A help option wins over any other options given together with it, and no validation runs
      // in that case.
      if (env.shouldShowHelp()) {
        giveHelp();
      } else {
        createConnector(env);
      }
    } catch (ValidationException ve) {
      getOutputWriter()
          .println(
              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                  "Auto_Probe_Connector_Creator_Validation_Failure",
                  ve.getRequiredCondition().ILocalizableMessage_getLocalizedMessage(getStringLocalizer())));
      getOutputWriter()
          .println(
              getStringLocalizer()
                  .IStringLocalizer_getLocalizedString(
                      "Auto_Probe_Connector_Creator_How_To_Access_Help_Message"));
      throw ve;
    } catch (AutoProbeConnectorCreationFailedException apccfe) {
      getOutputWriter().println(
          apccfe.ILocalizableException_getLocalizableMessage()
              .ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
      throw apccfe;
    } catch (Throwable t) {
      getOutputWriter()
          .println(
              getStringLocalizer().IStringLocalizer_getLocalizedString(
                  "Auto_Probe_Connector_Creator_Unknown_Failure"));
      t.printStackTrace(getErrorWriter());
      throw t;
    }
  }

  private void giveHelp() {
    fCommands.printHelp(getOutputWriter());
  }

  /**
   * Validation runs first, so missing or conflicting options fail before any jar is opened or the
   * output file is created.
   */
  private void createConnector(AutoProbeConnectorCreatorEnvironment environment)
      throws AutoProbeConnectorCreationFailedException, IOException, ValidationException {
    environment.IValidatable_validate();

    ZipFile runtimeJar = findRuntimeJar(environment.getJVMDirectory());
    String jvmIdentity = loadJVMIdentity(runtimeJar);

    ExtendedFile outputFile = environment.getOutputFile();

    // Creating the stream creates the output file and writes the manifest, so the JVM identity
    // must be known before this point.
    JarOutputStream outputStream = generateOutputStream(outputFile, jvmIdentity);
    try {
      // ClassLoader must be written before the connector classes, because both calls add entries
      // to the same open stream.
      modifyClassLoader(runtimeJar, jvmIdentity, outputStream);
      writeConnectorClasses(outputStream);
    } finally {
      runtimeJar.close();
      outputStream.close();
    }

    getOutputWriter()
        .println(
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Auto_Probe_Connector_Creator_Feedback_Connector_Created",
                outputFile.safeGetCanonicalPath()));
  }

  /**
   * Passing the manifest to the constructor makes JarOutputStream write it as the first entry,
   * META-INF/MANIFEST.MF.
   */
  private JarOutputStream generateOutputStream(ExtendedFile outputFile, String jvmIdentity)
      throws IOException {
    return new JarOutputStream(new FileOutputStream(outputFile.getFile()),
        generateManifest(jvmIdentity));
  }

  /**
   * Release and build come from the version given to the constructor; the identity string is the
   * one read from the runtime jar, so the jar records which runtime its ClassLoader was taken
   * from.
   */
  private Manifest generateManifest(String jvmIdentity) {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();

    String releaseString = getVersion().IVersion_getReleaseString();
    String buildNumber = getVersion().IVersion_getBuildNumberString();

    attributes.putValue("Manifest-Version", "1.0");
    attributes.putValue("Created-By", "Example Corp");

    attributes.putValue("com-wily-Name", "Introscope AutoProbe Connector");
    attributes.putValue("com-wily-Release", releaseString);
    attributes.putValue("com-wily-Build", buildNumber);
    // TODO: Move into a constant.
    attributes.putValue("com-wily-Connector-JVM-Identity", jvmIdentity);

    return manifest;
  }

  /**
   * The checksum is computed over the runtime jar before the ClassLoader stream is opened, and
   * both the checksum and the identity are built into the injected bytecode. Class-file parse
   * errors keep their localizable message but are rewrapped as creation failures, and the input
   * stream is closed even when parsing fails.
   */
  private void modifyClassLoader(ZipFile runtimeJar, String jvmIdentity,
      JarOutputStream outputStream) throws AutoProbeConnectorCreationFailedException, IOException {

    long classLoaderCheckSum = generateCheckSum(runtimeJar);

    InputStream classLoader = loadClassLoader(runtimeJar);
    try {
      DGClass dgclass = new DGClass(classLoader, new NullCompilerLog());
      addAutoProbeConnector(dgclass, jvmIdentity, classLoaderCheckSum);
      // The entry uses the class-file path of java.lang.ClassLoader, so the rewritten class keeps
      // its package layout inside the output jar.
      JarEntry entry = new JarEntry("java/lang/ClassLoader.class");
      outputStream.putNextEntry(entry);
      dgclass.write(outputStream);
      outputStream.closeEntry();
    } catch (ClassFileException cfe) {
      throw new AutoProbeConnectorCreationFailedException(cfe.ILocalizableException_getLocalizableMessage());
    } catch (DGClassException dgce) {
      throw new AutoProbeConnectorCreationFailedException(dgce.ILocalizableException_getLocalizableMessage());
    } finally {
      classLoader.close();
    }
  }

  /**
   * Checks that the parsed class is exactly java/lang/ClassLoader and declares defineClass(String,
   * byte[], int, int, ProtectionDomain) returning Class, failing before any change if either check
   * fails. It then adds code at the start of the matched method that calls addProbes on the
   * connector class.
   */
  private void addAutoProbeConnector(DGClass dgclass, String jvmIdentity, long classLoaderCheckSum)
      throws AutoProbeConnectorCreationFailedException, ClassFileException,
      DGClassException, IOException {

    // TODO: These should be constants.
    ClassName className = ClassName.getClassName("java/lang/ClassLoader");
    MethodName methodName =
        MethodName
            .getMethodNameWithDescriptor("defineClass(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;");

    IClassMatcher classMatcher = new DGExactClassMatcher(className);
    IMethodMatcher methodMatcher = new NamedMethodMatcher(methodName);

    // Guards against a runtime jar whose ClassLoader entry holds some other class; the message
    // names the class actually found.
    if (!classMatcher.IClassMatcher_matches(dgclass)) {
      throw new AutoProbeConnectorCreationFailedException(new FormattedLocalizableMessage(
          "Auto_Probe_Connector_Creator_Unexpected_Class_Found", dgclass.getClassName()
              .getPackageAndNameString()));
    }

    // The loop only proves that the method exists and stops at the first match;
    // addBytecodeToMethodStart applies the same matchers itself.
    boolean foundDefineClass = false;
    Enumeration e = dgclass.getMethods();
    while (e.hasMoreElements()) {
      DGMethod method = (DGMethod) e.nextElement();
      if (methodMatcher.IMethodMatcher_matches(method)) {
        foundDefineClass = true;
        break;
      }
    }
    if (!foundDefineClass) {
      throw new AutoProbeConnectorCreationFailedException(new SimpleLocalizableMessage(
          "Auto_Probe_Connector_Creator_Define_Class_Method_Not_Found"));
    }

    // TODO: This should be a constant.
    // assuming that the AutoProbeConnector class cannot be moved into a different package.
    DGByteCode bytecode =
        new AutoProbeConnectorByteCode("com/dorratra/introscope/autoprobe/connector/AutoProbeConnector",
            "addProbes", dgclass, jvmIdentity, classLoaderCheckSum);
    dgclass.addBytecodeToMethodStart(classMatcher, methodMatcher, bytecode);
  }

  /**
   * The classes are copied from this tool's class path into the output jar next to the rewritten
   * ClassLoader.
   */
  private void writeConnectorClasses(JarOutputStream outputStream)
      throws AutoProbeConnectorCreationFailedException, IOException {
    writeConnectorClass(outputStream,
        "com/dorratra/introscope/autoprobe/connector/AutoProbeConnector.class");

    // Only include the relaxed check marker when the system property is set.
    boolean hasSuperSecretSystemProperty =
        System.getProperty("disableRuntimeChecks") != null;
    // Any value of disableRuntimeChecks counts, even an empty one. Only the JVM that runs this
    // tool is checked, not the target JVM.
    if (hasSuperSecretSystemProperty) {
      writeConnectorClass(
          outputStream,
          "com/dorratra/introscope/autoprobe/connector/RelaxedJVMCheckMarker.class");
    }

    writeConnectorClass(outputStream,
        "com/dorratra/introscope/autoprobe/connector/KAutoProbeConnectorConstants.class");
    writeConnectorClass(outputStream,
        "com/dorratra/introscope/autoprobe/connector/AutoProbeConnectorJVMUtilities.class");
    writeConnectorClass(outputStream,
        "com/dorratra/introscope/autoprobe/connector/AutoProbeConnectorException.class");
  }

  /**
   * Resources are found through the system class loader. A missing resource fails with its name
   * after earlier entries have already been written, and the entry name equals the resource path,
   * so packages keep their layout.
   */
  private void writeConnectorClass(JarOutputStream outputStream, String resourceName)
      throws AutoProbeConnectorCreationFailedException, IOException {
    InputStream connectorClass = ClassLoader.getSystemResourceAsStream(resourceName);
    if (connectorClass == null) {
      throw new AutoProbeConnectorCreationFailedException(new FormattedLocalizableMessage(
          "Auto_Probe_Connector_Creator_Connector_Class_Not_Found", resourceName));
    }
    JarEntry entry = new JarEntry(resourceName);
    outputStream.putNextEntry(entry);

    StreamCopier.copy(connectorClass, outputStream);
    outputStream.closeEntry();
  }

  private ZipFile findRuntimeJar(ExtendedFile jvmDirectory)
      throws AutoProbeConnectorCreationFailedException, IOException {
    try {
      return AutoProbeConnectorJVMUtilities.findRuntimeJar(jvmDirectory.getFile());
    } catch (AutoProbeConnectorException e) {
      throw new AutoProbeConnectorCreationFailedException(new FormattedLocalizableMessage(
          "Auto_Probe_Connector_Creator_Cannot_Find_Runtime_Jar", jvmDirectory
              .safeGetCanonicalPath()));
    }
  }

  /**
   * The helper's exception is kept as the cause, and its message is put into the localized text.
   */
  private String loadJVMIdentity(ZipFile runtimeJar)
      throws AutoProbeConnectorCreationFailedException, IOException {
    try {
      return AutoProbeConnectorJVMUtilities.loadJVMIdentity(runtimeJar);
    } catch (AutoProbeConnectorException apce) {
      throw new AutoProbeConnectorCreationFailedException(apce, new FormattedLocalizableMessage(
          "Auto_Probe_Connector_Creator_Cannot_Determine_JVM_Identity", apce.getMessage()));
    }
  }

  private InputStream loadClassLoader(ZipFile runtimeJar)
      throws AutoProbeConnectorCreationFailedException, IOException {
    try {
    return AutoProbeConnectorJVMUtilities.loadClassLoader(runtimeJar);
    } catch (AutoProbeConnectorException apce) {
      throw new AutoProbeConnectorCreationFailedException(new SimpleLocalizableMessage(
          "Auto_Probe_Connector_Creator_Cannot_Find_Classloader_Entry"));
    }
  }

  private long generateCheckSum(ZipFile runtimeJar)
      throws AutoProbeConnectorCreationFailedException, IOException {
    try {
      return AutoProbeConnectorJVMUtilities.generateCheckSum(runtimeJar);
    } catch (AutoProbeConnectorException apce) {
      throw new AutoProbeConnectorCreationFailedException(apce, new FormattedLocalizableMessage(
          "Auto_Probe_Connector_Creator_Cannot_Determine_JVM_Identity", apce.getMessage()));
    }
  }

  /**
   * Lifecycle hooks of the application base; the creator has no service to start.
   */
  @Override
  protected void doStart() throws Exception {
    // Do nothing.
  }

  /**
   * Nothing to release, since createConnector closes its own jars.
   */
  @Override
  protected void doStop() throws Exception {
    // Do nothing.
  }
}
