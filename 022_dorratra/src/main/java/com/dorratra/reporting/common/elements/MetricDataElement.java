package com.dorratra.reporting.common.elements;

import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An element that shows the data of a metric grouping's metrics. Its title is the grouping's name
 * while it uses the default title.
 */
public abstract class MetricDataElement extends AElement
{
	private static final long serialVersionUID = 1L;

	private final String fDefaultElementName;
	private ESEMetricGroupingID fMetricGroupingID;
	private boolean fUseDefaultTitle = true;

	/**
	 * @param defaultElementName the element's name while it shows no grouping
	 */
	protected MetricDataElement(String defaultElementName)
	{
		super(defaultElementName);
		fDefaultElementName = defaultElementName;
	}

	public String getDefaultElementName()
	{
		return fDefaultElementName;
	}

	/**
	 * @return the grouping whose metrics are shown, or null for none
	 */
	public ESEMetricGroupingID getMetricGroupingID()
	{
		return fMetricGroupingID;
	}

	public void setMetricGroupingID(ESEMetricGroupingID metricGroupingID)
	{
		fMetricGroupingID = metricGroupingID;
		fireElementChanged();
	}

	/**
	 * @return whether the title follows the grouping's name
	 */
	public boolean isUseDefaultTitle()
	{
		return fUseDefaultTitle;
	}

	public void setUseDefaultTitle(boolean useDefaultTitle)
	{
		fUseDefaultTitle = useDefaultTitle;
		fireElementChanged();
	}

	protected void copyTo(AElement copy)
	{
		super.copyTo(copy);
		((MetricDataElement) copy).fMetricGroupingID = fMetricGroupingID;
		((MetricDataElement) copy).fUseDefaultTitle = fUseDefaultTitle;
	}

	public void writeTo(ObjectOutput out) throws IOException
	{
		super.writeTo(out);
		out.writeObject(fMetricGroupingID);
		out.writeBoolean(fUseDefaultTitle);
	}

	public void readFrom(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readFrom(in);
		fMetricGroupingID = (ESEMetricGroupingID) in.readObject();
		fUseDefaultTitle = in.readBoolean();
	}
}
