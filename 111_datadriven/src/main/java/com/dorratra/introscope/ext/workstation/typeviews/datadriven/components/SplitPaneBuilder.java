/*
 * Builds an ExtendedJSplitPane from a SplitPane element that must have exactly two child elements.
 * Both children are built through the shared TypeViewerBuilder and become the first and second
 * panes. createComponent builds the pane, records both children in the node and applies
 * split-ratio. redoLayout re-attaches the recorded children, reapplies the ratio and also moves
 * the divider.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.util.xml.XMLAssistant;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JSplitPane;

import org.w3c.dom.Element;

public class SplitPaneBuilder extends AComponentBuilder
{
	private TypeViewerBuilder fBuilder;
	
	
	public SplitPaneBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder)
	{
		super("SplitPane", helper, range, prefix, item );
		fBuilder = builder;
	}

	
	public void redoLayout(TypeViewTreeNode node)  throws BadDocumentException
	{
		Element element = node.getElement();
		Collection children = node.getChildren();
		// This relies on createComponent having rejected any element without exactly two children.
		Assertion.wilyAssert(children.size() == 2);
		Iterator iter = children.iterator();
		// The first recorded child becomes the top pane (left when horizontal), and the second
		// becomes the bottom pane (right when horizontal).
		TypeViewTreeNode c1 = (TypeViewTreeNode) iter.next();
		TypeViewTreeNode c2 = (TypeViewTreeNode) iter.next();
		
		ExtendedJSplitPane split = (ExtendedJSplitPane) node.getJComponent();
		split.setTopComponent(c1.getJComponent());
		split.setBottomComponent(c2.getJComponent());
		
		// split-ratio defaults to 0.5. A value of 0.25 hands the first component a quarter of the
		// space.
		float splitRatio = getFloatAttribute(element, "split-ratio", 0.5f);
		split.setRelativeSize(splitRatio);
		split.setOneTouchExpandable(true);
		// JSplitPane reads this double as a proportion of its size. Only redoLayout sets the
		// divider location; createComponent relies on setRelativeSize alone.
		split.setDividerLocation(splitRatio);
	}

	public TypeViewTreeNode createComponent(Element element)  throws BadDocumentException
	{
		String orientation = element.getAttribute("orientation");	
		ExtendedJSplitPane split;
		// The match is exact and case-sensitive. Any other value, including a missing attribute,
		// gives a vertical split, one pane above the other.
		if (orientation.equals("Horizontal"))
			split = new ExtendedJSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		else
			split = new ExtendedJSplitPane(JSplitPane.VERTICAL_SPLIT);
		
		TypeViewTreeNode thisNode = new TypeViewTreeNode(split, element);
		
		List children = XMLAssistant.getDirectDescendentElementsByTagName(element, "*");
		// Every child element counts, including a Title. One child or three children throw before
		// anything is built.
		if (children.size() != 2)
		{
			throw new BadDocumentException( Messages.getString("SplitPaneBuilder.NumberOfChildrenError_Log"), Messages.getString("SplitPaneBuilder.NumberOfChildrenError"), element); //$NON-NLS-1$
		}
		
		TypeViewTreeNode c1 = fBuilder.getComponent((Element) children.get(0));
		TypeViewTreeNode c2 = fBuilder.getComponent((Element) children.get(1));
		
		thisNode.addChild(c1);
		thisNode.addChild(c2);
		
		split.setTopComponent(c1.getJComponent());
		split.setBottomComponent(c2.getJComponent());		
		
		float splitRatio = getFloatAttribute(element, "split-ratio", 0.5f);
		split.setRelativeSize(splitRatio);
		split.setOneTouchExpandable(true);		
		return thisNode;
	}
}
