package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.batch.ASingleCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DGStreamSingleCompiler instruments a single .class file represented by an input stream.
 * The result is written to an output stream.
 *
 */
public class DGStreamSingleCompiler extends ASingleCompiler {

    private final InputStream fClassFileStream;
    private final OutputStream fOutputStream;

    /**
     * Constructs a DGStreamSingleCompiler to instrument the given class file stream. The result
     * is written to the output stream supplied.
     *
     * @param settings The compiler settings.
     * @param log The compiler log.
     * @param classFileStream The input stream containing the Java class file.
     * @param outputStream The output stream to receive the modified file.
     */
    public DGStreamSingleCompiler(DGCompilerSettings settings,
                                  ICompilerLog log,
                                  InputStream classFileStream,
                                  OutputStream outputStream) {
        // Both streams are only stored. This class never closes them, so they stay owned by the
        // caller.
        super(settings, log);

        fClassFileStream = classFileStream;
        fOutputStream = outputStream;
    }

    @Override
    protected IModeledClass doNewModeledClass() throws DGClassException, IOException {
        // The model is read from the stored stream, which only moves forward. A second call on the
        // same instance would start where the first stopped reading.
        return new DGClass(fClassFileStream, getLog());
    }

    @Override
    protected IClassMutator doNewMutator(IModeledClass targetClass) throws DGClassException, IOException {
        // The modeled class also acts as its own mutator, so the mutator returned is the same
        // object as the model.
        Assertion.wilyAssert(targetClass instanceof DGClass);
        return (DGClass) targetClass;
    }

    @Override
    protected void doCommit(IModeledClass targetClass, IClassMutator mutator) throws DGClassException, IOException {
        // The mutator argument is not needed here: it is the same DGClass, so its changes are
        // already in targetClass.
        Assertion.wilyAssert(targetClass instanceof DGClass);
        DGClass javaClass = (DGClass) targetClass;
        // The class is written without flushing or closing the stream. Output still buffered by
        // the caller is only written out when the caller closes it.
        javaClass.write(fOutputStream);
    }
}
