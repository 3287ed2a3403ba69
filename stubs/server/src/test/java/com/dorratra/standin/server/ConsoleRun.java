/*
 * The desktop console in a child JVM for the console's tests: ConsoleScreens (or another main of this
 * folder) started with the launcher's arguments that ConsoleLoginTest gives, on README's class path, on Xvfb where no
 * display is set.
 */
package com.dorratra.standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Logs the console in to the stand-in at the given port as Admin; answer sends ConsoleScreens a command and returns
 * its answer.
 */
final class ConsoleRun implements AutoCloseable {

	private final Process xvfb;

	private final Process console;

	private final Writer commands;

	/** stands in the output's lines where it ends (compared as an object, not a text) **/
	private static final String kEnd = new String("the console's output ended");

	/** the console's output lines, read as they come, kEnd where it ends **/
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	/** the lines the last answer passed over that were no part of it **/
	private final List<String> passed = new ArrayList<String>();

	ConsoleRun(int port, String main, String... mainArguments) throws Exception {
		String display = System.getenv("DISPLAY");
		if (display == null || display.isEmpty()) {
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Xvfb picks a display no other fork holds and prints its number once it takes connections
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} else {
			xvfb = null;
		}
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// the console's class path as README gives it (the framework's jar first: it holds the OSGi API in the version the
		// framework implements; no stand-in jar) in parts/target, beside the command-line client's jar, and this folder's mains
		File target = new File(System.getProperty("standin.clwJar")).getParentFile();
		command.add("-cp");
		command.add(String.join(File.pathSeparator, new File(target, "lib/org.eclipse.osgi-3.19.0.jar").getPath(),
				new File(target, "parts-1.0-SNAPSHOT.jar").getPath(), new File(target, "lib/*").getPath(),
				new File(ConsoleRun.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		command.add(main);
		command.addAll(Arrays.asList(mainArguments));
		for (String argument : new String[] { "-installbase", new File(System.getProperty("standin.consoleHome")).getAbsolutePath(),
				"-loginhost", "127.0.0.1", "-loginport", String.valueOf(port), "-username", "Admin", "-passwd", "", "-loginimmediate" }) {
			command.add(argument);
		}
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DISPLAY", display);
		console = builder.start();
		commands = new OutputStreamWriter(console.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader output = new BufferedReader(new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				for (String line = output.readLine(); line != null; line = output.readLine()) {
					lines.add(line);
				}
			} catch (Exception e) {
				// the console ended
			}
			lines.add(kEnd);
		}, "console output");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * @return the console's answer to the command: its "> " lines before "> done"
	 */
	List<String> answer(String command) throws Exception {
		commands.write(command + "\n");
		commands.flush();
		List<String> answer = new ArrayList<String>();
		passed.clear();
		for (String line = lines.take(); line != kEnd; line = lines.take()) {
			if (line.equals("> done " + command)) {
				return answer;
			}
			if (line.startsWith("> ")) {
				System.out.println("console" + line);
				answer.add(line.substring(2));
			} else {
				passed.add(line);
				if (line.startsWith("window ")) {
					System.out.println("console> " + line);
				}
			}
		}
		lines.add(kEnd);
		throw new AssertionError("The console ended before it answered " + command);
	}

	/**
	 * Repeats the command, a second apart, until one of its answer's lines passes the test.
	 *
	 * @return the last answer
	 */
	List<String> await(String command, Predicate<String> test, long millis) throws Exception {
		List<String> answer = answer(command);
		for (long deadline = System.currentTimeMillis() + millis; answer.stream().noneMatch(test)
				&& System.currentTimeMillis() < deadline; answer = answer(command)) {
			Thread.sleep(1000);
		}
		return answer;
	}

	/**
	 * @return the console's output lines up to the first that passes the test, or null if it ended before
	 */
	String readUntil(Predicate<String> test) throws Exception {
		return readUntil(test, Long.MAX_VALUE / 2);
	}

	/**
	 * @return the first of the console's output lines (from those the last answer passed over on) that passes the test,
	 *         or null if none did within the time or the console ended before
	 */
	String readUntil(Predicate<String> test, long millis) throws Exception {
		for (String line : passed) {
			if (test.test(line)) {
				passed.clear();
				return line;
			}
		}
		passed.clear();
		long deadline = System.currentTimeMillis() + millis;
		for (String line = lines.poll(millis, TimeUnit.MILLISECONDS); line != null && line != kEnd;
				line = lines.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
			if (line.startsWith("window ") || line.startsWith("> ") || line.contains("[WARN]") || line.contains("[ERROR]")
					|| line.contains("Exception")) {
				System.out.println("console> " + line);
			}
			if (test.test(line)) {
				return line;
			}
		}
		return null;
	}

	@Override
	public void close() throws Exception {
		console.destroyForcibly().waitFor();
		if (xvfb != null) {
			// ended, so that the display is free for the next console
			xvfb.destroy();
			xvfb.waitFor();
		}
	}
}
