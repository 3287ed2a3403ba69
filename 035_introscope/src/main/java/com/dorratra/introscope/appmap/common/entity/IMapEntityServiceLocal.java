package com.dorratra.introscope.appmap.common.entity;

import com.dorratra.apm.model.data.IBaseApmObject;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;

/**
 * Local interface for retrieving information about a construct in the app map framework.
 * 
 * 
 */
public interface IMapEntityServiceLocal  {

    /**
     * Retrieves the related APMObject to give entityID.
     * 
     * @param entityID
     * @return the related APM object
     */
    IBaseApmObject getRelatedApmObject(AESEEntityID entityID);

}
