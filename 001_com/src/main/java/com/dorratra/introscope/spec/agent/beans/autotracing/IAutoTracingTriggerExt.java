package com.dorratra.introscope.spec.agent.beans.autotracing;

/**
 * A type for a Trigger without Serializable. could be transfered using Externalizable interface. 
 *
 */
public interface IAutoTracingTriggerExt {
}
