/*
 * Declares the four bytecode pieces a tracer supplies for one instrumented method: entry code,
 * exit code for a given opcode, exception handler code, and stubbing code, which may be null.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;

import java.io.IOException;

/**
 * IJavaMethodTracerInstance
 */
public interface IJavaMethodTracerInstance
{
	DGByteCode IMethodTracerInstance_getBeginByteCode() throws DGClassModificationException, IOException;

	DGByteCode IMethodTracerInstance_getMethodExitByteCode( int exitOpcode ) throws DGClassModificationException, IOException;

	DGByteCode IMethodTracerInstance_getCatchByteCode() throws DGClassModificationException, IOException;

	DGByteCode IMethodTracerInstance_getStubbingCode() throws DGClassModificationException, IOException;


}
