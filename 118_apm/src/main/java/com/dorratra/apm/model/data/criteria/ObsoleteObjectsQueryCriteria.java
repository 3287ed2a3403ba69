package com.dorratra.apm.model.data.criteria;

import com.dorratra.apm.model.data.IBaseApmObject;

import java.io.Serializable;

/**
 * Which obsolete objects of the APM model (of one kind, E) a client asks the server for. It names no
 * condition, so it asks for all of them.
 */
public class ObsoleteObjectsQueryCriteria<E extends IBaseApmObject> implements Serializable {

    private static final long serialVersionUID = 1L;
}
