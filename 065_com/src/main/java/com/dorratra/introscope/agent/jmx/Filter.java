/*
 * Matches metric names against a wildcard filter: '*' spans any run of characters, '?' matches one
 * character, and a backslash makes either of them literal. A null name never matches, and a null
 * or empty filter matches everything. The pattern may begin at any position in the name, so the
 * filter Pool matches ThreadPoolSize, unless IntroscopeProtocolAdaptor.kNoSubStringMatch requires
 * the match to reach the name's end.
 */
package com.dorratra.introscope.agent.jmx;

public class Filter
{
	String fFilter;

	public Filter( String filter )
	{
		fFilter = filter;
	}

	public boolean matches( String metricName )
	{
		if( metricName == null )
		{
			return false;
		}
		if( fFilter == null || fFilter.length() == 0 )
		{
			return true;
		}

		return matches( metricName, 0, fFilter, 0 );
	}

	private boolean matches( String metricName, int fromIndex, String filter, int filterIndex )
	{
		int i;
		int j;
		int metricIndex;
		char fc;

		fc = ' ';

		int imax = metricName.length();

		for( i = fromIndex; i < imax; i++ )
		{
			metricIndex = i;

			int jmax = filter.length() - 1;

			for( j = filterIndex; j <= jmax; j++ )
			{
				char fc_prev = fc;

				fc = filter.charAt( j );

				char mc = metricName.charAt( metricIndex );

				if( fc == '\\' && j < jmax )
				{
					char fc_next = filter.charAt( j + 1 );

					if( fc_next == '*' || fc_next == '?' )
					{
						continue;
					}
				}

				if( fc == '*' && fc_prev != '\\' )
				{
					if( j == jmax )
					{
						return true;
					}
					// The recursive call's own start-position loop lets the star absorb any number
					// of characters; if no position fits, this start position fails.
					if( matches( metricName, metricIndex, filter, j + 1 ) )
					{
						return true;
					}
					break;
				}
				else if( fc == '?' && fc_prev != '\\' || fc == mc )
				{
					if( j == jmax )
					{
						if( IntroscopeProtocolAdaptor.kNoSubStringMatch )
						{
							if( metricIndex + 1 == imax )
							{
								return true;
							}

							return false;
						}
						return true;
					}
					if( ++metricIndex == imax )
					{
						for( int k = j + 1; k <= jmax; k++ )
						{
							if( filter.charAt( k ) != '*' )
							{
								return false;
							}
						}
						return true;
					}
				}
				else
				{
					break;
				}
			}
		}

		return false;
	}

}
