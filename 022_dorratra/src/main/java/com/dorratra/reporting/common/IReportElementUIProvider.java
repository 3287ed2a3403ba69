package com.dorratra.reporting.common;

import com.dorratra.reporting.common.elements.AElement;

import java.net.URL;

/**
 * A kind of report element that the template editor offers: how its add action is shown, and how
 * a new element of the kind is made.
 */
public interface IReportElementUIProvider
{
	/** the kind's name (the providers are kept by it) */
	String getType();

	String getLabel();

	String getToolTip();

	/** the add action's icon, or null */
	URL getIconResource();

	/** a new element of the kind */
	AElement createElement();
}
