package com.dorratra.introscope.ui.jcchart;

/**
 * Chart style factory that draws its colors from the fixed kLegalColors palette.
 */
public class StaticGloballyUniqueJCChartStyleFactory extends AColorDrivenJCChartStyleFactory
{
	public StaticGloballyUniqueJCChartStyleFactory()
	{
		super();
		// The shared kLegalColors array is stored directly; no copy is made.
		setAllowedColors(kLegalColors);
	}
}
