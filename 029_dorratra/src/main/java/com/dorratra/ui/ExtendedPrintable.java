package com.dorratra.ui;

import java.awt.print.Printable;

/**
 * What a window prints, with the name the Print command shows.
 */
public interface ExtendedPrintable
	extends Printable
{
	public String getPrintableName();
}
