/*
 * Keeps a sorted map from tracer group name to an enabled flag, built from agent properties:
 * per-group keys under the "introscope.autoprobe.enable.tracergroup." prefix, then the
 * comma-separated enable list, then the disable list. The evaluate methods push that map onto
 * either a settings builder or finished compiler settings, logging each outcome. The controller
 * registers itself as a configuration listener; onChange rebuilds the map and asks the dynamic
 * instrumentation transformer to reload directives only when the map actually differs. Either
 * initializeTracerGroups or an onChange call must set the map before any evaluate call, which
 * dereferences it.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TracerGroupPropertyController implements IConfigurationListener {

	private final IAgent fAgent;
	private IDynamicInstrumentationTransformer fTransformer;
	private TreeMap<String, Boolean> fTracerGroupMap;
	private final IModuleFeedbackChannel fFeedback;
	
	public TracerGroupPropertyController(IAgent agent) {
		fAgent = agent;
		// Registering here means onChange may run before initializeTracerGroups; onChange handles
		// that by building the map without triggering a reload.
		fAgent.addConfigurationListener(this);
		fFeedback = fAgent.IAgent_getModuleFeedback();
	}
	
	public void initializeTracerGroups() {
		fTracerGroupMap = getTraceGroupPropertyMap(fAgent.IAgent_getIndexedProperties());
		loadTracerGroupsProperties(fAgent.IAgent_getIndexedProperties(),
				fTracerGroupMap);
	}

	TreeMap<String, Boolean> getTraceGroupPropertyMap(IndexedProperties props) {
		TreeMap<String, Boolean> map = new TreeMap<String, Boolean>();
		for (Iterator<Object> it = props.keySet().iterator(); it.hasNext();) {
			String key = (it.next()).toString();
			// For example, "introscope.autoprobe.enable.tracergroup.Foo" set to true yields the
			// entry Foo -> true; the remainder after the prefix is trimmed.
			if (key.startsWith("introscope.autoprobe.enable.tracergroup.")) {
				String group = key.substring("introscope.autoprobe.enable.tracergroup."
						.length());
				boolean value = props.getBooleanProperty(key);
				map.put(group.trim(), Boolean.valueOf(value));
			}
		}
		return map;
	}
	
	/*
	 * add the names of the tracergroups enabled or disabled via the agent property file
	 */
	void loadTracerGroupsProperties(IndexedProperties props,
			TreeMap<String, Boolean> tracerGroups) {
		String enableTracerGroups = props
				.getProperty("introscope.autoprobe.enable.tracergroups");
		// The enable list is applied after the per-group keys, so a name in the list overrides
		// that name's own key.
		loadTracerGroupsProperties(enableTracerGroups, true, tracerGroups);
		String disableTracerGroups = props
				.getProperty("introscope.autoprobe.disable.tracergroups");
		// The disable list is applied last, so a name present in both lists ends up false.
		loadTracerGroupsProperties(disableTracerGroups, false, tracerGroups);
	}

	// parse list of tracergrouppropery values 
	void loadTracerGroupsProperties(String tracerGroupValue,
			boolean tgValue, TreeMap<String, Boolean> tracerGroups) {
		if ((tracerGroupValue == null) || tracerGroupValue.isEmpty()) {
			return;
		}

		// For "A, B" the pieces are "A" and " B"; each is trimmed before storing, giving A and B.
		String[] tracerGroupKeys = tracerGroupValue.split(",");

		for (String tracerGroupKey : tracerGroupKeys) {

			// trim off white space
			if ((tracerGroupKey != null) && !tracerGroupKey.isEmpty()) {
				tracerGroupKey = tracerGroupKey.trim();
				tracerGroups.put(tracerGroupKey, tgValue);
			}
		}
	}

	/**
	 * Entries come out in sorted name order; a failure for one group is logged as a warning and
	 * the remaining groups are still applied.
	 */
	public void evaluateTracerGroupControlProperties(CompilerSettingsBuilder builder) {
		Iterator<Map.Entry<String, Boolean>> it = this.fTracerGroupMap
				.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, Boolean> entry = it.next();

			String group = entry.getKey();
			boolean value = (entry.getValue()).booleanValue();
			try {
				setTracerGroup(builder, group, value);
				this.fFeedback.info("Property override setting tracer group: "
						+ group + "=" + value);
			} catch (Exception e) {
				this.fFeedback
						.warn("Property override Setting tracer group: " + group
								+ " failed:" + e);
			}
		}
	}
	
	public void evaluateTracerGroupControlProperties(DGCompilerSettings compilerSettings) {

		Iterator<Map.Entry<String, Boolean>> it = this.fTracerGroupMap
				.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, Boolean> entry = it.next();

			String group = entry.getKey();
			boolean value = (entry.getValue()).booleanValue();
			try {
				setTracerGroup(compilerSettings, group, value);
				this.fFeedback.info("Property override setting tracer group: "
						+ group + "=" + value);
			} catch (Exception e) {
				this.fFeedback
						.warn("Property override Setting tracer group: " + group
								+ " failed:" + e);
			}
		}
	}

	/**
	 * Throws for null settings, a blank name or an unknown group; unlike the builder variant, the
	 * name is looked up untrimmed.
	 */
	public void setTracerGroup(DGCompilerSettings compilerSettings, String groupName,
			boolean state) throws Exception {
		if (compilerSettings == null) {
			throw new Exception("compilerSettings null");
		}
		if ((groupName == null) || (groupName.trim().length() == 0)) {
			throw new Exception("groupName invalid");
		}

		TracerGroup tracingTG = compilerSettings.getTracerGroup(groupName);
		if (tracingTG == null) {
			throw new Exception("TracerGroup not found");
		}
		tracingTG.setEnabled(state);
	}

	public void setTracerGroup(CompilerSettingsBuilder builder, String groupName,
			boolean state) throws Exception {
		if (builder == null) {
			throw new Exception("compilerSettings null");
		}
		if ((groupName == null) || (groupName.trim().length() == 0)) {
			throw new Exception("groupName invalid");
		}

		// The trimmed name is turned into a FlagName because the builder looks groups up by
		// FlagName.
		FlagName fn = FlagName.getFlagName(groupName.trim());
		TracerGroupBuilder tg = builder.findTracerGroupBuilder(fn);
		if (tg == null) {
			throw new Exception("TracerGroup not found");
		}
		
		// only tracergroups tagged as changeable can be toggled here
		if(!tg.isChangeable()) {
		  // changing any other tracergroup requires an agent restart
			this.fFeedback.warn("Changing tracer group: " + groupName
							+ " requires agent restart.");
			return;
	  }
		
    tg.forceSetEnabled(state);
	}
	
	public void onChange(IndexedProperties newProps) {
		// determine if tracergroup is now enabled or disabled
		boolean haveChanged = false;
		// A null map means nothing has been recorded yet, so this call only records the properties
		// and never reloads.
		if (fTracerGroupMap != null) {
			TreeMap<String, Boolean> newMap = getTraceGroupPropertyMap(newProps);
			// add the values of the enable|disable tracergroups lists
			loadTracerGroupsProperties(newProps, newMap);
			// see if anything has actually changed
			haveChanged = !fTracerGroupMap.equals(newMap);
			fTracerGroupMap = newMap;
		} else {
			// get initial set of tg that have property overrides
			fTracerGroupMap = getTraceGroupPropertyMap(newProps);
			// add the values of the enable|disable tracergroups lists
			loadTracerGroupsProperties(newProps, fTracerGroupMap);
		}

		if (haveChanged) {
			updateTracerGroups();
		}
	}

	private void updateTracerGroups() {
		// The transformer is looked up once and cached; if the administrator is unavailable it
		// stays null, no reload happens, and the lookup is retried on the next change.
		getTransformer();
		if (fTransformer != null)
			fTransformer.reloadDirectives(null);
	}

	private IDynamicInstrumentationTransformer getTransformer() {
		if (fTransformer == null) {
			TransformerAdministrator transformerAdministrator = fAgent
					.IAgent_getTransformerAdministrator();
			if (transformerAdministrator != null) {
				fTransformer = transformerAdministrator
						.getDynamicInstrumentationTransformer();
			}
		}
		return fTransformer;
	}
	
	/**
	 * Returns the live map, which is null until initialization or the first onChange.
	 */
	TreeMap<String, Boolean> getTracerGroupMap() {
		return this.fTracerGroupMap;
	}
}
