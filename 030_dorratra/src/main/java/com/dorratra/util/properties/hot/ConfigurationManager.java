package com.dorratra.util.properties.hot;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>ConfigurationManager</code> verifies that <code>IndexedProperties</code> values can be correctly converted to
 * registered <code>ConfigurationProperty</code> values. It reports the property conversions that fail and applies
 * those that succeed; the configuration is not processed as a whole.
 * <p/>
 * <code>ConfigurationManager</code> is also a <code>PropertyGroupChangeHelper</code> that notifies
 * <code>PropertyGroupListner</code> objects about changes in their key groups.
 * <p/>
 */
public class ConfigurationManager implements PropertyGroupChangeHelper, IConfigurationListener {
	private final IModuleFeedbackChannel feedback;
	private final IStringLocalizer localizer;
	private final Map<String, ConfigurationProperty> configurationProperties = new HashMap<String, ConfigurationProperty>();
	private final Set<ConfigurationPropertySet> configurationPropertySets = new HashSet<ConfigurationPropertySet>();
	private final PropertyGroupChangeHelper propertyGroupHandler;
	
	private IndexedProperties activeProperties;
	
	/**
	 * initialProps is not checked here, but add and the processing methods read it through isFixed
	 * and getProperty, so it must be non-null before properties are added.
	 */
	public ConfigurationManager(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IndexedProperties initialProps) {
		if (feedback == null || localizer == null) {
			throw new NullPointerException();
		}
		this.feedback = feedback;
		this.localizer = localizer;
		this.activeProperties = initialProps;
		this.propertyGroupHandler = new BasicPropertyGroupChangeHelper(initialProps);
	}
	
	/**
	 * Adds the supplied <code>ConfigurationProperty</code> and initializes it immediately
	 * with the current value (either the configuration value or the default value).
	 */
	public final void add(ConfigurationProperty cp) {
		add(cp, true);
	}

	/**
	 * Adds the supplied <code>ConfigurationProperty</code>.
	 * @param initialize if <code>true</code> then the property is immediately initialized with the current value (either the configuration value
	 * or the default value); if <code>false</code> the property is initialized by a later configuration analysis.
	 */
	public final synchronized void add(ConfigurationProperty cp, boolean initialize) {
		if (cp == null) {
			return;
		}
		String name = cp.getName();
	
		boolean initializeValue=false;
		boolean valueIsFixed=isFixed(name);

		synchronized(this) {

			// The first registration for a name wins. Re-adding an equal property is silently
			// accepted; an unequal one raises an assertion but does not replace the registered
			// property.
			if (configurationProperties.containsKey(name)) {
				if (!cp.equals(configurationProperties.get(name))) {
					Assertion.wilyAssert("Attempt to add duplicate ConfigurationProperty for '" + name + "'");
				}
			} else {
				configurationProperties.put(name, cp);
			}


			if (initialize) {
				if (valueIsFixed) {
					boolean fixedValueIsValid=false;
					// A fixed value goes through the same convert and validate steps as any other
					// value, but failures are reported as errors rather than warnings.
					String fixedValue=activeProperties.getProperty(name);
					Object cv= null;
					try{
						cv= cp.convert(fixedValue);
						if (cp.validateValue(cv, "Hot_Property_Invalid_Fixed_Message", false)) {
							if (!cp.isSilent()) {
								String msg = cp.formatLocalizedMessage("Hot_Property_Fixed_Set_Message", null, cp.toString(cv));
								cp.feedback.info(cp.module, msg);
							}
							fixedValueIsValid = true;
						}
					}catch(IllegalArgumentException e){
						if (!cp.isSilent()) {
							String msg = cp.formatLocalizedMessage("Hot_Property_Invalid_Fixed_Message", e.getMessage(), cp.toString(fixedValue));
							cp.feedback.error(cp.module, msg);
						}
					}catch(NullPointerException e){
						if (!cp.isSilent()) {
							String msg = cp.formatLocalizedMessage("Hot_Property_Invalid_Fixed_Message", e.getMessage(), cp.toString(fixedValue));
							cp.feedback.error(cp.module, msg);
						}
					}

					// An unusable fixed value is replaced by the default directly, and the method
					// returns. Without the return, the regular processing below would try the same
					// fixed value again.
					if (!fixedValueIsValid) {
						cp.setNewValueToDefault();
						cp.setValueAndLog();
						return; // Skip the regular property processing.
					}
				}

				// useDefaultOnError is true so that a freshly added property ends up with its
				// default when its configured value is missing or rejected.
				if (processProperty(cp, true)) {
					initializeValue=true;
				}
			}
		}// synchronized(this)
		if (initializeValue) {
			if (valueIsFixed) {
				cp.setValueNoLog(); // The fixed value has already been logged.
			} else {
				cp.setValueAndLog();
			}
		}
	}

	final synchronized boolean isFixed(String name)
	{
		return activeProperties.getPropertySourceType(name).fixed;
	}

	/**
	 * Adds the supplied <code>ConfigurationPropertySet</code>.
	 * @param initialize if <code>true</code> then the configuration is processed immediately after the
	 * set's properties have been added.
	 */
	public final synchronized void add(ConfigurationPropertySet cps, boolean initialize) {
		if (cps == null) {
			return;
		}
		if (configurationPropertySets.contains(cps)) {
			return;
		}
		configurationPropertySets.add(cps);
		for (Iterator<ConfigurationProperty> i = cps.iterator(); i.hasNext(); ) {
			add(i.next(), false);
		}
		if (initialize) {
			processConfiguration(true);
		}
	}
	
	/** Removes the supplied <code>ConfigurationProperty</code>.
	 */
	public final synchronized void remove(ConfigurationProperty cp) {
		if (cp == null) {
			return;
		}
		
		String name = cp.getName();
		configurationProperties.remove(name);
	}
	
	/** Removes the supplied <code>ConfigurationPropertySet</code> as well as optionally all of its individual
	 * <code>ConfigurationProperty</code>s.
	 * @param removeConfigurationProperties flags whether the individual properties should be removed
	 * as well.
	 */
	public final synchronized void remove(ConfigurationPropertySet cps, boolean removeConfigurationProperties) {
		if (cps == null) {
			return;
		}
		configurationPropertySets.remove(cps);
		
		if (removeConfigurationProperties) {
			// Member properties are removed even if another registered set still contains them.
			for (Iterator<ConfigurationProperty> i = cps.iterator(); i.hasNext(); ) {
				remove(i.next());
			}
		}
	}
	
	/** Changes the default value of the given property.
	 * 
	 * @param name
	 * @param newDefaultValue
	 */
	public final synchronized void setDefaultValue(String name, Object newDefaultValue) {
		ConfigurationProperty cp = configurationProperties.get(name);
		if (cp != null) {
			cp.setDefaultValue(newDefaultValue, this);
		} else {
			Assertion.wilyAssert("setDefaultValue ignored: property '" + name+ "' not found");
		}
	}
	
	/** Applies the new configuration to the registered properties and property sets
	 * and notifies the property group listeners.
	 * 
	 * @param newProps represents the new configuration.
	 */
	@Override
	public final synchronized void onChange(IndexedProperties newProps) {
		// activeProperties must be replaced before processing because every process method reads
		// from it. Group listeners are notified only after the property values have been applied.
		this.activeProperties=newProps;

		processConfiguration(false);
		propertyGroupHandler.onChange(newProps);
	}

	/** Processes the current configuration for all registered properties and property sets.
	 */
	private final void processConfiguration(boolean initialize) {
		// Copy both collections since we may be removing items from them.
		Map<String,ConfigurationProperty> candidateProperties = new HashMap<String, ConfigurationProperty>(configurationProperties);
		Set<ConfigurationPropertySet> candidatePropertySets = new HashSet<ConfigurationPropertySet>(configurationPropertySets);

		// 1. Process each property; the rejected ones are removed from the candidates.
		Map<String, ConfigurationProperty> rejectedProperties = processProperties(candidateProperties);
		
		// 2. Process each property set and remove those that are invalid or unaffected.
		processPropertySets(candidatePropertySets, candidateProperties, rejectedProperties);
		
		// Now set the validated values.
		setProperties(candidateProperties);
		
		// Rejected properties that are not yet initialized get their defaults on initialization.
		if (initialize) {
			setPropertiesToDefault(rejectedProperties);
		}
		
		setPropertySets(candidatePropertySets);

	}
	
	/** Processes each candidate property, removes the rejected ones from the candidates and returns them.
	 */
	private final Map<String, ConfigurationProperty> processProperties(Map<String,ConfigurationProperty> candidateProperties) {
		// This iterates the copy, so removing rejects here never touches the registered map.
		Iterator<ConfigurationProperty> i = candidateProperties.values().iterator();
		HashMap<String, ConfigurationProperty> rejected = new HashMap<String, ConfigurationProperty>();
		while (i.hasNext()) {
			ConfigurationProperty cp = i.next();
			if (!processProperty(cp, false)) {
				i.remove();
				rejected.put(cp.getName(), cp);
			}
		}
		return rejected;
	}
	
	private final boolean processProperty(ConfigurationProperty cp, boolean useDefaultOnError) {
		return cp.isIndexed() ?
			processIndexedProperty(cp, useDefaultOnError):
			processSimpleProperty(cp, useDefaultOnError);
	}
	
	/**
	 * Returns true when the property should take its new value or already holds it. Returns false
	 * when the property is rejected and keeps its current value.
	 */
	private final boolean processSimpleProperty(ConfigurationProperty cp, boolean useDefaultOnError) {
		String name = cp.getName();
	
		String value = activeProperties.getProperty(name);
		boolean setToDefault = false;
		if (value != null) {
			try {
				Object newValue = cp.convert(value);
				
				// A null value is only accepted if the property explicitly allows it.
				if (newValue == null && !cp.isNullValid()) {
					if (!cp.isSilent()) {
						log(SeverityLevel.WARN, cp, "Hot_Property_Invalid_Message", null, cp.toString(value));
					}
					// Continue in order to check for the default fallback value.
				} else {
					// If the value has not changed, then the previous validation still applies.
					if (cp.isInitialized() && cp.valueEquals(newValue)) {
						return true;
					}
					// If a change is not allowed, then the previous value remains.
					if (cp.isInitialized() && !isChangeAllowed(cp, newValue)) {
						return true;
					}
					cp.setInitValue(newValue);
					// Validate at the basic property level.
					if (isPropertyChangeValid(cp, newValue)) {
						cp.setNewValue(newValue);
						return true;
					}
				}
			} catch(IllegalArgumentException e) {
				if (!cp.isSilent()) {
					log(SeverityLevel.WARN, cp, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(value));
				}
			}catch( NullPointerException e) {
				if (!cp.isSilent()) {
					log(SeverityLevel.WARN, cp, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(value));
				}
			}
		} else {
			// A missing key reverts to the default only if the value differs from the default and
			// a change is allowed.
			setToDefault = shouldSetToDefault(cp);
		}
		
		// Here either the value was not found, or it was denied for any reason:
		return setNewValueToDefault(cp, useDefaultOnError, setToDefault);
	}
	
	/**
	 * Collects keys of the form name.N into a list ordered by N. For example, list.2=b and
	 * list.0=a give [a, b]. Gaps are not filled, and list.1 and list.01 both parse to index 1.
	 */
	private final boolean processIndexedProperty(ConfigurationProperty cp, boolean useDefaultOnError) {
		// The trailing dot keeps "listing.0" from matching a property named "list".
		String namePrefix = cp.getName() + '.';
		int namePrefixLength = namePrefix.length();
		
		boolean propertyOK = true;
		boolean propertyValuesFound = false;
		boolean setToDefault = false;
		List<IndexedValue> indexedValues = new ArrayList<IndexedValue>();
		for (String propName : activeProperties.getAllKeys()) {
			if (!propName.startsWith(namePrefix)) {
				continue;
			}
			String value = activeProperties.getProperty(propName);
			int index;
			try {
				index = Integer.parseInt(propName.substring(namePrefixLength));
				propertyValuesFound = true;
			} catch (NumberFormatException e) {
				propertyOK = false;
				if (!cp.isSilent()) {
					String msg = localizer.IStringLocalizer_getFormattedLocalizedString("Hot_Property_Invalid_Indexed_Property_Name_Message", propName, value);
					feedback.log(SeverityLevel.WARN, msg);
				}
				// A key with a non-numeric suffix, such as "list.x", rejects the whole property
				// and ends the scan.
				break;
			}
			try {
				Object newValue = cp.convert(value);
				if (newValue == null && !cp.isNullValid()) {
					propertyOK= false;
					if (!cp.isSilent()) {
						log(SeverityLevel.WARN, cp, propName, "Hot_Property_Invalid_Message", null, cp.toString(value));
					}
					break;
				} else {
					indexedValues.add(new IndexedValue(index, newValue));
				}

			} catch (NumberFormatException e) {
				propertyOK= false;
				if (!cp.isSilent()) {
					log(SeverityLevel.WARN, cp, propName, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(value));
				}
			} catch(IllegalArgumentException e){
				propertyOK= false;
				if (!cp.isSilent()) {
					log(SeverityLevel.WARN, cp, propName, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(value));
				}
			}catch( NullPointerException e){
				propertyOK= false;
				if (!cp.isSilent()) {
					log(SeverityLevel.WARN, cp, propName, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(value));
				}
			}
		}
		
		// When no matching keys exist, propertyOK is still true and the candidate is an empty
		// list. That list is used before any default, unless validation rejects it.
		if (propertyOK) {
			// Create a new list that contains the values ordered by index, since getAllKeys() is not ordered.
			Collections.sort(indexedValues, INDEXED_VALUE_COMPARATOR);

			List<Object> newValues = new ArrayList<Object>(indexedValues.size());
			for (IndexedValue v : indexedValues) {
				newValues.add(v.value);
			}
			
			// If the value has not changed, then the previous validation still applies.
			if (cp.isInitialized() && cp.valueEquals(newValues)) {
				return true;
			}
			if ((!cp.isInitialized() || isChangeAllowed(cp, newValues)) && isPropertyChangeValid(cp, newValues)) {
				cp.setNewValue(newValues);
				return true;
			}
		}
		
		if (!propertyValuesFound) {
			setToDefault = shouldSetToDefault(cp);;
		}
		
		// Here either the value was not found or it was denied for some reason.
		return setNewValueToDefault(cp, useDefaultOnError, setToDefault);
	}
	
	private final boolean shouldSetToDefault(ConfigurationProperty cp) {
		// Don't revert to the default if the property has already been initialized *and* either:
		//   - its value already equals the default value, or
		//   - a change to the default value is not allowed.
		if (cp.isInitialized() &&
			(cp.valueEquals(cp.getDefaultValue()) || !isChangeAllowed(cp, cp.getDefaultValue()))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when the property is already at its default or is switched to it, and false to
	 * reject the property. An initialized property is switched only when setToDefault is set.
	 */
	private final boolean setNewValueToDefault(ConfigurationProperty cp, boolean useDefaultOnError, boolean setToDefault) {
		Object defaultValue = cp.getDefaultValue();
		// Already at the default value: nothing to change.
		if (cp.isInitialized() && cp.valueEquals(defaultValue)) {
			return true;
		}
		// Use the default if the property is not yet initialized and defaults are allowed on error,
		// or if it is scheduled to revert to the default.
		if (((!cp.isInitialized() && useDefaultOnError) || setToDefault) && isPropertyChangeValid(cp, defaultValue)) {
			cp.setNewValueToDefault();
			return true;
		}
		// Default value can't be used as the new value.
		return false;
	}
	
	/**
	 * isChangeAllowed logs its own refusals, so only validation failures are logged here. A
	 * missing detail is passed as an empty string.
	 */
	private final boolean isPropertyChangeValid(ConfigurationProperty cp, Object newValue) {
		boolean changeValid = false;
		if (isChangeAllowed(cp, newValue)) {
			String detail = null;
			try {
				changeValid = cp.validate(newValue);
			} catch (IllegalArgumentException e) {
				detail = e.getMessage();
				changeValid = false;
			} catch (NullPointerException e) {
				detail = e.getMessage();
				changeValid = false;
			}
			if (!changeValid && !cp.isSilent()) {
				log(SeverityLevel.WARN, cp, "Hot_Property_Invalid_Message", detail == null ? "" : detail, cp.toString(newValue));
			}
		}
		return changeValid;
	}
	
	private final boolean isChangeAllowed(ConfigurationProperty cp, Object newValue) {
		if (!cp.isInitialized()) {
			// A property that has not yet been initialized may always be set.
			return true;
		}
		
		// Fixed properties can't be changed.
		if (isFixed(cp.getName())) {
			if (!cp.isSilent()) {
				log(SeverityLevel.WARN, cp, "Hot_Property_Fixed_Change_Attempt_Message", null, cp.toString(newValue));
			}
			return false;
		}

		// Properties that are not hot can't be changed once initialized.
		if (!cp.isHot()) {
			// Only warn if the new value differs from the initial value.
			if (!cp.isSilent() && !cp.isInitValue(newValue)) {
				log(SeverityLevel.WARN, cp, "Not_Hot_Property_Change_Attempt_Message", null, cp.toString(newValue));
			}
			
			return false;
		}
		
		return true;
	}
	
	private final void processPropertySets(Set<ConfigurationPropertySet> candidatePropertySets, Map<String,ConfigurationProperty> candidateProperties, Map<String, ConfigurationProperty> rejectedProperties) {
		for (Iterator<ConfigurationPropertySet> i = candidatePropertySets.iterator(); i.hasNext(); ) {
			ConfigurationPropertySet cps = i.next();
			boolean setOK = true;
			boolean setAffected = false;
			// Only validate a set if at least one of its properties is a candidate.
			for (Iterator<ConfigurationProperty> cpi = cps.iterator(); cpi.hasNext() && setOK; ) {
				ConfigurationProperty cp = cpi.next();
				String propName = cp.getName();
				if (rejectedProperties.containsKey(propName)) {
					if (cps.rejectValidPropertyChangesWhenSetRejected()) {
						i.remove();
						setOK = false;
						rejectSet(cps, SeverityLevel.WARN, "Hot_Property_Prop_Failed_Reject_Others", propName, candidateProperties, rejectedProperties);
					}
				} else if (candidateProperties.containsKey(propName)) {
					setAffected = true;
				}
			}
			if (setOK) {
				if (setAffected) {
					boolean setValid = false;
					String detail = null;
					try {
						setValid = cps.validate();
					} catch (IllegalArgumentException e) {
						detail = e.getMessage();
						setValid = false;
					}
					if (!setValid) {
						i.remove();
						String msgKey = StringUtils.isEmpty(detail) ? "Hot_Property_Set_Validate_Failed_No_Detail_Message" : "Hot_Property_Set_Validate_Failed_With_Detail_Message";
						rejectSet(cps, SeverityLevel.WARN, msgKey, detail, candidateProperties, rejectedProperties);
					}
				} else {
					i.remove();
				}
			}
		}
	}
	
	/**
	 * Every member is recorded as rejected, but only members still among the candidates are
	 * counted and listed. For example, with members a, b and c where b was already rejected, the
	 * message lists "a,c" with the plural form. A later set sharing these members then sees them
	 * as rejected.
	 */
	private final void rejectSet(ConfigurationPropertySet cps, SeverityLevel severity, String errMsg, String reason, Map<String,ConfigurationProperty> candidateProperties, Map<String, ConfigurationProperty> rejectedProperties) {
		Iterator<ConfigurationProperty> cpi = cps.iterator();
		// Move the set's properties from the candidates to the rejected ones.
		StringBuilder ignoredNames = new StringBuilder();
		String sep = "";
		int nIgnored = 0;
		while (cpi.hasNext()) {
			ConfigurationProperty cp = cpi.next();
			String name = cp.getName();
			if (candidateProperties.remove(name) != null) {
				nIgnored++;
				ignoredNames.append(sep);
				sep = ",";
				ignoredNames.append(name);
			}
			rejectedProperties.put(cp.getName(), cp);
		}
		log(severity, errMsg, reason, nIgnored == 1 ? "Hot_Property_Singular" : "Hot_Property_Plural", ignoredNames.toString());
	}
	
	private final void setProperties(Map<String, ConfigurationProperty> candidateProperties) {
		for (ConfigurationProperty cp : candidateProperties.values()) {
			// Skip properties whose value is unchanged.
			if (cp.isInitialized() && cp.valueEquals(cp.getNewValue())) {
				continue;
			}
			cp.setValueAndLog();
		}
	}
	
	private final void setPropertiesToDefault(Map<String, ConfigurationProperty> candidateProperties) {
		for (ConfigurationProperty cp : candidateProperties.values()) {
			// Initialized properties keep their current value.
			if (cp.isInitialized()) {
				continue;
			}
			cp.setNewValueToDefault();
			cp.setValueAndLog();
		}
	}
	
	private final void setPropertySets(Set<ConfigurationPropertySet> candidatePropertySets) {
		for (ConfigurationPropertySet cps : candidatePropertySets) {
			cps.set();
		}
	}
	
	private final void log(SeverityLevel level, ConfigurationProperty cp, String messageKey, String reason, String value) {
		// An empty or null reason is normalized to "" for the message formatter.
		String msg = cp.formatLocalizedMessage(messageKey, StringUtils.isEmpty(reason) ? "" : reason, value);
		feedback.log(level, msg);
	}
	
	private final void log(SeverityLevel level, ConfigurationProperty cp, String propName, String messageKey, String reason, String value) {
		String msg = cp.formatLocalizedMessage(propName, messageKey, StringUtils.isEmpty(reason) ? "" : reason, value);
		feedback.log(level, msg);
	}

	private final void log(SeverityLevel level, String messageKey, String reason, String propsKey, String propNames) {
		// propsKey selects the singular or plural wording that matches the number of names listed.
		String props = localizer.IStringLocalizer_getLocalizedString(propsKey);
		String msg = localizer.IStringLocalizer_getFormattedLocalizedString(messageKey, StringUtils.isEmpty(reason) ? "" : reason, props, propNames);
		feedback.log(level, msg);
	}
	
	private static class IndexedValue {
		public final int index;
		public final Object value;
		
		private IndexedValue(int index, Object value) {
			this.index = index;
			this.value = value;
		}
	}
	
	private final static Comparator<IndexedValue> INDEXED_VALUE_COMPARATOR = new Comparator<IndexedValue>() {
		@Override
		public int compare(IndexedValue first, IndexedValue second) {
			return first.index - second.index;
		}
	};

	/**
	 * Returns the current value of a given property name.
	 */
	public String getProperty(String propName) {
		return activeProperties.getProperty(propName);
	}

	@Override
	public boolean registerListener(PropertyGroupListner listener) {
		return propertyGroupHandler.registerListener(listener);
	}

	@Override
	public boolean removeListener(PropertyGroupListner listener) {
		return propertyGroupHandler.removeListener(listener);
	}
}
