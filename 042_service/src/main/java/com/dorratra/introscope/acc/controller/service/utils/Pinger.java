/*
 * Checks over TCP whether a controller answers on a port and asks it for the agent process id.
 * Each public call opens its own socket through createSocket, reads one handshake line of the form
 * "APMACC-Controller:<version>", and accepts any version other than "1.0". ping() stops after the
 * handshake, while queryAgentPid() then writes one request line and reads one reply line. Host and
 * port are fixed at construction and no other state is kept between calls. Connection and read
 * failures are logged and turn into false or null, never an exception.
 */
package com.dorratra.introscope.acc.controller.service.utils;

import com.dorratra.introscope.acc.controller.service.core.AccCtrlServiceConfiguration;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class Pinger
{
    private static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();

    /*
     * The buffer size must hold the version handshake line sent by the controller,
     * e.g. APMACC-Controller:<version>
     */
    private static final int HANDSHAKE_SIZE = 40;

    /**
     * Used as the connect timeout in createSocket; the next constant is the read timeout, so a
     * read blocking longer than 4000 ms throws SocketTimeoutException, an IOException.
     */
    public static final int CONNECT_TIMEOUT = 2000; // ms
    public static final int SOCKET_TIMEOUT = 4000; // ms
    public static final String END_OF_LINE = "\n";

    private final String host;
    private final int port;
    private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

    /**
     * Package-private, so other code in the package can target another host; the public
     * constructor always uses localhost.
     */
    Pinger(final String host, final int port)
    {
        this.host = host;
        this.port = port;
    }

    public Pinger(final int port)
    {
        this("localhost", port);
    }

    /**
     * @return TRUE if "ping" messages is supported, FALSE otherwise.
     */
    public boolean ping()
    {

        final boolean doDebug =  LOGGER.isDebugEnabled();

        if (doDebug)
        {
            LOGGER.logDebugMessage(String.format("Trying to ping ACC Controller on %s:%d", host, this.port));
        }

        boolean pingSupported = false;
        Socket sock = null;
        try
        {
            sock = createSocket(this.port);

            final String version = this.getServerVersion(sock.getInputStream(), this.port);
            // Null (handshake unreadable or not the controller) and exactly "1.0" both give false;
            // for example "1.1" gives true.
            pingSupported = (version != null) && !version.equals("1.0");
            if (!pingSupported && doDebug)
            {
                LOGGER.logDebugMessage("ACC Controller version does not support 'ping'");
            }
        }
        catch (final IOException ex)
        {
            if (doDebug)
            {
                LOGGER.logDebugMessage("Unable to ping ACC Controller", ex);
            }
        }
        finally
        {
            try
            {
                if (sock != null)
                {
                    sock.close();
                }
            }
            catch (final IOException e)
            {
                // Nothing to do here
            }
        }
        return pingSupported;
    }

    /**
     * Returns null if the controller is unreachable, fails the handshake or reports version "1.0";
     * a reply longer than 11 bytes is cut to its first 11.
     */
    public String queryAgentPid()
    {
        // According Integer.MAX_VALUE length
        final int pidMaxSize = 11;
        return sendMessage("query?agentPid", pidMaxSize);
    }

    /**
     * Performs the handshake, sends one line, and reads a single reply line of at most
     * replyMaxSize bytes on the same socket, which is closed in the finally block on every path,
     * including the early returns.
     */
    private String sendMessage(String message, final int replyMaxSize)
    {

        Socket sock = null;
        final boolean doDebug = LOGGER.isDebugEnabled();
        String reply = null;

        if (doDebug)
        {
            LOGGER.logDebugMessage(String.format("Sending message '%s' to ACC Controller on %s:%d", message, host, this.port));
        }

        try
        {
            sock = createSocket(this.port);
            final byte[] buffer = new byte[replyMaxSize];
            int read = 0;
            final InputStream sockInput = sock.getInputStream();
            final OutputStream sockOutput = sock.getOutputStream();

            final String version = this.getServerVersion(sockInput, this.port);
            boolean pingSupported = (version != null) && !version.equals("1.0");
            if (!pingSupported)
            {
                if (doDebug)
                {
                    LOGGER.logDebugMessage("ACC Controller version does not support 'ping'");
                }
                return null;
            }
            try
            {
                // Appends a newline only if absent, so exactly one line terminator is sent.
                if (!message.endsWith(END_OF_LINE))
                {
                    message += END_OF_LINE;
                }
                sockOutput.write(message.getBytes(UTF_8_CHARSET));
                sockOutput.flush();
                // Half-closes the socket so the peer sees end of stream after the request while
                // the input side stays open for the reply.
                sock.shutdownOutput();

                // Stops at newline, end of stream or a full buffer; the newline is not stored, and
                // bytes past the buffer stay unread.
                for (; read < buffer.length; read++)
                {
                    final int c = sockInput.read();
                    if (c == -1 || c == '\n')
                    {
                        break;
                    }
                    else
                    {
                        buffer[read] = (byte) c;
                    }
                }
            }
            catch (final IOException e)
            {
                LOGGER.logTraceMessage("Exception while sending message to controller", e);
                return null;
            }
            // Decodes the bytes read with the platform default charset, although the request was
            // encoded as UTF-8.
            reply = new String(buffer, 0, read);
            LOGGER.logDebugMessage("Reply message: " + reply);
        }
        catch (final IOException ex)
        {
            if (doDebug)
            {
                LOGGER.logDebugMessage("Unable to contact ACC Controller", ex);
            }
        }
        finally
        {
            try
            {
                if (sock != null)
                {
                    sock.close();
                }
            }
            catch (final IOException e)
            {
                // Nothing to do here
            }
        }
        return reply;
    }

    /**
     * Example: "APMACC-Controller:1.0" splits into two parts and yields "1.0".
     * "APMACC-Controller:" yields one part, because split drops trailing empty strings, so it
     * returns null. A version containing another colon also gives null.
     */
    private String getServerVersion(final InputStream sockInput, final int port)
    {
        int read = 0;
        final byte[] buffer = new byte[HANDSHAKE_SIZE];
        try
        {
            // Handshakes longer than 40 bytes are truncated here, which can make the check below
            // fail.
            for (; read < buffer.length; read++)
            {
                final int c = sockInput.read();
                if (c == -1 || c == '\n')
                {
                    break;
                }
                else
                {
                    buffer[read] = (byte) c;
                }
            }
        }
        catch (final IOException e)
        {
            LOGGER.logTraceMessage("Exception reading ACC Controller Agent version", e);
            // Read errors, including timeouts, return null without the warning below.
            return null;
        }
        final String ack = new String(buffer, 0, read);
        final String[] parts = ack.split(":");
        if ((parts != null) && (parts.length == 2) && parts[0].equals("APMACC-Controller"))
        {
            return parts[1];
        }
        LOGGER.logWarningMessage("Port " + port + " responding but is not the ACC Controller Agent");
        return null;
    }

    /**
     * Protected so subclasses can supply another socket; it connects to the given port on
     * this.host and throws IOException on failure or timeout.
     */
    protected Socket createSocket(final int port) throws UnknownHostException, IOException
    {
        final Socket sock = new Socket();
        sock.connect(new InetSocketAddress(this.host, port), CONNECT_TIMEOUT);
        sock.setSoTimeout(SOCKET_TIMEOUT);

        return sock;
    }
}
