package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;

/**
 * An IAppMetricTreeItemSpecifier is a marker interface for AGM to be able to safely discriminate between
 * agent metric tree item specifiers used for AGM usage and a generic metric tree item specifier.
 */
public interface IAppMetricTreeItemSpecifier extends IMetricTreeItemSpecifier {

}
