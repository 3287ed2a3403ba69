/*
 * Compiles one class from a stream, as its parent compiler does, but supplies a settings applier
 * that skips any class whose full name is not in the filter's list of all instrumentable bootstrap
 * classes. getSettingsApplier builds that applier from this compiler's settings and log for the
 * given class and mutator. The applier's skip check signals a skip by throwing
 * DGSetAsSkippedException rather than by returning a value.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.util.classfile.IModeledClass;

import java.io.InputStream;
import java.io.OutputStream;

public class DGStreamSingleBootstrapClassCompiler extends
		DGStreamSingleCompiler {

	class BootstrapClassSettingsApplier extends ClassSettingsApplier {
		public BootstrapClassSettingsApplier(DGCompilerSettings settings,
				ICompilerLog log, IModeledClass targetClass,
				IClassMutator targetClassMutator) {
			super(settings, log, targetClass, targetClassMutator);
		}

		protected void checkIfShouldSkipClass(IModeledClass theClass)
				throws DGSetAsSkippedException {
			// The lookup uses the container, package and name form of the class name, so entries
			// in the filter list only match when written in that same form.
			if (!getSettings().getFilter().getAllInstrumentableBootstrapClasses()
					.contains(
							theClass.getClassName()
									.getContainerAndPackageAndNameString())) {
				throw new DGSetAsSkippedException();
			}
		}

	}

	public DGStreamSingleBootstrapClassCompiler(DGCompilerSettings settings,
			ICompilerLog log, InputStream classFileStream,
			OutputStream outputStream) {
		super(settings, log, classFileStream, outputStream);
	}

	/**
	 * A new applier is built on every call and bound to the class and mutator passed in.
	 */
	protected ClassSettingsApplier getSettingsApplier(
			IModeledClass targetClass, IClassMutator mutator) {
		BootstrapClassSettingsApplier applier = new BootstrapClassSettingsApplier(
				getSettings(), getLog(), targetClass, mutator);
		return applier;
	}
}
