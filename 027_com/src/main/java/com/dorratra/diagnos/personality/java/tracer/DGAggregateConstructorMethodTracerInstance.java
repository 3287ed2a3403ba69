/*
 * Adapts the aggregate tracer instance for constructors. After the base initialize(), it reserves
 * one new local in the method's code and adds an IMethodTracer_setInvocationObject(Object)
 * reference. Both are exposed by overriding base getters that otherwise return -1, so the begin
 * and exit bytecode receive a real local and a real constant pool index.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.java.ClassName;

/**
 * DG AggregateConstructorMethodTracerInstance
 */
public class DGAggregateConstructorMethodTracerInstance extends DGAggregateMethodTracerInstance
{
	private int fLocalThisStorage;
	private int fSetInvocationObjectCPI;

	public DGAggregateConstructorMethodTracerInstance( DGAggregateMethodTracer methodTracer,
													   DGMethod method,
													   ClassName tracerLoadingClass )
	{
		super( methodTracer, method, tracerLoadingClass );
	}

	protected void initialize() throws DGClassModificationException
	{
		super.initialize();

		// Must follow super.initialize(), because the base setup fills the shared constant pool
		// entries that this adds to.
		fLocalThisStorage = getMethod().getCode().addLocal();
		fSetInvocationObjectCPI =
			getMethod().getConstantPool().addInterfaceMethodReferenceIfNecessary(
				"com/dorratra/introscope/agent/trace/IMethodTracer",
				"IMethodTracer_setInvocationObject",
				"(Ljava/lang/Object;)V" );
	}

	protected int getLocalThisStorage()
	{
		return fLocalThisStorage;
	}

	protected int getSetInvocationObjectCPI()
	{
		return fSetInvocationObjectCPI;
	}
}
