/*
 * Extends the metric tree item specifier contract with getDelegate, which returns another
 * IMetricTreeItemSpecifier.
 */
package com.dorratra.introscope.spec.server.beans.application.internal;

import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;

public interface IAppMetricTreeItemSpecifier extends IMetricTreeItemSpecifier {
	IMetricTreeItemSpecifier getDelegate();
}
