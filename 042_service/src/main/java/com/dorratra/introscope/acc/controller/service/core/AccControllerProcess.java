/*
 * Runs the controller as a child process whose standard output goes to a console file in the
 * controller directory. The base class drives the launch through newProcessBuilderInstance and
 * createProcessCommand, and calls cleanup afterwards. The builder and cleanup both take their path
 * from getOutputFile, so they work on the same file.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.acc.controller.service.utils.Utils;

import java.io.File;
import java.util.List;

public class AccControllerProcess extends BaseControllerProcess {

    @Override
    protected ProcessBuilder newProcessBuilderInstance() {
        // Redirect.to creates the file or truncates an existing one, so each launch starts with a
        // fresh console log.
        ProcessBuilder pb = new ProcessBuilder();

        // redirect the process output to a file

        pb.redirectOutput(ProcessBuilder.Redirect.to(getOutputFile()));

        return pb;
    }

    @Override
    protected List<String> createProcessCommand() {
        // Every option except the OS is read from configuration on each call, so property changes
        // take effect the next time a command is built.
        return new ControllerStartCommandBuilder()
                .setOS(Utils.CURRENT_OS)
                .setHeapSettings(AccCtrlServiceConfiguration.getHeapSetting())
                .setShouldMonitorPerformance(AccCtrlServiceConfiguration.shouldMonitorControllerPeformance())
                .setShouldDebug(AccCtrlServiceConfiguration.isDebuggingEnabled())
                .setTrustStore(AccCtrlServiceConfiguration.getTrustStore())
                .setTrustStorePassword(AccCtrlServiceConfiguration.getTrustStorePassword())
                .build();

    }

    @Override
    protected void cleanup() {
        // Only the console file is removed; the controller directory itself is left in place.
        File outputFile = getOutputFile();

        // remove the console output file
        if (outputFile.exists()) {
            outputFile.delete();
        }
    }

    private File getOutputFile() {
        return new File(getCtrlDir(), AccCtrlServiceConstants.CONSOLE_OUTPUT_FILE);
    }
}
