/*
 * Declares a supplier of new old-style metric specifiers.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.OldMetricSpecifier;

public interface IMetricSpecifierFactory {
	OldMetricSpecifier getNewMetricSpecifier();
}
