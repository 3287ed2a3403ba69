/*
 * Builds a JTabbedPane in which each direct child element becomes one tab. Each tab's component is
 * built through the shared TypeViewerBuilder and labeled with the localized Title read from that
 * child element. createComponent builds the tabs and records them in the node. redoLayout adds the
 * recorded children again as tabs, re-reading their titles and reapplying the colors. A child with
 * a null or empty title throws BadDocumentException.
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
import com.dorratra.util.xml.XMLAssistant;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

public class TabbedPaneBuilder extends AComponentBuilder
{
	private TypeViewerBuilder fBuilder;
	
	
	public TabbedPaneBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder)
	{
		super("TabbedPane", helper, range, prefix, item );
		fBuilder = builder;
	}

	
	public void redoLayout(TypeViewTreeNode node) throws BadDocumentException
	{
		JTabbedPane tabbedPane = (JTabbedPane) node.getJComponent();
		tabbedPane.setBackground(kDefaultBackgroundColor);
		tabbedPane.setForeground(kLabelForegroundColor);
		Collection children = node.getChildren();
		Iterator iter = children.iterator();
		
		while (iter.hasNext())
		{
			TypeViewTreeNode child = (TypeViewTreeNode) iter.next();
			String title = XMLAssistant.getLocalizedString(child.getElement(), "Title");
			// Titles are re-read here, so a document error can surface during relayout as well as
			// during creation.
			if (title == null || title.isEmpty())
				throw new BadDocumentException( Messages.getString("TabbedPaneBuilder.MissingTitleError_Log"), Messages.getString("TabbedPaneBuilder.MissingTitleError"), child.getElement()); //$NON-NLS-1$
			tabbedPane.add(title, child.getJComponent());
		}
	}

	public TypeViewTreeNode createComponent(Element elem) throws BadDocumentException
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBackground(kDefaultBackgroundColor);
		tabbedPane.setForeground(kLabelForegroundColor);
		TypeViewTreeNode thisNode = new TypeViewTreeNode(tabbedPane, elem);
		
		// No child element is skipped, so every direct child becomes a tab.
		List children = XMLAssistant.getDirectDescendentElementsByTagName(elem, "*");
		for (int i = 0; i < children.size(); i++)
		{
			Element child = (Element) children.get(i);
			TypeViewTreeNode childNode = fBuilder.getComponent(child);
			// The child is built and recorded before its title is checked, so the exception can
			// leave a partly filled node behind.
			thisNode.addChild(childNode);
			
			// The title comes from inside the child element, for example a Panel's Title, which
			// PanelBuilder skips when building that panel's contents.
			String title = XMLAssistant.getLocalizedString(child, "Title");
			if (title == null || title.isEmpty())
				throw new BadDocumentException( Messages.getString("TabbedPaneBuilder.MissingTitleError_Log"), Messages.getString("TabbedPaneBuilder.MissingTitleError"), child); //$NON-NLS-1$
			tabbedPane.add(title, childNode.getJComponent());
		}
		
		return thisNode;
	}
}
