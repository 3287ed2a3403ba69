/*
 * Stand-in for Tom Sawyer Visualization's TSEInspector (com.tomsawyer, not served by any registry): the inspector of the attributes of the selected objects of a canvas.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.application.swing.inspector;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeListener;
import com.tomsawyer.util.TSAttributedObject;

public class TSEInspector implements TSESelectionChangeListener
{
	private final TSBaseSwingCanvas canvas;
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Attribute", "Value" }, 0);
	private final JTable table = new JTable(model);
	private boolean active;

	public TSEInspector(TSBaseSwingCanvas canvas)
	{
		this.canvas = canvas;
	}

	public JTable getTable()
	{
		return table;
	}

	/** While active, the table shows the attributes of the selected object. */
	public void setActive(boolean active)
	{
		if (active && !this.active && canvas.getGraphManager() != null)
		{
			canvas.getGraphManager().getEventManager().addSelectionChangeListener(canvas.getGraphManager(), this, -1L);
		}
		else if (!active && this.active && canvas.getGraphManager() != null)
		{
			canvas.getGraphManager().getEventManager().removeSelectionChangeListener(canvas.getGraphManager(), this);
		}
		this.active = active;
	}

	public void selectionChanged(TSESelectionChangeEventData data)
	{
		model.setRowCount(0);
		if (data.getSource() instanceof TSEObject && ((TSEObject) data.getSource()).isSelected()
			&& data.getSource() instanceof TSAttributedObject)
		{
			Map<String, Object> sorted = new TreeMap<String, Object>(((TSAttributedObject) data.getSource()).getAttributes());
			for (Map.Entry<String, Object> e : sorted.entrySet())
			{
				model.addRow(new Object[] { e.getKey(), e.getValue() });
			}
		}
	}
}
