/*
 * Builds a read-only, scrollable text area that shows the complete text of each metric value, with
 * no truncation. The builder is always named "LiveMetricValueTextArea", and the XML element adds
 * no settings.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.vpat.AccessibilityUtils;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

public class MetricValueTextAreaBuilder extends AMetricValueComponentBuilder
{
	public MetricValueTextAreaBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item)
	{
		super("LiveMetricValueTextArea", helper, range, prefix, item );
	}		

	/**
	 * getComponent returns the scroll pane rather than the inner text area, so the scroll pane is
	 * what gets placed in the layout.
	 */
	private class TextArea extends JScrollPane implements IDataValueComponent
	{
		private static final long serialVersionUID = -389438074706560480L;
		private final JTextArea fTextArea = new JTextArea();
		
		public TextArea()
		{
			this.setViewportView(fTextArea);
			fTextArea.setEditable(false);
			
			AccessibilityUtils.setWilyOnFocusBorder(fTextArea);
		}


		public JComponent getComponent()
		{
			return this;
		}

		
		public void setValue( IMetricDataValue value )
		{
			fTextArea.setText( value.getValueAsString() );
			// The accessible name is reset on every value, so assistive tools read the current
			// value rather than an earlier one.
			fTextArea.getAccessibleContext().setAccessibleName(fTextArea.getText());
		} 
	} 


	@Override
	protected IDataValueComponent createDataValueComponent(Element element)
	{
		// The element is not consulted, so no attributes affect this component.
		return new TextArea(); 
	} 
}
