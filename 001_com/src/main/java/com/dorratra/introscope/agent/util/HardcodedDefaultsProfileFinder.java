/*
 * Builds a fallback set of agent properties in code instead of reading a profile. The result
 * always sets TCP transport to host "localhost" on port 5001. Each call returns a new
 * IndexedProperties and sends one localized status message to the caller's feedback.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.IIndexedPropertiesFinder;
import com.dorratra.util.finder.IIndexedPropertiesFinderFeedback;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

public class HardcodedDefaultsProfileFinder
    implements
        IIndexedPropertiesFinder
{
    /**
     * Used only to look up the text of the fallback status message.
     */
    private final IStringLocalizer   fLocalizer;
    
    /**
     * @param inLocalizer the localizer in use
     */
    public HardcodedDefaultsProfileFinder(IStringLocalizer inLocalizer)
    {
        // The localizer must be non-null; it is used on every lookup.
        Assertion.wilyAssert(inLocalizer != null);
        
        fLocalizer = inLocalizer;
    }
    
    public IndexedProperties IIndexedPropertiesFinder_findProperties(
        IIndexedPropertiesFinderFeedback inFeedback)
    {
        // A new object on each call, so callers can change the result without affecting later
        // calls.
        IndexedProperties   resultProps = new IndexedProperties();
        
        resultProps.put("introscope.agent.enterprisemanager.transport", "TCP");
        resultProps.put("introscope.agent.enterprisemanager.transport.tcp.host", "localhost");
        resultProps.put("introscope.agent.enterprisemanager.transport.tcp.port", 
            Integer.toString(5001));
        
        String  statusMessage =
            fLocalizer.IStringLocalizer_getLocalizedString(
                "Agent_Profile_Search_Falling_Back_On_Defaults_Message");
        
        // The feedback is used without a null check, so callers must pass a real one.
        inFeedback.IIndexedPropertiesFinderFeedback_feedbackStatus(statusMessage);
        
        return  resultProps;
    }
}
