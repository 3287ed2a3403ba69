package com.dorratra.introscope.agent.arf;

/**
 * Told of each data or command connection that a probe opens to the ARF server.
 */
public interface IArfConnectionListener {

   public void openConnection(ArfDataConnection connection);

   public void openConnection(ArfCommandConnection connection);
}
