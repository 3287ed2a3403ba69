package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

/** Creates a text area on the type viewer that shows information about the currently selection node.
 */
public class SelectedNodeTextAreaBuilder extends ASelectedNodeComponentBuilder
{
	/** Creates a new tree selected node status text area */
	public SelectedNodeTextAreaBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item)
	{
		super("SelectedNodeTextArea", helper, range, prefix, item );		
	} 

	
	/**
	 * The text area is made to look like a label: it takes its background and font from a
	 * temporary JLabel and wraps at word boundaries. The element's attributes are not read.
	 */
	protected JComponent createSelectedNodeComponent( Element element, String nodeName )
	{
		JTextArea label = new JTextArea( nodeName );
		JLabel uiLabel = new JLabel();
		label.setBackground( uiLabel.getBackground() );
		label.setFont( uiLabel.getFont() );
		label.setEditable( false );
		label.setLineWrap( true );
		label.setWrapStyleWord( true );
		// A zero minimum size lets the container shrink it below the width of the text; wrapping
		// then keeps the name readable.
		label.setMinimumSize( new Dimension( 0, 0 ) );
		
		return label;
	}
}
