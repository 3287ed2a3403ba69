/*
 * Carries ARF over TCP sockets, both as a listening server and as a client that dials out.
 * initServer opens fServerSocket, on loopback only unless told otherwise, and it must succeed
 * before waitForNextConnection or closeServer use that socket. waitForNextConnection accepts one
 * client and reads handshake lines until one is recognised by isCommandConnection or
 * isDataConnection. It then wraps the socket and reader in the matching connection object.
 * createArfDataConnection and createArfCommandConnection open a socket to a "host:port" address
 * and return null, after logging, on failure.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class does the work of making TCP connections and utilizing them for ARF.
 * 
 */
public class TCPArfTransport extends AArfTransport
{
	// For accepting connections on the agent side
	private final int fServerPort;
	private final boolean fLocalHostOnly;
	/**
	 * Assigned only by initServer; waitForNextConnection and closeServer dereference it.
	 */
	private ServerSocket fServerSocket;

	/**
	 * Constructor for an agent or client without a server port.
	 * @param pAgent The agent.
	 */
	public TCPArfTransport(IAgent pAgent)
	{
		super(pAgent);
		// -1 marks that no listening port was given.
		fServerPort = -1;
		fLocalHostOnly = true;
	}

	/**
	 * Constructor to setup a TCP ARF server that only accepts localhost connections.
	 * @param pAgent The agent.
	 * @param port
	 *            TCP port used to open ARF connections when serving
	 */
	public TCPArfTransport(IAgent pAgent, int port)
	{
		this(pAgent, port, true);
	}

	/**
	 * Constructor to setup a TCP ARF server.
	 * @param pAgent			- The agent.
	 * @param port              TCP port used to open ARF connections when serving.
	 * @param localHostOnly     If true, only accepts localhost connections.
	 */
	public TCPArfTransport(IAgent pAgent, int port, boolean localHostOnly)
	{
		super(pAgent);
		fServerPort = port;
		fLocalHostOnly = localHostOnly;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.AArfTransport#initServer
	 * ()
	 */
	public boolean initServer()
	{
		try
		{
			if (!fLocalHostOnly)
			{
				fServerSocket = new ServerSocket(fServerPort);
			} else
			{
				// getByName(null) yields the loopback address, so only connections from this host
				// are accepted. A backlog of 0 means the default queue length.
				fServerSocket = new ServerSocket(fServerPort, 0, InetAddress.getByName(null));
			}
			return true;
		} catch (IOException e)
		{
			// Failure is reported through feedback and the false return instead of being thrown.
			fFeedback.error(kModule, "Cannot create server socket on port " + fServerPort + ": " + e.getMessage());
			fFeedback.debug(kModule, "ServerSocket(): ", e);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.AArfTransport#waitForNextConnection
	 * ()
	 */
	protected AArfConnection waitForNextConnection() throws SocketException
	{
		AArfConnection conn;
		Socket clientSocket = null;
		BufferedReader in = null;
		String inputLine;

		try
		{
			// Blocks until a client connects.
			clientSocket = fServerSocket.accept();

			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			conn = null;
			// Blank lines before the handshake are skipped. The first non-blank line decides the
			// connection type, and an unrecognised one closes the socket and yields null.
			while ((inputLine = in.readLine()) != null)
			{
				try
				{
					if (isCommandConnection(inputLine))
					{
						// The same BufferedReader is handed over, so that any bytes it has already
						// buffered beyond the handshake line are not lost.
						conn = new TcpArfCommandConnection(fAgent, clientSocket, in, inputLine);
						fFeedback.debug(kModule, "New tcp ARF command connection: " + inputLine);
					} else if (isDataConnection(inputLine))
					{
						conn = new TcpArfDataConnection(fAgent, clientSocket, in, inputLine);
						fFeedback.debug(kModule, "New tcp ARF data connection: " + inputLine);
					} else
					{
						if (inputLine.trim().length() == 0)
							continue;

						fFeedback.debug(kModule, "Attempted tcp connection on ARF port, but invalid handshake. ");
						clientSocket.close();
						return null;
					}

					break;
				} catch (ArfException ae)
				{
					fFeedback.error(kModule, "Failed to accept ARF connection: " + ae.getMessage());
					fFeedback.debug(kModule, "Invalid handshake message: ", ae);
					clientSocket.close();
					in.close();
					return null;
				}
			}

			// The stream ended before any handshake line arrived.
			if (conn == null)
			{
				in.close();
				clientSocket.close();
				return null;
			}
		} catch (IOException e)
		{
			try
			{
				if (in != null)
					in.close();
				if (clientSocket != null)
					clientSocket.close();
			} catch (IOException e2)
			{
			}

			// SocketException, which closing the server socket during accept also raises, is
			// passed to the caller. Other I/O failures are logged and turn into null.
			if (e instanceof SocketException)
				throw (SocketException) e;
			else
			{
				fFeedback.error(kModule, "Failed to accept ARF connection: " + e.getMessage());
				fFeedback.debug(kModule, "accept(): ", e);
				return null;
			}
		}

		return conn;
	}
	
	/**
	 * @param address : Target's address (host:port)
	 * @return
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private Socket getSocket(String address) throws UnknownHostException, IOException
	{
		// Example: "localhost:5001" gives host "localhost" and port 5001. An address without ':'
		// or with a non-numeric port raises a runtime exception, which the catch clauses below do
		// not cover.
		String[] args = address.split(":");
		String hostName = args[0];
		int portNumber = Integer.parseInt(args[1]);
		Socket socket = new Socket(hostName, portNumber);
		
		return socket;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.AArfTransport#createArfDataConnection
	 * (java.lang.String)
	 */
	protected ArfDataConnection createArfDataConnection(String address)
	{
		// Resolution and connection failures are logged and give null; UnknownHostException is
		// caught ahead of IOException, its superclass.
		Socket socket = null;
		TcpArfDataConnection dataConn = null;
		try
		{
			socket = getSocket(address);
			dataConn = new TcpArfDataConnection(fAgent, socket);
			return dataConn;
		} catch (UnknownHostException e)
		{
			fFeedback.error(kModule, "Failed to create socket to unknown host " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		} catch (IOException e)
		{
			fFeedback.error(kModule, "Failed to create socket to " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.AArfTransport#createArfCommandConnection
	 * (java.lang.String)
	 */
	protected ArfCommandConnection createArfCommandConnection(String address)
	{
		Socket socket = null;
		TcpArfCommandConnection commandConn = null;
		try
		{
			socket = getSocket(address);
			commandConn = new TcpArfCommandConnection(fAgent, socket);
			return commandConn;
		} catch (UnknownHostException e)
		{
			fFeedback.error(kModule, "Failed to create socket to unknown host " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		} catch (ConnectException e)
		{
			// ConnectException, such as a refused connection, is an IOException subclass, so it is
			// caught before the general handler to get its own message.
			fFeedback.error(kModule, "Failed to connect socket to " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		} catch (IOException e)
		{
			fFeedback.error(kModule, "Failed to create socket to " + address + ": " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.remote.arf.AArfTransport#closeServer()
	 */
	public boolean closeServer()
	{
		try
		{
			// Needs a prior successful initServer, since fServerSocket is only assigned there.
			fServerSocket.close();
            return true;
		} catch (IOException e)
		{
			fFeedback.error(kModule, "Failed to close server socket: " + e.getMessage());
			fFeedback.debug(kModule, "Socket(): ", e);
            return false;
		}
	}
}
