/*
 * Checks the javax and Jakarta request helpers the same way. Each helper reads parameters from a
 * proxied request through getParameterMapAndStoreStream, and getStoredRequestStream must then hand
 * back exactly the body bytes. The request is a dynamic proxy whose getInputStream returns a Wily
 * input stream built over those bytes.
 */
package com.dorratra.introscope.agent.servlethelper;

import static org.junit.Assert.assertArrayEquals;

import com.dorratra.introscope.agent.servlet.WilyJakartaServletInputStream;
import com.dorratra.introscope.agent.servlet.WilyServletInputStream;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The servlet request helpers keep the body they read for the parameters, so the application can still read it.
 */
public class ServletRequestHelperTest {

	/**
	 * Builds a proxy of the given request interface whose getInputStream returns body and whose
	 * other methods return null, so the input stream is the only data the helper can reach.
	 */
	static Object request(Class<?> type, Object body) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getInputStream") ? body : null);
	}

	@Test
	public void bodyReadWithTheParametersIsStored() throws Exception {
		// The body is form-encoded text of two parameters and is compared byte for byte with what
		// each helper stored.
		byte[] body = "a=1&b=2".getBytes("UTF-8");
		Object jakarta = request(jakarta.servlet.http.HttpServletRequest.class, WilyJakartaServletInputStream.getWilyServletInputStream(null, body));
		JakartaServletRequestHelper jakartaHelper = new JakartaServletRequestHelper();
		jakartaHelper.getParameterMapAndStoreStream(jakarta);
		assertArrayEquals(body, jakartaHelper.getStoredRequestStream(jakarta));
		Object javax = request(javax.servlet.http.HttpServletRequest.class, WilyServletInputStream.getWilyServletInputStream(null, body));
		ServletRequestHelper javaxHelper = new ServletRequestHelper();
		javaxHelper.getParameterMapAndStoreStream(javax);
		assertArrayEquals(body, javaxHelper.getStoredRequestStream(javax));
	}
}
