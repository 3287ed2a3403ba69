package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;

/**
 * This class is a wrapper for transformers that use the ClassCompiler.
 */
public interface ClassCompilerTransformerWrapper extends ClassFileTransformer
{
    /**
     * This method is the public callback for instrumenting a loaded class.
     * 
     * @param className the class name of the class being transformed.
     * @param bytes the contents of the original class.
     * @param classCompiler the class compiler to be used for analyzing the class.
     * @return the instrumented class bytes.
     * @throws IllegalClassFormatException if the input bytes are not a valid class.
     */
    byte[] transform(String className, byte[] bytes, IClassCompiler classCompiler) throws IllegalClassFormatException;
}
