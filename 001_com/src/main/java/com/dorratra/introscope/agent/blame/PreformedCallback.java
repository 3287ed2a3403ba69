/*
 * Callback prepared up front with either one name/value pair or a whole parameter map, copied into
 * the target map on each call. As constructed, an instance carries only one of the two, since each
 * constructor sets only its own fields.
 */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PreformedCallback implements IComponentParameterCallback
{
    protected String fName1;
    protected String fValue1;
    protected HashMap fParams;


    public PreformedCallback(String paramName, String paramValue)
	{
		fName1 = paramName;
		fValue1 = paramValue;
	}

    public PreformedCallback(HashMap params)
    {
        // The map is stored by reference, not copied, so entries added to it later also appear in
        // later callbacks.
        fParams = params;
    }

	public void IComponentParameterCallback_addParameters(Map parameters)
	{
		// A null name skips the pair even when a value was given.
		if (fName1 != null)
        {
		    parameters.put(fName1, fValue1);
        }
        if (fParams != null && fParams.size() > 0)
        {
            Iterator iter = fParams.entrySet().iterator();
            String key;

            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                key = (String) entry.getKey();
                // Entries with a null key are skipped; null values are copied as they are.
                if(key != null) {
                    parameters.put(entry.getKey(),entry.getValue());
                }
            }
        }
   }
}
