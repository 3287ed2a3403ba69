package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IClampNotification;

/**
 * Client service interface for managing clamps
 */
public interface IClampClientService {

    /**
     * Get Active Clamps
     * 
     * @param notification IClampNotification
     */
    public void getActiveClamps(IClampNotification notification);

    /**
     * Get Important Events
     * 
     * @param notification IClampNotification
     */
    public void getImportantEvents(IClampNotification notification);

}
