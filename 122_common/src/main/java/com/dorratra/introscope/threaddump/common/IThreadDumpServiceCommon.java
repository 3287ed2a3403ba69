package com.dorratra.introscope.threaddump.common;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server's thread dump service as an agent looks it up; the workstation's IThreadDumpService
 * adds the calls it makes.
 */
public interface IThreadDumpServiceCommon extends IMessageService {
}
