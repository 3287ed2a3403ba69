package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.api.IMetricSpecifier;

/**
 * An IAppMetricSpecifier is a marker interface for AGM to be able to safely discriminate between
 * agent metric specifiers used for AGM usage and a generic agent metric specifier.
 */
public interface IAppMetricSpecifier extends IMetricSpecifier {

}
