/*
 * Instruments one class in a fixed order. compileOneClass asks the subclass for a modeled class
 * and a mutator, records the class in the log, applies the settings through a
 * ClassSettingsApplier, then hands both to the subclass to commit. A class marked as skipped or
 * already instrumented is logged and still committed. When the verification debug property is set,
 * the class is saved to the log after mutation, and its bytes may be written to files before and
 * after.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ASingleCompiler {
	private final DGCompilerSettings fSettings;
	private final ICompilerLog fLog;
	
	/**
	 * True exactly when the verification debug property is set; the property's value is also the
	 * class-name prefix that picks which classes are logged and dumped.
	 */
	public static final boolean kIsVerificationDebugEnabled;
	public static final String kVerificationDebugPrefix = System.getProperty ("introscope.agent.instrumentation.verification.debug");
	
	static {
		kIsVerificationDebugEnabled = (kVerificationDebugPrefix != null);
	}

	protected ASingleCompiler( DGCompilerSettings settings, ICompilerLog log ) {
		Assertion.wilyAssert( log != null );
		fSettings = settings;
		fLog = log;
	}

	protected final ICompilerLog getLog() {
		return fLog;
	}
	
	protected final DGCompilerSettings getSettings() {
		return fSettings;
	}
	
	public final void compileOneClass() throws DGClassException, IOException {
		IModeledClass targetClass = doNewModeledClass();

		// One timestamp is shared by the before and after dumps, so their file names pair up.
		long stamp = System.currentTimeMillis ();
		if (kIsVerificationDebugEnabled) {
			dumpClassBytes (targetClass, stamp);
		}
		
		IClassMutator mutator = doNewMutator( targetClass );
		
		fLog.ICompilerLog_setCurrentClass( targetClass.getClassName() );
		
		try {
		    ClassSettingsApplier applier = getSettingsApplier( targetClass, mutator );
		    applier.apply();
		} catch( DGSetAsSkippedException e ) {
		    fLog.ICompilerLog_setSkippedClass( targetClass.getClassName() );
		} catch( DGAlreadyInstrumentedException e ) {
		    fLog.ICompilerLog_logClassAlreadyInstrumented();
		}
		
		if (kIsVerificationDebugEnabled) {
			fLog.ICompilerLog_saveLastMutatedClass (targetClass);
			if (targetClass.getClassName().getPackageAndNameString().startsWith(kVerificationDebugPrefix)) {
				fLog.ICompilerLog_logLastMutatedClass ();
			}
			
			dumpClassBytes (targetClass, stamp);
		}
		doCommit( targetClass, mutator );
	}
	
	private void dumpClassBytes(IModeledClass targetClass, long stamp) throws IOException {
	    // The cast means verification dumping requires the modeled class to be a DGClass.
	    DGClass javaClass = (DGClass) targetClass;
	    
	    // Nothing is written unless the dump path property is also set. The path is a raw prefix
	    // with no separator added. The file name ends in the stamp followed directly by
	    // before.class or after.class, chosen by whether the class is dirty.
	    String pathPrefix = System.getProperty ("introscope.agent.instrumentation.debugdump.path");
	    if (pathPrefix != null) {
	        if (targetClass.getClassName().getPackageAndNameString().startsWith(kVerificationDebugPrefix)) {
	            IClassName className = javaClass.getClassName();
	            String modifier = (javaClass.isDirty()) ? "after.class" : "before.class";
	            File debugFile = new File (pathPrefix + className.getReflectionFriendlyQualifiedNameString() + "." + stamp + modifier);
	            FileOutputStream stream = new FileOutputStream(debugFile);
	            javaClass.write(stream);
	            stream.close();
	        }
	    }
	}

	/**
	 * Overridable, so a subclass can supply a different applier for the same class and mutator.
	 */
	protected ClassSettingsApplier getSettingsApplier (IModeledClass targetClass, IClassMutator mutator) {
	    return new ClassSettingsApplier( fSettings, fLog, targetClass, mutator );
	}
	
	protected abstract IModeledClass doNewModeledClass() throws DGClassException, IOException;
	
	protected abstract IClassMutator doNewMutator( IModeledClass targetClass ) throws DGClassException, IOException;
	
	protected abstract void doCommit( IModeledClass targetClass, IClassMutator mutator ) throws DGClassException, IOException; 
}
