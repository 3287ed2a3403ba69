/*
 * Callbacks for triage map alerts being created, deleted or modified; a modification passes the
 * old descriptor, then the new one. Does not extend IConstructEventListener.
 */
package com.dorratra.introscope.console.thornhill.manager.mapentityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;

public interface ITriageMapAlertListener {

    public void onAlertDeleted(ATriageMapAlertDescriptor alertDescriptor);

    public void onAlertCreated(ATriageMapAlertDescriptor alertDescriptor);

    public void onAlertModified(ATriageMapAlertDescriptor oldAlertDescriptor, ATriageMapAlertDescriptor newAlertDescriptor);

}
