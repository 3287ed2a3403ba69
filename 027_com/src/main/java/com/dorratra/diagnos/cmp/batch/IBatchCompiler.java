package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.task.IInterruptSource;

/**
 * <p>
 * Base interface for batch compiler implementations.
 * </p>
 * 
 */

public interface IBatchCompiler
{
    /**
     * Returns the log that the compiler is writing out to.
     */
    public ICompilerLog getLog();

    /**
     * Lets the compiler know to check periodically to see if it should
     * interrupt.
     */
    public void setInterruptSource(IInterruptSource interruptSource);
    
    /**
     * Returns the interrupt source, if the compiler might need it.
     */
    public IInterruptSource getInterruptSource();
    
    /**
     * Actually compile the files.
     */
    public void compileAll() throws DGCompilationFailedException;
}
