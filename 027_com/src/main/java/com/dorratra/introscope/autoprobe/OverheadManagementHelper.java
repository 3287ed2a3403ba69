/*
 * Applies the agent's overhead level to tracer groups. The constructor records the initial agent
 * properties and registers a handler per overhead mode in OverheadSettings.
 * updateTracerGroupBuilders edits a compiler settings builder, and notifyDirectivesLoaded edits
 * loaded directive settings. Each first hands off to the mode's handler where one applies;
 * otherwise it copies enabled flags from the overhead manager's tracer group map. The level
 * property last seen is kept statically for getOverheadMode.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IOverheadManager;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.agent.transformer.dynamic.IOverheadHandler;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadSettings;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Iterator;
import java.util.Map;

public class OverheadManagementHelper implements IDirectiveLoadListener
{
    private IAgent fAgent;
    
    private IModuleFeedbackChannel fFeedback;
    
    private Module kModule = new Module("OverheadManagement");
    
    private final IOverheadManager fOverheadManager;
    
    public static final String AGENT_OBVERHEAD_CONTROL_KEY = "introscope.agent.overhead.level";
    
    private static volatile boolean defaultSettingsInitialized = false;
    
    /**
     * Stays null until updateTracerGroupBuilders runs with a non-null mode.
     */
    private static volatile String overheadModeAsString;
    
    /**
     * Agent properties are recorded before the handlers are created. Each low mode gets its own
     * AbsoluteLowModeOverheadHandler instance, and the default mode gets the do-nothing handler.
     */
    public OverheadManagementHelper(IAgent agent)
    {
        fAgent = agent;
        fFeedback = agent.IAgent_getModuleFeedback();
        fOverheadManager = fAgent.IAgent_getOverheadManager();
        OverheadSettings.setInitialAgentProperties(agent.IAgent_getIndexedProperties());
        OverheadSettings.registerOverheadHandler(OverheadMode.ABSOLUTE_LOW, new AbsoluteLowModeOverheadHandler());
        OverheadSettings.registerOverheadHandler(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND, new AbsoluteLowModeOverheadHandler());
        OverheadSettings.registerOverheadHandler(OverheadMode.DEFAULT, new NormalModeOverheadHandler());
    }
    
    /**
     * For ABSOLUTE_LOW, LOW_WITH_ONLY_FRONTEND_BACKEND or DEFAULT with a registered handler, the
     * handler receives the builder and applies its settings. Otherwise each group named in the
     * overhead manager's map is enabled or disabled in the builder.
     */
    public void updateTracerGroupBuilders(CompilerSettingsBuilder builder)
    {
        OverheadMode overheadMode = OverheadAdministrator.getOverheadMode();
       
        // Defaults to "Normal" when the key is absent.
        String overheadModeProperty = fAgent.IAgent_getIndexedProperties().getProperty(AGENT_OBVERHEAD_CONTROL_KEY, "Normal");
        
        // With no mode, nothing changes and the stored level string keeps its previous value.
        if(overheadMode== null)
        {
             return;
        }
        overheadModeAsString = overheadModeProperty;
        // DEFAULT is included here. With its handler registered, the do-nothing handler runs and
        // the overhead manager's map is not consulted.
        if((overheadMode!=null) && (overheadMode == OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND || OverheadMode.ABSOLUTE_LOW == overheadMode || OverheadMode.DEFAULT == overheadMode))
        {
            overheadMode.getOverheadSettings();
            IOverheadHandler overheadHandler = OverheadSettings.getOverheadHandler(overheadMode);
            if(overheadHandler!=null)
            {
                overheadHandler.setCompilerSettingsBuilder(builder);
                overheadHandler.controlOverhead(overheadMode.getOverheadSettings());
                return;
            }
        }
        // Reached when the mode is none of the three, or no handler is registered for it.
        if (fOverheadManager != null) {
            Map<String, Boolean> overheadMap = fOverheadManager.getTracerGroupMap();
            
            if(overheadMap!=null)
            {
                Iterator<String> i = overheadMap.keySet().iterator();
                
                while (i.hasNext()) {
                    String tracerGroupName = (String)i.next();
                    try
                    {
                        // An unparsable name throws DGInvalidFlagNameException, which is logged
                        // below. A valid name the builder lacks is logged and skipped here.
                        FlagName fn = FlagName.getFlagName(tracerGroupName); 
                        TracerGroupBuilder tg = builder.findTracerGroupBuilder(fn);
                    
                        if(tg ==null)
                        {
                            fFeedback.error(kModule, "Unknown tracer group: " + tracerGroupName);
                            continue;
                        }

                        // A group changes only if the builder marks it changeable and
                        // OverheadSettings does not list its name as unchangeable; otherwise a
                        // restart warning is logged. A null Boolean leaves a changeable group as
                        // it is.
                        if(tg.isChangeable() && !OverheadSettings.isUnchangeable(tg.getName().getName()))
                        {
                            Boolean b = (Boolean)overheadMap.get(tracerGroupName);    
                            fFeedback.trace(kModule, "Inspecting tracer group: " + tg.getName().toString() + " isChangeable =  " + ((TracerGroupBuilder)tg).isChangeable());
                        
                            if (b != null)
                            {
                                tg.setEnabled(b);
                                fFeedback.debug(kModule, "Setting tracer group: " + tg.getName().toString() + " isEnabled = " + b);
                            }
                        
                        }
                        else
                        {     
                            fFeedback.warn(kModule, "Changing tracer group: " + tracerGroupName + " requires agent restart.");
                        }
                    }
                    catch(DGInvalidFlagNameException e)
                    {
                        fFeedback.error(kModule, "Invalid tracer group: " + tracerGroupName);
                    }
                }
            }
        }
    }


    /**
     * With no mode, or level "Normal", nothing changes. Low modes with a registered handler
     * delegate to it. Other cases copy the overhead manager's flags onto each tracer group in the
     * loaded settings.
     */
    public void notifyDirectivesLoaded(Object dgCompilerSettigs)
    {
        if(dgCompilerSettigs instanceof DGCompilerSettings)
        {
            if (!defaultSettingsInitialized) {
                DGCompilerSettings settings = (DGCompilerSettings)dgCompilerSettigs;
            }
            //Check if overhead control is requested.
            String overheadModeProperty = fAgent.IAgent_getIndexedProperties().getProperty(AGENT_OBVERHEAD_CONTROL_KEY, "Normal");
            
            // Compared case-insensitively, so "normal" also returns here, skipping the overhead
            // manager's map as well.
            if (OverheadAdministrator.getOverheadMode() == null || "Normal".equalsIgnoreCase(overheadModeProperty)) // no overhead processing requested
            {
                return;
            }
            DGCompilerSettings s = (DGCompilerSettings)dgCompilerSettigs;
            s.getGroupInstrumentableMap();
            OverheadMode overheadMode = OverheadAdministrator.getOverheadMode();
            // DEFAULT is not delegated here. The handler works on the builder it was last given by
            // updateTracerGroupBuilders.
            if((overheadMode!=null) && (overheadMode == OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND || OverheadMode.ABSOLUTE_LOW == overheadMode))
            {
                overheadMode.getOverheadSettings();
                IOverheadHandler overheadHandler = OverheadSettings.getOverheadHandler(overheadMode);
                if(overheadHandler!=null)
                {
                    overheadHandler.controlOverhead(overheadMode.getOverheadSettings());
                    return;
                }
            }
        }
        // Also reached when the argument is not a DGCompilerSettings. Then this cast throws
        // ClassCastException, and a null argument fails on the next call.
        DGCompilerSettings s = (DGCompilerSettings)dgCompilerSettigs;
        Map<TracerGroup, Boolean> groups = s.getGroupInstrumentableMap();
        
        
        if (fOverheadManager != null) {

            Map<String, Boolean> overheadMap = fOverheadManager.getTracerGroupMap();
            
            if(overheadMap!=null)
            {
                // Walks the groups from the loaded settings, so overhead map names with no
                // matching group are ignored. Changeability is not checked on this path.
                Iterator<TracerGroup> i = groups.keySet().iterator();
                while (i.hasNext()) {
                    TracerGroup tg = (TracerGroup)i.next();
                    Boolean instrumentable = (Boolean)groups.get(tg);
                    Boolean b = (Boolean)overheadMap.get(tg.getName().toString());  
                
                    // Each group's instrumentable value must be non-null, since toString is called
                    // on it.
                    fFeedback.trace(kModule, "Inspecting tracer group: " + tg.toString() + ", instrumentable = " + instrumentable.toString() + " isLockedDisabled =  " +((TracerGroup)tg).isLockedDisabled()+" isChangeable  =" + tg.isChangeable());
                
                    if (b != null)
                    {
                        tg.setEnabled(b);
                        fFeedback.info(kModule, "Setting tracer group: " + tg.toString() + " isEnabled = "+ b);
                    }
                }
            }
        }
    }

    /**
     * Does nothing; present to complete IDirectiveLoadListener.
     */
    public void notifyRedefinitionComplete()
    {
        //NOP
    }
    
    
    /**
     * Returns the level string last stored by updateTracerGroupBuilders, "Normal" when the
     * property is unset, or null before that method has run.
     */
    public static String getOverheadMode(){
        
        return overheadModeAsString;
    	}
}
