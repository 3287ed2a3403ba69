/*
 * Common base for table builders; it only forwards the type name, helper, historical range,
 * current prefix and current item to AComponentBuilder.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

/**
 * Abstract builder for table components
 * 
 */
public abstract class ATableBuilder extends AComponentBuilder {
	/**
	 * All five arguments go to the superclass unchanged.
	 */
	public ATableBuilder(final String type, final TypeViewerHelper helper, final HistoricalQueryRange range, 
			final MetricPrefix currentPrefix, final IThornhillItem currentItem) {
		super(type, helper, range, currentPrefix, currentItem);
	}
}
