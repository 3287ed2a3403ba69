package com.dorratra.introscope.spec.server.transactiontrace;

public class SequenceId implements Comparable
{
	private String sequenceVal= "1";
	private int outgoingLevel= 0;
	private int[] compareArray= null;

	private final static String levelSeparator= ":";

	public SequenceId()
	{
	}
	public SequenceId(SequenceId seqId)
	{
		sequenceVal= seqId.sequenceVal;
		outgoingLevel= seqId.outgoingLevel;
	}

	/**
	 * This class is comparable - a later sequence Id is deemed greater than an earlier sequence id.
	 */
	public int compareTo(Object toCompare)
	{
		int[] compare1= getComparable();
		int[] compare2= ((SequenceId)toCompare).getComparable();
		for (int i= 1; (i < compare1.length) && (i < compare2.length); i++)
		{ // start at index 1, the first level is not compared
			if (compare1[i] > compare2[i])
			{
				return 1;
			}
			else
			if (compare1[i] < compare2[i])
			{
				return -1;
			}
		}
		// if equal at first i levels, then return according to which has a greater number of
		// levels.
		if (compare1.length > compare2.length)
		{
			return 1;
		}
		else
		if (compare1.length < compare2.length)
		{
			return -1;
		}
		// Equal
		return 0;
	}

	public boolean equals(Object equalTo)
	{
		if (equalTo == null)
		{
			return false;
		}
		if (compareTo(equalTo) == 0)
		{
			return true;
		}
		return false;
	}

	public int hashCode()
	{
		return sequenceVal.hashCode();
	}

	public SequenceId(String initialValue)
	{
		sequenceVal= initialValue;
	}

	public String getSequenceIdOutgoingFormat()
	{
		return sequenceVal + levelSeparator + outgoingLevel;

	}
	/**
	 * Pre-increments, so on a new id the first call returns "1:1" and the next "1:2".
	 * getCurrentOutgoingSequenceId reads the same value without changing it.
	 */
	public String getOutgoingSequenceId()
	{
		return sequenceVal + levelSeparator + (++outgoingLevel);
	}	
	
	public String getCurrentOutgoingSequenceId()
	{
		return sequenceVal + levelSeparator + outgoingLevel;
	}	
	
	public SequenceId incrementOutgoingLevel()
	{
		outgoingLevel++;
		return this;
	}

	public String getSequenceId()
	{
		return sequenceVal;
	}

	int[] createComparable() throws NumberFormatException
	{
		String[] splitable= sequenceVal.split(levelSeparator);
		compareArray= new int[splitable.length];
		for (int i= 0; i < splitable.length; i++)
		{
			compareArray[i]= Integer.parseInt(splitable[i]);
		}
		return compareArray;
	}

	int[] getComparable()
	{
		// The parsed levels are cached. sequenceVal is set only in constructors, so the cache
		// cannot go stale. The copy constructor leaves it null, and it is rebuilt here.
		if (compareArray == null)
		{
			return createComparable();
		}
		return compareArray;
	}
}
