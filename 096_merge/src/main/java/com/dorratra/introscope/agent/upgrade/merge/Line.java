/*
 * Holds one text line with its position; equality and hash depend only on the content, so the same
 * text at different indexes counts as equal.
 */
package com.dorratra.introscope.agent.upgrade.merge;

public class Line
{
	private String fContent;
	private int fIndex;

	public Line(String content, int index) 
	{
		fContent = content;
		fIndex = index;
	}

	public String getContent()
	{
		return fContent;
	}

	public int getIndex()
	{
		return fIndex;
	}

	@Override
	public String toString()
	{
		return fContent;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retValue = false;
		if(this == obj)
		{
			retValue = true;
		}
		else if(obj instanceof Line)
		{
			Line otherObj = (Line) obj;
			// Null content equals only the same object; e.g. Lines "a=1" at index 2 and "a=1" at
			// index 7 are equal.
			if(fContent != null && fContent.equals(otherObj.fContent))
			{
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public int hashCode()
	{
		// Gives 31*17 plus the content hash, e.g. 527 for null content, matching equals since the
		// index is ignored.
		int result = 17;
		int hash = (fContent == null) ? 0 : fContent.hashCode();
		result = 31 * result + hash;
		return result;	
	}
}
