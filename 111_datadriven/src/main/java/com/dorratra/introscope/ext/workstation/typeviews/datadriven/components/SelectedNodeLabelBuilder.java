/*
 * Builds a focusable JLabel that shows a selected node's name, both as its text and as its
 * tooltip. The base class hands the element and name to createSelectedNodeComponent. The label
 * switches between an empty border and a selection border as it gains and loses focus.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.swing.WilyBorderFactory;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

public class SelectedNodeLabelBuilder extends ASelectedNodeComponentBuilder
{
	/** Creates a new tree selected node status label */
	public SelectedNodeLabelBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item)
	{
		super("SelectedNodeLabel", helper, range, prefix, item );		
	} 

	
	protected JComponent createSelectedNodeComponent( Element element, String nodeName )
	{
		JLabel label = new JLabel( nodeName );
		label.setBackground( Color.WHITE );
		label.setForeground( Color.BLACK );
		// JLabel is not focusable by default. Without this line the focus listener would never
		// fire and keyboard users could not reach the label.
		label.setFocusable(true);
		// Starts with the same 1-pixel empty border that focusLost restores, so the unfocused look
		// is identical before and after focus.
		label.setBorder( BorderFactory.createEmptyBorder(1,1,1,1) );
		label.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				// The source is checked before the cast, so an event from a non-JComponent source
				// is ignored.
				if( e.getSource() instanceof JComponent)
				{
					((JComponent)e.getSource()).setBorder( BorderFactory.createEmptyBorder(1,1,1,1) );
				}
			}
			
			public void focusGained(FocusEvent e)
			{
				if( e.getSource() instanceof JComponent)
				{
					((JComponent)e.getSource()).setBorder( 
							WilyBorderFactory.getDefaultDarkSelectionBorder() );
				}
			}
		});

		label.setToolTipText( nodeName );
		// The decorator runs after the colors and tooltip are set.
		LabelDecorator.applyAttributesToLabel(label, element);
		
		return label;
	}
}
