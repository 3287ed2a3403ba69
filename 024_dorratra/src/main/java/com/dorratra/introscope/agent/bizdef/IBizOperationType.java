/*
 * Contract for an operation type, identified by the string getType returns.
 */
package com.dorratra.introscope.agent.bizdef;

public interface IBizOperationType
{

    public abstract String getType();
}
