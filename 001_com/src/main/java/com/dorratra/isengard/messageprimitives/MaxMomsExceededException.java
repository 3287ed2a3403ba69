package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a manager or call data viewer connects while the allowed number of them is already
 * connected.
 */
public class MaxMomsExceededException extends IsengardException {
    private static final long serialVersionUID = -6110954745316541826L;

    public MaxMomsExceededException() {
        super();
    }

    public MaxMomsExceededException(String message) {
        super(message);
    }
}
