/*
 * Gives the base client transport an HTTP-backed connection by handing streams, remote host and
 * port, and closing to the HTTP transport adapter it is constructed with.
 */
package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * HTTP specific ABaseClientTransport.
 */
public final class ClientHttpTransport extends ABaseClientTransport
{
  private final HttpTransportAdapter fTransportAdapter;

  private InetAddress fRemoteAddress;

  public ClientHttpTransport(HttpTransportAdapter transportAdapter,
      int maxInputStreamVersion)
  {
    super(maxInputStreamVersion);
    // A null adapter is rejected here, so the delegating methods below can call it without checks.
    CheckParameter.notNull("HTTP Transport Adapter", transportAdapter);
    fTransportAdapter = transportAdapter;
  }

  /**
   * Used to signal that the traffic that will flow across this transport is not
   * obfuscated.
   * 
   * @return false, obfuscation is not required.
   */
  @Override
  protected boolean isTrafficObfuscated()
  {
    return false;
  }

  /**
   * @return "http"
   */
  @Override
  public String getType()
  {
    return "http";
  }

  @Override
  public String getRemoteHostName()
  {
    return fTransportAdapter.getRemoteHostName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getRawInputStream() throws IOException
  {
    return fTransportAdapter.getIncomingHttpTrafficStream();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OutputStream getRawOutputStream() throws IOException
  {
    return fTransportAdapter.getOutgoingHttpTrafficStream();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InetAddress getRemoteAddress()
  {
    // The address is resolved from the host name on first use and cached. If resolution fails it
    // stays null, so the lookup is tried again on the next call.
    if (fRemoteAddress == null)
      try
      {
        fRemoteAddress = InetAddress.getByName(getRemoteHostName());
      }
      catch (UnknownHostException e)
      {
        fRemoteAddress = null;
      }
    return fRemoteAddress;
  }

  @Override
  public int getRemotePort()
  {
    return fTransportAdapter.getRemotePort();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void closeRemoteConnection()
  {
    fTransportAdapter.close();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // The description comes from the adapter's own toString, so its content depends on that
    // adapter.
    return "HTTP Transport connected with " + fTransportAdapter.toString();
  }

}
