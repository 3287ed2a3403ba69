/*
 * Stand-in for an application that logs through slf4j and logback (the host of the log correlation extension): its
 * logback configuration (-Dlogback.configurationFile, e.g. example/logs/logback.xml) writes the log to standard out;
 * each line of standard input "order <id>" places an order at the order desk, which logs it, until the input ends.
 */
package example.logs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

public class LogCorrelationApp {

	public static void main(String[] args) throws Exception {
		OrderDesk desk = new OrderDesk();
		LoggerFactory.getLogger(LogCorrelationApp.class).info("order desk open");
		System.out.println("ready");
		BufferedReader calls = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = calls.readLine()) != null;) {
			String[] call = line.trim().split("\\s+", 2);
			if ("order".equals(call[0])) {
				desk.place(call[1]);
			} else {
				System.out.println("unknown call " + call[0]);
			}
		}
		System.exit(0);
	}
}
