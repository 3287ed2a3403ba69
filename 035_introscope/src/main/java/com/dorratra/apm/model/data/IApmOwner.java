package com.dorratra.apm.model.data;

import com.dorratra.apm.model.data.types.OwnerType;

/**
 * The owner of an edge: an application or a business transaction component.
 */
public interface IApmOwner extends IBaseApmObject, IPermissable {

    String getName();

    OwnerType getType();

    /**
     * The id of the business transaction the owner stands for; 0 when not known.
     */
    long getTransactionId();

    void setTransactionId(long transactionId);
}
