/*
 * Translates a dashboard descriptor holding one text widget into its binding type. The widget's
 * Font property comes out as text, and that text must decode back to an equal font through
 * Font.decode. The translator is subclassed so that every domain lookup answers null and no domain
 * has to exist.
 */
package com.dorratra.introscope.xml.translation.dashboard;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.xml.binding.DashboardType;
import com.dorratra.introscope.xml.binding.TextType;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * A dashboard's widgets as the translator writes them for a management module's XML.
 */
public class DashboardTranslatorTest {

	@Test
	public void aFontPropertyKeepsItsFamilyStyleAndSize() throws Exception {
		Font font = new Font("Serif", Font.BOLD, 14);
		ESEWidget widget = new ESEWidget("Text", new Rectangle(0, 0, 100, 20),
				Collections.singletonMap("Font", font), new ArrayList());
		ESEDashboardDescriptor dashboard = new ESEDashboardDescriptor("Shop", true, new ESEModuleID(1),
				new ESEWidget[] { widget }, 600, 800, 4, 4);
		// The anonymous subclass replaces domain lookup, and the constructor is also given null,
		// so this run depends on neither.
		DashboardTranslator translator = new DashboardTranslator(null) {
			@Override
			protected IDomain lookupDomain(AESEConstructID id) {
				return null;
			}
		};
		DashboardType type = (DashboardType) translator.doCreateElementType(null, dashboard);
		TextType value = (TextType) type.getWidget().get(0).getWidgetProperty().get(0).getValue();
		// Font equality compares name, style and size, so the written text must carry all three in
		// a form that Font.decode reads.
		assertEquals(font, Font.decode(value.getValue()));
	}
}
