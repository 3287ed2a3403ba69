package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import java.text.Collator;

/**
 * Host name split into a short name and an optional domain, compared without regard to case.
 */
public class HostName implements Comparable<HostName>
{
	private String fName = null;
	private String fDomain = null;

	/**
	 * The name must not contain a dot; the domain may be null.
	 */
	public HostName(String name, String domain)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("'Name' Parameter cannot be NULL");
		}
		
		if (name.indexOf('.') != -1)
		{
			throw new IllegalArgumentException(String.format("'Name' cannot contain an internet domain (%s)", name));
		}
		
		fName = name;
		fDomain = domain;
	}

	public HostName(String hostName)
	{
		if (hostName == null)
		{
			throw new IllegalArgumentException("Parameter cannot be NULL");
		}
		
		// Splits at the first dot only: "web01.example.com" gives name "web01" and domain
		// "example.com". "web01." gives an empty domain, which getHostName treats as none.
		String[] parts = hostName.split("\\.",2);

		fName = parts[0];

		if (parts.length > 1)
		{
			fDomain = parts[1];
		}
	}

	public String getHostName()
	{
		if ((fDomain == null) || (fDomain.length() == 0))
		{
			return fName;
		}
		else
		{
			return fName + "." + fDomain;
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fName == null) ? 0 : fName.toLowerCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		HostName other = (HostName) obj;
		if (fName.equalsIgnoreCase(other.fName))
		{
			// Treat as equal if either the other domain or this one is NULL
			// or they are the same
			if ((fDomain == null) || (other.fDomain == null))
			{
				return true;
			}
			else
			{
				return fDomain.equalsIgnoreCase(other.fDomain);	
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	public String toString()
	{
		return getHostName();
	}

	public int compareTo(HostName other)
	{
		// Checked first so compareTo returns 0 exactly when equals matches, including the
		// null-domain case.
		if (this.equals(other))
		{
			return 0;
		}

		// Uses the default locale's collator on lowercased text.
		Collator col = Collator.getInstance();
		
		int res = col.compare(fName.toLowerCase(), other.fName.toLowerCase());

		if (res == 0)
		{
			// Names are identical
			
			// Because we have determined that the entries do not match, we compare the domains if we can
			if (fDomain == null)
			{
				// This hostName has no domain, so we arbitrarily say 'the other one is less than' us.
				res = 1;
			}
			else
			{
				if (other.fDomain == null)
				{
					// The other host name has no domain, so we arbitrarily say we are less than 'the other one'.
					res = -1;
				}
				else
				{
					// Both have domains, so compare them
					res = col.compare(fDomain.toLowerCase(), other.fDomain.toLowerCase());
				}
			}
		}
		
		return res;
	}
}
