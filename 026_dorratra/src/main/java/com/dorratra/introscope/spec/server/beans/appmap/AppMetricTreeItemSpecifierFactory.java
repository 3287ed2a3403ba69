package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;

/**
 * A {@link IMetricTreeItemSpecifier} factory that decorates {@link IMetricTreeItemSpecifier} following the Decorator pattern
 * to distinguish application manager agent metric specifiers from ordinary agent metric specifiers in a black
 * box manner.
 */
public class AppMetricTreeItemSpecifierFactory {
	public static IMetricTreeItemSpecifier forMetricTreeItemSpecifier(IMetricTreeItemSpecifier specifier) {
		// Always wraps, even an already wrapped specifier, nesting one decorator inside another.
		return new AppMetricTreeItemSpecifier(specifier);
	}
}
