/*
 * A stand-in of a mail server (the SMTP server that the server's mail alert actions send to, not in this repo): it
 * takes the mails on a loopback port and keeps them. It is no part of the product.
 */
package com.dorratra.standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Speaks the server side of SMTP (RFC 5321: HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP, QUIT) on a loopback port, one
 * connection after the other, and keeps each mail that comes: its sender, its recipients and its text (headers and
 * body, as sent).
 */
public final class SmtpCatcher implements AutoCloseable {

	/**
	 * A mail taken.
	 */
	public static final class Mail {
		private final String fSender;
		private final List<String> fRecipients;
		private final String fData;

		private Mail(String sender, List<String> recipients, String data) {
			fSender = sender;
			fRecipients = recipients;
			fData = data;
		}

		public String getSender() {
			return fSender;
		}

		public List<String> getRecipients() {
			return fRecipients;
		}

		/** @return the mail's text as sent (headers, empty line, body), lines ending in CRLF */
		public String getData() {
			return fData;
		}
	}

	private final ServerSocket fServerSocket;
	private final BlockingQueue<Mail> fMails = new LinkedBlockingQueue<Mail>();
	private volatile boolean fClosed;

	/**
	 * @param port the port, 0 for any free one
	 */
	public SmtpCatcher(int port) throws IOException {
		fServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptConnections, "SMTP Catcher");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return fServerSocket.getLocalPort();
	}

	/**
	 * @return the next mail taken, or null if none came in the time
	 */
	public Mail awaitMail(long millis) throws InterruptedException {
		return fMails.poll(millis, TimeUnit.MILLISECONDS);
	}

	private void acceptConnections() {
		while (!fClosed) {
			try (Socket socket = fServerSocket.accept()) {
				converse(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)),
						new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				if (!fClosed) {
					System.err.println("SMTP catcher: " + e);
				}
			}
		}
	}

	private void converse(BufferedReader in, Writer out) throws IOException {
		reply(out, "220 " + InetAddress.getLoopbackAddress().getHostName() + " SMTP catcher ready");
		String sender = null;
		List<String> recipients = new ArrayList<String>();
		for (String line; (line = in.readLine()) != null;) {
			String command = line.length() < 4 ? line.toUpperCase(Locale.ROOT) : line.substring(0, 4).toUpperCase(Locale.ROOT);
			switch (command) {
			case "HELO":
			case "EHLO":
				reply(out, "250 " + InetAddress.getLoopbackAddress().getHostName());
				break;
			case "MAIL":
				sender = address(line);
				recipients = new ArrayList<String>();
				reply(out, "250 OK");
				break;
			case "RCPT":
				if (sender == null) {
					reply(out, "503 MAIL first");
				} else {
					recipients.add(address(line));
					reply(out, "250 OK");
				}
				break;
			case "DATA":
				if (recipients.isEmpty()) {
					reply(out, "503 RCPT first");
					break;
				}
				reply(out, "354 End data with <CR><LF>.<CR><LF>");
				StringBuilder data = new StringBuilder();
				for (String dataLine; (dataLine = in.readLine()) != null && !dataLine.equals(".");) {
					// a line that starts with a dot was sent with one more (RFC 5321 4.5.2)
					data.append(dataLine.startsWith(".") ? dataLine.substring(1) : dataLine).append("\r\n");
				}
				fMails.add(new Mail(sender, recipients, data.toString()));
				sender = null;
				recipients = new ArrayList<String>();
				reply(out, "250 OK");
				break;
			case "RSET":
				sender = null;
				recipients = new ArrayList<String>();
				reply(out, "250 OK");
				break;
			case "NOOP":
				reply(out, "250 OK");
				break;
			case "QUIT":
				reply(out, "221 Bye");
				return;
			default:
				reply(out, "502 Command not implemented");
			}
		}
	}

	/**
	 * @return the address between the angle brackets of a MAIL FROM:&lt;...&gt; or RCPT TO:&lt;...&gt; line
	 */
	private static String address(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		return start < 0 || end < 0 ? line.substring(line.indexOf(':') + 1).trim() : line.substring(start + 1, end);
	}

	private static void reply(Writer out, String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
	}

	public void close() {
		fClosed = true;
		try {
			fServerSocket.close();
		} catch (IOException ignored) {
		}
	}
}
