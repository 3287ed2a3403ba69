/*
 * Checks that MapEntityMetricGroupingTranslator writes a grouping whose entity is a frontend as a
 * FrontendIDType element. The translator is subclassed with its three lookups overridden. As a
 * result, doCreateElementType sees the same frontend descriptor, a domain whose every method
 * returns "SuperDomain", and a fixed bundle, whatever IDs it asks about.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.appmap.common.mm.type.FrontendItemtype;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.xml.binding.FrontendIDType;
import com.dorratra.introscope.xml.binding.MapEntityMetricGroupingType;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A map entity's metric grouping as the translator writes it for a management module's XML.
 */
public class MapEntityMetricGroupingTranslatorTest {

	@Test
	public void aFrontendIsWrittenAsAFrontendID() throws Exception {
		final ESEBootstrapDescriptor frontend = new ESEBootstrapDescriptor("Shop", true, new ESEModuleID(1),
				FrontendItemtype.kFrontendItemType);
		MapEntityMetricGroupingDescriptor grouping = new MapEntityMetricGroupingDescriptor(frontend,
				new ESEFrontendID(7), MapEntityMetricGroupingDescriptor.MetricCategory.Summary, "Errors");
		// Each lookup ignores its ID, so every ID the translator resolves leads to the same
		// objects.
		MapEntityMetricGroupingTranslator translator = new MapEntityMetricGroupingTranslator(null) {
			@Override
			protected IDescriptor lookupDescriptor(AESEConstructID id) {
				return frontend;
			}
			@Override
			protected IDomain lookupDomain(AESEConstructID id) {
				// Every method of this domain returns the same string, which fits only methods
				// whose return type is String or Object.
				return (IDomain) Proxy.newProxyInstance(IDomain.class.getClassLoader(),
						new Class[] { IDomain.class }, (proxy, method, args) -> "SuperDomain");
			}
			@Override
			protected ESEBundleDescriptor lookupBundle(AESEConstructID id) {
				// Any exception from building the bundle is rethrown unchecked, since the override
				// declares no checked exceptions.
				try {
					return new ESEBundleDescriptor("Shop MM", true, true, "Shop.jar", null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// The first argument is passed as null. The result is cast to the grouping's element type
		// before its entity ID is checked.
		MapEntityMetricGroupingType type = (MapEntityMetricGroupingType) translator.doCreateElementType(null, grouping);
		assertEquals(FrontendIDType.class, type.getEntityID().getClass());
	}
}
