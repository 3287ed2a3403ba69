/*
 * Lets a caller ask a receiver for its selected MG name.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

public interface IMGSelectionChangeReceiver {

    public String getSelectedMGName();
}
