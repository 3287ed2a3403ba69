/*
 * Applies the lowest overhead level. When asked to control overhead, it passes false for every
 * tracer-group flag in the compiler settings builder except the force-on list. Its fixed property
 * map turns off GC monitoring, sampling, deep tracing, deep entry points and backend detection. It
 * sets deep instrumentation to low and puts every URL into one default group.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.introscope.agent.transformer.dynamic.IOverheadHandler;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadSettings;

import java.util.HashMap;
import java.util.Map;

public class AbsoluteLowModeOverheadHandler extends BaseOverheadHandler implements IOverheadHandler
{
    @Override
    public void controlOverhead(OverheadSettings overheadSettings)
    {
        // compilerSettingsBuilder is null until setCompilerSettingsBuilder runs. The initial
        // tracer group settings come from the first builder any handler received.
        compilerSettingsBuilder.updateAllFlagsExcept(overheadSettings.getForceOnList(), kModule, false, OverheadSettings.getInitialTracerGroupSettings());
    }


    /**
     * The base constructor calls this, so it must not rely on subclass fields. Each call returns a
     * new map.
     */
    public Map<String, String> getChangeableProperties()
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("introscope.agent.gcmonitor.enable", "false");
        properties.put("introscope.agent.urlgroup.keys", "default");
        properties.put("introscope.agent.urlgroup.group.default.pathprefix", "*");
        properties.put("introscope.agent.urlgroup.group.default.format", "Default");
        properties.put("introscope.agent.transactiontracer.sampling.enabled", "false");
        properties.put("introscope.agent.deep.instrumentation.level", "low");
        properties.put("introscope.agent.deep.entrypoint.enabled", "false");
        properties.put("introscope.agent.automatic.backend.detection.enabled", "false");
        properties.put("introscope.agent.deep.trace.enabled", "false");
        return properties;
    }
}
