/*
 * Builds a view node whose text is a localized title followed by a value taken from the current
 * metric prefix. That value is the full path, the last segment of the prefix or of one of its
 * ancestors, or the agent name. Subclasses supply only the Swing component that shows this text.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.xml.XMLAssistant;

import java.text.MessageFormat;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * 
 *
 * This class is there so that the various EPA components can uniformly deal with retrieving the 
 * name, full path or parent relative name. 
 *
 */

public abstract class ASelectedNodeComponentBuilder extends AComponentBuilder {

	

	
	public ASelectedNodeComponentBuilder (String type, TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item) {
		super (type, helper, historicalRange, prefix, item);
	}

	@Override
	public final TypeViewTreeNode createComponent (Element element) throws BadDocumentException {
		
		TypeViewTreeNode viewNode = null; 

		// Counts levels up from the selected node; a missing attribute gives 0, and 0 or below
		// skips the ancestor step.
		int parentOffset = super.getIntAttribute (element, "node-relative-index", 0);
		
		AgentMetricPrefix prefix = getPrefix().getAgentMetricPrefix(); 

		String showFullPath = element.getAttribute ("show-full-path"); 
		
		String valueText = null; 
		
		// A prefix with segments names a resource under the agent; with no segments the selection
		// is the agent itself.
		if (prefix.getSegmentCount() > 0) {
			
			if (Boolean.parseBoolean(showFullPath)) {
				valueText = getPrefix().getAgentMetricPrefix().getPathURL(); 
			} else {
				
				// still have a parent 
				if (parentOffset > 0) {

					int segmentCount = prefix.getSegmentCount(); 
					// An offset at or past the segment count has no ancestor to name, so the
					// document is rejected.
					if (parentOffset >= segmentCount) {

						throw new BadDocumentException (
								MessageFormat.format(Messages.getString ("ASelectedNodeComponentBuilder.NodeRelativeOffsetError_Log"), prefix),  
								MessageFormat.format(Messages.getString ("ASelectedNodeComponentBuilder.NodeRelativeOffsetError"), prefix), 
								element); 
					}
					
					// With 5 segments and an offset of 2, the prefix is cut to segment 2 (5 - 2 -
					// 1), and that ancestor's last segment becomes the value.
					prefix = prefix.getPrefixPathIncludingSegmentN(segmentCount - parentOffset - 1);
				}
				valueText = prefix.getLastSegment(); 
			}
			
		} else {
			
			if (Boolean.parseBoolean(showFullPath)) {
				valueText = getPrefix().getFullPathURL(); 
				
			} else {
				// agent name
				valueText = getPrefix().getAgentName().getAgentName(); 
			}
		}
		
		
		String title = XMLAssistant.getLocalizedString (element, "Title");
		// The title is prepended with no separator, so any spacing must be in the Title text.
		String componentText = title + valueText; 
		
		
		JComponent c = createSelectedNodeComponent (element, componentText); 
		
		viewNode = new TypeViewTreeNode (c, element); 

		return viewNode;
	}


	protected abstract JComponent createSelectedNodeComponent( Element element, String componentText);


}
