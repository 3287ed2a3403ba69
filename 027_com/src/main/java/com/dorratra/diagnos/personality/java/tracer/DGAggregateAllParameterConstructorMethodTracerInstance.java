/*
 * Adds constructor support to the all-parameter tracer instance. After the parent's constant pool
 * setup, it reserves one extra local and adds a reference to IMethodTracer_setInvocationObject. It
 * then overrides the two base getters that otherwise return -1, so the exit bytecode gets real
 * values for both.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.java.ClassName;

/**
 * DG AggregateAllParameterConstructorMethodTracerInstance
 *
 */
public class DGAggregateAllParameterConstructorMethodTracerInstance extends DGAggregateAllParameterMethodTracerInstance
{
	private int fLocalThisStorage;
	private int fSetInvocationObjectCPI;

	public DGAggregateAllParameterConstructorMethodTracerInstance( DGAggregateAllParameterMethodTracer methodTracer,
																   DGMethod method,
																   ClassName tracerLoadingClass )
	{
		super( methodTracer, method, tracerLoadingClass );
	}

	protected void initialize() throws DGClassModificationException
	{
		super.initialize();

		// Runs after super.initialize(), so the parent's constant pool entries already exist; the
		// slot comes from addLocal on the method's own code.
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
