package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.figures.ElbowConnection;

/**
 * The elbow connection the dashboard editor draws and saves under its own widget type.
 */
public class ExtendedElbowConnection extends ElbowConnection
{
	private static final long serialVersionUID = 1L;

	public ExtendedElbowConnection()
	{
		super();
	}
}
