package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.log.ICompilerLog;

/**
 * 
 * Interface for logging compiler activity.
 *
 */
public interface ICompilerLogger
{
    /**
     * @return the compiler log.
     */
    ICompilerLog getCompilerLog();

    /**
     * Add a compiler log to the compiler log collection.
     * @param compilerLog The compile log to be added.
     */
    void addCompilerLog(ICompilerLog compilerLog);

}
