package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESESummaryAlertID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Construct state service for alerts, keyed by AESEAlertID with AESEAlertDescriptor state. Simple
 * and summary alerts share this key type, which is why summary alerts get their own
 * getSummaryAlertMetrics method.
 */
public interface IAlertService 
    extends
    IConstructStateService<AESEAlertID,AESEAlertDescriptor,IDomainAwareConstruct<AESEAlertID,AESEAlertDescriptor>>
{
    /**
     * Notifies listeners of an alertMessage
     * 
     * @param sourceDomain The domain sending the message
     * @param targetDomain The destination domain
     * @param alertMessage The message to deliver
     */
    void notifyListenersOfAlertMessage(IDomain sourceDomain, IDomain targetDomain, AlertMessage alertMessage)
	throws ConnectionException;

    /**
     * Registers the handler under a session. An invalid session token fails with
     * IllegalSessionException before the handler is added. Messages then arrive through
     * notifyListenersOfAlertMessage.
     */
    void addAlertMessageListener(SessionToken pSessionToken, AlertMessageNotification pHandler)
        throws ConnectionException, IllegalSessionException;

    /**
     * @param alertID
     * @return Metric object of the alert.
     */
    Metric getAlertMetric(AESEAlertID alertID)
        throws ConnectionException,
               ConstructNotFoundException;

    /**
     * @param summaryAlertID
     * @return array of Metric objects of the summary alert.
     */
    Metric[] getSummaryAlertMetrics(ESESummaryAlertID summaryAlertID)
        throws ConnectionException,
               ConstructNotFoundException;

    /**
     * @param metric
     * @return alertID associated with metric
     */
    AESEAlertID getAlertIDFromMetric(Metric metric) 
	throws ConstructNotFoundException, 
	       ConnectionException;
   
}
