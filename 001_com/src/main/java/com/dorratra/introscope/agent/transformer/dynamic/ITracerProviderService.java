package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * getTracerEncoding may return null, which means no tracer is added; isTraced answers whether a
 * directive could trace the method.
 */
public interface ITracerProviderService {
	
	/**
	 * In most cases, the name returned by this method is the encoding format that will be used
	 * as the agent is tracing a method.  In other cases, this method will return <code>null</code>
	 * indicating that no tracer should be added to the method.
	 * 
	 * @param aMethodModel
	 * @return the encoding or null
	 */
	public TracerEncoding getTracerEncoding(IModeledMethod aMethodModel);
	
	/**
	 * This method indicates whether this method might be traced in the case that
	 * a Directive Directive calls for it. This is provided a traced method or a non-traced method, 
	 * and whether or not a traced method needs to retraced can be determined, or whether a 
	 * not-traced method needs to be traced.
	 * 
	 * @param aMethodModel
	 * @return
	 */
	public boolean isTraced(IModeledMethod aMethodModel);
}
