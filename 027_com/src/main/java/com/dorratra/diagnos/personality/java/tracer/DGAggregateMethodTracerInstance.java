/*
 * Instruments one method with an aggregate tracer. The constructor parses the method's type
 * descriptor and passes line information to the shared tracer. mutate() then runs initialize(),
 * which adds the tracer loader, finishTrace and shouldStub references, the probe class, method,
 * descriptor and parameter strings, and an integer probe hash to the method's constant pool, then
 * hands the instance to applyTracerMutation. The DGByteCode getters turn those indices into begin,
 * catch, exit and stubbing code; the begin getter also records the tracer local that the others
 * read. Subclasses change the loader, hash, minimum mode and this-storage values through protected
 * hooks.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidDescriptorException;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.TracerUtilities;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.diagnos.personality.java.classfile.bytecode.AggregateMethodTracerBeginByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MethodExitByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MethodStubbingByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MethodTracerCatchByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MinimumAggregateMethodTracerBeginByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.MinimumExceptionHandlingMethodTracerCatchByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 * DG AggregateMethodTracerInstance
 */
public class DGAggregateMethodTracerInstance implements IMutation, IJavaMethodTracerInstance
{
	private final DGAggregateMethodTracer fMethodTracer;
	private final DGMethod fMethod;
	private final ClassName fTracerLoadingClass;
	private final DGMethodDescriptor fMethodDescriptor;

	// Constant Pool indices
	private int fCPITracerLoader; // 2 bytes
	/**
	 * Each of these constant pool indices stays 0 until initialize() runs through mutate().
	 */
	private int fCPITracerFinishTrace; // 2 bytes
	private int fCPIProbeHashCode; // 2 bytes
	private int fCPIProbeClassName; // 2 bytes
	private int fCPIProbeMethodName; // 2 bytes
	private int fCPIProbeMethodDescriptor; // 2 bytes
	private int fCPIParameter; // 2 bytes
	/**
	 * A local variable slot rather than a pool index, set only when a begin getter calls
	 * setLocalTracer; catch, exit and stubbing code read it and get 0 if the begin code was not
	 * requested first.
	 */
	private int fLocalTracer; // 1 bytes
	private int fCPIShouldStubMethod; //2 bytes
	
	public DGAggregateMethodTracerInstance( DGAggregateMethodTracer methodTracer,
											DGMethod method,
											ClassName tracerLoadingClass )
	{
		fMethodTracer = methodTracer;
		fMethod = method;
		fTracerLoadingClass = tracerLoadingClass;
		fMethodDescriptor = getDescriptor( fMethod );
		
		// Runs in the constructor, before mutate(), so the shared method tracer receives this
		// method's line information as soon as the instance exists.
		String lineInfo = fMethod.getLineOfCodeInfo();
		fMethodTracer.setLineInfo( lineInfo );
	}

	/**
	 * Declared final so that every subclass keeps this order: initialize() creates the constant
	 * pool entries before applyTracerMutation asks for bytecode built from them.
	 */
	public final void mutate() throws DGClassModificationException, IOException
	{
		initialize();
		fMethod.applyTracerMutation( this );
	}

	/**
	 * If the descriptor fails to parse, Assertion.unimplemented is called; if that returns, a
	 * default-constructed descriptor is used, so the field is never null.
	 */
	private DGMethodDescriptor getDescriptor( DGMethod method )
	{
		try
		{
			return new DGMethodDescriptor( method.getTypeDescriptor() );
		}
		catch( DGInvalidDescriptorException e )
		{
			Assertion.unimplemented( "All methods should have valid descriptors" );
		}

		return new DGMethodDescriptor();
	}

	/**
	 * Subclasses extend this by calling super first; the getLoaderName and getLoaderDescriptor
	 * hooks called here decide which loader method the reference names.
	 */
	protected void initialize() throws DGClassModificationException
	{
		// Converts the internal name to dotted form, e.g. a/b/Foo becomes a.b.Foo; this same
		// dotted string is stored in the pool and fed to the hash.
		String probeClassName = fMethod.getDGClass().getClassName().getPackageAndNameString().replace( '/', '.' );
		String parameter = fMethodTracer.getTracerParameter();
		DGConstantPool cp = fMethod.getConstantPool();
		
		String loaderName = getLoaderName();
		String loaderDescriptor = getLoaderDescriptor();

		// reference to the tracer loader method on the tracer loading class
		fCPITracerLoader = cp.addMethodReferenceIfNecessary( fTracerLoadingClass.toString(),
															 loaderName, loaderDescriptor );

		fCPITracerFinishTrace =
			cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IMethodTracer",
													   "IMethodTracer_finishTrace",
													   "()V" );

		fCPIProbeClassName = cp.addStringIfNecessary( probeClassName );
		fCPIProbeMethodName = cp.addStringIfNecessary( fMethod.getName() );
		fCPIProbeMethodDescriptor = cp.addStringIfNecessary( fMethodDescriptor.toString() );

		// The hash covers exactly the four strings stored in the pool (dotted class name, method
		// name, descriptor and tracer parameter) and goes through getHashcode so a subclass can
		// replace it.
		int hashcode = getHashcode( probeClassName, fMethod.getName(), fMethodDescriptor.toString(), parameter );
		
		fCPIProbeHashCode = cp.addInteger( hashcode );
		
		fCPIParameter = cp.addStringIfNecessary( parameter );
		// Added even when needsStubbing() is false; only the full begin code and the stubbing code
		// use this index.
		fCPIShouldStubMethod = addShouldStubMethod( cp );
	}

	private int addShouldStubMethod( DGConstantPool cp )
	throws DGClassModificationException
	{
		return cp.addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IMethodTracer", 
				"IMethodTracer_shouldStub", 
				"()Z" );
	}

	protected int getHashcode( String probeClassName, String methodName, String methodDescriptor, String parameter )
	{
		return TracerUtilities.calculateProbeHashCode( probeClassName, methodName, methodDescriptor, parameter );
	}

	protected final int getProbeHashCodeCPI()
	{
		return fCPIProbeHashCode;
	}

	protected final DGMethodDescriptor getMethodDescriptor()
	{
		return fMethodDescriptor;
	}
	
	protected int getTracerLoaderCPI()
	{
		return fCPITracerLoader;
	}

	protected int getTracerFinishTracerCPI()
	{
		return fCPITracerFinishTrace;
	}

	protected int getProbeClassNameCPI()
	{
		return fCPIProbeClassName;
	}

	protected int getProbeMethodNameCPI()
	{
		return fCPIProbeMethodName;
	}

	protected int getProbeMethodDescriptorCPI()
	{
		return fCPIProbeMethodDescriptor;
	}

	protected int getParameterCPI()
	{
		return fCPIParameter;
	}

	protected int getLocalTracer()
	{
		return fLocalTracer;
	}
	
	protected void setLocalTracer( int localTracer )
	{
		fLocalTracer = localTracer;
	}
	
	protected DGMethod getMethod()
	{
		return fMethod;
	}

	protected DGConstantPool getConstantPool()
	{
		return getMethod().getConstantPool();
	}

	protected String getTracerLoadingClass()
	{
		return fTracerLoadingClass.toString();
	}

	protected String getLoaderName()
	{
		return "ProbeBuilderEntryPoint_loadTracer";
	}

	protected String getLoaderDescriptor()
	{
		return "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
	}

	protected int getLocalThisStorage()
	{
		return -1;
	}

	protected int getSetInvocationObjectCPI()
	{
		return -1;
	}

	public DGByteCode IMethodTracerInstance_getBeginByteCode() throws DGClassModificationException, IOException
	{
		// Both branches pass the same indices, but only the full version also receives the
		// shouldStub index and the needsStubbing flag.
		if( isMinimum() )
		{
			MinimumAggregateMethodTracerBeginByteCode bc =
				new MinimumAggregateMethodTracerBeginByteCode( fMethod.getCode(), fCPITracerLoader, fMethod.isStatic(),
														fCPIProbeHashCode, fCPIProbeClassName, fCPIProbeMethodName,
														fCPIProbeMethodDescriptor, fCPIParameter, getLocalThisStorage() );

			setLocalTracer( bc.fLocal_tracer );
			return bc;
		}
		else
		{
			AggregateMethodTracerBeginByteCode bc =
				new AggregateMethodTracerBeginByteCode( fMethod.getCode(), fCPITracerLoader, fMethod.isStatic(),
														fCPIProbeHashCode, fCPIProbeClassName, fCPIProbeMethodName,
														fCPIProbeMethodDescriptor, fCPIParameter, getLocalThisStorage(), 
														this.fCPIShouldStubMethod, this.needsStubbing() );

			setLocalTracer( bc.fLocal_tracer );
			return bc;
		}
	}
	
	/**
	 * Returns false here, so the minimum begin and catch code are chosen only in subclasses that
	 * override this.
	 */
	protected boolean isMinimum()
	{
		return false;
	}

	public DGByteCode IMethodTracerInstance_getCatchByteCode() throws DGClassModificationException, IOException
	{
		// The minimum catch code also takes getTracerSetThrownExceptionCPI(), which is 0 in this
		// class.
		if( isMinimum() )
		{
			MinimumExceptionHandlingMethodTracerCatchByteCode bc = 
				new MinimumExceptionHandlingMethodTracerCatchByteCode( getLocalTracer(), getTracerFinishTracerCPI(), getTracerSetThrownExceptionCPI() );
			bc.initialize();
			return bc;
		}
		else
		{
			MethodTracerCatchByteCode bc = new MethodTracerCatchByteCode( getLocalTracer(), getTracerFinishTracerCPI() );
			bc.initialize();
			return bc;
		}
	}
	
	protected int getTracerSetThrownExceptionCPI()
	{
		return 0;
	}

	/**
	 * Receives -1 for both the this-storage local and the setInvocationObject index unless a
	 * constructor subclass overrides them.
	 */
	public DGByteCode IMethodTracerInstance_getMethodExitByteCode( int exitOpcode ) throws DGClassModificationException, IOException
	{
		MethodExitByteCode bc = new MethodExitByteCode( getLocalThisStorage(),
														getSetInvocationObjectCPI(), getLocalTracer() );
		bc.initialize( exitOpcode, getTracerFinishTracerCPI() );
		return bc;
	}

	protected boolean needsStubbing()
	{
		return fMethodTracer.needsStubbing();
	}

	/**
	 * Returns null when no stubbing is needed, so callers must allow for a missing block;
	 * otherwise the code is built against this method's code using the shouldStub index and the
	 * tracer local.
	 */
	public DGByteCode IMethodTracerInstance_getStubbingCode() throws DGClassModificationException, IOException
	{
		if ( this.needsStubbing() )
		{
			MethodStubbingByteCode methodStubbingCode = new MethodStubbingByteCode( this.getLocalThisStorage(), this.fCPIShouldStubMethod, this.getLocalTracer() );
			methodStubbingCode.initialize( true, this.fMethod.getCode() );
			return methodStubbingCode;
		}
		else
		{
		return null;
		}
	}

}
