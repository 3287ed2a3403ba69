/*
 * Builds a detached TypeViewer element with no id and a figure map that names the data-driven
 * viewer class and an id. It then checks that a factory made from that element declines the
 * figure.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A view definition's factory picks out the figures of its own data-driven type viewer.
 */
public class DataDrivenTypeViewerFactoryTest {

	@Test
	public void aFactoryWithoutIdClaimsNoOtherViewersFigure() throws Exception {
		Element typeViewer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("TypeViewer");
		Map<String, String> figure = new HashMap<String, String>();
		figure.put("TypeViewerClassName", DataDrivenTypeViewer.class.getName());
		// The figure carries an id while the element has none, so the factory must not claim it.
		figure.put("DDTVId", "example.shop.operations");
		assertFalse(new DataDrivenTypeViewerFactory(null, typeViewer, null).isFactoryForTypeViewerFigure(figure));
	}
}
