/*
 * Supplies the Java class-file form of the compiler: one shared instance hands out the Java class
 * schema policy, a batch compiler chosen by the kind of input the compiler environment reports,
 * and per-class compilers. A per-class compiler runs one class's bytes through a stream compiler
 * entirely in memory. Batch compiler selection checks for a jar, then a single class file, then a
 * directory, and throws an IOException if none applies. Method-level compilation is not supported.
 */
package com.dorratra.diagnos.personality.java;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.batch.EmptyMethodCompiler;
import com.dorratra.diagnos.cmp.batch.IBatchCompiler;
import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.batch.IMethodCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.java.compiler.DGClassCompiler;
import com.dorratra.diagnos.personality.java.compiler.DGFolderCompiler;
import com.dorratra.diagnos.personality.java.compiler.DGStreamSingleCompiler;
import com.dorratra.diagnos.personality.java.compiler.DGZipCompiler;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.java.JavaClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A JavaPersonality configures the compiler for java files.
 */

public class JavaPersonality
	implements ICompilerPersonality
{
	/**
	 * Created eagerly when the class is initialised, so the synchronized getter only returns it
	 * and every caller shares this one instance.
	 */
	private static final ICompilerPersonality sSingleton = new JavaPersonality();
	
	private static final String kInternalErrorMessage =
		"Internal error. Failed to create compiler.";
	
	/**
	 * Private so that the singleton above is the only instance.
	 */
	private JavaPersonality()										// constructor
	{
		super();
	}
	
	/**
	 * @return the java personality
	 */
	
	public static synchronized ICompilerPersonality getJavaPersonality()
	{
		return sSingleton;
	}
	
	public IClassSchemaPolicy getClassSchemaPolicy()
	{
		return JavaClassSchemaPolicy.getJavaClassSchemaPolicy();
	}
	
	public IBatchCompiler newBatchCompiler(
			CompilerEnvironment env,
			DGCompilerSettings settings, 
			DGFileSettings fileSettings,
			ICompilerUI ui, 
			ICompilerLog log,
			IModuleFeedbackChannel feedback,
			IStringLocalizer localizer)
		throws IOException,
			   DGCompilationFailedException
	{
		// The log must be non-null before any of the batch compilers below is built.
		Assertion.wilyAssert(log != null);
		IBatchCompiler result = null;
		// The checks run as an else-if chain, so when several flags are set a jar wins over a
		// class file, which wins over a directory.
		if (env.processingJarFile())
		{
			File srcJar = new File(env.getSourceJar());
			File dstJar = new File(env.getInstrumentedDestinationJar());
			result = new DGZipCompiler(
					settings, 
					fileSettings, 
					ui,
					log,
					srcJar,
					dstJar);
		}
		else if (env.processingClassFile())
		{
			File srcClass = new File(env.getSourceClass());
			File dstClass = new File(env.getInstrumentedDestinationClass());
			result = new DGClassCompiler(
				settings, 
				fileSettings,
				ui,
				log,
				srcClass,
				dstClass);
		}
		else if (env.processingDirectory())
		{
			File srcFolder = new File(env.getSourceDirectory());
			String dst = env.getInstrumentedDestinationDirectory();
			
			File dstFolder = new File(dst);
			result = new DGFolderCompiler(
				settings,
				fileSettings, 
				ui, 
				log, 
				srcFolder, 
				dstFolder);
		}
	
		// Reached only when the environment reports none of the three input kinds, leaving no
		// compiler to return.
		if (result == null)
		{
			throw new IOException(kInternalErrorMessage);
		}
				
		return result;
	}
	
	public IClassCompiler newClassCompiler(
		DGCompilerSettings settings,
		ICompilerLog log)
	{
		return new JavaClassCompiler(settings, log);
	}
	
	public IMethodCompiler newMethodCompiler(
		DGCompilerSettings settings,
		ICompilerLog log,
		IModuleFeedbackChannel feedback,
		IStringLocalizer localizer,
		Object callbackContext)
	{
		// An EmptyMethodCompiler is returned only if this assertion call returns rather than
		// throwing.
		Assertion.unimplemented("method level compilation not supported");
		return new EmptyMethodCompiler(settings, log);
	}
	
	/**
	 * Per-class compiler returned by newClassCompiler. It keeps only the settings and the log, so
	 * each compileOneClass call is independent of the others.
	 */
	private static final class JavaClassCompiler
		implements IClassCompiler
	{
		private final DGCompilerSettings fSettings;
		private final ICompilerLog fLog;
		
		public JavaClassCompiler(
				DGCompilerSettings settings,
				ICompilerLog log)
		{
			fSettings = settings;
			fLog = log;
		}
		
		public DGCompilerSettings getSettings()
		{
			return fSettings;
		}
		
		public ICompilerLog getLog()
		{
			return fLog;
		}
		
		public byte[] compileOneClass(String className, byte[] classBytes)
			throws DGClassException,
			       IOException
		{
			// Wrapping the class bytes and an in-memory output buffer lets the stream compiler run
			// without touching files. The result is whatever the compiler wrote to the buffer, or
			// an empty array if it wrote nothing.
			ByteArrayInputStream input = new ByteArrayInputStream(classBytes);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DGStreamSingleCompiler compiler =
				new DGStreamSingleCompiler(
					getSettings(),
					getLog(),
					input,
					output);
			compiler.compileOneClass();
			return output.toByteArray();
		}
	}
}
