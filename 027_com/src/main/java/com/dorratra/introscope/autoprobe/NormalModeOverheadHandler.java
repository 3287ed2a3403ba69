/*
 * Handler for the default overhead mode that changes nothing. It overrides no properties, leaves
 * the compiler settings builder alone and reports an empty property map.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.introscope.agent.transformer.dynamic.IOverheadHandler;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadSettings;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Collections;
import java.util.Map;

public class NormalModeOverheadHandler extends BaseOverheadHandler implements IOverheadHandler
{
    public void updateProperties(IndexedProperties props)
    {
    }
    public void controlOverhead(OverheadSettings overheadSettings){}
    public Map<String, String> getChangeableProperties()
    {
        return Collections.emptyMap();
    }
}
