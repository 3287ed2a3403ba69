/*
 * Checks four parts of IndexedProperties: indexed keys of the form "name.N", system properties
 * overriding profile values and marking them fixed, the diff of two property sets, and the safe
 * getters' fallback to their defaults.
 */
package com.dorratra.util.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class IndexedPropertiesTest
{
	@Test
	public void indexedKeysReadUpToTheFirstGapOrCondensed()
	{
		IndexedProperties props = new IndexedProperties();
		props.setProperty("list.0", "a");
		props.setProperty("list.1", " b ");
		props.setProperty("list.3", "d");
		props.setProperty("list.4", " ");
		props.setProperty("list.x", "ignored");

		// Reading stops at the first missing index. list.2 is absent, so list.3 and list.4 are not
		// read. Values keep their spaces, and list.x is no index.
		assertArrayEquals(new String[] { "a", " b " }, props.getIndexedProperties("list"));
		// The condensed reading skips the gap and trims each value. " " trims to empty and is
		// dropped, leaving a, b, d.
		assertArrayEquals(new String[] { "a", "b", "d" }, props.getAndCondenseAllTrimmedIndexedProperties("list"));

		props.addIndexedProperty("list", "c");
		// "c" lands at index 2, the first free index, which closes the gap.
		assertEquals("c", props.getIndexedProperty("list", 2));

		props.putIndexedProperties("list", new String[] { "z" });
		// putIndexedProperties replaces the whole list. The old list.1, list.3 and list.4 are
		// gone, since both readers now give only "z".
		assertArrayEquals(new String[] { "z" }, props.getIndexedProperties("list"));
		assertArrayEquals(new String[] { "z" }, props.getAndCondenseAllTrimmedIndexedProperties("list"));
	}

	@Test
	public void systemPropertyOverridesAndMarksProfileChangesIgnored()
	{
		String key = "indexed.properties.test.fixed";
		// The system property is set before either putAll so that it overrides the profile. The
		// finally block clears it so it does not leak into other tests in the same JVM.
		System.setProperty(key, "fromSystem");
		try
		{
			IndexedProperties profile = new IndexedProperties();
			profile.setProperty(key, "old");
			profile.setProperty("plain", "1");
			IndexedProperties oldProps = new IndexedProperties();
			oldProps.putAll(profile, "coreProfile");

			profile.setProperty(key, "new");
			profile.setProperty("plain", "2");
			IndexedProperties newProps = new IndexedProperties();
			newProps.putAll(profile, "coreProfile");

			assertEquals("fromSystem", newProps.getProperty(key));
			assertTrue(newProps.getPropertySourceType(key).fixed);
			assertEquals("coreProfile", newProps.getPropertySource("plain"));

			List<IndexedProperties.Difference> diff = IndexedProperties.diff(oldProps, newProps);
			// There are two differences. The key changed from "old" to "new" but the system value
			// holds it fixed, which gives ModificationIgnored. "plain" changed from 1 to 2, which
			// gives Modified. The key's difference comes first.
			assertEquals(2, diff.size());
			assertEquals(key, diff.get(0).property);
			assertEquals(IndexedProperties.DifferenceType.ModificationIgnored, diff.get(0).type);
			assertEquals(IndexedProperties.DifferenceType.Modified, diff.get(1).type);
		}
		finally
		{
			System.clearProperty(key);
		}
	}

	@Test
	public void safeGettersFallBackOnTheDefault()
	{
		IndexedProperties props = new IndexedProperties();
		props.setProperty("count", "-3");
		props.setProperty("flag", "maybe");
		// -3 is not positive, so the positive getter gives the default 7, while the plain int
		// getter keeps -3. "maybe" is not a boolean, so the default true comes back.
		assertEquals(7, props.safeGetPositiveIntProperty("count", 7, null, null));
		assertEquals(-3, props.safeGetIntProperty("count", 7, null, null));
		assertEquals(true, props.safeGetBooleanProperty("flag", true, null, null));
	}
}
