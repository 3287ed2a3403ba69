/*
 * An IMethodCompiler that hands each method's bytes back unchanged, keeping only the settings and
 * log from its constructor so callers can still query them.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A method compiler that does nothing.
 * 
 */
public class EmptyMethodCompiler implements IMethodCompiler {
    final DGCompilerSettings fSettings;
    final ICompilerLog fLog;

    public EmptyMethodCompiler(DGCompilerSettings settings, ICompilerLog log) {
        fSettings = settings;
        fLog = log;
    }

    @Override
    public DGCompilerSettings getSettings() {
        return fSettings;
    }

    @Override
    public ICompilerLog getLog() {
        return fLog;
    }

    @Override
    public byte[] compileOneMethod(
        final IModeledClass modeledClass,
        final IModeledMethod modeledMethod,
        final MethodCompilerSettingsCache compilerVariables,
        byte[] bytes) {
        // Returns the same array it received, not a copy, and ignores the class, method and cache
        // arguments; a null input comes back as null.
        return bytes;
    }
}
