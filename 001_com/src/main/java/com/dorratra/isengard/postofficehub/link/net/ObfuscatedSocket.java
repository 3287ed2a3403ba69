/*
 * Socket that connects exactly like java.net.Socket through the same constructors, but hands out
 * its streams wrapped in EncryptInputStream and EncryptOutputStream. Each wrapper is built on
 * first request and then cached, and both wrappers are given the same constant.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.util.io.EncryptInputStream;
import com.dorratra.util.io.EncryptOutputStream;
import com.dorratra.util.obfuscation.SimpleDecryptor;
import com.dorratra.util.obfuscation.SimpleEncryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

public class ObfuscatedSocket extends Socket
{
	/**
	 * Created lazily and cached, so every caller gets the same wrapper rather than a new one over
	 * the same underlying stream.
	 */
	private InputStream fInput;
	private OutputStream fOutput;

	public ObfuscatedSocket (String host, int port) throws UnknownHostException, IOException
	{
		super (host, port);
	}

	public ObfuscatedSocket (InetAddress address, int port) throws IOException
	{
		super (address, port);
	}

	public ObfuscatedSocket (String host, int port, InetAddress localAddr,
								int localPort) throws IOException
	{
		super (host, port, localAddr, localPort);
	}

	public ObfuscatedSocket (InetAddress address, int port,
								InetAddress localAddr, int localPort) throws IOException
	{
		super (address, port, localAddr, localPort);
	}

	public ObfuscatedSocket (SocketImpl impl) throws SocketException
	{
		super (impl);
	}

	/**
	 * @see java.net.Socket#getInputStream()
	 */
	@Override
	public InputStream getInputStream () throws IOException
	{
		// Builds the wrapper only on the first call; later calls return the same object.
		if (fInput == null)
			fInput = new EncryptInputStream (super.getInputStream (), 
											new SimpleDecryptor (180150000));
		return fInput;
	}

	/**
	 * @see java.net.Socket#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream () throws IOException
	{
		// Uses the same lazy pattern as the input side, with SimpleEncryptor given the same
		// constant as the decryptor.
		if (fOutput == null)
			fOutput = new EncryptOutputStream (super.getOutputStream (), 
											new SimpleEncryptor (180150000));
		return fOutput;
	}
}
