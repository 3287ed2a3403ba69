/*
 * Exception type derived from ESEException that carries a localizable message and optionally a
 * technical message; both constructors hand their arguments straight to the superclass.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

public class MetricAlreadyGoingAwayException extends ESEException {

    private static final long serialVersionUID = 367123384818858893L;
    public MetricAlreadyGoingAwayException(ILocalizableMessage localizedMessage) {

        super(localizedMessage);
    }

    public MetricAlreadyGoingAwayException(String technicalMessage, ILocalizableMessage localizedMessage) {
        super(technicalMessage, localizedMessage);
    }

}
