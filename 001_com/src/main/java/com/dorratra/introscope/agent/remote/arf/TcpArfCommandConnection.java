package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This ebean handles all the remote commands using ARF over TCP.
 * 
 */
public class TcpArfCommandConnection extends ArfCommandConnection
{
	private PrintWriter fOut;
	private BufferedReader fIn;
	private Socket fSocket;
	
	/**
	 * Constructor for when this functions as a server. The socket should already be open.
	 * @param pAgent			The Agent.
	 * @param socket 			The TCP socket.
	 * @param input				The input stream.
	 * @param connMsg 			The connection handshake message.
	 * @throws ArfException		If any ARF processing goes wrong.
	 * @throws IOException		If any socket or stream action goes wrong.
	 */
	public TcpArfCommandConnection(IAgent pAgent, Socket socket, BufferedReader input, String connMsg)
			throws ArfException, IOException
	{
		// The handshake message goes to the superclass constructor, which may throw ArfException.
		super(pAgent, connMsg);
		fSocket = socket;
		InetAddress addr = fSocket.getInetAddress();
		fIpAddr = addr.getHostAddress();
		// getHostName may do a reverse lookup and block.
		fHost = addr.getHostName();
		// Autoflush acts only on println, so writeToTransport flushes itself after print.
		fOut = new PrintWriter(socket.getOutputStream(), true);
		fIn = input;
		// Reusing the reader that read the handshake keeps any bytes it already buffered.
		if (fIn == null)
			fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/**
	 * Constructor for when this functions as a client. The socket should already be open.
	 * @param pAgent		The Agent.
	 * @param socket		The opened tcp socket.
	 * @throws IOException    If the socket streams cannot be opened.
	 */
	public TcpArfCommandConnection(IAgent pAgent, Socket socket) throws IOException
	{
		// The socket is not kept. Closing fOut closes the socket's output stream and with it the
		// socket.
		super(pAgent);
		fOut = new PrintWriter(socket.getOutputStream(), true);
		fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.ArfCommandConnection#waitForNextMessage
	 * ()
	 */
	protected String waitForNextMessage()
	{
		try
		{
			// Returns null at end of stream. On an IO error the listener is told and the
			// connection closed before null is returned.
			return fIn.readLine();
		} catch (IOException e)
		{
			if (fListener != null)
	    		fListener.processMessageError(this, null, new ArfException(e.getMessage()));
			close();
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.ArfCommandConnection#writeToTransport
	 * (java.lang.String)
	 */
	protected void writeToTransport(String message)
	{
		if (fOut != null)
		{
			// "\n" is appended explicitly so the terminator does not depend on the platform line
			// separator.
			fOut.print(message + "\n");
			fOut.flush();
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.remote.arf.ArfCommandConnection#toString()
	 */
	public String toString()
	{
		return "TcpArfCommandConnection " + (isClient() ? "Client" : "Server");
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.remote.arf.ArfCommandConnection#closeConnection()
	 */
	protected void closeConnection()
	{
		try
		{
			if (fOut != null)
				fOut.close();
			if (fSocket != null)
				fSocket.close();
		} catch (IOException ignored)
		{
		}
		// With fOut null, later writes are ignored.
		fIn = null;
		fOut = null;
		fSocket = null;
	}
}
