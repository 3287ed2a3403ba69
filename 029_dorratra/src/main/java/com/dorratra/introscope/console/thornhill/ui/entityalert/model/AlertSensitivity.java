package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

/**
 * The alert sensitivity consists of two parts.  The number of problem samples
 * in a row before an alert is considered warranted.   The number of problems is
 * usually the number of consecutive samples with problems though
 * to have some slop in the sensitivity the number of problem samples
 * can be in total of some other amount of samples.   For instance 6 of the last
 * 10 samples are problems.      
 */
public class AlertSensitivity
{
	/**
	 * Both counts may stay null until they are set. isValid requires both to be non-null and
	 * positive.
	 */
	private Integer fProblemsCount;
	private Integer fSamplesCount;

	public AlertSensitivity()
	{
		super();
		fProblemsCount = null;
		fSamplesCount = null;
	}

	/**
	 * A null source leaves both counts null.
	 */
	public AlertSensitivity(AlertSensitivity copy)
	{
		super();
		if ( copy == null )
		{
			return;
		}
		// Integer values are immutable, so sharing them with the source is enough.
		fProblemsCount = copy.fProblemsCount;
		fSamplesCount = copy.fSamplesCount;
	}

	public AlertSensitivity(Integer problemsCount, Integer samplesCount)
	{
		super();
		fProblemsCount = problemsCount;
		fSamplesCount = samplesCount;
	}

	public Integer getProblemsCount()
	{
		return fProblemsCount;
	}

	public void setProblemsCount(Integer problemsCount)
	{
		fProblemsCount = problemsCount;
	}

	public Integer getSamplesCount()
	{
		return fSamplesCount;
	}

	public void setSamplesCount(Integer samplesCount)
	{
		fSamplesCount = samplesCount;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
		{
			return true;
		}
		if ( !(obj instanceof AlertSensitivity) )
		{
			return false;
		}
		AlertSensitivity copy = (AlertSensitivity) obj;
		// A null count equals only another null count.
		if ( fSamplesCount == null )
		{
			if ( copy.fSamplesCount != null )
			{
				return false;
			}
		}
		else if ( !(fSamplesCount.equals(copy.fSamplesCount)) )
		{
			return false;
		}
		if ( fProblemsCount == null )
		{
			if ( copy.fProblemsCount != null )
			{
				return false;
			}
		}
		else if ( !(fProblemsCount.equals(copy.fProblemsCount)) )
		{
			return false;
		}
		return true;
	}

	/**
	 * For example, 6 problems of 10 samples passes, while a zero or null count fails. Only
	 * positivity is checked, not how the two counts relate.
	 */
	public boolean isValid()
	{
		if ( fSamplesCount == null || fProblemsCount == null )
		{
			return false;
		}
		if ( fSamplesCount.intValue() <= 0 )
		{
			return false;
		}
		if ( fProblemsCount.intValue() <= 0 )
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (fSamplesCount == null ? 0 : fSamplesCount.intValue());
		result = PRIME * result + (fProblemsCount == null ? 0 : fProblemsCount.intValue());
		return result;
	}

	
}
