/*
 * Marker type with no methods, used for cluster configuration callbacks.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces;

public interface IAPMClusterStatusNotification {
}
