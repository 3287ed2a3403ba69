/*
 * A table column configured from one XML element. The constructor resolves the column's data type
 * first, because the need for a metric specifier, the row data generator and the column value
 * class all depend on that type. It then reads the optional caution and danger thresholds.
 * Thresholds are accepted only when the resulting column class is a Number. At display time the
 * column turns MetricData into a cell value through its generator and can tint a cell against the
 * thresholds.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.IRowDataGenerator;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.Schema.AttributeValues.MetricTableColumnType;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.ui.alert.AlertState;

import java.awt.Color;
import java.awt.Component;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.JTable;

import org.w3c.dom.Element;

/**
 * A table column representing the MetricData for a row.
 */
class MetricDataColumn extends AColumnSpec
{

    // Metric specifier for any columns for which we will need to query
    // the agents.
    private IMetricSpecifier fSpecifier;
    /**
     * Sentinel for an absent threshold attribute; it is also the default passed to
     * getIntAttribute, so a missing attribute leaves the threshold unset.
     */
    private static final int kNoThreshold = -1;
    private long fDangerThreshold = kNoThreshold;
    private long fCautionThreshold = kNoThreshold;
    private boolean threshholdSet = false;
    private IRowDataGenerator fRowDataGenerator;

    public MetricDataColumn(AComponentBuilder builder, Element element)
	    throws BadDocumentException
    {
	super(element);

	// Determine what data to use for this column
	determineDataType((Set) EnumSet
		.allOf(MetricTableColumnType.class), element,
		MetricTableColumnType.kNumericalValue);

	// If we need to, create an IMetricSpecifier
	if (getTableColumnType()
		.isSpecifierRequired())
	{
	    // Only column types that need agent data get a specifier, so getSpecifier returns null for
	    // every other type.
	    fSpecifier = builder.getMetricSpecifier(element);
	}
	else
	{
	    fSpecifier = null;
	}

	// Create a row data generator for the column
	try
	{
	    fRowDataGenerator = getTableColumnType()
		    .getRowDataGenerator(builder, element);
	}
	catch (Exception e)
	{
	    // Any failure while building the generator is reported as a document error tied to this
	    // element, with the cause kept.
	    throw new BadDocumentException(
		    Messages
			    .getString("MetricDataColumn.RowDataGeneratorParseError_Log"),
		    Messages.getString("MetricDataColumn.RowDataGeneratorParseError"),
		    element, e);
	}
	fCautionThreshold = builder.getIntAttribute(element,
		"caution-threshold", kNoThreshold);
	fDangerThreshold = builder.getIntAttribute(element,
		"danger-threshold", kNoThreshold);

	// Setting either threshold enables threshold handling, e.g. caution-threshold="100" with no
	// danger threshold gives true.
	threshholdSet = ((fCautionThreshold != kNoThreshold) || (fDangerThreshold != kNoThreshold));
	if (threshholdSet)
	{
	    // Thresholds need a numeric column: kNumericalValue, kMinValue, kMaxValue and
	    // kDataPointCount map to Long and pass, while a kStringValue column maps to String and
	    // fails construction.
	    if (!Number.class.isAssignableFrom(getClassForColumn()))
	    {
		threshholdSet = false;
		throw new BadDocumentException(
			Messages.getString("MetricDataColumn.ThresholdError_Log"),
			Messages.getString("MetricDataColumn.ThresholdError"),
			element);
	    }
	}
    }

    public long getfDangerThreshold()
    {
	return fDangerThreshold;
    }

    public long getfCautionThreshold()
    {
	return fCautionThreshold;
    }

    public boolean isThreshholdSet()
    {
	return threshholdSet;
    }

    public MetricTableColumnType getTableColumnType()
    {
	// Safe cast because determineDataType was given only MetricTableColumnType values.
	return ((MetricTableColumnType) getDataType());
    }

    @Override
    public Class getClassForColumn()
    {
	MetricTableColumnType type = getTableColumnType();
	// The value class chosen here drives both renderer selection in the controller and the
	// threshold check in the constructor.
	switch (type)
	{
	case kStringValue:
	case kMetric:
	case kLastPrefixSegment:
	case kPrefixPattern:
	    return String.class;
	case kNumericalValue:
	case kMinValue:
	case kMaxValue:
	case kDataPointCount:
	    return Long.class;
	case kAlertValue:
	    return AlertState.class;
	default:
	    // kAlertValue maps to AlertState and unlisted types fall back to Object, so neither gets a
	    // Long or String specific renderer.
	    return Object.class;
	}
    }

    public IMetricSpecifier getSpecifier()
    {
	return fSpecifier;
    }

    public Object getRowData(MetricData metricData)
    {
	return fRowDataGenerator.getRowData(metricData);
    }

    public boolean dataTypeIsNumerical()
    {
	return getDataType().isNumber();
    }

    /**
     * Danger is tested before caution, and both tests are strict. With caution 50 and danger 100,
     * a value of 120 turns red, 70 turns yellow, and 50 or 30 leave the background unchanged. The
     * value must be a Long.
     */
    public void adjustColorForThreshold(Component tableCell, Object value,
								  boolean isSelected, JTable table)
    {
	assert (dataTypeIsNumerical());
	if (value != null)
	{
	    //convert and compare this value to each of our thresholds
	    long currentValue = (Long) value;
	    if ((currentValue > fDangerThreshold)
			&& (fDangerThreshold != kNoThreshold))
	    {
		tableCell
			.setBackground(Color.RED);
	    }
	    else if ((currentValue > fCautionThreshold)
			&& (fCautionThreshold != kNoThreshold))
	    {
		tableCell
			.setBackground(Color.YELLOW);
	    }
	}
    }
}
