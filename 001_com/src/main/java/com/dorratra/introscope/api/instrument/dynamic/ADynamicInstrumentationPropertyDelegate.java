/*
 * Reads the classFileSizeLimit property through the agent's indexed properties, with 1 passed
 * alongside, and multiplies it by 512; a value of 4 gives 2048.
 */
package com.dorratra.introscope.api.instrument.dynamic;

import com.dorratra.introscope.agent.IAgent;

public class ADynamicInstrumentationPropertyDelegate {

    public static int getClassFileSizeLimit(IAgent fAgent) {
        return fAgent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(DynamicInstrumentationConstants.classFileSizeLimit,
                1, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer()) * 512;
    }

}
