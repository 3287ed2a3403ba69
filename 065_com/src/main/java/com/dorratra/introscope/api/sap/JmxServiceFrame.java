package com.dorratra.introscope.api.sap;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.CommunicationServiceContext;
import com.sap.engine.frame.CommunicationServiceFrame;
import com.sap.engine.frame.ServiceException;

/**
 * (INSTRUMENTATION APIs WARNING: Do not change this API class or it may be overwritten).
 * JMX service for SAP
 *
 */
public class JmxServiceFrame  implements ApplicationServiceFrame, CommunicationServiceFrame
{
    /**
     * Static, so the JMX service is started at most once per loaded class, whichever frame type
     * starts first.
     */
    private static boolean started = false;
    
    public synchronized void start(ApplicationServiceContext serviceContext) throws ServiceException {
        start();
    }

    public synchronized void start(CommunicationServiceContext serviceContext) throws ServiceException {
        start();
    }
    
    public void stop() {
        //Actually, no need of implementation
        //Put here everything that should be done when this service stops
    }
    
    /**
     * Both start overloads share this path; the service context itself is not used.
     */
    private void start() throws ServiceException {
        if(started) {
            return;
        }
        try {
            JMXCustomService service = new JMXCustomService();
            service.startService();
            // Set only after success, so a failed start can be retried by a later call.
            started = true;
        }catch (Exception e) {
             throw new ServiceException(e);
        }
    }
}
