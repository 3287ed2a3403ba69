/*
 * Gives the base client transport a socket-backed connection. Streams, remote address and port
 * come straight from the socket passed in at construction, and closing shuts the socket down in
 * both directions before closing it.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket specific ABaseClientTransport.
 */
public final class ClientSocketTransport extends ABaseClientTransport
{
  private final Socket fSocket;

  public ClientSocketTransport(Socket socket, int maxInputStreamVersion)
      throws SocketException
  {
    super(maxInputStreamVersion);
    CheckParameter.notNull("Socket", socket);
    fSocket = socket;
  }

  /**
   * Used to signal that the traffic that will flow across this transport is
   * obfuscated.
   * 
   * @return true obfuscation is required.
   */
  @Override
  protected boolean isTrafficObfuscated()
  {
    return true;
  }

  @Override
  public String getType()
  {
    return "socket";
  }

  @Override
  public String getRemoteHostName()
  {
    // InetAddress.getHostName may perform a reverse name lookup here.
    return this.getRemoteAddress().getHostName();
  }

  @Override
  public InputStream getRawInputStream() throws IOException
  {
    return fSocket.getInputStream();
  }

  @Override
  public OutputStream getRawOutputStream() throws IOException
  {
    return fSocket.getOutputStream();
  }

  @Override
  public InetAddress getRemoteAddress()
  {
    return fSocket.getInetAddress();
  }

  @Override
  public int getRemotePort()
  {
    return fSocket.getPort();
  }

  @Override
  public void closeRemoteConnection()
  {
    // clear the interrupted state before closing the socket
    Thread.interrupted();

    try
    {
      // Each shutdown is tried on its own with all failures ignored, so a failed output shutdown
      // still lets input be shut down. The finally block closes the socket in every case.
      try
      {
        fSocket.shutdownOutput();
      }
      catch (Throwable t)
      {
      }

      try
      {
        fSocket.shutdownInput();
      }
      catch (Throwable t)
      {
      }
    }
    finally
    {
      try
      {
        fSocket.close();
      }
      catch (IOException e)
      {
      }

    }
  }

  @Override
  public String toString()
  {
    return "Socket Transport connected with " + fSocket.toString();
  }

}
