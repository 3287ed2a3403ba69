package com.dorratra.introscope.console.thornhill.ui.locmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentListModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentRowType.ContentType;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.awt.Color;

import javax.swing.JTable;

import org.junit.Test;

/**
 * The location map's content list and its alert cells.
 */
public class LocMapContentTest
{
	@Test
	public void aVirtualHostIsFoundByAnyFormOfItsName()
	{
		ContentListModel model = new ContentListModel(new SystemOutFeedbackChannel("test"));
		model.addContent(ContentType.VIRTUAL_HOST, new ILocationMapModelEntity[] { new VirtualHost("web01.example.com"), new VirtualHost("WEB01") });
		assertEquals(1, model.getSize());
		assertTrue(model.findIndexOf(ContentType.VIRTUAL_HOST, "Web01") >= 0);
	}

	@Test
	public void aShadedAlertCellLeavesTheNextCellUnshaded()
	{
		JTable table = new JTable(2, 1);
		AlertType.AlertTypeTableShadedCellRenderer renderer = new AlertType.AlertTypeTableShadedCellRenderer();
		Color red = renderer.getTableCellRendererComponent(table, AlertType.getAlertTypeForAlertValue(3), false, false, 0, 0).getBackground();
		Color green = renderer.getTableCellRendererComponent(table, AlertType.getAlertTypeForAlertValue(1), false, false, 1, 0).getBackground();
		assertNotEquals(red, green);
	}
}
