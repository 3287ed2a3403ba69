/*
 * Extends the metric prefix specifier contract with getDelegate, which returns another
 * IMetricPrefixSpecifier.
 */
package com.dorratra.introscope.spec.server.beans.application.internal;

import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;

public interface IAppMetricPrefixSpecifier extends IMetricPrefixSpecifier {
	IMetricPrefixSpecifier getDelegate();
}
