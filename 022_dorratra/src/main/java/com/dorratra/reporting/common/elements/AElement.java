package com.dorratra.reporting.common.elements;

import com.dorratra.reporting.common.AttributeValidationException;
import com.dorratra.reporting.common.ReportDefaultsElement;
import com.dorratra.reporting.common.attrs.AttributeRec;
import com.dorratra.reporting.common.attrs.BooleanAttribute;
import com.dorratra.reporting.common.attrs.SelectionAttribute;
import com.dorratra.reporting.common.attrs.TimeAttribute;
import com.dorratra.util.datetime.DateFormatException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * One element (page part) of a report template: a title, a description and attributes. Every
 * element has a time range (start and end, or the last duration in a unit before the report is
 * made); an element other than the report element takes the report element's range (its
 * defaults) unless it overrides it.
 */
public abstract class AElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String kStartTime = "startTime";
	public static final String kEndTime = "endTime";
	public static final String kDuration = "duration";
	public static final String kUnit = "unit";
	public static final String kUseTemplateDefaultDateRange = "useTemplateDefaultDateRange";

	/** the units of the duration, as stored */
	public static final String[] kUnits = { "minutes", "hours", "days", "weeks" };

	private String fTitle = "";
	private String fDescription = "";
	private final Map<String, AttributeRec> fAttributes = new LinkedHashMap<String, AttributeRec>();
	private ReportDefaultsElement fDefaults;
	private transient List<Runnable> fListeners;

	/** the last report made from this element alone (a preview), or null */
	public transient JasperPrint preview;

	protected AElement(String title)
	{
		fTitle = title;
		addAttribute(new TimeAttribute(kStartTime, "Start time", "The start of the report's time range", true));
		addAttribute(new TimeAttribute(kEndTime, "End time", "The end of the report's time range", true));
		addAttribute(new AttributeRec(kDuration, "Duration", "The length of the time range before the report is made", true, "30")
		{
			private static final long serialVersionUID = 1L;

			public void setDisplayValue(String value) throws AttributeValidationException
			{
				try
				{
					if (Integer.parseInt(value.trim()) <= 0)
					{
						throw new AttributeValidationException(value);
					}
				}
				catch (NumberFormatException e)
				{
					throw new AttributeValidationException(value);
				}
				setNativeValue(value.trim());
			}
		});
		addAttribute(new SelectionAttribute(kUnit, "Unit", "The unit of the duration", true, kUnits[0], kUnits,
				new String[] { "Minutes", "Hours", "Days", "Weeks" }, false));
		addAttribute(new BooleanAttribute(kUseTemplateDefaultDateRange, "Use the template's time range", null, true, true));
	}

	protected void addAttribute(AttributeRec attribute)
	{
		fAttributes.put(attribute.getId(), attribute);
	}

	public String getTitle()
	{
		return fTitle;
	}

	public void setTitle(String title)
	{
		fTitle = title;
		fireElementChanged();
	}

	public String getDescription()
	{
		return fDescription;
	}

	public void setDescription(String description)
	{
		fDescription = description;
		fireElementChanged();
	}

	/**
	 * @return the icon the template editor shows for the element, or null
	 */
	public URL getIconLocation()
	{
		return null;
	}

	/**
	 * @return the report element whose time range this element uses by default (null for the
	 *         report element itself and for an element in no template)
	 */
	public ReportDefaultsElement getDefaults()
	{
		return fDefaults;
	}

	public void setDefaults(ReportDefaultsElement defaults)
	{
		fDefaults = defaults;
	}

	/**
	 * @return the element's own attribute of that id (null if it has none)
	 */
	public AttributeRec getAttributeRecForThisElement(String id)
	{
		return fAttributes.get(id);
	}

	/**
	 * @return the attribute whose value applies: for the time range the report element's while
	 *         the element uses the template's range, else the element's own
	 */
	public AttributeRec getEffectiveAttribute(String id)
	{
		if (fDefaults != null && isTimeRangeAttribute(id) && usesTemplateRange())
		{
			return fDefaults.getEffectiveAttribute(id);
		}
		return fAttributes.get(id);
	}

	private boolean usesTemplateRange()
	{
		return ((BooleanAttribute) fAttributes.get(kUseTemplateDefaultDateRange)).getBooleanValue();
	}

	private static boolean isTimeRangeAttribute(String id)
	{
		return id.equals(kStartTime) || id.equals(kEndTime) || id.equals(kDuration) || id.equals(kUnit);
	}

	/**
	 * @return the display value of the attribute that applies ("" if there is none)
	 */
	public String getString(String id)
	{
		AttributeRec attribute = getEffectiveAttribute(id);
		return attribute == null ? "" : attribute.getDisplayValue();
	}

	public void setAttributeDisplayValue(String id, String value) throws AttributeValidationException
	{
		fAttributes.get(id).setDisplayValue(value);
		fireElementChanged();
	}

	public void setAttributeNativeValue(String id, String value)
	{
		fAttributes.get(id).setNativeValue(value);
		fireElementChanged();
	}

	/**
	 * Gives the attribute the report element's value (the template's default), or its own default
	 * when there is no report element.
	 */
	public void resetToDefaultValue(String id)
	{
		AttributeRec attribute = fAttributes.get(id);
		AttributeRec defaults = fDefaults == null ? null : fDefaults.getAttributeRecForThisElement(id);
		if (defaults != null && defaults.isSet())
		{
			attribute.setNativeValue(defaults.getNativeValue());
		}
		else
		{
			attribute.unset();
		}
		fireElementChanged();
	}

	/**
	 * @return the attributes about how the element is shown
	 */
	public List<AttributeRec> getDisplayAttributes()
	{
		List<AttributeRec> list = new ArrayList<AttributeRec>();
		for (AttributeRec attribute : fAttributes.values())
		{
			if (!attribute.isDataAttribute())
			{
				list.add(attribute);
			}
		}
		return list;
	}

	/**
	 * @return the attributes about the data shown, but the time range's
	 */
	public List<AttributeRec> getDataAttributesWithoutDates()
	{
		List<AttributeRec> list = new ArrayList<AttributeRec>();
		for (AttributeRec attribute : fAttributes.values())
		{
			if (attribute.isDataAttribute() && !isTimeRangeAttribute(attribute.getId())
					&& !attribute.getId().equals(kUseTemplateDefaultDateRange))
			{
				list.add(attribute);
			}
		}
		return list;
	}

	/**
	 * @return all the element's attributes
	 */
	public List<AttributeRec> getAttributes()
	{
		return new ArrayList<AttributeRec>(fAttributes.values());
	}

	/**
	 * @throws DateFormatException if the time range that applies ends before it starts, or its
	 *             duration is no positive number
	 */
	public void validateDateRange() throws DateFormatException
	{
		Date start = ((TimeAttribute) getEffectiveAttribute(kStartTime)).getDateValue();
		Date end = ((TimeAttribute) getEffectiveAttribute(kEndTime)).getDateValue();
		if (start != null && end != null && !start.before(end))
		{
			throw new DateFormatException("The start time must be before the end time");
		}
		try
		{
			if (Integer.parseInt(getEffectiveAttribute(kDuration).getNativeValue()) <= 0)
			{
				throw new DateFormatException("The duration must be above 0");
			}
		}
		catch (NumberFormatException e)
		{
			throw new DateFormatException("The duration must be a number");
		}
	}

	/**
	 * @param listener told each time the element changes
	 */
	public void addElementListener(Runnable listener)
	{
		if (fListeners == null)
		{
			fListeners = new ArrayList<Runnable>();
		}
		fListeners.add(listener);
	}

	public void removeElementListener(Runnable listener)
	{
		if (fListeners != null)
		{
			fListeners.remove(listener);
		}
	}

	/**
	 * Tells the element's listeners (its template) that it changed.
	 */
	public void fireElementChanged()
	{
		if (fListeners != null)
		{
			for (Runnable listener : new ArrayList<Runnable>(fListeners))
			{
				listener.run();
			}
		}
	}

	/**
	 * @return an element of the same kind with the same title, description and values (in no
	 *         template, with no preview)
	 */
	public AElement copy()
	{
		try
		{
			AElement copy = getClass().getDeclaredConstructor().newInstance();
			copyTo(copy);
			return copy;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("A report element needs a public constructor without arguments: " + getClass().getName(), e);
		}
	}

	protected void copyTo(AElement copy)
	{
		copy.fTitle = fTitle;
		copy.fDescription = fDescription;
		for (AttributeRec attribute : fAttributes.values())
		{
			AttributeRec target = copy.fAttributes.get(attribute.getId());
			if (attribute.getId().equals(kDuration) && target != null)
			{
				if (attribute.isSet())
				{
					target.setNativeValue(attribute.getNativeValue());
				}
				else
				{
					target.unset();
				}
			}
			else
			{
				copy.fAttributes.put(attribute.getId(), attribute.copy());
			}
		}
	}

	/**
	 * Writes the element's title, description and attribute values (a subclass adds its own
	 * state after them).
	 */
	public void writeTo(ObjectOutput out) throws IOException
	{
		out.writeUTF(fTitle);
		out.writeUTF(fDescription);
		out.writeInt(fAttributes.size());
		for (AttributeRec attribute : fAttributes.values())
		{
			out.writeUTF(attribute.getId());
			out.writeObject(attribute.isSet() ? attribute.getNativeValue() : null);
		}
	}

	/**
	 * Reads what writeTo wrote (values of attributes the element does not have are skipped).
	 */
	public void readFrom(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fTitle = in.readUTF();
		fDescription = in.readUTF();
		for (int i = in.readInt(); i > 0; i--)
		{
			AttributeRec attribute = fAttributes.get(in.readUTF());
			String value = (String) in.readObject();
			if (attribute != null)
			{
				attribute.setNativeValue(value);
			}
		}
	}

	public String toString()
	{
		return fTitle;
	}
}
