/*
 * Draws alert-state table cells as a 16 by 16 light icon with a tooltip instead of text. The
 * renderer keeps a single light widget, sets its state on each call and wraps it in a small icon
 * that paints it when the table draws the cell.
 */
package com.dorratra.introscope.ui.alert;

import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.ui.widget.SingleLightWidget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTable;

public class AlertTableCellRenderer extends GridTableCellRenderer {
	
	private static final long serialVersionUID = 1386281468191482273L;
	
	private SingleLightWidget fSingleLightWidget = new SingleLightWidget();
	
	
	public AlertTableCellRenderer(){
		super(GridTableCellRenderer.Style.BLUE);
	}

	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
		
		Component component =
			super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
		
		// The text is cleared so that only the icon shows.
		setText("");
		
		if (value instanceof AlertState){
			
			fSingleLightWidget.setAlertState((AlertState)value);
			// The icon holds the shared widget itself rather than a copy, so it paints whatever
			// state was last set on it.
			AlertStateIcon alertStateIcon = new AlertStateIcon(fSingleLightWidget);
			
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
			setIcon(alertStateIcon);
			setToolTipText(fSingleLightWidget.getToolTipText());
		}
		
		return component;
	}
	
	private static class AlertStateIcon implements Icon {
		
		private SingleLightWidget fSingleLightWidget;
		private int fHeight = 16;
		private int fWidth = 16;
		
		
		public AlertStateIcon(SingleLightWidget singleLightWidget) {
			super();
			this.fSingleLightWidget = singleLightWidget;
		}
		
		public int getIconHeight() {
			return fHeight;
		}
		
		public int getIconWidth() {
			return fWidth;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			
			Rectangle displayBox = new Rectangle(x, y, fWidth, fHeight);
			
			// translate the drawing space to the origin of the center of the painter
			// needed because the component uses 0,0 as the origin to draw from
			g.translate((int) (displayBox.getCenterX() - (fWidth / 2)), (int) (displayBox.getCenterY() - (fHeight / 2)));
			
			// The copy keeps the shift and is disposed of once drawing is done.
			Graphics scratchGraphics = g.create();
			
			fSingleLightWidget.draw(scratchGraphics, displayBox.getSize());
			scratchGraphics.dispose();
		}
		
	}
	
}
