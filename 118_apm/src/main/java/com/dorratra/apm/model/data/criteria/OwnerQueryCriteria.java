package com.dorratra.apm.model.data.criteria;

import java.io.Serializable;

/**
 * What owners of the APM model a client asks the server for. It names no condition, so it asks
 * for all of them.
 */
public class OwnerQueryCriteria implements Serializable {

    private static final long serialVersionUID = 1L;
}
