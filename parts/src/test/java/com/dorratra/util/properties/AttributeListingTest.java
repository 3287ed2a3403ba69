/*
 * Checks that a saved listing holds no comma, even when a value holds ',', '|', '=', '&' and '%',
 * and that it reads back equal. Also checks that hand-written '&'-joined pairs read as written,
 * with a bare key giving "".
 */
package com.dorratra.util.properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttributeListingTest
{
	@Test
	public void savedListingHasNoCommaAndReadsBack()
	{
		AttributeListing listing = new AttributeListing();
		listing.put("name", "Backends|a=b&c, 100%");
		listing.put("threshold", "5");

		String saved = listing.save();
		assertEquals(-1, saved.indexOf(','));
		assertEquals(listing, new AttributeListing(saved));
	}

	@Test
	public void handWrittenListingReadsAsWritten()
	{
		AttributeListing listing = new AttributeListing("name=Frontends|Apps|X&reentrancy=instance&flag");
		assertEquals("Frontends|Apps|X", listing.get("name"));
		assertEquals("instance", listing.getString("reentrancy"));
		assertEquals("", listing.get("flag"));
	}
}
