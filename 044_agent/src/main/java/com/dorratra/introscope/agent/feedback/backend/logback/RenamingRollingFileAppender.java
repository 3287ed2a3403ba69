package com.dorratra.introscope.agent.feedback.backend.logback;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.introscope.agent.util.LogFileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class overrides the {@code setFile()} method on {@code RollingFileAppender}
 * so that the log file is renamed when the name of the log file is changed.
 *
 * @param <E> the type of the logged events
 */
public class RenamingRollingFileAppender<E> extends RollingFileAppender<E> {

    /**
     * Keyed by appender name and holding the file last set; static so the entry outlives any
     * single appender instance.
     */
    public static final ConcurrentMap<String, String> lastFileMap = new ConcurrentHashMap<String, String>();

    @Override
    public void setFile(String file) {
        String appenderName = this.name;
        String lastFileName = lastFileMap.get(appenderName);
        // The first call for an appender only records the name; a later call with a different name
        // renames the existing file to the new name before the parent opens it.
        if (lastFileName != null && !lastFileName.equals(file)) {
            LogFileUtilities.renameLogFile(lastFileName, file, isAppend(), 262144);
        }

        lastFileMap.put(appenderName, file);
        super.setFile(file);
    }

    @Override
    public void openFile(String file_name) throws IOException {
        // Creates a missing file and its parent directories first so group permissions and owner
        // can be fixed before logging starts.
        File file = new File(file_name);
        if (!file.exists()) {
            try {
                LogFileUtilities.makeSureParentExists(file);
                file.createNewFile();
                AgentFileUtil.fixGroupPermissionsAndOwner(file);
            } catch (IOException e) {
                // Errors are ignored here and left to the parent class appender, which opens the file next.
            }
        }
        super.openFile(file_name);
    }
}
