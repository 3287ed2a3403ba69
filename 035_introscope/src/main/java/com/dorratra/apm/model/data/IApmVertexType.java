package com.dorratra.apm.model.data;

import java.io.Serializable;

/**
 * The kind of component a vertex is, e.g. "Servlet", "EJB", "Database".
 */
public interface IApmVertexType extends Serializable {

    String getName();
}
