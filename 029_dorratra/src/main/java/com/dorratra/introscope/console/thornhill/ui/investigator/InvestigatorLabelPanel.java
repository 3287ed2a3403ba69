/*
 * Paints an optional icon at (0,4) and then a line of text at x = icon width + 5, baseline 16. The
 * setters only store values, so callers must call repaint themselves.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

public class InvestigatorLabelPanel extends JPanel {
	
	String text;
	Icon imagIcon;
	
	public InvestigatorLabelPanel() {
		super();
	}
	
	public void setText(String text) {
		this.text=text;
	}

	public void setIcon(Icon imagIcon) {
		this.imagIcon=imagIcon;
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		int iconWidth=0;
		if (imagIcon!=null) {
			imagIcon.paintIcon(this,g,0,4);
			iconWidth=imagIcon.getIconWidth();
		}
		if (text!=null) {
			g.drawString(text,iconWidth+5,16);
		}
	}
	
	
}
