package com.dorratra.introscope.agent.brtm.utilities.common;

import java.util.regex.Pattern;

/**
 * Holds the URL include and exclude patterns that decide whether a URL is stripped.
 */
public class ExcludeLists {
	
	private static volatile ExcludeLists instance = null;

	private Pattern[] urlExcludeList;
	private Pattern[] urlIncludeList;

	public static ExcludeLists getInstance() {
		if (instance == null) {
			instance = new ExcludeLists();
		}
		return instance;
	}
	
	private ExcludeLists() {
	}
	
	/**
	 * The array is stored as given, so later changes to it by the caller show up here.
	 */
	public void setUrlExcludeList(Pattern[] excludeList)
	{
		urlExcludeList = excludeList;
	}

	public void setUrlIncludeList(Pattern[] includeList)
	{
		urlIncludeList = includeList;
	}

    public boolean inURLExcludeList (String url)
    {
        return inPatternList(urlExcludeList, url, false);
    }
    
    /**
     * @param url The URL to check
     */
    public boolean inURLIncludeList (String url)
    {
        // No includeList means include all.         
        return inPatternList(urlIncludeList, url, true);
    }
    
    /**
     * Determines if a url should be stripped based on the include and exclude lists.
     * A URL is kept only if it matches the include list (an empty include list
     * matches everything) and matches no exclude pattern.
     * @param url
     * @return true if the URL should be stripped, false if not.
     */
    public boolean inExcludeLists(String url)
    {
        // For example, with an empty include list and exclude [".*\\.css"], "/a.css" is stripped
        // and "/a.html" is kept.
        if ( inURLIncludeList(url) && !inURLExcludeList(url))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * A pattern must match the whole URL, since matches() is used rather than find(). A null or
     * empty list returns nullMeaning: true for the include list (include all) and false for the
     * exclude list.
     */
    private boolean inPatternList(Pattern[] aPatterns, String url, boolean nullMeaning)
    {
        if ((aPatterns == null) || (aPatterns.length == 0))
        {
            return nullMeaning;
        }
        for (int i = 0; i < aPatterns.length; i++)
        {
            if (aPatterns[i].matcher(url).matches())
            {
                return true;
            }
        }
        return false;
        
    }

}
