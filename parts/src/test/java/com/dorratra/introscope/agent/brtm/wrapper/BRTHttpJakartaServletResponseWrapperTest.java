/*
 * Prints a page with no insertion tag through the Jakarta response wrapper and checks that the
 * bytes reaching the underlying stream are the page, unchanged.
 */
package com.dorratra.introscope.agent.brtm.wrapper;

import static org.junit.Assert.assertEquals;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The browser agent's Jakarta response wrapper passes a page through unchanged where it finds no tag to insert at.
 */
public class BRTHttpJakartaServletResponseWrapperTest {

	@Test
	public void streamPrintCrossingTheSearchLimitKeepsEveryCharacter() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Records every byte the wrapper passes down, standing in for the container's stream.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { written.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener listener) { }
		};
		HttpServletResponse outer = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("getOutputStream")) return out;
					// ISO-8859-1 maps each character to one byte, so the recorded bytes decode
					// back to the same text.
					if (method.getName().equals("getCharacterEncoding")) return "ISO-8859-1";
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
		// The page printed below is 23 characters long, more than the 10 given here, so printing
		// crosses that limit.
		BRTHttpJakartaServletResponseWrapper wrapper = new BRTHttpJakartaServletResponseWrapper(outer, "/page", 10);
		wrapper.setContentType("text/html");
		wrapper.getOutputStream().print("<p>0123456789abcdef</p>");
		assertEquals("<p>0123456789abcdef</p>", written.toString("ISO-8859-1"));
	}
}
