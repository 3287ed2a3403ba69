package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;

import org.w3c.dom.Element;

public class ApplicationAgentMetricDataTableController extends MetricDataTableController {
	
	public ApplicationAgentMetricDataTableController(final TypeViewerBuilder typeViewBuilder,  ATableBuilder builder, final Element element) throws BadDocumentException {
		super(typeViewBuilder, builder, element);
	}

	/**
	 * create an agent metric data table model using the given element
	 * @param element - element to use when creating the table model
	 * @return the table model
	 * @throws BadDocumentException
	 */
	@Override
	protected ADataDrivenTableModel createTableModel(Element element) throws BadDocumentException {
		// The same model instance is stored in fMetricDataTableModel and returned as the base
		// model, so both refer to one model.
		fMetricDataTableModel = new ApplicationAgentMetricDataTableModel(element, fBuilder);
		return (ADataDrivenTableModel)fMetricDataTableModel;
	}
	
}
