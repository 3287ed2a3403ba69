/*
 * Compiles one class read from a stream, as the DGStreamSingleCompiler superclass does, but
 * substitutes its own settings applier. That applier only lets a class through when the settings'
 * filter lists it among the instrumentable bootstrap classes; any other class makes its skip check
 * throw DGSetAsSkippedException.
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

public class DGStreamSingleBootstrapClassCompiler extends DGStreamSingleCompiler {
	class BootstrapClassSettingsApplier extends ClassSettingsApplier
	{
	  public BootstrapClassSettingsApplier(DGCompilerSettings p_settings, ICompilerLog p_log, IModeledClass p_targetClass, IClassMutator p_targetClassMutator)
	  {
	    super(p_settings, p_log, p_targetClass, p_targetClassMutator);
	  }

	  @Override
	  protected void checkIfShouldSkipClass(IModeledClass p_class)
	    throws DGSetAsSkippedException
	  {
	    // The lookup key is the class's full container, package and name string, so a class with
	    // the same simple name elsewhere does not match.
	    if (!(getSettings().getFilter().getAllInstrumentableBootstrapClasses().contains(p_class.getClassName().getContainerAndPackageAndNameString())))
	      throw new DGSetAsSkippedException();
	  }
	}

	public DGStreamSingleBootstrapClassCompiler(DGCompilerSettings p_settings, ICompilerLog p_log, InputStream p_classFileStream, OutputStream p_outputStream)
	{
	  super(p_settings, p_log, p_classFileStream, p_outputStream);
	}

	@Override
	protected ClassSettingsApplier getSettingsApplier(IModeledClass p_class, IClassMutator p_mutator)
	{
	  // The applier takes this compiler's settings and log, so its skip check uses the filter of
	  // the settings passed to the constructor.
	  BootstrapClassSettingsApplier applier = new BootstrapClassSettingsApplier(getSettings(), getLog(), p_class, p_mutator);

	  return applier;
	}
}
