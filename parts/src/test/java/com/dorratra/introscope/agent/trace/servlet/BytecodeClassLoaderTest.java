package com.dorratra.introscope.agent.trace.servlet;

import static org.junit.Assert.assertSame;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The loader that defines the servlet helpers in each web application from their cached bytes.
 */
public class BytecodeClassLoaderTest {

	public static class Helper {
	}

	/** A helper class asked for twice from one loader is defined once and then reused. */
	@Test
	public void aHelperLoadedTwiceIsTheSameClass() throws Exception {
		ClassLoader testLoader = getClass().getClassLoader();
		BytecodeClassLoader loader = new BytecodeClassLoader(testLoader, testLoader, new String[] { Helper.class.getName() },
				new SystemOutFeedbackChannel("BytecodeClassLoaderTest", SeverityLevel.OFF));
		Class<?> first = loader.loadClass(Helper.class.getName());
		assertSame(loader, first.getClassLoader());
		assertSame(first, loader.loadClass(Helper.class.getName()));
	}
}
