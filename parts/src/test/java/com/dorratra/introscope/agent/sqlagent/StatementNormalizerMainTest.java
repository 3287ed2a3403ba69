/*
 * The SQL agent's statement normalizer as a program.
 */
package com.dorratra.introscope.agent.sqlagent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * StatementNormalizer's main, with no agent in the JVM: each SQL line typed on standard input comes out normalized
 * (the preconfigured scheme: literals become ?, keywords and names upper case).
 */
public class StatementNormalizerMainTest {

	@Test
	public void normalizesTheLinesTyped() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Thread reader = Thread.currentThread();
		// only this thread's lines: another test's agent threads may print a stack trace meanwhile
		OutputStream fromReader = new OutputStream() {
			public void write(int b) {
				if (Thread.currentThread() == reader) printed.write(b);
			}
		};
		try {
			System.setIn(new ByteArrayInputStream(("select name from customers where id = 42 and city = 'Oslo'\n"
					+ "insert into orders (id, item) values (7, 'tea')\n").getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(fromReader, true, "UTF-8"));
			StatementNormalizer.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String[] lines = printed.toString("UTF-8").split("\\R");
		assertEquals(3, lines.length);
		assertEquals("SELECT NAME FROM CUSTOMERS WHERE ID = ? AND CITY = ?", lines[1]);
		assertEquals("INSERT INTO ORDERS (ID, ITEM) VALUES (?, ?)", lines[2]);
	}
}
