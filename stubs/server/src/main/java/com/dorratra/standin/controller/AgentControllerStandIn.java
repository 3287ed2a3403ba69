/*
 * A stand-in of the agent controller (lib/acc-controller.jar of the agent controller bundle, not in this repo), which
 * 042's AccCtrlManagementService launches and 040's AccService registers the agent with. It is no part of the product.
 */
package com.dorratra.standin.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on the loopback port of its environment's <code>agentDiscovery.port</code>. On each connection it writes its
 * handshake line "APMACC-Controller:2.0" and reads one line: "query?agentPid" is answered with the pid of the agent
 * that launched it (environment <code>acc.agent.pid</code>) and a newline; a JSON message of an agent (registration,
 * heartbeat ...) is printed as "&lt;message type&gt; &lt;message&gt;" and answered with the byte 0. A connection
 * that sends nothing (a ping) is closed. With <code>acc.controller.parent.process.watcher.task.enabled</code> it ends
 * once that agent's process has ended, checking every <code>acc.controller.parent.process.watcher.interval</code>
 * milliseconds.
 */
public final class AgentControllerStandIn {

	private static final String kHandshake = "APMACC-Controller:2.0\n";

	private static final String kPidQuery = "query?agentPid";

	private static final Pattern kMessageType = Pattern.compile("\"acc\\.agent\\.msgtype\"\\s*:\\s*\"([^\"]*)\"");

	private AgentControllerStandIn() {
	}

	public static void main(String[] args) throws IOException {
		String agentPid = System.getenv("acc.agent.pid");
		if (Boolean.parseBoolean(System.getenv("acc.controller.parent.process.watcher.task.enabled")) && agentPid != null) {
			watchAgent(Long.parseLong(agentPid), Long.parseLong(System.getenv("acc.controller.parent.process.watcher.interval")));
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(System.getenv("agentDiscovery.port")), 50,
				InetAddress.getLoopbackAddress())) {
			System.out.println("Agent controller stand-in listening on " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket, agentPid);
				} catch (IOException e) {
					System.out.println("connection failed: " + e);
				}
			}
		}
	}

	private static void answer(Socket socket, String agentPid) throws IOException {
		socket.setSoTimeout(10000);
		OutputStream out = socket.getOutputStream();
		out.write(kHandshake.getBytes(StandardCharsets.UTF_8));
		out.flush();
		String line = readLine(socket.getInputStream());
		if (line.isEmpty()) {
			return;
		}
		if (line.equals(kPidQuery)) {
			out.write(((agentPid == null ? "unknown" : agentPid) + "\n").getBytes(StandardCharsets.UTF_8));
		} else {
			Matcher type = kMessageType.matcher(line);
			System.out.println((type.find() ? type.group(1) : "message") + " " + line);
			out.write(0);
		}
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			line.write(c);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	private static void watchAgent(long pid, long interval) {
		Thread watcher = new Thread(() -> {
			try {
				while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
					Thread.sleep(interval);
				}
			} catch (InterruptedException e) {
				return;
			}
			System.out.println("The agent's process " + pid + " ended");
			System.exit(0);
		}, "Agent process watcher");
		watcher.setDaemon(true);
		watcher.start();
	}
}
