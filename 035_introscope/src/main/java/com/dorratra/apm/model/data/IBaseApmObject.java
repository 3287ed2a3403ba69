package com.dorratra.apm.model.data;

import java.io.Serializable;
import java.util.Date;

/**
 * An object of the APM model (agent, owner, vertex, edge, metric path): it knows when it was
 * created and when it was last updated.
 */
public interface IBaseApmObject extends Serializable {

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);
}
