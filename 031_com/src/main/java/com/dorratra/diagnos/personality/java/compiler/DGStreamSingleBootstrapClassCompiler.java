/*
 * Compiles a single class read from a stream the same way as its parent compiler, but overrides
 * getSettingsApplier to hand back a bootstrap-specific applier. That applier skips any class whose
 * full name is not in the filter's set of instrumentable bootstrap classes, by throwing
 * DGSetAsSkippedException. It also refuses every transformation that would change the class
 * structure, logging a message for each one instead of failing.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IModeledClass;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is similar to DGStreamSingleCompiler
 * except that it compiles bootstrap classes only.
 */
public class
DGStreamSingleBootstrapClassCompiler
    extends DGStreamSingleCompiler
{

       public
    DGStreamSingleBootstrapClassCompiler(
        DGCompilerSettings settings,
        ICompilerLog runtimeLog,
        InputStream sourceFile,
        OutputStream targetFile )
    {
        super( settings, runtimeLog, sourceFile, targetFile );
    }

    /**
     * Builds a new applier on each call from this compiler's settings and log, bound to the given
     * target class and mutator, so no applier state is shared between classes.
     */
    protected ClassSettingsApplier
    getSettingsApplier(
        IModeledClass targetFile,
        IClassMutator mutator )
    {
        BootstrapClassSettingsApplier applier =
            new BootstrapClassSettingsApplier( getSettings(), getLog(), targetFile, mutator );
        return applier;
    }
    
    /**
     * Only allow non class structure altering transformations
     * and only allow our specific whitelisted classes.
     */
    static class
    BootstrapClassSettingsApplier
        extends ClassSettingsApplier
    {
        public
        BootstrapClassSettingsApplier(
            DGCompilerSettings settings,
            ICompilerLog      log,
            IModeledClass          targetClass,
            IClassMutator      targetClassMutator )
        {
            super( settings, log, targetClass, targetClassMutator );
        }
        
        /**
         * Membership is tested on the exact container, package and name string, so a class is
         * skipped unless that string is in the filter's bootstrap set; an empty set skips every
         * class.
         */
        protected void
        checkIfShouldSkipClass(
            IModeledClass theClass )
                throws DGSetAsSkippedException
        {
            if( !getSettings().getFilter().getAllInstrumentableBootstrapClasses()
                    .contains( theClass.getClassName().getContainerAndPackageAndNameString() ) )
            {
                throw new DGSetAsSkippedException();
            }
        }
        
        /**
         * Only allow non class structure altering transformations.
         * Log messages for class structure altering transformations.
         */
        protected boolean
        validateTransformation(
            ITransformation transformation )
                throws DGClassModificationException
        {
            // A structure-altering transformation is refused by returning false rather than by
            // throwing, after a log line naming the transformation's simple class name and the
            // target class.
            if( transformation.isClassStructureAltering() )
            {
                fLog.ICompilerLog_logMessage(
                        "DGStreamSingleBootstrapClassCompiler: Found class structure altering transformation "
                        + transformation.getClass().getSimpleName()
                        + ", while processing class "
                        + fTargetClass.getClassName().toString()
                        + ". It will be ignored." );

                return false;
            }
            
            return true;
        }
    }

}
