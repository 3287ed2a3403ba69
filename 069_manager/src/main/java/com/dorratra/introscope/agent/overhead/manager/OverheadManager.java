/*
 * Loads feature controls from a core features.json and from the features.json of each registered
 * extension directory, then ranks them by priority and then by cost. It turns each feature on
 * while the running cost stays within a percentage "level" of the total cost, subject to forced-on
 * and forced-off name lists and the current overhead mode. The resulting states are turned into
 * tracer-group and property value maps; onChange writes the property values into incoming
 * configuration, and trace directives are then reloaded. The service starts only when the overhead
 * level property is not "Normal". Methods that read or replace sortedFeatureControls are
 * synchronized, except updateSustainabilityMetrics.
 */
package com.dorratra.introscope.agent.overhead.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IOverheadManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IOverheadListener;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.resource.IResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverheadManager implements IAgentService, IOverheadManager, IConfigurationListener, IOverheadListener {
  /**
   * Orders features by name only, so binarySearch can match a freshly loaded feature with the
   * earlier one of the same name; a null first name ranks after a named feature and equal to
   * another null name.
   */
  private class FeatureControlSearchComparator implements Comparator<FeatureControl> {
    public int compare(FeatureControl o1, FeatureControl o2) {
      String n1 = o1.getName();
      String n2 = o2.getName();

      if (n1 != null) {
        return n1.compareTo(n2);
      }

      if (n2 == null) {
        return 0;
      }

      return 1;
    }
  }

  /**
   * Puts higher priority first, then lower cost first: priorities 5 and 3 give 3 - 5 = -2, so the
   * priority 5 feature leads; equal priorities with costs 10 and 4 give 6, so the cost 4 feature
   * leads.
   */
  private class FeatureControlSortComparator implements Comparator<FeatureControl> {
    public int compare(FeatureControl o1, FeatureControl o2) {

      if (o1.getPriority() != o2.getPriority()) {
        return o2.getPriority() - o1.getPriority();
      }

      return o1.getCost() - o2.getCost();
    }
  }

  private static final String           kOverheadManagerEnabledPropertyKey = "introscope.agent.overhead.manager.enabled";

  /**
   * Read as an integer percentage, default 100, of the total feature cost that may be turned on;
   * this is the same key string that startService and AgentOverheadModeProperty read as a mode
   * name.
   */
  private static final String           kOverheadLevelPropertyKey          = "introscope.agent.overhead.level";
  /**
   * Both force keys hold comma-separated feature names.
   */
  private static final String           kOverheadForceOnPropertyKey        = "introscope.agent.overhead.force.on";
  private static final String           kOverheadForceOffPropertyKey       = "introscope.agent.overhead.force.off";

  private static final Module           kModule                            = new Module("OverheadManagement");

  private IModuleFeedbackChannel        fFeedback;

  protected static final String         featuresJSONfileName                = "features.json";

  private static final String           fCoreConfigDirName                 = "config";

  private ConfigurationWatcher          fConfigurationWatcher              = null;

  private IResource                     fProfileResource                   = null;

  /**
   * Set during startup only when the extension directory is known; while null, nothing is loaded
   * or watched at startup.
   */
  protected static ExtendedFile         fFeaturesfile                      = null;

  private IDynamicInstrumentationTransformer fTransformer;

  /**
   * Sum of the costs of all loaded features, recomputed by getFeatures, and the base the level
   * percentage is applied to.
   */
  int                                   totalCostOfFeatures                = 0;

  /**
   * Current features, normally in priority/cost order; reloadFeatureControlStructures briefly
   * re-sorts the old list by name before replacing it.
   */
  List<FeatureControl>                  sortedFeatureControls              = null;

  private IAgent                        fAgent;
  private ExtensionAdministrator        fAdministrator;
  private FeaturesFileWatcher           fWatcher;

  /**
   * Null until startService runs; updateForcedOnOffLists replaces these with new sets rather than
   * editing them.
   */
  private Set<String>                   forcedOnFeatures                   = null;
  private Set<String>                   forcedOffFeatures                  = null;

  /**
   * Maps an extension name to the directory whose features.json is read after the core file.
   */
  private final Map<String, String>     fExtensionMap                      = new HashMap<String, String>();
  int                                   level                              = 100;

  private FeatureControlSortComparator  featureControlSortComparator       = new FeatureControlSortComparator();

  private FeatureControlSearchComparator featureControlSearchComparator     = new FeatureControlSearchComparator();

  /**
   * Null until setOverheadMode is called; the two low modes turn off every feature that is not
   * forced.
   */
  private OverheadMode                  targetOverheadMode                 = null;

  public static final String AGENT_OBVERHEAD_CONTROL_KEY                 = "introscope.agent.overhead.level";

  /**
   * Wires the manager into the agent; fields used elsewhere stay null when this returns early, so
   * the other methods assume a non-"Normal" level was configured.
   */
  public void IAgentService_startService(IAgent agent, Map params) throws Exception {
    fAgent = agent;

    // see if we're enabled
    fFeedback = agent.IAgent_getModuleFeedback();

    // A missing value defaults to "Normal" and the comparison ignores case, so the service only
    // starts for an explicit other value.
    String overheadMode = fAgent.IAgent_getIndexedProperties().getProperty(AGENT_OBVERHEAD_CONTROL_KEY, "Normal");
    if("Normal".equalsIgnoreCase(overheadMode)) {
      fFeedback.info(kModule, "Overhead Management Service disabled.");
      return;
    }

    fFeedback.info(kModule, "Overhead Mangement Service starting");

    forcedOnFeatures = new HashSet<String>();
    forcedOffFeatures = new HashSet<String>();

    // The params map must carry the administrator under this key, because its profile resource and
    // extension directory are used right away.
    fAdministrator = (ExtensionAdministrator) params.get("ExtensionAdministrator");

    fProfileResource = fAdministrator.getProfileResource();

    // read features.json in config at root level
    ExtendedFile coreExt = fAdministrator.getAgentExtensionDirectory();
    if (coreExt != null) {
      // The core file sits in a "config" directory beside the extension directory: for an
      // extension directory /agent/extensions the file is /agent/config/features.json.
      String corePath = coreExt.getParentFile().getAbsolutePath();
      String FeaturesfilePath = corePath + File.separator + fCoreConfigDirName + File.separator + featuresJSONfileName;
      fFeaturesfile = new ExtendedFile(FeaturesfilePath);
    }
    // Registered before loading so later changes to the level key reach
    // AgentOverheadModeProperty.set.
    fAgent.IAgent_getConfigurationManager().add(new AgentOverheadModeProperty(agent));
    if (fFeaturesfile != null) {
      // Startup mode makes every feature's enabled flag follow its computed state, not only the
      // dynamic ones.
      reloadFeatureControlStructures(true);

      // start watching features.json
      fWatcher = new FeaturesFileWatcher(this);
      fWatcher.start();
    }

    ((ACommonAgent) fAgent).setOverHeadManager(this);

    // updateProperties and notifyConfigurationWatcher later use this watcher to reload or re-check
    // configuration.
    fConfigurationWatcher = ((ACommonAgent) fAgent).getConfigurationWatcher();
    fConfigurationWatcher.addConfigurationTweaker(this);

    OverheadAdministrator.registerOverheadControlSubscriber(this);
  }

  public int IAgentService_getServiceVersion() {
    return 2;
  }

  /**
   * Reads the whole file line by line, joining lines without separators, and parses it; parse and
   * I/O failures are logged and null is returned, which readFeatureControlFiles skips.
   */
  public FeatureControl[] readJSON(ExtendedFile file) {
    FeatureControl[] featureControls = null;

    try {
      FileInputStream in = new FileInputStream(file.getFile());
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      String line = reader.readLine();

      StringBuilder jsonBuffer = new StringBuilder();
      while (line != null) {
        jsonBuffer.append(line);
        line = reader.readLine();
      }

      reader.close();

      featureControls = parseJSON(jsonBuffer.toString());

      return featureControls;
    } catch (JsonParseException e) {
      /* fails here if the json file is corrupted */
      fFeedback.error(kModule, "Cannot read Feature Control JSON file " + file.getAbsolutePath() + " : " + e.getMessage());
      if (fFeedback.isDebugEnabled(kModule)) {
        fFeedback.debug(kModule, "Cannot read file: ", e);
      }
    } catch (FileNotFoundException e) {
      fFeedback.error(kModule, "Cannot read Feature Control JSON file " + file.getAbsolutePath() + " : " + e.getMessage());
      if (fFeedback.isDebugEnabled(kModule)) {
        fFeedback.debug(kModule, "Cannot read file: ", e);
      }
    } catch (IOException e) {
      fFeedback.error(kModule, "Cannot read Feature Control JSON file" + file.getAbsolutePath() + " : " + e.getMessage());
      if (fFeedback.isDebugEnabled(kModule)) {
        fFeedback.debug(kModule, "Cannot read file: ", e);
      }
    }

    return featureControls;
  }

  /**
   * Expects a top-level JSON array; the registered deserializers build each FeatureControl and its
   * actions, and malformed text raises JsonSyntaxException to the caller.
   */
  public static FeatureControl[] parseJSON(String json) throws JsonSyntaxException {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(FeatureControl.class, new FeatureControlDeserializer());
    gsonBuilder.registerTypeAdapter(FeatureControlAction.class, new FeatureControlActionDeserializer());
    Gson gson = gsonBuilder.disableHtmlEscaping().create();
    FeatureControl[] featureControls = gson.fromJson(json, FeatureControl[].class);
    return featureControls;
  }

  /**
   * Maps each tracer group named in a feature's actions to its on value when the feature is
   * enabled, or its off value otherwise; null values add nothing. Because features are visited in
   * list order, a later feature naming the same group overwrites an earlier one. Returns null, not
   * an empty map, when no features are loaded.
   */
  public synchronized Map<String, Boolean> getTracerGroupMap() {
    Map<String, Boolean> tracerGroupMap = null;
    if (sortedFeatureControls != null && sortedFeatureControls.size() > 0) {
      tracerGroupMap = new HashMap();
      for (FeatureControl feature : sortedFeatureControls) {
        if (feature.getActions() != null) {
          FeatureControlAction[] actions = feature.getActions();
          for (FeatureControlAction action : actions) {
            if (action instanceof FeatureControlActionTracerGroup) {
              if (action.getName() != null) {
                FeatureControlActionTracerGroup at = (FeatureControlActionTracerGroup) action;
                // Uses the applied enabled flag, not the computed turned-on state, so non-dynamic
                // features keep their last applied value between reloads.
                if (feature.isEnabled() && at.getOnValue() != null) {
                  tracerGroupMap.put(at.getName(), at.getOnValue());
                }
                if (!feature.isEnabled() && at.getOffValue() != null) {
                  tracerGroupMap.put(at.getName(), at.getOffValue());
                }
              }
            }
          }
        }
      }
      return tracerGroupMap;
    }

    return tracerGroupMap;
  }

  /**
   * Same walk as getTracerGroupMap but for property actions, giving property name to string value;
   * the last feature in list order wins for a repeated name, and null is returned when nothing is
   * loaded.
   */
  public synchronized Map<String, String> getPropertyMap() {
    Map<String, String> propertyGroupMap = null;
    if (sortedFeatureControls != null && sortedFeatureControls.size() > 0) {
      propertyGroupMap = new HashMap<String, String>();
      for (FeatureControl feature : sortedFeatureControls) {
        if (feature.getActions() != null) {
          FeatureControlAction[] actions = feature.getActions();
          for (FeatureControlAction action : actions) {
            if (action instanceof FeatureControlActionProperty) {
              if (action.getName() != null) {
                FeatureControlActionProperty ap = (FeatureControlActionProperty) action;
                if (feature.isEnabled() && ap.getOnValue() != null) {
                  propertyGroupMap.put(ap.getName(), ap.getOnValue());
                }
                if (!feature.isEnabled() && ap.getOffValue() != null) {
                  propertyGroupMap.put(ap.getName(), ap.getOffValue());
                }
              }
            }
          }
        }
      }
      return propertyGroupMap;
    }

    return propertyGroupMap;
  }

  /**
   * Walks features in priority/cost order, adding each cost to a running total before deciding,
   * and turns a feature on while that total is within levelCost. With total cost 200 and level 50,
   * levelCost is 100; costs 40, 50, 30 give totals 40, 90, 120, so the first two turn on and the
   * third off. Integer division truncates: total 7 at level 50 gives 3.
   */
  private void calculateFeatureStates(int level, boolean startup) {
    int currentCost = 0;
    int levelCost = (totalCostOfFeatures * level) / 100;

    fFeedback.info(kModule, "inside calculateFeatureStates " + forcedOnFeatures);

    Iterator<FeatureControl> i = sortedFeatureControls.iterator();
    while (i.hasNext()) {
      FeatureControl feature = i.next();

      // Forced features still add to the running cost, so they use up budget for the features
      // after them.
      currentCost += feature.getCost();

      // A name present in both lists is treated as forced on, since this check comes first.
      if (forcedOnFeatures.contains(feature.getName())) {
        // the feature is forced on; disregard the level or how it reached this method
        fFeedback.info(kModule, "Feature " + feature.getName() + " is forced on.");
        feature.setState(true);
      } else if (forcedOffFeatures.contains(feature.getName())) {
        // the feature is forced off
        fFeedback.info(kModule, "Feature " + feature.getName() + " is forced off.");
        feature.setState(false);
      } else {
        // regular features; set state based on current level
        if(targetOverheadMode != null 
            && (targetOverheadMode == OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND || targetOverheadMode == OverheadMode.ABSOLUTE_LOW)) {
          feature.setState(false);
        } else {
          feature.setState(currentCost <= levelCost);
        }
      }

      // Outside startup, only dynamic features apply the new state at once; others keep their
      // previous enabled flag.
      if(startup || feature.isDynamic()) {
        feature.setEnabled(feature.isTurnedOn());      
      }
    }
  }

  /**
   * Sorts the given list in place, stores it as the current list and recomputes the total cost, so
   * callers must pass the full feature set.
   */
  public List<FeatureControl> getFeatures(List<FeatureControl> featureControls) {
    int totalCost = 0;
    for (FeatureControl f : featureControls) {
      totalCost += f.getCost();
    }
    totalCostOfFeatures = totalCost;

    Collections.sort(featureControls, featureControlSortComparator);
    sortedFeatureControls = featureControls;
    return sortedFeatureControls;
  }
  
  
  
  /**
   * The mode must be stored before reloading because calculateFeatureStates and the forced-list
   * code read it; properties and trace directives are then reapplied.
   */
  public void setOverheadMode(OverheadMode mode) {
    targetOverheadMode = mode;
    reloadFeatureControlStructures(false);
    applyFeatureControlStructures();    
  }
  
  public OverheadMode getCurrentOverheadMode() {
    //TODO: There is no implementation available for this interface.
    return null;
  }

  /**
   * Returns a list that is never null: core features first, then those of each registered
   * directory whose features.json exists, in the map's iteration order. A missing core file is
   * logged through readJSON and adds nothing.
   */
  private List<FeatureControl> readFeatureControlFiles() {
    List<FeatureControl> featuresControls = new ArrayList<FeatureControl>();

    FeatureControl[] features = readJSON(fFeaturesfile);
    if (features != null) {
      featuresControls.addAll(Arrays.asList(features));
    }

    for (String directory : fExtensionMap.values()) {
      String FeaturesfilePath = directory + File.separator + featuresJSONfileName;
      ExtendedFile featuresfile = new ExtendedFile(FeaturesfilePath);
      if (featuresfile.exists()) {
        features = readJSON(featuresfile);
        if (features != null) {
          featuresControls.addAll(Arrays.asList(features));
        }
      }
    }

    return featuresControls;
  }

  // load json file data into FeatureControlStructures depending on overhead settings
  public synchronized void reloadFeatureControlStructures(boolean startup) {
    List<FeatureControl> featureControls = readFeatureControlFiles();
    if (featureControls != null) {

      // reuse previous enabled state if present
      if (!startup && sortedFeatureControls != null) {
        Collections.sort(sortedFeatureControls, featureControlSearchComparator);

        for (FeatureControl newFeature : featureControls) {
          int index = Collections.binarySearch(sortedFeatureControls, newFeature, featureControlSearchComparator);
          if (index >= 0) {
            FeatureControl feature = sortedFeatureControls.get(index);
            newFeature.setEnabled(feature.isEnabled());
            fFeedback.debug(kModule, "Feature " + newFeature.getName() + " current state isEnabled=" + newFeature.isEnabled());
          }
        }
      }

      // Replaces the current list with the new one, sorted by priority and cost.
      getFeatures(featureControls);

      // Takes the level from the agent's current properties, while onChange takes it from the
      // incoming ones.
      level = fAgent.IAgent_getIndexedProperties().getIntProperty(kOverheadLevelPropertyKey, 100);

      // Refresh both forced lists before computing states; whether they changed does not matter
      // here.
      updateForcedOnOffLists(true);
      updateForcedOnOffLists(false);

      calculateFeatureStates(level, startup);

      updateSustainabilityMetrics();
    }
  }

  // apply the currently calculated Feature Control state to trace groups and properties
  public synchronized void applyFeatureControlStructures() {
    updateProperties();
    updateTraceGroups();
  }

  /**
   * Publishes name, cost, priority and enabled/turned-on as 1 or 0 for every feature, then the
   * generic metrics; requires sortedFeatureControls to be set.
   */
  public void updateSustainabilityMetrics() {
    SustainabilityService sustainabilityService = SustainabilityService.getSustainabilityServiceInstance();
    if (sustainabilityService != null) {
      long totalEnabled = 0;
      long totalTurnedOn = 0;
      for (FeatureControl featureControl : sortedFeatureControls) {
        sustainabilityService.setFeatureControlMetrics(
          featureControl.getName(),
          featureControl.getCost(),
          featureControl.getPriority(),
          featureControl.isEnabled() ? 1 : 0,
          featureControl.isTurnedOn() ? 1 : 0);

          if (featureControl.isEnabled()) {
            totalEnabled++;
          }
          if (featureControl.isTurnedOn()) {
            totalTurnedOn++;
          }
      }
      sustainabilityService.setFeatureControlGenericMetrics();
    }
  }

  private void updateTraceGroups() {
    if (getTransformer() != null) {
      fTransformer.reloadDirectives(null);
    }
  }

  private void updateProperties() {
    fConfigurationWatcher.reloadConfig();
  }

  /**
   * Caches the transformer once found; while the administrator is missing or returns none, each
   * call looks again and updateTraceGroups does nothing.
   */
  private IDynamicInstrumentationTransformer getTransformer() {
    if (fTransformer == null) {
      TransformerAdministrator transformerAdministrator = fAgent.IAgent_getTransformerAdministrator();
      if (transformerAdministrator != null) {
        fTransformer = transformerAdministrator.getDynamicInstrumentationTransformer();
      }
    }

    return fTransformer;
  }

  /**
   * Registering an existing name replaces its directory; the reload keeps earlier enabled flags by
   * feature name.
   */
  public void registerFeaturesFile(String name, String directory) {
    fExtensionMap.put(name, directory);
    fWatcher.register(directory);
    reloadFeatureControlStructures(false);
  }

  /**
   * The directory is looked up before removal because the watcher needs it.
   */
  public void deregisterFeaturesFile(String name) {
    String directory = fExtensionMap.get(name);
    fWatcher.deregister(directory);
    fExtensionMap.remove(name);
    reloadFeatureControlStructures(false);
  }

  public IModuleFeedbackChannel getFeedback() {
    return fFeedback;
  }

  public Module getModule() {
    return kModule;
  }

  // observer for config changes - used to override configurable property values
  public synchronized void onChange(IndexedProperties newProps) {
    // agent property is level
    int newLevel = newProps.getIntProperty(kOverheadLevelPropertyKey, 100);

    boolean levelChanged = false;

    // Both lists are refreshed into separate variables so neither update is skipped by
    // short-circuit evaluation.
    boolean isOnListChanged = updateForcedOnOffLists(true);
    boolean isOffListChanged = updateForcedOnOffLists(false);
    if(isOnListChanged || isOffListChanged) {
      levelChanged = true;
    }

    if (newLevel != level) {
      level = newLevel;
      levelChanged = true;
    }

    if (levelChanged && sortedFeatureControls != null) {
      // Recomputed with startup false, so only dynamic features change their enabled flag here.
      calculateFeatureStates(level, false);

      updateSustainabilityMetrics();
    }

    // put current featurestate property data into newProps, overriding any other settings
    Map<String, String> propMap = getPropertyMap();
    if (propMap != null) {
      Iterator<Map.Entry<String, String>> it = propMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> e = it.next();

        String key = e.getKey();
        String value = e.getValue();
        String oldValue = newProps.getProperty(key);

        if (oldValue == null || !oldValue.equals(value)) {
          fFeedback.debug(kModule, "Overriding property " + key + ", old value = " + oldValue + ", new value = " + value);
          newProps.setProperty(key, value);
        }
      }
    }

    // reload the trace directives whenever the feature states were recalculated
    if (levelChanged) {
      updateTraceGroups();
    }
  }

  /**
   * Does nothing before startService has obtained the watcher.
   */
  public void notifyConfigurationWatcher() {
    if (fConfigurationWatcher != null) {
      fConfigurationWatcher.checkForChangeNow();
    }
  }

  public String getProfileName() {
    if (fProfileResource != null) {
      return fProfileResource.IResource_getLocation();
    }

    return null;
  }

  /**
   * Checks the property which lists the force on/off features and recalculates the names
   * @param isForcedOnList true for the forced-on list, false for the forced-off list
   * @return whether or not the list was modified
   */
  private boolean updateForcedOnOffLists(boolean isForcedOnList) {
    // Returning false here keeps the previous sets untouched, so they take effect again after
    // ABSOLUTE_LOW is left.
    if(OverheadMode.ABSOLUTE_LOW == targetOverheadMode){
      /*
        we ignore forcedlists during ABSOLUTE_LOW overhead mode
        the forced lists will be applied after exiting ABSOLUTE_LOW mode
        in any other mode.
       */
      return false;
    }
    boolean isListUpdated = false;
    String separator = ",";
    String propertyKey = null;
    if(isForcedOnList){
      propertyKey = kOverheadForceOnPropertyKey;
    } else {
      propertyKey = kOverheadForceOffPropertyKey;
    }
    // A fresh set is compared with the previous field value and then replaces it, so the result
    // reports any change in membership.
    Set<String> set = new HashSet<String>();
    calculateForcedOnProperty(separator, propertyKey, set);
    //checking if the contents of the list have changed
    if(isForcedOnList) {
      if (!CollectionEquivalenceCheckers.setsAreEquivalent(forcedOnFeatures, set)) {
        isListUpdated = true;
      }
      forcedOnFeatures = set;
    } else {
      if (!CollectionEquivalenceCheckers.setsAreEquivalent(forcedOffFeatures, set)) {
        isListUpdated = true;
      }
      forcedOffFeatures = set;
    }
    return isListUpdated;
  }

  /**
   * Serves both forced lists. A non-blank property wins and its comma-separated names are added;
   * otherwise, only in LOW_WITH_ONLY_FRONTEND_BACKEND mode, the mode's own force-on names are
   * added.
   */
  private void calculateForcedOnProperty(String separator, String propertyKey, Set<String> set) {
    if(fAgent.IAgent_getIndexedProperties().getTrimmedProperty(propertyKey) != null) {
      String[] separated = fAgent.IAgent_getIndexedProperties().safeGetSeparatedProperty(propertyKey, separator);
      if(separated != null) {
        set.addAll(Arrays.asList(separated));
      }
    } else if (targetOverheadMode != null && targetOverheadMode == OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND) {
      set.addAll(targetOverheadMode.getOverheadSettings().getForceOnList());
    }
  }
  
  /**
   * Handles changes to the overhead level key, comparing values case-insensitively. "Low" and
   * "None" switch the administrator's mode only when it is not already in that mode; "Normal"
   * coming from either low mode only logs that a restart is needed; other values are ignored.
   */
  final class AgentOverheadModeProperty extends ConfigurationProperty {

    private AgentOverheadModeProperty(IAgent agent) {
      super(AGENT_OBVERHEAD_CONTROL_KEY,
        "",
        agent.IAgent_getModuleFeedback(), OverheadManager.kModule, agent.IAgent_getStringLocalizer());
    }
    
    public void set(Object newValue) {
      
      String value = (String)newValue; 
      if (newValue != null && ((String)newValue).trim().length() != 0
          && value.equalsIgnoreCase("Low")
          && OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND != OverheadAdministrator.getOverheadMode()) {
        getFeedback().info(kModule, "Agent Overhead Level set to low. Only Frontend and Backend tracings will be ON."+ computeMsg());
        OverheadAdministrator.setOverheadMode(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND, getFeedback(), false);
      }

      boolean none =  newValue != null
         && ((String)newValue).trim().length() != 0
         && value.equalsIgnoreCase("None")
         && OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode();
      if(none){
        getFeedback().info(kModule, "Agent Overhead Level set to None. Agent will attempt to disable all existing instrumentations." + computeMsg());
        OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW, getFeedback(), false);
      }
     
      //from Low and None modes, changing to Normal mode only logs that a restart is needed
      if(newValue != null && (((String)newValue).trim().length() != 0 && value.equalsIgnoreCase("Normal")
          && (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode() || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()))) {
        getFeedback().info(kModule, "Agent Overhead Level changed to Normal. Changing from None/Low to Normal requires Agent restart.");        
      }
    }

    /**
     * Appended to the "Low" and "None" log messages to warn about the CPU cost of class
     * redefinition.
     */
    private String computeMsg() {
      return "This could cause little increase in CPU usage when system is under high load."
          + "The CPU usage should drop significantly after the class Redefinition is complete which usually takes couple of minutes under high load.";
    }
  }
}
