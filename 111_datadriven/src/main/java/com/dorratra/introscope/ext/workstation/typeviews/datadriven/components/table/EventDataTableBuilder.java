/*
 * Builder registered under the "EventDataTable" name that turns a document element into a table
 * tree node. createComponent builds an EventDataTableController for the element and wraps the
 * controller and its Swing component in a MetricTableTreeNode. The TypeViewerSet given at
 * construction is handed to each controller, while the helper, range, prefix and item go to the
 * base builder.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.MetricTableTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerSet;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

import org.w3c.dom.Element;

public class EventDataTableBuilder extends ATableBuilder {
    private final TypeViewerSet fTypeViewerSet;
    
    public EventDataTableBuilder(
            TypeViewerSet typeViewerSet, 
            TypeViewerHelper helper,
            HistoricalQueryRange historicalRange,
            MetricPrefix prefix,
            IThornhillItem item) {
        super("EventDataTable", helper, historicalRange, prefix, item);
        fTypeViewerSet = typeViewerSet;
    }

    @Override
    public TypeViewTreeNode createComponent(Element element) throws BadDocumentException {
        // A new controller is built for every element, so each table gets its own model and its
        // own query.
        ATableController controller = new EventDataTableController(fTypeViewerSet, this, element);
        return new MetricTableTreeNode(controller, controller.getComponent(), element);
    }

}
