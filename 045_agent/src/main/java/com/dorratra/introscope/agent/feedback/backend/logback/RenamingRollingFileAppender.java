/*
 * Extends Logback's rolling file appender so that, when an appender's file path changes, the
 * previous file and the new path go to LogFileUtilities.renameLogFile before the new path is set.
 */
package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.dorratra.introscope.agent.util.LogFileUtilities;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RenamingRollingFileAppender<E> extends RollingFileAppender<E>
{

    /**
     * Keyed by appender name and shared by every instance.
     */
    public static final ConcurrentMap<String, String> lastFileMap =
            new ConcurrentHashMap<>();

    @Override
    public void setFile(String file)
    {
        final String appenderName = super.getName();
        final String lastFileName = lastFileMap.get(appenderName);

        // Skipped on a name's first call and when the path is unchanged.
        if (lastFileName != null && !lastFileName.equals(file))
        {
            LogFileUtilities.renameLogFile(lastFileName, file, super.isAppend(), 256 * 1024);
        }
        lastFileMap.put(appenderName, file);
        super.setFile(file);


    }

}
