/*
 * Static helpers for the controller service: operating system detection, substitution of one
 * "${key}" placeholder in a path, and lookup of directories derived from agent properties or from
 * the jar location. getExtHomePath computes the extension home once and caches it in a volatile
 * static field. Canonicalization and decoding errors in that lookup are rethrown as
 * EnvNotAvailableException, while findAgentLogsDir falls back to a default directory instead.
 */
package com.dorratra.introscope.acc.controller.service.utils;

import com.dorratra.introscope.acc.controller.service.core.AccCtrlServiceConfiguration;
import com.dorratra.introscope.acc.controller.service.core.BaseControllerProcess;
import com.dorratra.introscope.acc.controller.service.exceptions.EnvNotAvailableException;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{

    private static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();
    /**
     * Lazily filled by getExtHomePath; two threads racing on the first call may both compute it,
     * and each stores the same value.
     */
    private static volatile String extHomePath = null;

    public enum OS
    {
        WIN, UNIX, ZOS, UNKNOWN;

        /**
         * Configuration flags win over the name. Otherwise the name is lowercased with Locale.US
         * and matched in order, for example "Windows 10" gives WIN and "Linux" gives UNIX, while
         * null or unmatched names give UNKNOWN.
         */
        public static OS getEnum(String osName)
        {
            OS os = UNKNOWN;
            if (AccCtrlServiceConfiguration.isOSUnix())
            {
                os = UNIX;
            }
            else if (AccCtrlServiceConfiguration.isOSWindows())
            {
                os = WIN;
            }
            else if (osName != null)
            {
                osName = osName.toLowerCase(Locale.US);
                if (osName.contains("win"))
                {
                    os = WIN;
                }
                else if (osName.contains("z/os"))
                {
                    os = ZOS;
                }
                else if (osName.contains("unix") || osName.contains("linux") || osName.contains("aix") || osName.contains("os x")
                        || osName.contains("mac") || osName.contains("darwin") || osName.contains("solaris") || osName.contains("sunos"))
                {
                    os = UNIX;
                }
            }
            return os;
        }
    };

    /**
     * Evaluated once at class initialization from the os.name system property.
     */
    public static final OS CURRENT_OS = OS.getEnum(System.getProperty("os.name"));

    private Utils()
    {
    }

    public static String formatLogFilePath(final String path)
    {
        return formatLogFilePath(path, System.getProperties());
    }

    /**
     * Replaces one placeholder, the last "${...}" because of the greedy leading ".*". For example
     * "${user.home}/logs/a.log" with user.home=/home/x gives "/home/x/logs/a.log". An absent key
     * gives "/logs/a.log", and a path without a placeholder is returned unchanged.
     */
    public static String formatLogFilePath(final String path, final Properties properties)
    {
        final Pattern p = Pattern.compile(".*(\\$\\{(.*)\\}).*");
        final Matcher m = p.matcher(path);
        String newPath = path;
        if (m.matches())
        {
            final String key = m.group(2);
            final String value = properties.getProperty(key) == null ? "" : properties.getProperty(key);
            newPath = path.replace(m.group(1), value);
        }
        return newPath;
    }

    public static String findAgentLogsDir()
    {
        final IndexedProperties props = AccCtrlServiceConfiguration.getAgent().IAgent_getIndexedProperties();
        final String profilePath = props.getProperty("com.dorratra.introscope.agentProfile");
        final String logDir = props.getProperty("introscope.agent.log.directory");

        return findAgentLogsDir(profilePath, logDir);
    }

    /**
     * A relative log dir is resolved against the profile's folder. For example profile
     * "/opt/agent/core/config/agent.profile" with "../../logs" gives "/opt/agent/logs". If
     * canonicalization fails, it logs and falls back to user.dir plus "/logs".
     */
    static String findAgentLogsDir(final String profilePath, final String logDirPath)
    {
        File logDirFile = new File(logDirPath);
        if (!logDirFile.isAbsolute())
        {
            final String config = new File(profilePath).getParent();
            logDirFile = new File(config, logDirPath);
        }
        try
        {
            return logDirFile.getCanonicalPath();
        }
        catch (final IOException e)
        {
            LOGGER.logError(e.getMessage());
            return System.getProperty("user.dir") + "/logs";
        }
    }

    public static String getExtHomePath()
    {
        if (extHomePath == null)
        {
            try
            {
                // Canonicalizes the derived path; an IOException becomes EnvNotAvailableException.
                extHomePath = new File(findExtHomePath()).getCanonicalPath();
            }
            catch (final IOException e)
            {
                throw new EnvNotAvailableException(e);
            }
        }
        return extHomePath;
    }

    // Derives the extension home from the location of the jar that holds BaseControllerProcess.
    private static String findExtHomePath()
    {
        final URL url = BaseControllerProcess.class.getResource(BaseControllerProcess.class.getSimpleName() + ".class");
        if (url != null)
        {
            // For example "file:/opt/ext/lib/a.jar!/pkg/BaseControllerProcess.class" gives
            // "/opt/ext", dropping the jar's folder and name. Only a class loaded from a jar
            // matches; otherwise null is returned.
            final String regex = "file:(.*)/.*/.*\\.jar!.*\\.class";
            final Pattern p = Pattern.compile(regex);
            final Matcher m = p.matcher(url.getPath());
            if (m.matches())
            {
                final String grp1 = decodePath(m.group(1));
                if (CURRENT_OS == OS.WIN)
                {
                    // Strips the leading slash of paths such as "/C:/ext" so Windows gets
                    // "C:/ext".
                    return grp1.startsWith("/") ? grp1.substring(1) : grp1;
                }
                return grp1;
            }
        }

        return null;
    }

    // Decodes percent-escapes in a URL path; a literal '+' is kept as is.
    private static String decodePath(final String path)
    {
        try
        {
            // URLDecoder turns '+' into a space, so each '+' is first escaped to "%2B", which
            // decodes back to '+'.
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new EnvNotAvailableException(e);
        }
    }

    /**
     * Returns the profile file's parent folder as an absolute path; unlike findAgentLogsDir, it
     * does not canonicalize, so ".." segments remain.
     */
    public static String getAgentCoreConfigDir()
    {
        final IndexedProperties props = AccCtrlServiceConfiguration.getAgent().IAgent_getIndexedProperties();
        final String profilePath = props.getProperty("com.dorratra.introscope.agentProfile");
        final File agentCoreConfDir = new File(profilePath).getParentFile();
        return agentCoreConfDir.getAbsolutePath();
    }

}
