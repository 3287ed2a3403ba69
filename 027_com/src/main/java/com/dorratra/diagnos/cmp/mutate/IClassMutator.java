/*
 * Extends the method-level mutator with class-level operations: checking and marking a class as
 * instrumented, a preflight step, factories that build mutations for class-wide transformations,
 * and printing a disassembly. Each factory returns an IMutation and declares no checked
 * exceptions, while the mark and preflight steps may fail with DGClassModificationException or
 * IOException.
 */
package com.dorratra.diagnos.cmp.mutate;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.transform.InjectFieldIntoClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;
import java.io.PrintStream;

public interface IClassMutator extends IMethodMutator {

	/**
	 * Overloads the method-level check for a whole class and, returning nothing, signals its
	 * outcome only by throwing DGAlreadyInstrumentedException.
	 */
	public void throwIfAlreadyInstrumented(IModeledClass modeledClass)
			throws DGAlreadyInstrumentedException;

	public void markInstrumented(DGCompilerSettings compilerSettings, IModeledClass modeledClass)
			throws DGClassModificationException, IOException;

	public void preflight(DGCompilerSettings compilerSettings, IModeledClass modeledClass)
			throws DGClassModificationException, IOException;

	/**
	 * Each factory takes the compiler settings, the class and one transformation object describing
	 * the change.
	 */
	public IMutation newSubstituteSuperclassClassMutation(DGCompilerSettings compilerSettings,
			IModeledClass modeledClass, SubstituteClassTransformation substituteTransformation);

	public IMutation newInjectFieldIntoClassMutation(DGCompilerSettings compilerSettings,
			IModeledClass modeledClass, InjectFieldIntoClassTransformation injectTransformation);

	public IMutation newSubstituteStaticFieldClassMutation(DGCompilerSettings compilerSettings,
			IModeledClass modeledClass, SubstituteStaticFieldTransformation substituteTransformation);

	public IMutation newSubstituteStaticMethodClassMutation(DGCompilerSettings compilerSettings,
			IModeledClass modeledClass, SubstituteStaticMethodTransformation transformation);

	/**
	 * Hands the class to the subscriber plugin of the given name.
	 */
	public IMutation newSubscribeToClassMutation(DGCompilerSettings compilerSettings,
			IModeledClass modeledClass, String subscriberPluginName);

	/**
	 * Output goes to the given stream rather than being returned.
	 */
	public void disassemble(PrintStream out);

}
