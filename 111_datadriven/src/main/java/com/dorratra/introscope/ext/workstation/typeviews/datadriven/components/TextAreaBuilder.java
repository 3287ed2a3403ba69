/*
 * Fills a plain JLabel with the element's localized Text and rejects the element when that text is
 * missing. The label has no children and no metric data.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.xml.XMLAssistant;

import javax.swing.JLabel;

import org.w3c.dom.Element;

/** Creates a label on the type viewer that shows the localized text given in the document.
 */
public class TextAreaBuilder extends AComponentBuilder
{
	
	public TextAreaBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item)
	{
		// The builder is constructed with the name "Label" even though the class says text area.
		super("Label", helper, range, prefix, item);
	}
	
	
	public TypeViewTreeNode createComponent(Element element) throws BadDocumentException
	{
		JLabel label = new JLabel();
		// The node is created before the text is checked. If Text is missing, the exception
		// discards the node.
		TypeViewTreeNode thisNode = new TypeViewTreeNode(label, element);
		
		String text = XMLAssistant.getLocalizedString(element, "Text");
		// Only null is rejected. An empty string passes and leaves the label blank.
		if (text == null)
			throw new BadDocumentException(Messages.getString("TextAreaBuilder.MissingTextError_Log"), Messages.getString("TextAreaBuilder.MissingTextError"), element);
		
		label.setText(text);
		
		return thisNode;
	}
}
