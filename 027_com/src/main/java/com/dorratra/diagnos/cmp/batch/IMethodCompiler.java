package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * <p>
 * Base interface for method compilers.
 * </p>
 * 
 */

public interface IMethodCompiler {

    /**
     * The settings and log the compiler works with. EmptyMethodCompiler returns the ones passed to
     * its constructor.
     */
    public DGCompilerSettings getSettings();
    public ICompilerLog getLog();

    /**
     * Instruments the given method bytes and returns the resulting bytes. This
     * method can have side effects based on the method compiler implementation.
     */
    public byte[] compileOneMethod(
        IModeledClass modeledClass,
        IModeledMethod modeledMethod,
        MethodCompilerSettingsCache methodCompilerSettingsCache,
        byte[] staticMethodBytes);
}
