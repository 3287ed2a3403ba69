package com.dorratra.apm.model.data;

/**
 * An edge of the APM model: a call from the tail vertex to the head vertex on behalf of an
 * owner; the head and tail owners are the applications on either side, where known.
 */
public interface IApmEdge extends IBaseApmObject {

    IApmVertex getHeadVertex();

    IApmVertex getTailVertex();

    IApmOwner getOwner();

    IApmOwner getHeadOwner();

    void setHeadOwner(IApmOwner headOwner);

    IApmOwner getTailOwner();

    void setTailOwner(IApmOwner tailOwner);
}
