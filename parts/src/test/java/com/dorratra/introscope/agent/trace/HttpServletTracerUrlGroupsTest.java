/*
 * Calls HttpServletTracer's private static initializeURLGroups by reflection and reads the static
 * sRuleContainer it stores. With one group keyed shop the container has size 1. After the keys
 * property is removed and the same properties are loaded again, it has size 0, so groups from the
 * earlier load do not survive.
 */
package com.dorratra.introscope.agent.trace;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The servlet tracer's URL groups, rebuilt as its configuration listener does on a hot change of
 * the urlgroup properties.
 */
public class HttpServletTracerUrlGroupsTest {

	@Test
	public void removingTheGroupKeysDropsTheOldGroups() throws Exception {
		IndexedProperties props = new IndexedProperties();
		// The group's own properties sit under group.shop, the name listed in the keys property.
		props.setProperty("introscope.agent.urlgroup.keys", "shop");
		props.setProperty("introscope.agent.urlgroup.group.shop.pathprefix", "/shop");
		props.setProperty("introscope.agent.urlgroup.group.shop.format", "Shop");
		assertEquals(1, reload(props).size());

		// Only the keys property is removed; the shop group's pathprefix and format stay in the
		// properties, so the size 0 rests on the missing key list alone.
		props.remove("introscope.agent.urlgroup.keys");
		assertEquals(0, reload(props).size());
	}

	/**
	 * Looks up the three-parameter method by its exact signature, invokes it with a null receiver
	 * as a static call, then reads the static field, so each call returns whatever container the
	 * latest initialization stored.
	 */
	private static URLGroupRuleContainer reload(IndexedProperties props) throws Exception {
		Method init = HttpServletTracer.class.getDeclaredMethod("initializeURLGroups", IndexedProperties.class,
				IModuleFeedbackChannel.class, boolean.class);
		init.setAccessible(true);
		init.invoke(null, props, new SystemOutFeedbackChannel("test"), true);
		Field rules = HttpServletTracer.class.getDeclaredField("sRuleContainer");
		rules.setAccessible(true);
		return (URLGroupRuleContainer) rules.get(null);
	}
}
