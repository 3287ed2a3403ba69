package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.api.IMetricSpecifier;

/**
 * A {@link IMetricSpecifier} factory that decorates {@link IMetricSpecifier} following the Decorator pattern
 * to distinguish application manager agent metric specifiers from ordinary agent metric specifiers in a black
 * box manner.
 */
public class AppMetricSpecifierFactory {
	/**
	 * Decorates a generic agent metric specifier with application manager-specific functionality.
	 * 
	 * @param specifier the metric specifier to decorate
	 * @return a IAppMetricSpecifier
	 */
	public static IMetricSpecifier forMetricSpecifier(IMetricSpecifier specifier) {
		// Always wraps, even when the argument is already an AppMetricSpecifier. A null argument
		// is accepted here and only fails when a method is called.
		return new AppMetricSpecifier(specifier);
	}
}
