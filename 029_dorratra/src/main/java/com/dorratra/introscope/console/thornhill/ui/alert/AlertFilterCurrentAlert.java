/*
 * Construct filter that accepts every gizmo except the one whose ID equals the ID given at
 * construction.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.id.AESEAlertID;

public class AlertFilterCurrentAlert implements IConstructFilter {
    private final AESEAlertID fFilter;

    public AlertFilterCurrentAlert(final AESEAlertID id) {
        fFilter = id;
    }

    public boolean IConstructFilter_isValidConstruct(final AThornhillGizmo targetGizmo) {
        // The comparison calls equals on the gizmo's ID, so the target gizmo must not be null.
        return !targetGizmo.getESEGizmoID().equals(fFilter);
    }
}
