/*
 * Declares one call that turns a class's bytes, named by absoluteName, into output bytes or throws
 * DGClassException or IOException.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.classfile.DGClassException;

import java.io.IOException;

/**
 * A low-level class compiler.
 * 
 */

public interface IClassCompiler {

    public byte[] compileOneClass(String absoluteName, byte[] srcBytes)
        throws DGClassException, IOException;

}
