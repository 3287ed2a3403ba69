package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXBContext looks up this registry to create instances for the package. Each method returns a
 * new object with every field unset: int attributes start at 0 and object fields at null.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link PersistentTracerConfiguration}
	 * 
	 */
	public PersistentTracerConfiguration createPersistentTracerConfiguration() {
		return new PersistentTracerConfiguration();
	}

	/**
	 * Create an instance of {@link TraceSession}
	 * 
	 */
	public TraceSession createTraceSession() {
		return new TraceSession();
	}

	/**
	 * Create an instance of {@link NotFilter}
	 * 
	 */
	public NotFilter createNotFilter() {
		return new NotFilter();
	}

	/**
	 * Create an instance of {@link AndFilter}
	 * 
	 */
	public AndFilter createAndFilter() {
		return new AndFilter();
	}

	/**
	 * Create an instance of {@link TracerList}
	 * 
	 */
	public TracerList createTracerList() {
		// TracerList has no root element of its own; it is the shared base of AndFilter and
		// OrFilter.
		return new TracerList();
	}

	/**
	 * Create an instance of {@link OrFilter}
	 * 
	 */
	public OrFilter createOrFilter() {
		return new OrFilter();
	}

	/**
	 * Create an instance of {@link ParameterFilter}
	 * 
	 */
	public ParameterFilter createParameterFilter() {
		return new ParameterFilter();
	}

	/**
	 * Create an instance of {@link ErrorFilter}
	 * 
	 */
	public ErrorFilter createErrorFilter() {
		return new ErrorFilter();
	}

	/**
	 * Create an instance of {@link ThresholdFilter}
	 * 
	 */
	public ThresholdFilter createThresholdFilter() {
		return new ThresholdFilter();
	}

}
