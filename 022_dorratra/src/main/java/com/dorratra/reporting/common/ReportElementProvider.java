package com.dorratra.reporting.common;

import com.dorratra.reporting.common.elements.AElement;

import java.net.URL;

/**
 * Offers the elements of one class (with a public constructor without arguments): its type is the
 * class name, its label the new element's title.
 */
public class ReportElementProvider implements IReportElementUIProvider
{
	private final Class<? extends AElement> fElementClass;
	private final String fToolTip;
	private final AElement fElement;

	public ReportElementProvider(Class<? extends AElement> elementClass, String toolTip)
	{
		fElementClass = elementClass;
		fToolTip = toolTip;
		fElement = createElement();
	}

	public Class<? extends AElement> getElementClass()
	{
		return fElementClass;
	}

	/**
	 * @return the element made when the provider was, which stands for its kind
	 */
	public AElement getElement()
	{
		return fElement;
	}

	public String getType()
	{
		return fElementClass.getName();
	}

	public String getLabel()
	{
		return fElement.getTitle();
	}

	public String getToolTip()
	{
		return fToolTip;
	}

	public URL getIconResource()
	{
		return fElement.getIconLocation();
	}

	public AElement createElement()
	{
		try
		{
			return fElementClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("A report element needs a public constructor without arguments: " + fElementClass.getName(), e);
		}
	}
}
