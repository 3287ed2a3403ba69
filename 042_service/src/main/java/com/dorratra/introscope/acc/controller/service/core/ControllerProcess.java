/*
 * Contract for starting, stopping and querying an external controller process toward a server
 * endpoint.
 */
package com.dorratra.introscope.acc.controller.service.core;

public interface ControllerProcess {
    boolean start(ServerEndPoint destination) throws Exception;

    boolean stop();

    boolean isRunning();

    int exitValue();
}
