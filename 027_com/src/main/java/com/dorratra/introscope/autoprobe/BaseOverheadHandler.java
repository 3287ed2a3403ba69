/*
 * Shared base for overhead handlers. The caller injects a compiler settings builder and a feedback
 * channel. The first builder given to any handler has its tracer-group map recorded in
 * OverheadSettings as the initial settings. updateProperties rewrites agent properties to match
 * the subclass's map. Subclasses supply that map and the overhead control action.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.introscope.agent.transformer.dynamic.IOverheadHandler;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadSettings;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseOverheadHandler implements IOverheadHandler
{
    public static Module kModule = new Module("OverheadManagement");
    
    /**
     * Filled in the constructor, but updateProperties asks the subclass again rather than reading
     * this field.
     */
    protected Map<String, String> changeableProprties = new HashMap<String, String>();
    
    
    /**
     * The abstract getChangeableProperties runs before subclass field initializers, so
     * implementations must not depend on instance state.
     */
    protected BaseOverheadHandler()
    {
        changeableProprties = getChangeableProperties();
    }
    
    public abstract Map<String, String> getChangeableProperties();

    /**
     * Static, so it is shared by every handler of every subclass.
     */
    private static volatile boolean initialized = false;
    
    protected CompilerSettingsBuilder compilerSettingsBuilder = null;
    
    public void setCompilerSettingsBuilder(Object csb)
    {
        compilerSettingsBuilder = (CompilerSettingsBuilder) csb;
        
        // Only the first builder's tracer group map is recorded. Later builders replace the field
        // but not the initial settings.
        if(!initialized)
        {
            OverheadSettings.setInitialTracerGroupSettings(compilerSettingsBuilder.getTracerGroupMap());
            initialized = true;
        }
    }
    
    public void updateProperties(IndexedProperties props)
    {
        // Keys whose current value equals the wanted value are skipped silently. Missing or
        // different values are logged and overwritten. Example: gcmonitor.enable at "true" with
        // "false" wanted gives one info line, and the property becomes "false".
        Map<String, String> propMap = getChangeableProperties();
        Iterator<Map.Entry<String, String>> it = propMap.entrySet().iterator();
        
        while(it.hasNext())
        {
            Map.Entry<String, String> e = it.next();
            String key = e.getKey();
            String value = e.getValue();

            String oldValue = props.getProperty(key);
            
            if((oldValue!=null) && oldValue.equals(value))
            {
               continue;
            }
            
            // setFeedbackChannel must have been called before any property differs from the wanted
            // value.
            feedbackChannel.info(kModule, "Overriding property "+ key  + ", old value = " + oldValue + ", new value = " + value);
                        
            props.setProperty(key, value);
        }
        
    }
    
    protected IModuleFeedbackChannel feedbackChannel;
    public void setFeedbackChannel(IModuleFeedbackChannel feedbackChannel)
    {
        this.feedbackChannel = feedbackChannel;
    }
}
