/*
 * Starts, watches and stops a child JVM that runs the ACC controller, a Spring Boot jar launched
 * from the controller directory. start asks the subclass for a ProcessBuilder and a command list,
 * keeps only a few inherited environment variables, adds connection, logging and OS settings as
 * environment variables, and launches the child. stop destroys the child, waits up to five seconds
 * and records its exit value. Command lists come from ControllerStartCommandBuilder, which picks a
 * Unix or Windows creator and wraps it in optional redirecting and detaching decorators that each
 * add tokens around the inner ones. The volatile process field is the shared state the other
 * methods read.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.acc.controller.service.exceptions.EnvNotAvailableException;
import com.dorratra.introscope.acc.controller.service.exceptions.ProcessAlreadyRunningException;
import com.dorratra.introscope.acc.controller.service.utils.Utils;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.util.AgentProcessId;
import com.dorratra.introscope.agent.util.JavaVersion;
import com.dorratra.util.io.ExtendedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the ProcessBuilder, the command list and cleanup. cleanup runs before every
 * start, including the first, and after each successful stop, so it has to cope with having
 * nothing to remove.
 */
public abstract class BaseControllerProcess implements ControllerProcess {

    protected static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();
    /**
     * Paths are relative to the ext home directory and are tried in order, so the first existing
     * jar wins; getAgentFile reads them on each call.
     */
    private static String[] AGENT_JAR_LOOKUP_PATHS;

    static{
        // The property holds the hosting JVM's main class and arguments; when it is null or does
        // not name the UnifiedMonitoringAgent class, the second pair of paths is used.
        String cmd =  System.getProperty("sun.java.command");
        if(cmd != null && cmd.contains("com.dorratra.introscope.agent.uma.UnifiedMonitoringAgent")){
            AGENT_JAR_LOOKUP_PATHS = new String[] {"/../../lib/Agent.jar", "/../../lib/EPAgent.jar"};
        }
        else{
            AGENT_JAR_LOOKUP_PATHS = new String[] {"/../../Agent.jar", "/../../AgentNoRedefNoRetrans.jar"};
        }
    }
    /**
     * Volatile so that isRunning and exitValue called from another thread see the latest child;
     * set by start and cleared only by a stop that succeeds.
     */
    protected volatile Process process;
    /**
     * Holds -1 until a stop succeeds, then the exit code that stop captured; read by exitValue()
     * only after process has been cleared.
     */
    private int exitValue = -1;

    /**
     * Called once per start, before createProcessCommand; the builder it returns is configured and
     * started here.
     */
    protected abstract ProcessBuilder newProcessBuilderInstance();

    protected  abstract List<String> createProcessCommand();

    @Override
    public boolean start(ServerEndPoint endpoint) throws Exception {
        // Only a child that is still alive blocks a restart; a child that already exited is
        // replaced.
        if (isRunning()) {
            throw new ProcessAlreadyRunningException();
        }
        // clean up any leftovers from a previous run
        cleanup();

        ProcessBuilder pb = newProcessBuilderInstance();
        pb.command(createProcessCommand());
        // getCtrlDir throws the unchecked EnvNotAvailableException before anything is launched;
        // relative paths in the command, such as lib/acc-controller.jar and
        // file:config/apmccctrl.properties, resolve against this directory.
        pb.directory(getCtrlDir());
        // Merges the child's stderr into stdout, so one stream carries all of its output.
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        boolean doFilter = !AccCtrlServiceConfiguration.shouldSkipEnvVariableFiltering();
        if(doFilter) {
            // keep only the inherited environment variables the controller needs
            String[] keys = {"PATH", "Path", "path", "SystemRoot", "TEMP", "TMP"};
            List<String> requiredKeysSet = Arrays.asList(keys);
            // Filtering runs before any variable is added, so it drops only inherited ones; with
            // HOME, PATH and JAVA_OPTS inherited, only PATH remains. Three spellings of PATH are
            // kept because the key may appear in any of these cases.
            env.keySet().retainAll(requiredKeysSet);
        }

        // Order matters: setEnvProperties runs afterwards and overwrites any endpoint key with the
        // same name.
        endpoint.addConnectionProperties(env);
        setEnvProperties(env);
        // If starting fails, the exception propagates and the process field keeps its previous
        // value.
        process = pb.start();
        if (LOGGER.isDebugEnabled()) {
            // mask the trust store password before logging the command
            List<String> loggedCommand = new ArrayList<>();
            for (String arg : pb.command()) {
                // For example "-Djavax.net.ssl.trustStorePassword=secret" is logged as
                // "-Djavax.net.ssl.trustStorePassword=****"; every other argument is logged
                // unchanged.
                loggedCommand.add(arg.startsWith("-Djavax.net.ssl.trustStorePassword=")
                        ? "-Djavax.net.ssl.trustStorePassword=****" : arg);
            }
            // List.toString gives "[a, b]" and removing commas gives "[a b]"; commas inside an
            // argument vanish too, so "transport=dt_socket,address=8000" is logged as
            // "transport=dt_socketaddress=8000".
            LOGGER.logDebugMessage("Controller start command: "+loggedCommand.toString().replace(",", ""));
            LOGGER.logDebugMessage("Env properties: " + pb.environment());
        }

        // Reports false when the child has already exited; process stays set, so exitValue() then
        // returns that child's code.
        return isRunning(process);
    }

    @Override
    public boolean stop() {
        if (process != null) {
            try {
                // destroy only requests termination; the exit code is read after the wait below.
                process.destroy();
                // The boolean result is ignored: if the child is still alive after 5 seconds,
                // exitValue throws IllegalThreadStateException, the catch logs it, process stays
                // set and false is returned.
                waitFor(process,5, TimeUnit.SECONDS);
                exitValue = process.exitValue();
                // Cleared only after the code is saved, so exitValue() falls back to the stored
                // field from now on.
                process = null;
                cleanup();
                LOGGER.logDebugMessage("ACC Controller process exited with value:"+exitValue);
                return true;
            } catch (Exception e) {
                if(e instanceof InterruptedException) {
                    // Restores the interrupt flag that the interrupted sleep in waitFor cleared,
                    // so callers can still see it.
                    Thread.currentThread().interrupt();
                }
                LOGGER.logException("Failed to stop ACC Controller process", e);
            }
        }
        return false;
    }

    /**
     * Polls exitValue until the child exits (true) or the time budget runs out (false). Each round
     * subtracts its elapsed time, sleep included, from the budget: 5 seconds gives 5000 ms and
     * sleeps of 100 ms, so about 50 polls. A zero duration sleeps 0 ms and gives up after one
     * check; an interrupt during the sleep propagates as InterruptedException.
     */
    static boolean waitFor(final Process process, final long duration, final TimeUnit unit) throws InterruptedException {
        final long timeout = unit.toMillis( duration );
        long rem = timeout;

        for(;;) {
            long startTime = System.currentTimeMillis();
            try {
                process.exitValue();
                return true;
            } catch(IllegalThreadStateException e) {
                // Process still running...
            }

            // Capping the nap at the whole timeout keeps short waits short: a 30 ms timeout sleeps
            // 30 ms, not 100.
            TimeUnit.MILLISECONDS.sleep( Math.min( 100L, timeout ) );
            rem -= (System.currentTimeMillis() - startTime);

            if (rem <= 0) {
                return false;
            }
        }
    }

    @Override
    public boolean isRunning() {
        return (process != null) && isRunning(process);
    }

    /**
     * Returns -1 while the child runs, the live child's code once it has exited, and the stored
     * value after a successful stop or before any start.
     */
    @Override
    public int exitValue() {
        if (isRunning()) {
            return -1;
        }
        if (process != null ) {
            return process.exitValue();
        }
        return exitValue;
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the child is alive, so the
     * exception itself marks the running state.
     */
    private static boolean isRunning(final Process process) {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    @Override
    public String toString() {
        // Uses exitValue(), so a running child shows -1.
        return String.format("{AccControllerProcess - isRunning: %s, exitValue: %d}", isRunning(), exitValue());
    }


    /**
     * The canonical form resolves any ".." segments; an IOException becomes the unchecked
     * EnvNotAvailableException, since this method declares no checked exception.
     */
    protected static File getCtrlDir() {
        try {
            return findAccCtrlDir().getCanonicalFile();
        } catch (IOException e) {
            throw new EnvNotAvailableException(e);
        }
    }


    private static String findCtrlDirPath() {
        return Utils.getExtHomePath() + File.separator + "data" + File.separator + "APMCommandCenterController";
    }


    private static File findAccCtrlDir() {
        // The system property overrides the default location; existence is checked later by
        // validateExecutionEnv, not here.
        String homeSysProp = System.getProperty("com.ca.apm.acc.service.controller.home");
        return (homeSysProp == null) ? new File(findCtrlDirPath()) : new File(homeSysProp);
    }


    /**
     * Passes settings to the child as environment variables. ProcessBuilder's environment map
     * rejects null values, so each configuration value written here has to be non-null or start
     * fails with a NullPointerException.
     */
    private void setEnvProperties(final Map<String, String> env) {
        env.put("acc.agent.pid", AgentProcessId.get());
        env.put("agentDiscovery.port", AccCtrlServiceConfiguration.getAgentDiscoveryPort());
        env.put("logging.level.com.ca.apm", AccCtrlServiceConfiguration.getLoggingLevel());
        env.put("logging.logback.rollingpolicy.max-file-size", AccCtrlServiceConfiguration.getLoggingMaxFileSize());
        env.put("logging.logback.rollingpolicy.max-history", AccCtrlServiceConfiguration.getLoggingMaxBackup());
        env.put("spring.main.web-application-type", "none");
        env.put("com.ca.apm.acc.cs.http.polltime.seconds", AccCtrlServiceConfiguration.getControllerRequestPollInterval());
        env.put("CA_APM_MONITORING_ENABLED", "false");
        env.put("COM_CA_APM_ACC_CS_AGENTINSTALLHOME", Utils.getAgentCoreConfigDir());
        // On an OS that is neither Unix nor Windows, neither flag is set.
        if(AccCtrlServiceConfiguration.isOSUnix()) {
            env.put("acc.controller.os.unix", "true");
        } else if(AccCtrlServiceConfiguration.isOSWindows()) {
            env.put("acc.controller.os.windows", "true");
        }

        env.put("acc.controller.parent.process.watcher.task.enabled",
                String.valueOf(AccCtrlServiceConfiguration.isOrphanProcessWatcherEnabled()));
        env.put("acc.controller.parent.process.watcher.interval",
                String.valueOf(AccCtrlServiceConfiguration.getOrphanProcessWatcherInterval()));

        String dirKey = "introscope.agent.logs.dir";
        String logFile = AccCtrlServiceConfiguration.getLoggingFile();
        Properties props = System.getProperties();
        // When the configured log file name contains the "introscope.agent.logs.dir" key, only
        // that key is offered for substitution, mapped to Utils.findAgentLogsDir(); otherwise all
        // JVM system properties are offered to Utils.formatLogFilePath.
        if (logFile.contains(dirKey))  {
            props = new Properties();
            props.setProperty(dirKey, Utils.findAgentLogsDir());
        }
        // Replace property value if the logFile contains some properties
        logFile = Utils.formatLogFilePath(logFile, props);
        env.put("logging.file.name", logFile);

        // additional environment variables configured for the controller process
        Map<String, String> controllerProcessEnvVars = AccCtrlServiceConfiguration.getControllerProcessEnvVars();
        // Added last, so configured variables override every key set above, including endpoint
        // ones.
        env.putAll(controllerProcessEnvVars);
    }

    protected abstract void cleanup();

    private static String getScriptExt() {
        // Appended to the java and javaw names when checking for the binary files, so on Windows
        // the check looks for java.exe.
        return Utils.CURRENT_OS == Utils.OS.WIN ? ".exe" : "";
    }

    /**
     * Fluent setters return the builder so calls can be chained; build turns the collected
     * settings into the argument list.
     */
    protected interface ProcessStartCommandBuilder {
        List<String> build() throws EnvNotAvailableException;

        ProcessStartCommandBuilder setOS(Utils.OS os);

        ProcessStartCommandBuilder setShouldRunAsDetachedProcess(boolean flag);
        ProcessStartCommandBuilder setShouldRedirectStream(boolean flag);

        ProcessStartCommandBuilder setHeapSettings(String settings);

        ProcessStartCommandBuilder setShouldMonitorPerformance(boolean flag);

        ProcessStartCommandBuilder setShouldDebug(boolean flag);

        ProcessStartCommandBuilder setTrustStore(String trustStore);

        ProcessStartCommandBuilder setTrustStorePassword(String trustStorePassword);
    }

    /**
     * Defaults give a plain Unix command with no heap, agent, debug or trust store options; empty
     * strings are skipped when the command is built.
     */
    protected static class ControllerStartCommandBuilder implements ProcessStartCommandBuilder {
        private Utils.OS os = Utils.OS.UNIX;
        private boolean shouldRunAsDetachedProcess = false;
        private boolean shouldRedirectStream = false;
        private String heapSettings = "";
        private boolean shouldMonitorPerformance = false;
        private boolean shouldDebug = false;
        private String trustStore = "";
        private String trustStorePassword = "";

        @Override
        public ProcessStartCommandBuilder setShouldRedirectStream(boolean flag) {
            this.shouldRedirectStream = flag;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setShouldRunAsDetachedProcess(boolean flag) {
            this.shouldRunAsDetachedProcess = flag;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setHeapSettings(String settings) {
            this.heapSettings = settings;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setShouldMonitorPerformance(boolean flag) {
            this.shouldMonitorPerformance = flag;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setShouldDebug(boolean flag) {
            this.shouldDebug = flag;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setOS(Utils.OS os) {
            this.os = os;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setTrustStore(String trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        @Override
        public ProcessStartCommandBuilder setTrustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }

        @Override
        public List<String> build() throws EnvNotAvailableException {
            List<String> command = new ArrayList<>();
            CommandContributor osCmdBuilder = null;
            // z/OS uses the Unix command form. Each wrapper adds tokens around the one it wraps.
            // With both flags on, Unix gives "/bin/bash -c 'nohup java ... > /dev/null 2>&1 &'" and
            // Windows gives "cmd /c start java ... > nul 2>&1".
            if (os == Utils.OS.UNIX || os == Utils.OS.ZOS) {
                // Wrapping order fixes token order: the redirector wraps the creator and the
                // detacher wraps both, so the detacher is outermost.
                osCmdBuilder = new UnixCommandCreator(this.heapSettings, this.shouldMonitorPerformance, this.shouldDebug, this.trustStore, this.trustStorePassword);
                if (this.shouldRedirectStream) {
                    osCmdBuilder = new UnixStreamRedirector(osCmdBuilder);
                }
                if (this.shouldRunAsDetachedProcess) {
                    osCmdBuilder = new UnixDetacher(osCmdBuilder);
                }
            } else if (os == Utils.OS.WIN) {
                osCmdBuilder = new WinCommandCreator(this.heapSettings, this.shouldMonitorPerformance, this.shouldDebug, this.trustStore, this.trustStorePassword);
                if (this.shouldRedirectStream) {
                    osCmdBuilder = new WinStreamRedirector(osCmdBuilder);
                }
                if (this.shouldRunAsDetachedProcess) {
                    osCmdBuilder = new WinDetacher(osCmdBuilder);
                }
            } else {
                // The message names the host OS from os.name, not the os field that was set on the
                // builder.
                throw new EnvNotAvailableException("Unsupported Operating System: " + System.getProperty("os.name"));
            }

            // No token is added until contribute runs, so the environment checks in
            // BaseOSCommandCreator.contribute happen here, at build time.
            osCmdBuilder.contribute(command);
            return command;
        }

    }

    /**
     * Emits the java launcher, JVM options, classpath, main class and Spring arguments; subclasses
     * differ only in how the classpath is joined.
     */
    abstract static class BaseOSCommandCreator implements CommandContributor {
        /**
         * Resolved once when the class loads, which can run java -version in child processes; null
         * when no Java above 7 is found.
         */
        protected static final String JAVA_HOME = findJavaHome();

        private final String heapSettings;
        private final List<String> agentSettings;
        private final String debugSettings;
        private final String trustStore;
        private final String trustStorePassword;

        /**
         * Agent settings are computed here when shouldMonitor is true, so with the profile
         * property set and no agent jar present, the constructor itself throws
         * EnvNotAvailableException.
         */
        BaseOSCommandCreator(final String heapSettings, final boolean shouldMonitor, final boolean shouldDebug, final String trustStore, final String trustStorePassword) {
            this.agentSettings = (shouldMonitor) ? getJavaAgentSettings() : Collections.<String>emptyList();
            this.heapSettings = heapSettings;
            this.debugSettings = (shouldDebug) ? getDebugSettings() : "";
            this.trustStore = trustStore;
            this.trustStorePassword = trustStorePassword;
        }

        @Override
        public void contribute(List<String> command) throws EnvNotAvailableException {
            // Runs first, so nothing is appended to the list when the directory, the agent jar or
            // Java is missing.
            validateExecutionEnv();

            // The existence check includes the .exe suffix on Windows, while the command token
            // below leaves it off.
            File javawCmdFile = new File(JAVA_HOME,"/bin/javaw"+getScriptExt());

            // use javaw when available
            // Avoids opening command prompt.
            String javaCmd = javawCmdFile.exists()? JAVA_HOME +"/bin/javaw": JAVA_HOME +"/bin/java";

            command.add(javaCmd);
            if (validateArg(heapSettings)) {
                command.add(heapSettings);
            }
            // Empty unless monitoring was requested and the agent profile system property is set.
            command.addAll(this.agentSettings);
            if (validateArg(debugSettings)) {
                command.add(debugSettings);
            }
            //Configure Truststore.jks path
            if(validateArg(trustStore))
            {
                command.add("-Djavax.net.ssl.trustStore=" + trustStore);
            }
            //Configure password of trustStore
            if(validateArg(trustStorePassword))
            {
                command.add("-Djavax.net.ssl.trustStorePassword=" + trustStorePassword);
            }

            // empty list: no authentication scheme is disabled for proxy tunneling
            command.add("-Djdk.http.auth.tunneling.disabledSchemes=");

            command.add("-Dlogging.config=classpath:config/logback-console-less.xml");
            command.add("-classpath");
            // The controller jar path is relative to the working directory and the agent jar path
            // is canonical; the separator and quoting come from the subclass.
            command.add(formatClassPath("lib/acc-controller.jar", getAgentPath()));
            command.add("org.springframework.boot.loader.JarLauncher");
            // The file-based properties are read relative to the controller directory, followed by
            // the packaged defaults.
            command.add("--spring.config.location=file:config/apmccctrl.properties,classpath:config/application.properties");
        }

        /**
         * Null and empty strings both mean "not set", so the option is left out.
         */
        private boolean validateArg(final String cmd) {
            return cmd != null && !cmd.isEmpty();
        }

        /**
         * Asks JavaVersion.v7 whether it satisfies "<" plus the candidate's version, for example
         * "<1.8.0_292"; a candidate with no version is rejected.
         */
        static boolean isValidJavaHome(JavaHomeCandidate currentJava) {
            return currentJava.isHigherThan(JavaVersion.v7);
        }

        /**
         * Prefers the JVM running this code; otherwise tries ACC_JAVA_HOME, JAVA_HOME and JRE_HOME
         * in that order and returns the first that passes, or null.
         */
        private static String findJavaHome() {
            JavaHomeCandidate currentJava = new JavaHomeCandidate( System.getProperty("java.home"), System.getProperty("java.version") );
            if(isValidJavaHome(currentJava)) {
                return currentJava.getHomeDir();
            }

            String[] props = {"ACC_JAVA_HOME", "JAVA_HOME", "JRE_HOME"};
            LOGGER.logDebugMessage("Looking for valid java home using system environment properties: "+Arrays.toString(props));
            for(String prop:props) {
                String value = System.getenv( prop );
                if(value == null) {
                    // Falls back to a system property of the same name when the environment
                    // variable is unset.
                    value = System.getProperty(prop);
                }
                LOGGER.logDebugMessage(prop+"="+value);
                if(value != null) {
                    // remove double quotes, if any
                    value = value.replaceAll("\"", "");
                    JavaHomeCandidate candidate = new JavaHomeCandidate( value );
                    // A failed check is logged at debug level and the next variable is tried.
                    try {
                        if(isValidJavaHome(candidate)) {
                            return candidate.getHomeDir();
                        }
                    } catch (Exception e) {
                        LOGGER.logDebugMessage(e.getMessage(), e);
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first lookup path that exists; if none exists, it throws with every absolute
         * path tried, so the message lists all of them.
         */
        private static File getAgentFile() {
            File extDir = new File(Utils.getExtHomePath());
            for(String p:AGENT_JAR_LOOKUP_PATHS) {
                File f = new File(extDir, p);
                if(f.exists()) {
                    return f;
                }
            }
            List<String> nonExistingFilePaths = new ArrayList<>(AGENT_JAR_LOOKUP_PATHS.length);
            for(String p:AGENT_JAR_LOOKUP_PATHS) {
                nonExistingFilePaths.add(new File(extDir, p).getAbsolutePath());
            }
            throw new EnvNotAvailableException("Could not find Agent jar at any of the expected paths:"+nonExistingFilePaths);
        }

        /**
         * Canonical form resolves the leading "/../.." segments of the lookup paths.
         */
        private static String getAgentPath() {
            try {
                return getAgentFile().getCanonicalPath();
            } catch (IOException e) {
                throw new EnvNotAvailableException(e);
            }
        }


        /**
         * Checks run in order: controller directory, agent jar, then Java home; the first failure
         * throws and the later checks are skipped.
         */
        protected void validateExecutionEnv() throws EnvNotAvailableException {
            File ctrlDir = getCtrlDir();
            if (!ctrlDir.exists()) {
                throw new EnvNotAvailableException("Could not find ACC controller at path: " + ctrlDir.getAbsolutePath());
            }
            // throws if the agent jar cannot be found
            getAgentFile();
            if (JAVA_HOME == null) {
                throw new EnvNotAvailableException("Java version 1.8 or above is required to start ACC Controller." +
                        "Set JAVA_HOME, JRE_HOME, or ACC_JAVA_HOME environment variable and point it to JRE version 1.8 or above");
            }
        }


        /**
         * Only when the agentProfile system property is set does the child get the same agent jar
         * as a -javaagent with its own process and agent names; otherwise no agent options are
         * added.
         */
        private static List<String> getJavaAgentSettings() {
            final String profileProperty = "com.dorratra.introscope.agentProfile";
            final String profileValue = System.getProperty(profileProperty);
            if (profileValue != null) {
                List<String> command = new ArrayList<>();
                command.add("-javaagent:" + getAgentPath());
                command.add(String.format("-D%s=%s", profileProperty, profileValue));
                command.add(String.format("-D%s=%s", "introscope.agent.customProcessName", "ACC-Controller"));
                command.add(String.format("-D%s=%s", "introscope.agent.agentName", "ControllerAgent"));
                // Relative path, resolved against the controller directory that the child runs in.
                command.add("-Dlog4j.appender.logfile.File=../../logs/ControllerAgent.log");
                command.add(String.format("-D%s=%s", "introscope.agent.acc.controller.start.enabled", "false"));
                return command;
            } else {
                return Collections.emptyList();
            }
        }


        private static String getDebugSettings() {
            // Opens a JDWP socket on port 8000; suspend=n lets the controller start without
            // waiting for a debugger.
            return "-agentlib:jdwp=transport=dt_socket,address=8000,server=y,suspend=n";
        }

        /**
         * Joins classpath entries the way the target OS expects; an empty argument list gives "".
         */
        protected abstract String formatClassPath(String... entries);
    }

    /**
     * A Java home paired with its version string; the single-argument constructor finds the
     * version by running that home's java binary.
     */
    static class JavaHomeCandidate {
        private static final String JVM_VARIABLE_PICKED_UP_PREFIX = "Picked up";
        /**
         * The greedy groups take the text between the last two quotes, so `openjdk version
         * "11.0.2"` yields 11.0.2.
         */
        private static final String JAVA_VERSION_REGEX = ".*\"(.*)\".*";
        private static final Pattern JAVA_VERSION_REGEX_PATTERN = Pattern.compile(JAVA_VERSION_REGEX);

        private final String dir;
        private final String ver;

        JavaHomeCandidate(final String home, final String version) {
            this.dir = home;
            this.ver = version;
        }

        JavaHomeCandidate(final String home) {
            // Runs java -version at construction; the version is null when the binary is missing,
            // not executable or prints nothing usable.
            this(home, findVersion(home));
        }

        public String getHomeDir() {
            return this.dir;
        }

        public String getVersion() {
            return this.ver;
        }

        /**
         * True when v7 satisfies "<ver", i.e. the candidate is newer than 7; false for a null
         * version.
         */
        public boolean isHigherThan(final JavaVersion version) {
            return this.ver != null && version.satisfies( String.format( "<%s", ver ) );
        }

        /**
         * True when v7 satisfies ">=ver", i.e. the candidate is 7 or older; false for a null
         * version.
         */
        public boolean isLowerThanEquals(final JavaVersion version) {
            return this.ver != null && version.satisfies( String.format( ">=%s", ver ) );
        }

        static String findVersion(final String home) {
            File javaExe = new ExtendedFile( new String[]{home, "bin", "java"+getScriptExt()} ).getFile().getAbsoluteFile();
            if (javaExe.exists() && javaExe.canExecute()) {
                try {
                    ProcessBuilder builder = new ProcessBuilder();
                    List<String> cmd = builder.command();
                    cmd.add(javaExe.getAbsolutePath());
                    cmd.add("-version");
                    LOGGER.logDebugMessage( "Executing java version check command: "+cmd );
                    Process p = builder.start();
                    try {
                        // java -version prints to stderr, so the error stream is read rather than
                        // stdout.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                        try {
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                LOGGER.logDebugMessage("command output: "+line);
                                // Lines such as "Picked up JAVA_TOOL_OPTIONS: ..." come before the
                                // version line and are skipped.
                                if(line.startsWith(JVM_VARIABLE_PICKED_UP_PREFIX)) {
                                    continue;
                                }
                                // Only the first remaining line is parsed and returned, even when
                                // it has no quoted version and yields null.
                                String version = parseVersion(line);
                                LOGGER.logDebugMessage( "version: "+version );
                                return version;
                            }
                        } finally {
                            reader.close();
                        }
                    } finally {
                        // Always destroys the version check process, including when reading fails.
                        p.destroy();
                    }
                } catch(IOException e) {
                    // An IOException is logged and the method falls through to return null.
                    LOGGER.logException(e);
                }
            }
            return null;
        }

        /**
         * Returns the quoted part of a full line match, or null when the line has fewer than two
         * quotes.
         */
        static String parseVersion(final String line) {
            Matcher m = JAVA_VERSION_REGEX_PATTERN.matcher( line );
            if(m.matches()) {
                return m.group(1);
            }
            return null;
        }
    }

    /**
     * Implementations append their tokens to a shared list; decorators call the wrapped
     * contributor to place its tokens before or after their own.
     */
    interface CommandContributor {
        void contribute(List<String> command) throws EnvNotAvailableException;
    }

    static class UnixCommandCreator extends BaseOSCommandCreator {
        UnixCommandCreator(final String heapSettings, final boolean shouldMonitor, final boolean shouldDebug, final String trustStore, final String trustStorePassword) {
            super(heapSettings, shouldMonitor, shouldDebug, trustStore, trustStorePassword);
        }

        @Override
        protected String formatClassPath(String... entries) {
            // No entries give an empty string; the loop below would otherwise index past the
            // array.
            if (entries.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // Joins with ":", so ("lib/acc-controller.jar", "/x/Agent.jar") gives
            // "lib/acc-controller.jar:/x/Agent.jar".
            for (int i = 0; ; i++) {
                builder.append(entries[i]);
                if (i == (entries.length - 1)) {
                    return builder.toString();
                }
                builder.append(":");
            }
        }
    }

    private static class UnixDetacher implements CommandContributor {
        private final CommandContributor parentBuilder;

        public UnixDetacher(CommandContributor builder) {
            this.parentBuilder = builder;
        }

        @Override
        public void contribute(List<String> command) throws EnvNotAvailableException {
            // bash -c runs only its next argument, so the whole command goes in one script:
            // "nohup" before the Java command, and "&" after all tokens, including any redirection.
            command.add("/bin/bash");
            command.add("-c");
            List<String> inner = new ArrayList<>();
            this.parentBuilder.contribute(inner);
            StringBuilder script = new StringBuilder("nohup");
            for (String arg : inner) {
                // Redirection tokens stay bare so bash applies them; every other token is
                // single-quoted, so [java, -Xmx1g, >, /dev/null, 2>&1] becomes "nohup 'java'
                // '-Xmx1g' > '/dev/null' 2>&1 &".
                script.append(' ').append(isShellOperator(arg) ? arg : shellQuote(arg));
            }
            script.append(" &");
            command.add(script.toString());
        }

        private static boolean isShellOperator(String arg) {
            return ">".equals(arg) || "2>&1".equals(arg);
        }

        private static String shellQuote(String arg) {
            // Ends the quote, adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
            return "'" + arg.replace("'", "'\\''") + "'";
        }
    }

    private static class UnixStreamRedirector implements CommandContributor {
        private final CommandContributor parentBuilder;

        public UnixStreamRedirector(CommandContributor builder) {
            this.parentBuilder = builder;
        }

        @Override
        public void contribute(List<String> command) throws EnvNotAvailableException {
            // The redirection tokens act only when a shell reads the command; the Unix detacher
            // leaves them unquoted for that.
            this.parentBuilder.contribute(command);
            command.add(">");
            command.add("/dev/null");
            command.add("2>&1");
        }
    }

    static class WinCommandCreator extends BaseOSCommandCreator {
        WinCommandCreator(final String heapSettings, final boolean shouldMonitor, final boolean shouldDebug, final String trustStore, final String trustStorePassword) {
            super(heapSettings, shouldMonitor, shouldDebug, trustStore, trustStorePassword);
        }

        @Override
        protected String formatClassPath(String... entries) {
            if (entries.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // Wraps the whole list in double quotes with ";" separators, so ("a.jar", "b.jar")
            // gives "\"a.jar;b.jar\"".
            builder.append("\"");
            for (int i = 0; ; i++) {
                builder.append(entries[i]);
                if (i == (entries.length - 1)) {
                    return builder.append("\"").toString();
                }
                builder.append(";");
            }
        }
    }

    private static class WinDetacher implements CommandContributor {
        private final CommandContributor parentBuilder;

        public WinDetacher(CommandContributor builder) {
            this.parentBuilder = builder;
        }


        @Override
        public void contribute(List<String> command) throws EnvNotAvailableException {
            command.add("cmd");
            command.add("/c");
            command.add("start");
            // The wrapped tokens come after "start", so any redirection tokens that follow them
            // are read by cmd.
            this.parentBuilder.contribute(command);
        }
    }

    static class WinStreamRedirector implements CommandContributor {
        private final CommandContributor parentBuilder;

        public WinStreamRedirector(CommandContributor builder) {
            this.parentBuilder = builder;
        }

        @Override
        public void contribute(List<String> command) throws EnvNotAvailableException {
            // Appends after the wrapped tokens, so the redirection applies to the Java command
            // that precedes it.
            this.parentBuilder.contribute(command);
            command.add(">");
            command.add("nul");
            command.add("2>&1");
        }
    }

}
