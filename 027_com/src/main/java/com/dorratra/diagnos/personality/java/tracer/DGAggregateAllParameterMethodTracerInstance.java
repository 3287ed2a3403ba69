/*
 * Prepares a traced method to report every argument, and its return value or thrown exception, to
 * an IParameterizedMethodTracer. initialize() adds constant pool references for setParameter (one
 * per primitive type, plus one for Object), for setReturnValue (matching the return type), and for
 * startTrace and setThrownException. The stored indices are then handed to the begin, catch and
 * exit bytecode builders. The loader is replaced by one that returns IParameterizedMethodTracer,
 * and the begin code records the tracer local that the catch and exit code later read.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.AggregateMethodTracerAllParametersBeginByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.ParameterizedMethodExitByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.ParameterizedMethodTracerCatchByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassName;

import java.io.IOException;

/**
 * DG AggregateAllParameterMethodTracerInstance
 *
 */
public class DGAggregateAllParameterMethodTracerInstance extends DGAggregateMethodTracerInstance
{
	/**
	 * The nine setParameter indices cover the descriptors B, C, I, S, Z, D, F, J and Object; all
	 * nine are added whatever the method's real parameter types are, and all are passed together
	 * to the begin bytecode.
	 */
	private int fCPISetParameterByteMethod;
	private int fCPISetParameterCharMethod;
	private int fCPISetParameterIntegerMethod;
	private int fCPISetParameterShortMethod;
	private int fCPISetParameterBooleanMethod;
	private int fCPISetParameterDoubleMethod;
	private int fCPISetParameterFloatMethod;
	private int fCPISetParameterLongMethod;
	private int fCPISetParameterObjectMethod;
	/**
	 * Holds -1 when the traced method returns void, because addSetReturnValueMethod adds no
	 * reference in that case.
	 */
	private int fCPISetReturnValueMethod;
	private int fCPISetThrownExceptionMethod;
	private int fCPIStartTraceMethod;

	public DGAggregateAllParameterMethodTracerInstance( DGAggregateAllParameterMethodTracer methodTracer,
														DGMethod method,
														ClassName tracerLoadingClass )
	{
		super( methodTracer, method, tracerLoadingClass );
	}

	protected void initialize() throws DGClassModificationException
	{
		// The parent must run first because it fills the loader, probe string and hash entries
		// that the begin bytecode also uses; it calls getLoaderName and getLoaderDescriptor, so
		// the overrides in this class already apply there.
		super.initialize();

		DGConstantPool cp = getConstantPool();

		fCPISetParameterByteMethod = addSetParamMethod( cp, "B" );
		fCPISetParameterCharMethod = addSetParamMethod( cp, "C" );
		fCPISetParameterIntegerMethod = addSetParamMethod( cp, "I" );
		fCPISetParameterShortMethod = addSetParamMethod( cp, "S" );
		fCPISetParameterBooleanMethod = addSetParamMethod( cp, "Z" );
		fCPISetParameterDoubleMethod = addSetParamMethod( cp, "D" );
		fCPISetParameterFloatMethod = addSetParamMethod( cp, "F" );
		fCPISetParameterLongMethod = addSetParamMethod( cp, "J" );
		fCPISetParameterObjectMethod = addSetParamMethod( cp, "Ljava/lang/Object;" );
		fCPISetReturnValueMethod = addSetReturnValueMethod( getMethodDescriptor().getReturnType() );
		fCPIStartTraceMethod =
			cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IMethodTracer",
													   "IMethodTracer_startTrace",
													   "()V" );

		fCPISetThrownExceptionMethod =
			cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer",
													   "IParameterizedMethodTracer_setThrownException",
													   "(Ljava/lang/Object;)V" );
	}

	/**
	 * Builds the descriptor "(I" + type + ")V"; for example "D" gives "(ID)V" and
	 * "Ljava/lang/Object;" gives "(ILjava/lang/Object;)V". Every overload shares one interface and
	 * method name, so only the descriptor tells them apart in the constant pool.
	 */
	private int addSetParamMethod( DGConstantPool cp, String paramDescName ) throws DGClassModificationException
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "(I" );
		sb.append( paramDescName );
		sb.append( ")V" );
		return cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer",
														  "IParameterizedMethodTracer_setParameter",
														  sb.toString() );
	}

	/**
	 * Picks the setReturnValue overload from the return type: void yields -1 and adds nothing, any
	 * reference type is widened to Object, and a primitive keeps its own descriptor. For example
	 * "J" gives "(J)V" and "Ljava/lang/String;" gives "(Ljava/lang/Object;)V".
	 */
	private int addSetReturnValueMethod( ClassFileFieldDescriptor fieldDesc ) throws DGClassModificationException
	{
		String paramDescName = fieldDesc.toString();

		/* Check for void return value */
		if ( fieldDesc.isVoid() )
		{
			return -1;
		}

		/* Check for any reference */
		if ( fieldDesc.isAnyReference() )
		{
			paramDescName = "Ljava/lang/Object;";
		}

		StringBuffer sb = new StringBuffer();
		sb.append( "(" );
		sb.append( paramDescName );
		sb.append( ")V" );
		return getConstantPool().addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer",
																		 "IParameterizedMethodTracer_setReturnValue",
																		 sb.toString() );
	}

	/**
	 * Must stay consistent with getLoaderDescriptor below, whose return type is
	 * IParameterizedMethodTracer, the interface that the setParameter, setReturnValue and
	 * setThrownException references name.
	 */
	protected String getLoaderName()
	{
		return "ProbeBuilderEntryPoint_loadParameterizedTracer";
	}

	protected String getLoaderDescriptor()
	{
		return "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";
	}

	/**
	 * Always builds the all-parameters begin code and ignores isMinimum(). It passes the
	 * this-storage local, which is -1 unless a constructor subclass overrides getLocalThisStorage.
	 */
	@Override
	public DGByteCode IMethodTracerInstance_getBeginByteCode() throws DGClassModificationException, IOException
	{
		AggregateMethodTracerAllParametersBeginByteCode beginCode =
			new AggregateMethodTracerAllParametersBeginByteCode( getMethod().getCode(),
				// constant pool indices
				getTracerLoaderCPI(),
				getMethod().isStatic(),
				getProbeHashCodeCPI(),
				getProbeClassNameCPI(),
				getProbeMethodNameCPI(),
				getParameterCPI(),
				getProbeMethodDescriptorCPI(),
				getMethodDescriptor(),
				fCPISetParameterByteMethod,
				fCPISetParameterCharMethod,
				fCPISetParameterIntegerMethod,
				fCPISetParameterShortMethod,
				fCPISetParameterBooleanMethod,
				fCPISetParameterDoubleMethod,
				fCPISetParameterFloatMethod,
				fCPISetParameterLongMethod,
				fCPISetParameterObjectMethod,
				fCPIStartTraceMethod,
				getLocalThisStorage() );

		// Saves the tracer local used by the generated begin code; the catch and exit builders
		// read it back through getLocalTracer, so this method must be called before them.
		setLocalTracer( beginCode.fLocal_tracer );
		
		return beginCode;
	}
	
	/**
	 * Passes the setThrownException index alongside the finishTrace index to the parameterized
	 * catch builder, and initializes the builder before returning it.
	 */
	public DGByteCode IMethodTracerInstance_getCatchByteCode() throws DGClassModificationException, IOException
	{
		ParameterizedMethodTracerCatchByteCode bc = new ParameterizedMethodTracerCatchByteCode( getLocalTracer(), getTracerFinishTracerCPI(), fCPISetThrownExceptionMethod );
		bc.initialize();
		return bc;
	}
	
	/**
	 * Takes the same inputs as the base exit code plus the setReturnValue index, which is -1 for
	 * void methods; the exit opcode and the finishTrace index go to initialize rather than to the
	 * constructor.
	 */
	public DGByteCode IMethodTracerInstance_getMethodExitByteCode( int exitOpcode ) throws DGClassModificationException, IOException
	{
		ParameterizedMethodExitByteCode bc = new ParameterizedMethodExitByteCode( getLocalThisStorage(),
																				  getSetInvocationObjectCPI(), 
																				  getLocalTracer(), 
																				  fCPISetReturnValueMethod );
		bc.initialize( exitOpcode, getTracerFinishTracerCPI() );
		return bc;
	}
}
