/*
 * Extends IMetricSpecifier with getDelegate, which returns another IMetricSpecifier.
 */
package com.dorratra.introscope.spec.server.beans.application.internal;

import com.dorratra.introscope.spec.server.api.IMetricSpecifier;

public interface IAppMetricSpecifier extends IMetricSpecifier {
	IMetricSpecifier getDelegate();
}
