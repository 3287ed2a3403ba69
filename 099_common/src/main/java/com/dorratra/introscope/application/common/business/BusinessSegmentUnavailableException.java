/*
 * Checked name exception thrown by BusinessSegmentInquisitor when a path is well formed but does
 * not reach the process, transaction or component level asked for; its constructors pass their
 * arguments to NameException unchanged.
 */
package com.dorratra.introscope.application.common.business;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.util.text.ILocalizableMessage;

public class BusinessSegmentUnavailableException extends NameException {

    private static final long serialVersionUID = -6361338879919302678L;

    public BusinessSegmentUnavailableException() {
        super();
    }

    public BusinessSegmentUnavailableException(final java.lang.String errorMsg) {
        super(errorMsg);
    }

    public BusinessSegmentUnavailableException(final String message, final ILocalizableMessage errorMsg) {
        super(message, errorMsg);
    }    
    
    
}
