/*
 * Routes a method to the all-parameter variant of the aggregate tracer mutation, split between
 * instance constructors and every other method.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledMethod;

public class DGAggregateAllParameterMethodTracer extends DGAggregateMethodTracer {
	
	/**
	 * Produces a mutation that inserts instrumentation into a method to perform method tracing
	 */
	public IMutation newMutation(IMethodMutator mutator,IModeledMethod method) throws DGClassModificationException {
		// Instance constructors get the constructor variant; all other methods get the plain
		// all-parameter mutation, each receiving this aggregate and the loading class of the last
		// added tracer.
		if (method.isInstanceConstructor()) {
			return mutator.newAggregateAllParameterConstructorMethodTracerMutation(method, this, getTracerLoadingClass());	
		}
		return mutator.newAggregateAllParameterMethodTracerMutation(method,this,getTracerLoadingClass());
	}
}
