package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationService;

/**
 * The autoprobe configuration information. 
 */
public interface IAutoProbeConfig
{
    /**
     * @return the Introscope Intelligent Instrumentation Service.
     */
    IIntelligentInstrumentationService getIntelligentInstrumentationService();

    /**
     * Sets the Introscope Intelligent Instrumentation Service.
     * 
     * @param intelligentInstrumentationService the Service.
     */
    void setIntelligentInstrumentationService(IIntelligentInstrumentationService intelligentInstrumentationService);

    /**
     * @param fileName - the file name of directive file to check for modification.
     * @return true if the directives file has been modified
     */
    boolean isDirectiveFileModified(String fileName);

    /**
     * @return The CompilerSettings.
     */
    DGCompilerSettings getCompilerSettings();

    /**
     * Attempts to replace the existing DGCompilerSettings object with the passed in newSettings.
     *       
     * @param expectedCompilerSettings The expected DGCompilerSettings object that should currently be stored.  If it is not the current DGCompilerSettings
     *          object, the attempt to set the new settings will be aborted.
     * @param newSettings the new directives.
     * @return true if the directives were reloaded.
     */
    boolean setDGCompilerSettings(DGCompilerSettings expectedCompilerSettings, DGCompilerSettings newSettings);
}
