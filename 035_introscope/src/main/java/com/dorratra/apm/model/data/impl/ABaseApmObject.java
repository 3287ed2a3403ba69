package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IBaseApmObject;

import java.util.Date;

/**
 * The creation and update dates that every object of the APM model keeps; a new object is
 * created and updated now.
 */
public abstract class ABaseApmObject implements IBaseApmObject {

    private static final long serialVersionUID = 1L;

    private Date fCreationDate = new Date();
    private Date fUpdateDate = fCreationDate;

    public Date getCreationDate() {
        return fCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        fCreationDate = creationDate;
    }

    public Date getUpdateDate() {
        return fUpdateDate;
    }

    public void setUpdateDate(Date updateDate) {
        fUpdateDate = updateDate;
    }
}
