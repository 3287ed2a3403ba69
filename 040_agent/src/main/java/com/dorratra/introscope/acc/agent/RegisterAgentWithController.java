/*
 * Keeps the agent known to a local agent controller. A poller calls ITimestampedRunnable_execute
 * with the current time, which chooses between a registration and a heartbeat and passes the
 * message type to send. send opens a new socket for each run and checks the controller's first
 * line with readHandshake. It then writes the JSON that createMessage builds from the agent's
 * identity, the home found by getAgentHome, the reporting server from addCollector and bootstrap
 * settings. The answer sets fRegistered, which execute and setPort share under the object's lock,
 * and a first successful registration asks the owning service to reset its poller.
 */
package com.dorratra.introscope.acc.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.AgentProcessId;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Registers the agent with the agent controller that listens on a local port, and then sends it a
 * heartbeat every heartbeat minutes. Each run of the poll connects to the controller, which first
 * writes its handshake line "APMACC-Controller:&lt;version&gt;"; the agent then writes one JSON
 * message (version, type, extType, properties, environment) and a newline, and the controller
 * answers a single byte, {@link AccServiceConstants#kOKResponse} when it took the message. A run
 * that cannot reach the controller, or gets no OK, makes the next run register again.
 */
public class RegisterAgentWithController implements ITimestampedRunnable {

  /**
   * Module tag for every feedback call here; isDebugEnabled is asked with the same tag before the
   * heartbeat and unreachable-controller messages are built.
   */
  private static final Module kModule = new Module("AccAgentService");

  private static final String kHost = "localhost";
  /**
   * The connect waits at most 2 s, and the 4 s read timeout bounds both the handshake read and the
   * wait for the one-byte answer; a timeout arrives as an IOException, which send turns into
   * false.
   */
  private static final int kConnectTimeout = 2000; // ms
  private static final int kReadTimeout = 4000; // ms
  /**
   * readHandshake stops after this many characters even without a newline, so a longer first line
   * is cut short and most likely fails the prefix check.
   */
  private static final int kHandshakeSize = 40;

  private final IAgent fAgent;
  private final AccService fService;
  private final IModuleFeedbackChannel fFeedback;

  /**
   * Volatile so a port set through setPort is seen by the next run without taking the lock;
   * fHeartBeat below is volatile for the same reason.
   */
  private volatile int fPort;
  /**
   * Minutes between two heartbeats.
   */
  private volatile int fHeartBeat;
  /**
   * Checked only at the start of a run; a run already inside send when close is called still
   * finishes.
   */
  private volatile boolean fClosed = false;

  /**
   * Guarded by the object's lock: it is read and written in the synchronized execute and cleared
   * by setPort inside synchronized (this).
   */
  private boolean fRegistered = false;
  /**
   * Poller time of the last accepted message of either type; heartbeats are spaced from it.
   */
  private long fLastHeartBeat = 0;

  /**
   * The feedback channel is fetched once here, so the agent must already provide it; port and
   * heartbeat can change later through the setters.
   */
  public RegisterAgentWithController(IAgent agent, AccService service, int port, int heartBeat) {
    fAgent = agent;
    fService = service;
    fFeedback = agent.IAgent_getModuleFeedback();
    fPort = port;
    fHeartBeat = heartBeat;
  }

  public void setPort(int port) {
    // Only a real change forces a new registration; setting the same port again keeps the current
    // state and heartbeat timing.
    if (port != fPort) {
      fPort = port;
      synchronized (this) {
        fRegistered = false;
      }
    }
  }

  /**
   * Takes effect at the next run's interval check, measured from the last successful send; a value
   * of 0 or less sends a heartbeat on every run.
   */
  public void setHeartBeat(int heartBeat) {
    fHeartBeat = heartBeat;
  }

  /**
   * After this the poll does nothing; the service closes its heartbeat behavior too.
   */
  public void close() {
    fClosed = true;
  }

  public synchronized void ITimestampedRunnable_execute(long nowInMillis) {
    if (fClosed) {
      return;
    }
    // When not registered, a registration is sent at once, whatever the interval.
    boolean register = !fRegistered;
    // Example: with fHeartBeat 5 the gap is 300000 ms, so after a send at 1000000 the runs before
    // 1300000 return and the first run at or after it sends; 60L keeps the product in long
    // arithmetic.
    if (!register && nowInMillis - fLastHeartBeat < fHeartBeat * 60L * 1000L) {
      return;
    }
    String msgType = register ? AccServiceConstants.kMsgTypeRegistration : AccServiceConstants.kMsgTypeHeartbeat;
    boolean ok = send(msgType);
    if (ok) {
      // Both message types restart the interval, so the first heartbeat comes a full interval
      // after registration.
      fLastHeartBeat = nowInMillis;
      if (register) {
        fRegistered = true;
        fFeedback.info(kModule, "Agent registered with the agent controller on port " + fPort);
        // from now on the poll runs at the configured interval
        fService.resetRegistrationPoller();
      } else if (fFeedback.isDebugEnabled(kModule)) {
        fFeedback.debug(kModule, "Heartbeat sent to the agent controller on port " + fPort);
      }
    } else {
      // Any failure, even a failed heartbeat, drops back to registration, so the next run sends a
      // registration and ignores the interval.
      fRegistered = false;
    }
  }

  /**
   * @return true when the controller answered OK
   */
  private boolean send(String msgType) {
    // A new socket for each call; the finally block closes it on every path, including the early
    // returns.
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(kHost, fPort), kConnectTimeout);
      socket.setSoTimeout(kReadTimeout);
      InputStream in = socket.getInputStream();
      // Read before writing because the controller speaks first; a different service on the port
      // gives null here and nothing is sent.
      String version = readHandshake(in);
      if (version == null) {
        fFeedback.debug(kModule, "Port " + fPort + " responding but is not the agent controller");
        return false;
      }
      OutputStream out = socket.getOutputStream();
      // The whole message is written as one line, ended by the newline.
      out.write((createMessage(msgType, version).toString() + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      // Half-closes the socket so the controller sees end of stream after the message, while the
      // input side stays open for the answer.
      socket.shutdownOutput();
      // read returns -1 if the controller closes without answering, which fails the check like any
      // other byte that is not OK.
      int response = in.read();
      if (response != AccServiceConstants.kOKResponse) {
        fFeedback.debug(kModule, "The agent controller did not accept the " + msgType + " message, response " + response);
        return false;
      }
      return true;
    } catch (IOException e) {
      // An unreachable controller is logged only at debug level, and the text is built only when
      // that level is on.
      if (fFeedback.isDebugEnabled(kModule)) {
        fFeedback.debug(kModule, "Cannot reach the agent controller on port " + fPort + ": " + e.getMessage());
      }
      return false;
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  /**
   * @return the controller's version from its handshake line, or null when the line is not the
   *         controller's
   */
  private static String readHandshake(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    // Reads one byte at a time so nothing after the newline is taken from the stream; each byte is
    // cast straight to char without UTF-8 decoding.
    for (int i = 0; i < kHandshakeSize; i++) {
      int c = in.read();
      if (c == -1 || c == '\n') {
        break;
      }
      line.append((char) c);
    }
    // trim drops a trailing carriage return; splitting on every colon means an empty line (one
    // part) or a version that holds a colon (more than two parts) returns null.
    String[] parts = line.toString().trim().split(":");
    if (parts.length == 2 && parts[0].equals(AccServiceConstants.kMagicHandshake)) {
      return parts[1];
    }
    return null;
  }

  private JsonObject createMessage(String msgType, String controllerVersion) {
    JsonObject message = new JsonObject();
    // kAPIVersion is sent only when the controller reports exactly that version; any other
    // controller version gets kAPIVersion20.
    message.addProperty(AccServiceConstants.kJsonVersion,
        AccServiceConstants.kAPIVersion.equals(controllerVersion) ? AccServiceConstants.kAPIVersion : AccServiceConstants.kAPIVersion20);
    message.addProperty(AccServiceConstants.kJsonType, AccServiceConstants.kJsonJavaAgent);
    message.addProperty(AccServiceConstants.kJsonExtType, AccServiceConstants.kJsonExtJavaAgent);

    JsonObject properties = new JsonObject();
    properties.addProperty(AccServiceConstants.kAgentMsgType, msgType);
    String[] triplet = fAgent.IAgent_getHostProcessAgentTriplet();
    // Host, process and agent names are sent only when the agent gives exactly three; otherwise
    // only the agent name is sent.
    if (triplet != null && triplet.length == 3) {
      properties.addProperty(AccServiceConstants.kAgentHostName, triplet[0]);
      properties.addProperty(AccServiceConstants.kAgentProcessName, triplet[1]);
      properties.addProperty(AccServiceConstants.kAgentName, triplet[2]);
    } else {
      properties.addProperty(AccServiceConstants.kAgentName, fAgent.IAgent_getName());
    }
    properties.addProperty(AccServiceConstants.kAgentVersion,
        new IntroscopeVersion(fAgent.IAgent_getStringLocalizer()).IVersion_getReleaseString());
    properties.addProperty(AccServiceConstants.kAgentPID, AgentProcessId.get());
    // Computed once and used both for the install path and to find the manifest file below.
    String home = getAgentHome();
    if (home != null) {
      properties.addProperty(AccServiceConstants.kAgentInstallPath, home);
    }
    addCollector(properties);
    message.add(AccServiceConstants.kJsonProperties, properties);

    JsonObject environment = new JsonObject();
    IndexedProperties props = fAgent.IAgent_getIndexedProperties();
    String[] keys = { AccServiceConstants.kBootstrapAgentHome, AccServiceConstants.kBootstrapAgentVersionLoaded,
        AccServiceConstants.kBootstrapAgentVersionAvailable, AccServiceConstants.AGENT_VERSION_POLICY_KEY };
    for (int i = 0; i < keys.length; i++) {
      // An agent property wins over a JVM system property of the same key; a key found in neither
      // is left out of environment.
      String value = props.getProperty(keys[i], System.getProperty(keys[i]));
      if (value != null) {
        environment.addProperty(keys[i], value);
      }
    }
    environment.addProperty(AccServiceConstants.kBootstrapAgentUserName, System.getProperty("user.name"));
    if (home != null) {
      // A manifest that exists but cannot be read only drops this entry; the message is still
      // sent.
      File manifest = new File(home, AccServiceConstants.kManifestTxtFilename);
      if (manifest.isFile()) {
        try {
          environment.addProperty(AccServiceConstants.kManifestTxtProperty,
              new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
          fFeedback.debug(kModule, "Cannot read " + manifest + ": " + e.getMessage());
        }
      }
    }
    message.add(AccServiceConstants.kJsonEnvironment, environment);
    return message;
  }

  /**
   * The agent's home: introscope.agent.bootstrap.home, else the folder above the profile's folder
   * (core/config/IntroscopeAgent.profile lies two folders below it).
   */
  private String getAgentHome() {
    // Same order as the environment entries: agent property first, then the system property.
    String home = fAgent.IAgent_getIndexedProperties().getProperty(AccServiceConstants.kBootstrapAgentHome,
        System.getProperty(AccServiceConstants.kBootstrapAgentHome));
    if (home != null) {
      return home;
    }
    IResource profile = fAgent.IAgent_getConfigurationResource();
    if (profile != null && profile.IResource_isFileResource()) {
      // Example: for /opt/agent/core/config/IntroscopeAgent.profile, config is
      // /opt/agent/core/config and the result is /opt/agent.
      File config = new File(profile.IResource_getLocation()).getAbsoluteFile().getParentFile();
      // A profile too near the root of the file system to have two folders above config yields no
      // home.
      if (config != null && config.getParentFile() != null && config.getParentFile().getParentFile() != null) {
        return config.getParentFile().getParentFile().getAbsolutePath();
      }
    }
    return null;
  }

  /**
   * The server the agent reports to, from agentManager.url.1, else from the default TCP host and
   * port of the profile.
   */
  private void addCollector(JsonObject properties) {
    IndexedProperties props = fAgent.IAgent_getIndexedProperties();
    // Only the first manager URL is read; once it is set, the DEFAULT host and port are not used,
    // even if the URL does not parse.
    String url = props.getProperty("agentManager.url.1");
    String host = null;
    String port = null;
    if (url != null) {
      try {
        URI uri = new URI(url.contains("://") ? url : "tcp://" + url);
        host = uri.getHost();
        // getPort is -1 when no port is given, which leaves the port out; getHost can be null for
        // an authority URI cannot read as a server, which leaves the host out.
        port = uri.getPort() > 0 ? String.valueOf(uri.getPort()) : null;
      } catch (Exception e) {
        // not a URL: left out
      }
    } else {
      host = props.getProperty("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT");
      port = props.getProperty("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT");
    }
    if (host != null) {
      properties.addProperty(AccServiceConstants.kAgentCollector, host);
    }
    if (port != null) {
      properties.addProperty(AccServiceConstants.kAgentCollectorPort, port);
    }
  }
}
