package com.dorratra.diagnos.personality;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.batch.IBatchCompiler;
import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.batch.IMethodCompiler;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;

/**
 * A personality supplies the class schema policy and the batch, class and method compilers for one
 * kind of input. The Java implementation picks its batch compiler from the environment and fails
 * with an IOException when no input kind matches.
 */
public interface ICompilerPersonality
{
	/**
	 * Class schema policies control various aspecst of what a class
	 * looks like. Class schemas vary (for example) from .exe to class 
	 * files to msil.
	 * 
	 * @return a schema policy
	 */
	
	public IClassSchemaPolicy getClassSchemaPolicy();
	
	/**
	 * returns a configured batch compiler
	 */
	
	public IBatchCompiler newBatchCompiler(
			CompilerEnvironment environment,
			DGCompilerSettings settings, 
			DGFileSettings dgFileSettings,
			ICompilerUI ui, 
			ICompilerLog log,
			IModuleFeedbackChannel feedback,
			IStringLocalizer localizer)
		throws IOException, DGCompilationFailedException;			
			
	/**
	 * returns a configured class compiler
	 */
	
	public IClassCompiler newClassCompiler(
		DGCompilerSettings settings,
		ICompilerLog log);
	
	/**
	 * returns a configured method compiler
	 */
	
	public IMethodCompiler newMethodCompiler(
		DGCompilerSettings settings,
		ICompilerLog log,
		IModuleFeedbackChannel feedback,
		IStringLocalizer localizer,
		Object callbackContext);
}
