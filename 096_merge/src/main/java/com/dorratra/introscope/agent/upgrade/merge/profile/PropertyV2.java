package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.LineV2;

/**
 * Property represent Property in Profile of agent.
 *
 */
public class PropertyV2 extends LineV2
{
	/**
	 * fKey holds the string as property (key)
	 */
    public Key fKey;
    
    /**
     * fValue holds Value for the particular key (exclude comment).
     */
    public Value fValue;

    public PropertyV2(Key key, Value value, int i,String line)
    {
        fKey = key;
        fValue = value;
        lineIndex=i;
        lineContent=line;
    }

    /**
     * Equal only when this has a non-null key and value and both match the other's. Line number
     * and raw text are not compared. An instance with a null key or value equals only itself.
     */
    @Override
    public boolean equals(Object obj)
    {
	
    	boolean retValue = false;
    	if (this == obj)
        {
            retValue = true;
        }
        /* same keys */
        else if (obj instanceof PropertyV2)
        {
        	PropertyV2 otherObj = (PropertyV2) obj;
            if (fKey != null && fValue != null && fValue.equals(otherObj.fValue) && fKey.equals(otherObj.fKey))
            {
                retValue = true;
            }
        }
        return retValue;
    }
}
