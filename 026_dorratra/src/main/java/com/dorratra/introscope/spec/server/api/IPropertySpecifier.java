package com.dorratra.introscope.spec.server.api;

/**
 * Names a set of server properties (such as the ones a client listens to), by a pattern on their
 * names.
 */
public interface IPropertySpecifier {
}
