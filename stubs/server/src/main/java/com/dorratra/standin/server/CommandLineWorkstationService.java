/*
 * The server's stand-in: the command-line workstation service of the server (not in this repo), which runs the
 * command-line client's commands. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.clw.CommandException;
import com.dorratra.introscope.spec.server.beans.clw.CommandNotification;
import com.dorratra.introscope.spec.server.beans.clw.ICommandLineWorkstationService;
import com.dorratra.introscope.spec.server.beans.clw.ICommandNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Runs a logged-in client's command: the words of the command are parsed at once (a command that the stand-in does
 * not know, or a bad pattern, is a CommandException); the command then runs on a thread of its own, sends its output
 * line by line through the client's notification and always ends with finished().
 * <p>
 * Commands: <code>help</code>; <code>list agents matching &lt;regex&gt;</code>, the full names (host|process|agent)
 * of the connected agents that the regular expression matches.
 */
final class CommandLineWorkstationService implements ICommandLineWorkstationService {

	private static final Pattern kListAgents = Pattern.compile("list\\s+agents\\s+matching\\s+(.+)");

	private static final String[][] kCommands = {
		{ "help", "lists the commands" },
		{ "list agents matching <regex>", "lists the connected agents whose host|process|agent name the expression matches" },
	};

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;

	CommandLineWorkstationService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		fOut = out;
	}

	public void executeAsyncCommand(SessionToken token, String[] arguments, CommandNotification commandNotification,
			Properties continuationInstructions) throws ConnectionException, IllegalSessionException, CommandException {
		String user = fSessions.getSession(token).getUser();
		String command = String.join(" ", arguments).trim();
		fOut.println("Command from " + user + ": " + command);
		Supplier<List<String>> body = parse(command);
		CallbackConnector<ICommandNotification> connector;
		try {
			@SuppressWarnings("unchecked")
			Callback<ICommandNotification> callback = commandNotification;
			connector = new CallbackConnector<ICommandNotification>(fPostOffice, callback, ICommandNotification.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException("The client's command notification is gone", e);
		}
		Thread runner = new Thread(() -> run(command, body, connector), "Server Stand-in Command");
		runner.setDaemon(true);
		runner.start();
	}

	/**
	 * @return the command's work, which gives its lines of output
	 */
	private Supplier<List<String>> parse(String command) throws CommandException {
		if (command.equals("help")) {
			return () -> {
				List<String> lines = new ArrayList<String>();
				for (String[] line : kCommands) {
					lines.add(line[0] + "\t" + line[1]);
				}
				return lines;
			};
		}
		Matcher listAgents = kListAgents.matcher(command);
		if (listAgents.matches()) {
			Pattern agents;
			try {
				agents = Pattern.compile(listAgents.group(1).trim());
			} catch (PatternSyntaxException e) {
				throw new CommandException("Invalid regular expression: " + e.getMessage());
			}
			return () -> {
				List<String> lines = new ArrayList<String>();
				for (String agent : fStore.getAgentNames()) {
					if (fStore.isConnected(agent) && agents.matcher(agent).matches()) {
						lines.add(agent);
					}
				}
				return lines;
			};
		}
		throw new CommandException("Unknown command: " + command + " (the command help lists the commands)");
	}

	private void run(String command, Supplier<List<String>> body, CallbackConnector<ICommandNotification> connector) {
		ICommandNotification client = connector.getInterface();
		try {
			try {
				for (String line : body.get()) {
					client.noticeCommandOutput((line + System.lineSeparator()).toCharArray());
				}
			} catch (RuntimeException e) {
				client.noticeErrorOutput(("The command failed: " + e + System.lineSeparator()).toCharArray());
			} finally {
				client.finished();
			}
		} catch (ConnectionException e) {
			fOut.println("Command " + command + ": the client went away: " + e);
		}
		// the connector is not closed here: the pipe orders its calls but not its close, which could overtake them;
		// it closes when the client's post office goes away
	}
}
