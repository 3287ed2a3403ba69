package com.dorratra.apm.model.data.criteria;

import java.io.Serializable;

/**
 * What vertexs of the APM model a client asks the server for. It names no condition, so it asks
 * for all of them.
 */
public class VertexQueryCriteria implements Serializable {

    private static final long serialVersionUID = 1L;
}
