package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;

/**
 * The aggregate that MethodTracerAggregator.aggregateForIntelligentInstrumentation looks up as
 * "intelligentAggregator": the methods the compiler instruments by itself get a
 * DGIntelligentInstrumentationStreamMethodTracerInstance, whose probe loads its tracer through
 * IntelligentInstrumentationShim (the trace class of the directives has no such loader).
 * Instance constructors are left alone.
 */
public class DGIntelligentInstrumentationStreamMethodTracer extends DGAggregateMethodTracer {

	private static final String kTracerLoadingClass = "com/dorratra/agent/main/IntelligentInstrumentationShim";

	@Override
	public IMutation newMutation(IMethodMutator mutator, IModeledMethod method) throws DGClassModificationException {
		if (method.isInstanceConstructor()) {
			return mutator.newCustomConstructorMethodTracerMutation(method, this, getTracerLoadingClass());
		}
		return mutator.newCustomMethodTracerMutation(method, this, getTracerLoadingClass());
	}

	@Override
	public IMutation getMethodTracerMutationInstance(DGAggregateMethodTracer dgTracer, DGMethod method, ClassName tracerLoadingClass) {
		try {
			return new DGIntelligentInstrumentationStreamMethodTracerInstance(dgTracer, method, tracerLoadingClass);
		} catch (DGClassModificationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	protected IClassName getTracerLoadingClass() {
		try {
			return ClassName.getClassName(kTracerLoadingClass);
		} catch (InvalidClassNameException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
