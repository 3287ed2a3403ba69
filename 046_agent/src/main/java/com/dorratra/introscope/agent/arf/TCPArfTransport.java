/*
 * Carries ARF messages over plain sockets in two roles. As server it listens on a port and sorts
 * each accepted socket by its handshake line; as client it connects to a given host:port.
 * initServer must succeed before waitForNextConnection is called, and closeServer makes a pending
 * accept throw so the accept loop can end. Both connection classes pass their line reading,
 * writing and closing to SocketLines, and the accepted ones reuse the reader that read the
 * handshake.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * ARF over TCP: one JSON message per line. The server accepts a probe's socket, reads its first
 * non-empty line (the "dataConn" or "commandConn" handshake) and hands a data or command connection
 * over that socket to the transport; outgoing connections go to "host:port".
 */
public class TCPArfTransport extends AArfTransport {

   private final int fServerPort;
   private final boolean fLocalHostOnly;
   /**
    * Set by initServer, which must succeed before waitForNextConnection runs; closeServer accepts
    * it still being null.
    */
   private ServerSocket fServerSocket;

   public TCPArfTransport(IAgent agent, int port, boolean localHostOnly) {
      super(agent);
      fServerPort = port;
      fLocalHostOnly = localHostOnly;
   }

   /**
    * Opens the server socket: on the loopback address only, or on all addresses when remote probes
    * are allowed.
    */
   public boolean initServer() {
      try {
         // A backlog of 0 makes ServerSocket use its default queue length; getByName(null) gives
         // the loopback address, so with fLocalHostOnly only local probes can connect.
         fServerSocket = fLocalHostOnly ? new ServerSocket(fServerPort, 0, InetAddress.getByName(null))
               : new ServerSocket(fServerPort);
         return true;
      } catch (IOException e) {
         fFeedback.error(kModule, "Cannot create server socket on port " + fServerPort + ": " + e.getMessage());
         fFeedback.debug(kModule, "ServerSocket(): ", e);
         return false;
      }
   }

   public boolean closeServer() {
      try {
         if (fServerSocket != null) {
            fServerSocket.close();
         }
         return true;
      } catch (IOException e) {
         fFeedback.error(kModule, "Failed to close server socket: " + e.getMessage());
         return false;
      }
   }

   /**
    * Returns null for a socket whose handshake is neither kind or cannot be parsed (the socket is
    * closed); a SocketException (server socket closed) ends the accept loop.
    */
   protected AArfConnection waitForNextConnection() throws SocketException {
      Socket clientSocket = null;
      BufferedReader in = null;
      try {
         clientSocket = fServerSocket.accept();
         in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
         String inputLine;
         // Blank lines before the handshake are skipped; the first non-blank line decides, and no
         // second line is read.
         while ((inputLine = in.readLine()) != null) {
            if (inputLine.trim().length() == 0) {
               continue;
            }
            // The command check comes first, so a line that both checks accept becomes a command
            // connection.
            if (isCommandConnection(inputLine)) {
               fFeedback.debug(kModule, "New tcp ARF command connection: " + inputLine);
               // The same reader is passed on because it may already hold input buffered past the
               // handshake line.
               return new TcpArfCommandConnection(fAgent, clientSocket, in, inputLine);
            }
            if (isDataConnection(inputLine)) {
               fFeedback.debug(kModule, "New tcp ARF data connection: " + inputLine);
               return new TcpArfDataConnection(fAgent, clientSocket, in, inputLine);
            }
            fFeedback.debug(kModule, "Attempted tcp connection on ARF port, but invalid handshake. ");
            // An unknown handshake leaves the loop and the socket is closed below; so is a probe
            // that closes before sending any non-blank line.
            break;
         }
         clientSocket.close();
         return null;
      } catch (SocketException e) {
         close(clientSocket);
         if (fServerSocket.isClosed()) {
            throw e;
         }
         fFeedback.error(kModule, "Failed to accept ARF connection: " + e.getMessage());
         return null;
      } catch (Exception e) {
         // Also catches failures in the connection constructors, which may throw Exception for a
         // handshake they cannot parse.
         close(clientSocket);
         fFeedback.error(kModule, "Failed to accept ARF connection: " + e.getMessage());
         fFeedback.debug(kModule, "Invalid handshake message: ", e);
         return null;
      }
   }

   private static void close(Socket socket) {
      try {
         if (socket != null) {
            socket.close();
         }
      } catch (IOException ignored) {
      }
   }

   private Socket getSocket(String address) throws IOException {
      String[] args = address.split(":");
      // Example: localhost:5005 gives host localhost and port 5005; the socket connects in its
      // constructor with no explicit connect timeout.
      return new Socket(args[0], Integer.parseInt(args[1]));
   }

   protected ArfDataConnection createArfDataConnection(String address) {
      try {
         return new TcpArfDataConnection(fAgent, getSocket(address));
      } catch (IOException e) {
         fFeedback.error(kModule, "Failed to create socket to " + address + ": " + e.getMessage());
         fFeedback.debug(kModule, "Socket(): ", e);
         // A failed connect is logged and returns null instead of throwing, so callers must check
         // for null.
         return null;
      }
   }

   protected ArfCommandConnection createArfCommandConnection(String address) {
      try {
         return new TcpArfCommandConnection(fAgent, getSocket(address));
      } catch (IOException e) {
         fFeedback.error(kModule, "Failed to create socket to " + address + ": " + e.getMessage());
         fFeedback.debug(kModule, "Socket(): ", e);
         return null;
      }
   }

   /**
    * The line-based reading and writing over a socket that both connection kinds share.
    */
   private static final class SocketLines {
      private final Socket fSocket;
      private final BufferedReader fIn;
      private final PrintWriter fOut;

      /**
       * A reader passed in is reused, or else one is made over the socket's stream; the writer
       * flushes on each println, so every message leaves at once.
       */
      SocketLines(Socket socket, BufferedReader in) throws IOException {
         fSocket = socket;
         fIn = in != null ? in : new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         fOut = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
      }

      /**
       * The next line, or null at the end of the stream or on a read error, which is reported to
       * the connection's listener unless the connection was closed.
       */
      String readLine(AArfConnection connection, IArfMessageListener listener) {
         try {
            // Blocks until a full line or the end of the stream; the isClosed check stops the
            // error caused by closing this connection's own socket from being reported.
            return fIn.readLine();
         } catch (IOException e) {
            if (listener != null && !connection.isClosed()) {
               listener.processMessageError(connection, null, new ArfException(e.getMessage()));
            }
            return null;
         }
      }

      void writeLine(String message) {
         // println adds the platform line separator; PrintWriter records write errors for
         // checkError rather than throwing them.
         fOut.println(message);
      }

      void close() {
         // Closing the writer closes the socket's output stream and with it the socket; the close
         // that follows ignores any IOException.
         fOut.close();
         TCPArfTransport.close(fSocket);
      }
   }

   private static final class TcpArfDataConnection extends ArfDataConnection {
      private final SocketLines fLines;

      /**
       * Server side: connectMessage is the handshake line read by waitForNextConnection, and the
       * reader that read it is kept.
       */
      TcpArfDataConnection(IAgent agent, Socket socket, BufferedReader in, String connectMessage) throws Exception {
         super(agent, connectMessage);
         fLines = new SocketLines(socket, in);
      }

      /**
       * Client side: no handshake has been read, so SocketLines makes a new reader over the
       * socket.
       */
      TcpArfDataConnection(IAgent agent, Socket socket) throws IOException {
         super(agent);
         fLines = new SocketLines(socket, null);
      }

      protected void writeToTransport(String message) {
         fLines.writeLine(message);
      }

      protected String waitForNextMessage() {
         return fLines.readLine(this, fListener);
      }

      protected void closeConnection() {
         super.closeConnection();
         fLines.close();
      }

      public String toString() {
         return "TcpArfDataConnection " + (isClient() ? "Client" : "Server");
      }
   }

   private static final class TcpArfCommandConnection extends ArfCommandConnection {
      private final SocketLines fLines;

      TcpArfCommandConnection(IAgent agent, Socket socket, BufferedReader in, String connectMessage) throws Exception {
         super(agent, connectMessage);
         fLines = new SocketLines(socket, in);
      }

      TcpArfCommandConnection(IAgent agent, Socket socket) throws IOException {
         super(agent);
         fLines = new SocketLines(socket, null);
      }

      protected void writeToTransport(String message) {
         fLines.writeLine(message);
      }

      protected String waitForNextMessage() {
         return fLines.readLine(this, fListener);
      }

      protected void closeConnection() {
         fLines.close();
      }

      public String toString() {
         return "TcpArfCommandConnection " + (isClient() ? "Client" : "Server");
      }
   }
}
