package com.dorratra.introscope.agent.upgrade.merge.pbd;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.Line;

import java.util.ArrayList;
import java.util.List;

/**
 * One directive line of a PBD file: the directive name, its arguments, whether it is commented
 * out, the comment lines before it and the line as read, which is written back unchanged.
 * Equality and hashing use only the directive name and the arguments, so "#TurnOn: X" equals
 * "TurnOn: X". The merge rules know it by its directive name.
 */
public class DirectiveValue implements IMetadataEntry
{
	private String fDirective;
	private String fValue;
	private boolean fCommented;
	private List<Line> fComments = new ArrayList<Line>();
	private String fLine;

	/**
	 * @param directive - the directive name, e.g. TurnOn
	 * @param value - the arguments as written after the colon, trimmed
	 * @param commented - true if the line is commented out
	 * @param comments - the comment lines before the directive, copied
	 * @param line - the line as read
	 */
	public DirectiveValue(String directive, String value, boolean commented, List<Line> comments, String line)
	{
		fDirective = directive;
		fValue = value;
		fCommented = commented;
		fLine = line;
		if(comments != null)
		{
			for(Line aLine : comments)
			{
				fComments.add(new Line(aLine.getContent(), aLine.getIndex()));
			}
		}
	}

	/**
	 * Returns a copy of this directive that carries the given comments instead of its own.
	 */
	public DirectiveValue withComments(List<Line> comments)
	{
		return new DirectiveValue(fDirective, fValue, fCommented, comments, fLine);
	}

	@Override
	public String getKey()
	{
		return fDirective;
	}

	public boolean isCommented()
	{
		return fCommented;
	}

	public List<Line> getComments()
	{
		return fComments;
	}

	public String getLine()
	{
		return fLine;
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + ((fDirective == null) ? 0 : fDirective.hashCode());
		result = 31 * result + ((fValue == null) ? 0 : fValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retValue = false;

		if(this == obj)
		{
			retValue = true;
		}
		else if(obj instanceof DirectiveValue)
		{
			DirectiveValue otherObj = (DirectiveValue)obj;
			if(fDirective != null && fDirective.equals(otherObj.fDirective) && fValue != null && fValue.equals(otherObj.fValue))
			{
				retValue = true;
			}
		}

		return retValue;
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class: DirectiveValue");
		strBldr.append("\n\tDirective: " + fDirective)
			   .append("\n\tValue:     " + fValue)
			   .append("\n\tCommented: " + fCommented);

		return strBldr.toString();
	}
}
