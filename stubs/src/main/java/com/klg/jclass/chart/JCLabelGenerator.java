/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

/**
 * Makes the labels of an axis's values.
 */
public interface JCLabelGenerator
{
	/**
	 * @return the label (its text is the toString) of the value at the precision (decimal places)
	 */
	public Object makeLabel(double value, int precision);
}
