/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A text shown on a chart, attached to a data point (attach method 3), optionally with a line to it.
 */
public class JCChartLabel
{
	public static final int ATTACH_DATAINDEX = 3;

	private final JLabel fComponent;

	private int fAttachMethod = ATTACH_DATAINDEX;

	private boolean fConnected;

	private JCDataIndex fDataIndex;

	public JCChartLabel(String text)
	{
		fComponent = new JLabel(text);
	}

	public JComponent getComponent()
	{
		return fComponent;
	}

	public String getText()
	{
		return fComponent.getText();
	}

	public int getAttachMethod()
	{
		return fAttachMethod;
	}

	public void setAttachMethod(int attachMethod)
	{
		fAttachMethod = attachMethod;
	}

	public boolean isConnected()
	{
		return fConnected;
	}

	public void setConnected(boolean connected)
	{
		fConnected = connected;
	}

	public JCDataIndex getDataIndex()
	{
		return fDataIndex;
	}

	public void setDataIndex(JCDataIndex dataIndex)
	{
		fDataIndex = dataIndex;
	}
}
