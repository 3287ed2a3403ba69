package com.dorratra.introscope.agent.trace.cas;

/**
 * An element that can describe itself alone, without the path of its parents that toString
 * gives.
 */
public interface IStringRepresentable {

	String getStringRepresentation();
}
