package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.MethodSettingsApplier;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;

/**
 * Interface for a collection of information about a class being processed
 * (instrumented) by a compiler.
 */
public interface IMethodSpanningCacheLine {
    /**
     * True if the given tracer matches the class at the given index.
     */
    public boolean doesTracerMatchClass(MethodTracer tracer, int classIndex);

    /**
     * True if the class at the given index should be skipped
     * for the tracerGroup.
     */
    public boolean shouldSkipClassForTracerGroup(
        TracerGroup tracerGroup,
        MethodSettingsApplier methodsApplier,
        int classIndex);

    public boolean needsCommit();

    /**
     * commit hands back a cache line, and nothing here says it is the same object, so callers
     * should go on with the returned value.
     */
    public IMethodSpanningCacheLine commit();

}
