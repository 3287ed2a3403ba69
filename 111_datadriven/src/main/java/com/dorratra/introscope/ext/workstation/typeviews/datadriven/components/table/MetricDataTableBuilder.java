/*
 * Builds the component for a "MetricDataTable" document element. It passes the shared viewer
 * context to the base table builder and keeps the TypeViewerBuilder so each controller can
 * register its graph views. For every element, createComponent makes a new controller and wraps
 * that controller's component in a tree node.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.MetricTableTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

import org.w3c.dom.Element;

public class MetricDataTableBuilder extends ATableBuilder
{
    private TypeViewerBuilder fBuilder;
    public MetricDataTableBuilder(TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix metricPrefix, IThornhillItem item, TypeViewerBuilder builder)
    {
        super("MetricDataTable", helper, historicalRange, metricPrefix, item);
        fBuilder = builder;
    }

    @Override
    public TypeViewTreeNode createComponent(Element element)
		    throws BadDocumentException
	{
	// Each element gets its own controller, and the node holds both that controller and its Swing
	// component.
	MetricDataTableController controller = new MetricDataTableController(fBuilder,this,element);
  	return new MetricTableTreeNode(controller, 
								       controller.getComponent(), 
								       element);
	}
}
