/*
 * Builds a JLabel for the data-driven type viewer that shows a fixed title followed by a metric
 * value. createDataValueComponent reads the element's Title, ToolTip and truncated-width settings
 * into an inner Label. The Label implements IDataValueComponent, so each new value arrives through
 * its setValue. The showCurrentValue flag chosen at construction selects both the builder's name
 * and the historical range the builder reports.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.xml.XMLAssistant;

import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

public class MetricValueLabelBuilder extends AMetricValueComponentBuilder
{	
	/**
	 * Fixed at construction. When true, the builder is named "LiveMetricValueLabel" and
	 * getHistoricalRange ignores the range passed in.
	 */
	private boolean fShowCurrentValue;
	

	public MetricValueLabelBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item, boolean showCurrentValue)
	{
		// The name is chosen inline because the super call must be the first statement. true gives
		// "LiveMetricValueLabel" and false gives "MetricValueLabel".
		super((showCurrentValue ? "LiveMetricValueLabel" : "MetricValueLabel"), helper, range, prefix, item );

		fShowCurrentValue = showCurrentValue;
	}

	
	/**
	 * The displayed text is always the title followed by the value, each cut to a width limit with
	 * the label's own font metrics. The truncation marker comes from the helper's localizer.
	 */
	private class Label extends JLabel implements IDataValueComponent
	{
		private String fTitle;
		/**
		 * The width limit for the value part. It defaults to 300 and is replaced by setSize from
		 * the truncated-width attribute, which only affects later setValue calls.
		 */
		private int fSize = 300;
		private int fTitleSize = 300;
		private boolean fUseMetricNameToolTip;

		
		public Label( String title )
		{
			// Field initializers run before this body, so the title is always cut at 300. Nothing
			// changes fTitleSize afterwards.
			fTitle = WilyUIUtilities.truncateString( title, getFontMetrics( this.getFont() ), fTitleSize, getHelper().getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker") );
			this.setText(fTitle);
		}
		
		public JComponent getComponent()
		{
			return this;
		}
		
		
		public void setValue(IMetricDataValue value)
		{
			String valueStr = WilyUIUtilities.truncateString(value.getValueAsString(), this.getFontMetrics(this.getFont()), fSize, getHelper().getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker") );
			// No separator is inserted, so any space between title and value must be part of the
			// title text.
			this.setText(fTitle + valueStr );
			
			//If this component was configured to use the value as a tooltip
			if( fUseMetricNameToolTip )
			{
				// The tooltip gets the full value, so a value cut by truncation can still be read.
				this.setToolTipText( value.getValueAsString() );
			}
		}

		
		public void setUseMetricNameToolTip( boolean newValue )
		{
			fUseMetricNameToolTip = newValue;
		}		

		
		public void setSize( int newSize )
		{
			fSize = newSize;
		}
	}

	
	@Override
	public HistoricalQueryRange getHistoricalRange() 
	{
		HistoricalQueryRange range = null;
		// Live mode always asks for the last history plus future data, whatever range the builder
		// was constructed with.
		if( fShowCurrentValue )
		{
			range = HistoricalQueryRange.getIntoTheFutureWithLastHistory(); 
		}
		else
		{
			range = super.getHistoricalRange();
		}
		return range;
	}


	@Override
	protected IDataValueComponent createDataValueComponent(Element element)
	{
		String title = XMLAssistant.getLocalizedString(element, "Title");
		String tooltip = XMLAssistant.getLocalizedString(element, "ToolTip");
		// DOM getAttribute returns "" for a missing attribute, so "" means "keep the default width
		// of 300".
		String size = element.getAttribute("truncated-width");
		
		Label label = new Label(title);
		label.setBackground(kDefaultBackgroundColor);
		label.setForeground(kLabelForegroundColor);
		LabelDecorator.applyAttributesToLabel(label, element);

		// With no ToolTip text, the tooltip tracks each value instead of holding fixed text.
		if( tooltip.isEmpty() )
		{
			label.setUseMetricNameToolTip(true);
		}
		else
		{
			label.setToolTipText(tooltip);
		}
		
		if (!size.equals(""))
		{
			try 
			{
				// For example, "150" limits values to 150. A value such as "wide" throws
				// NumberFormatException, which is reported through the helper's feedback, and the
				// width stays at 300.
				label.setSize(new Integer(size));				
			}
			catch (NumberFormatException nfe)
			{
				getHelper().getFeedback().error( MessageFormat.format(Messages.getString("LabelBuilder.LabelAttributeError"), "truncated-width", nfe));				
			}
		}
		AccessibilityUtils.setWilyOnFocusBorder(label);
		
		return label;
	} 
}
