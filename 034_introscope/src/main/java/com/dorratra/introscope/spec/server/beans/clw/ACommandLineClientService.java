/*
 * Abstract base that joins the post-office message service with the command-line client operations
 * declared by ICommandLineClientService.
 */
package com.dorratra.introscope.spec.server.beans.clw;

import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.postoffice.PostOffice;

public abstract class ACommandLineClientService
extends MessageService
implements ICommandLineClientService {

    public ACommandLineClientService(PostOffice po) {
        // Passes the post office straight to MessageService.
        super(po);
    }

}
