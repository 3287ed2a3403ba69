package com.dorratra.introscope.ext.common.typeviews.datadriven;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Message service that supplies the type viewer XML files.
 */
public interface IDataDrivenRepositoryService extends IMessageService
{
    /**
     * Get types viewer XML files
     * @return a XMLCarrier array containing the XML files
     *
     * @throws ConnectionException
     */
    public XMLCarrier[] getTypeViewerXML() throws ConnectionException;
}
