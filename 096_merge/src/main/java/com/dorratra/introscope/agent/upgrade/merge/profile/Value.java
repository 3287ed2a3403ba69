/*
 * Holds one property value read from a profile, along with whether its line was commented out, the
 * comment lines before it, its line number and an old-value flag. Equality and hashing use only
 * the value text, so two Values with the same text but different comments, line numbers or flags
 * compare equal.
 */
package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.Line;

import java.util.ArrayList;
import java.util.List;

public class Value
{
	private String fValue;
	private boolean fCommented;
	/**
	 * Never null; only the constructors fill it, and they store copies of the given Line objects.
	 */
	private List<Line> fComments = new ArrayList<>();
	private int fIndex;
	private boolean fIsOld = false;

	/**
	 * Given Value and isCommented boolean
	 * 
	 * @param value
	 * @param commented
	 */
	public Value(String value, boolean commented, List<Line> comments, int lineNumber)
	{
		fValue = value;
		fCommented = commented;
		fIndex = lineNumber;

		fComments.clear();
		// A null comment list leaves this Value with no comments.
		if(comments != null)
		{
			for(Line aLine : comments)
			{
				// Builds a new Line from each given line's content and index, so this list never
				// shares Line objects with the caller's list.
				Line line = new Line(aLine.getContent(), aLine.getIndex());
				fComments.add(line);
			}
		}
	}

	/**
	 * Given Value and isCommented boolean
	 *
	 * @param value
	 * @param commented
	 */
	public Value(String value, boolean commented, List<Line> comments, int lineNumber, boolean isOldValue)
	{
		fValue = value;
		fCommented = commented;
		fIndex = lineNumber;
		fIsOld = isOldValue;

		fComments.clear();
		for(Line aLine : comments)
		{
			Line line = new Line(aLine.getContent(), aLine.getIndex());
			fComments.add(line);
		}
	}

	/**
	 * Returns String value
	 *
	 * @return String value of key
	 */
	public String getValue()
	{
		return fValue;
	}

	public boolean isCommented()
	{
		return fCommented;
	}

	/**
	 * Returns the comments for the Value object
	 *
	 * @return List of comments
	 */
	public List<Line> getComments()
	{
		// Returns the internal list itself, so a caller that adds or removes lines changes this
		// Value.
		return fComments;
	}

	/**
	 * Returns line number
	 *
	 * @return lineNumber
	 */
	public int getLineNumber()
	{
		return fIndex;
	}

	public boolean isOldValue()
	{
		return fIsOld;
	}

	/**
	 * The old and commented flags can be set here but never cleared.
	 */
	public void setOldValue()
	{
		fIsOld = true;
	}

	public void setCommented() {
		fCommented = true;
	}

	@Override
	public int hashCode()
	{
		int result = 17;

		int hash = (fValue == null) ? 0 : fValue.hashCode();
		result = 31 * result + hash;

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
		else if(obj instanceof Value)
		{
			Value otherObj = (Value)obj;
			// A Value whose text is null equals only itself, not another Value with null text.
			if(fValue != null && fValue.equals(otherObj.fValue))
			{
				retValue = true;
			}
		}

		return retValue;
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class: Value");
		strBldr.append("\n\tValue:     " + fValue)
			   .append("\n\tCommented: " + fCommented)
			   .append("\n\tComments:  " + getCommentString());

		return strBldr.toString();
	}

	private String getCommentString()
	{
		StringBuilder strBldr = new StringBuilder();
		for(Line line : fComments)
		{
			// Puts each comment on its own line, after a leading newline.
			strBldr.append("\n").append(line);
		}

		return strBldr.toString();
	}
}
