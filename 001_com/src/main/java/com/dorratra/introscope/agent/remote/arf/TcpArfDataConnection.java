package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.introscope.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This ebean handles a TCP ARF connection for sending and receiving messages.
 * 
 */

public class TcpArfDataConnection extends ArfDataConnection
{
	private PrintWriter fOut;
	private BufferedReader fIn;
	private Socket fSocket;
	
    /**
	 * Constructor for when this functions as a server. Socket already opened.
	 * @param pAgent			The Agent.
	 * @param socket 			The TCP socket.
	 * @param input				The input stream.
	 * @param connectMessage 	The ARF connection message.
	 * @throws ArfException If the ARF connection message is malformed.
	 * @throws IOException	If there is an IO problem.
	 */
	public TcpArfDataConnection(IAgent pAgent, Socket socket, BufferedReader input, String connectMessage)
			throws ArfException, IOException
	{
		super(pAgent, connectMessage);
		fSocket = socket;
		// Reusing the reader that read the handshake keeps any bytes it already buffered.
		fOut = new PrintWriter(socket.getOutputStream(), true);
		fIn = input;
		if (fIn == null)
			fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}


	/**
	 * Constructor for when this functions as a client. Socket already opened.
	 * @param pAgent			The Agent.
	 * @param socket 			The TCP socket.
	 * @throws IOException	If there is an IO problem.
	 */
	public TcpArfDataConnection(IAgent pAgent, Socket socket) throws IOException
	{
		super(pAgent);
		// The socket is not kept. Closing fOut closes the socket's output stream and with it the
		// socket.
		fOut = new PrintWriter(socket.getOutputStream(), true);
		fIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.ArfDataConnection#writeToTransport
	 * (java.lang.String)
	 */
	protected void writeToTransport(String message)
	{
        // println ends with the platform line separator, and autoflush makes it flush at once.
        if (fOut != null)
        	fOut.println(message);
	}

	protected boolean pingConnection()
	{
		// No ping is sent over TCP, so this always returns false.
		return false;
	}
	
	protected void pingResponse()
	{
		/* ignore */
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.dorratra.introscope.agent.remote.arf.ArfDataConnection#waitForNextMessage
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

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.remote.arf.ArfDataConnection#toString()
	 */
	public String toString()
	{
		return "TcpArfDataConnection " + (isClient() ? "Client" : "Server");
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.remote.arf.ArfDataConnection#closeConnection()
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
		// Nulling the fields makes later writeToTransport calls no-ops.
		fIn = null;
		fOut = null;
		fSocket = null;
	}
}
