package com.dorratra.introscope.agent.brtm.utilities.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/**
 * IP group rules decide by the client's address whether a request belongs to a group.
 */
public class IPGroupRuleTest {

	@Test
	public void aRuleOfBothFamiliesMatchesEach() throws Exception {
		IPGroupRule rule = new IPGroupRule("10.0.0.0/8, fe80::/10");
		assertTrue(rule.contains(InetAddress.getByName("10.1.2.3")));
		assertTrue(rule.contains(InetAddress.getByName("fe80::1")));
		assertFalse(rule.contains(InetAddress.getByName("192.168.0.1")));
	}
}
