/*
 * Collects host, port, user and password, then opens a messaging client connection to the server
 * and logs in, caching the resulting session handle. logon drives the path: initializeConnection
 * builds a locator, loginIsengard tries an HTTP-tunneled connection first and falls back to a
 * direct one, and the connection handler authenticates over the client's main post office.
 * pingConnection separately checks only that a TCP socket can be opened. Setters must be called
 * before the first successful logon, since later calls return the cached handle even if the values
 * have changed.
 */
package com.dorratra.introscope.clws.protocol;

import com.dorratra.introscope.clws.ILogonCredentials;
import com.dorratra.introscope.clws.ISessionHandle;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.NexusLocator;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;

public class LogonCredentials implements ILogonCredentials {
  private String userName;
  private String hostName;
  private int port;
  private String password;
  private ISessionHandle enterpriseManager;
  private IConnectionHandler protocolHandler;

  private IsengardClient isengardClient;

  public LogonCredentials() {
    super();
  }

  public void setUserName(String value) {
    userName = value;
  }

  public void setPassword(String value) {
    this.password = value;
  }

  public void setHostName(String value) {
    hostName = value;
  }

  /**
   * Parses immediately, so a non-numeric value such as "50x1" throws NumberFormatException here
   * rather than at logon.
   */
  public void setPort(String value) {
    this.port = Integer.parseInt(value);
  }

  /**
   * After the first success the cached handle is returned; a failed attempt leaves it null, so the
   * next call retries. A LoginFailedException becomes a ConnectionException carrying its message,
   * and any other exception is wrapped with the host and port, for example "...Enterprise Manager
   * localhost:5001".
   */
  public ISessionHandle logon(IModuleFeedbackChannel feedback) throws IsengardException {
    try {
      if (enterpriseManager == null) {
        enterpriseManager = initializeConnection(feedback);

      }
      return enterpriseManager;
    } catch (LoginFailedException lfe) {
      throw new ConnectionException("Unable to login to the Enterprise Manager: " + lfe.getMessage());
    } catch (Exception e) {
      throw new ConnectionException(MessageFormat.format("Unable to connect to the Enterprise Manager {0}:{1}",
          this.hostName, Integer.toString(this.port)), e);
    }

  }

  /**
   * A new ConnectionHandler is created on each attempt; loginIsengard must run first because it
   * sets isengardClient, whose main post office the login uses.
   */
  private ISessionHandle initializeConnection(IModuleFeedbackChannel feedback) throws Exception {

    ISessionHandle result = null;
    protocolHandler = new ConnectionHandler();

    NexusLocator locator = new NexusLocator(hostName, port);
    loginIsengard(feedback, locator);
    result = protocolHandler.login(isengardClient.getMainPO(), userName,
        password);

    return result;
  }

  public void pingConnection() throws Exception {

    NexusLocator locator = new NexusLocator(hostName, port);

    IOException thrownException = null;
    Socket socket = null;
    String lInHostName = locator.getNexusHostName();
    // Host and port are taken from the locator rather than the raw fields, with the port string
    // parsed back to an int.
    int lInPort = Integer.parseInt(locator.getNexusPortString());
    try {
      InetAddress[] addresses = new InetAddress[0];
      try {
        addresses = InetAddress.getAllByName(lInHostName);
      } catch (UnknownHostException e) {
        throw new UnknownHostException("Unknown host "
            + lInHostName);
      }
      // With two or more resolved addresses each is tried in order until one accepts; if the first
      // of three refuses and the second connects, the stored error is cleared and the loop stops.
      if (addresses.length >= 2) {
        for (int i = 0; i < addresses.length; i++) {
          try {
            socket = new Socket(addresses[i], lInPort);
            thrownException = null;
            break;
          } catch (IOException e) {
            thrownException = e;
          }
        }
        // Non-null only when every address failed, and then it holds the error from the last
        // address tried.
        if (thrownException != null) {
          throw new ConnectionException(MessageFormat.format("Unable to connect to the Enterprise Manager {0}:{1}",
              lInHostName, Integer.toString(lInPort)), thrownException);
        }
      } else {
        // Otherwise the host name is handed to Socket directly, which resolves it again.
        try {
          socket = new Socket(lInHostName, lInPort);
        } catch (Exception e) {
          throw new ConnectionException(MessageFormat.format("Unable to connect to the Enterprise Manager {0}:{1}",
              lInHostName, Integer.toString(lInPort)), e);
        }
      }
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
        }
      }
    }
  }

  public String getUserName() {
    return this.userName;
  }

  /**
   * Any exception from the tunneled attempt is swallowed and a direct connection is tried, whose
   * exceptions do propagate to the caller.
   */
  private void loginIsengard(IModuleFeedbackChannel feedback, NexusLocator locator) throws IOException {
    boolean connectedUsingTunneling = false;
    try {
      isengardClient = connectToEM(locator, true, feedback);
      connectedUsingTunneling = true;
    } catch (Exception ee) {
        //let this fall through to non tunneling
    }

    if (!connectedUsingTunneling) {
      isengardClient = connectToEM(locator, false, feedback);
    }
  }

  /**
   * Releases nothing; the session is ended through the returned handle's logoff, which reaches the
   * connection handler.
   */
  public void logoff() {
    // do nothing
  }

  private IsengardClient connectToEM(NexusLocator locator, boolean useHttpTunneling, IModuleFeedbackChannel feedback)
      throws IOException {
    ServerInstanceLocator serverLocator = getServerLocator(locator, feedback, useHttpTunneling);

    // Both listener callbacks are empty, so connect and disconnect events from the server are not
    // acted on here.
    IsengardClient lIsengardClient = new IsengardClient(feedback, "Workstation", "<WORKSTATION_PASSWORD>", TransportConfiguration
        .getDefaultClientConfiguration(), serverLocator, new IIsengardClient() {
      public void lostConnectionToIsengardServer() {
      }

      public void connectedToIsengardServer() {
      }

    }, getClass().getClassLoader(), new DefaultThreadFactory(false));
    lIsengardClient.setCacheRegistry(false);

    lIsengardClient.connect();

    return lIsengardClient;
  }

  private ServerInstanceLocator getServerLocator(NexusLocator locator, IModuleFeedbackChannel feedback,
      boolean useHttpTunneling) {
    ServerInstanceLocator serverLocator = null;
    // The tunneling variant supplies an HTTP tunneling socket factory; the direct variant passes
    // only the feedback channel.
    if (useHttpTunneling) {
      serverLocator = new ServerInstanceLocator(locator.getNexusHostName(), locator.getNexusPort(),
          new HttpTunnelingSocketFactory(feedback));
    } else {
      serverLocator = new ServerInstanceLocator(locator.getNexusHostName(), locator.getNexusPort(), feedback);
    }
    return serverLocator;
  }

  public IsengardClient getIsengardClient() {
    return isengardClient;
  }
}
