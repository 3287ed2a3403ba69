package com.dorratra.reporting.common;

import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.reporting.common.attrs.AttributeRec;
import com.dorratra.reporting.common.attrs.BooleanAttribute;
import com.dorratra.reporting.common.attrs.TimeAttribute;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.util.datetime.DateFormatException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The report element: the first element of every template. It holds the report's cover page
 * (title, logo), whether the report has a title page and a table of contents, and the time range
 * the other elements use by default. It also keeps the kinds of element that templates can hold
 * (by class name), so that a stored template can be read back.
 */
public class ReportDefaultsElement extends AElement
{
	private static final long serialVersionUID = 1L;

	public static final String kUseTitlePage = "useTitlePage";
	public static final String kUseTOC = "useTOC";

	private static final Map<String, Class<? extends AElement>> sElementClasses = new ConcurrentHashMap<String, Class<? extends AElement>>();

	private ESEImageID fLogoImageID;

	/** the agents whose data the report shows instead of the elements' own (one run), or null */
	private AgentNameSpecifierIgnoringDomain fAgentSpecOverride;

	public ReportDefaultsElement()
	{
		super("Report");
		addAttribute(new BooleanAttribute(kUseTitlePage, "Title page", "Whether the report starts with a title page", false, true));
		addAttribute(new BooleanAttribute(kUseTOC, "Table of contents", "Whether the report lists its elements after the title page", false, true));
		setAttributeNativeValue(kUseTemplateDefaultDateRange, "false");
	}

	/**
	 * Lets templates hold elements of the element's class.
	 */
	public static void registerElementClass(AElement element)
	{
		sElementClasses.put(element.getClass().getName(), element.getClass());
	}

	public static void deregisterElementClass(AElement element)
	{
		sElementClasses.remove(element.getClass().getName());
	}

	/**
	 * @return the registered element class of that name, or null
	 */
	public static Class<? extends AElement> getElementClass(String className)
	{
		return sElementClasses.get(className);
	}

	public Date getStartDate()
	{
		return ((TimeAttribute) getAttributeRecForThisElement(kStartTime)).getDateValue();
	}

	public void setStartDate(Date start) throws DateFormatException
	{
		((TimeAttribute) getAttributeRecForThisElement(kStartTime)).setDateValue(start);
		fireElementChanged();
	}

	public Date getEndDate()
	{
		return ((TimeAttribute) getAttributeRecForThisElement(kEndTime)).getDateValue();
	}

	public void setEndDate(Date end) throws DateFormatException
	{
		((TimeAttribute) getAttributeRecForThisElement(kEndTime)).setDateValue(end);
		fireElementChanged();
	}

	public void setUseTitlePage(boolean useTitlePage)
	{
		setAttributeNativeValue(kUseTitlePage, String.valueOf(useTitlePage));
	}

	public void setUseTOC(boolean useTOC)
	{
		setAttributeNativeValue(kUseTOC, String.valueOf(useTOC));
	}

	/**
	 * @return the image shown on the cover page, or null
	 */
	public ESEImageID getLogoImageID()
	{
		return fLogoImageID;
	}

	public void setLogoImageID(ESEImageID logoImageID)
	{
		fLogoImageID = logoImageID;
		fireElementChanged();
	}

	/**
	 * @return the display attributes the report element sets for the whole report (title page,
	 *         table of contents)
	 */
	public List<AttributeRec> getDefaultDisplayAttributes()
	{
		return getDisplayAttributes();
	}

	/**
	 * @param agentSpec the agents whose data this report shows, whatever its elements name
	 */
	public void setAgentSpecOverride(AgentNameSpecifierIgnoringDomain agentSpec)
	{
		fAgentSpecOverride = agentSpec;
	}

	/**
	 * @return the agents whose data the report shows, or null for the elements' own
	 */
	public AgentNameSpecifierIgnoringDomain getAgentSpecOverride()
	{
		return fAgentSpecOverride;
	}

	protected void copyTo(AElement copy)
	{
		super.copyTo(copy);
		((ReportDefaultsElement) copy).fLogoImageID = fLogoImageID;
		((ReportDefaultsElement) copy).fAgentSpecOverride = fAgentSpecOverride;
	}

	public void writeTo(ObjectOutput out) throws IOException
	{
		super.writeTo(out);
		out.writeObject(fLogoImageID);
		out.writeObject(fAgentSpecOverride);
	}

	public void readFrom(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readFrom(in);
		fLogoImageID = (ESEImageID) in.readObject();
		fAgentSpecOverride = (AgentNameSpecifierIgnoringDomain) in.readObject();
	}
}
