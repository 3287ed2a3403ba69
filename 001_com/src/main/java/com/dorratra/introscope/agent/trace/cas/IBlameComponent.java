/*
 * Empty marker type with no methods, so implementors supply nothing.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameComponent {
}
