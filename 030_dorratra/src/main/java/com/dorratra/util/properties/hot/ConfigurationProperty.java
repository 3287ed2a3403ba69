package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Container class for a property managed by {@link ConfigurationManager}.
 */
public class ConfigurationProperty
{
	/**
	 * A reference to the feedback module for logging error, warning, and
	 * information messages.
	 */
	final IModuleFeedbackChannel feedback;
	/**
	 * Reference to the configuration property module.
	 */
	final Module module;
	/**
	 * The string localizer used to format localized messages.
	 */
	private final IStringLocalizer localizer;
	/**
	 * The textual name of this property.
	 */
	private final String name;
	/**
	 * The localization key for the textual description.
	 */
	private final String descriptionKey;
	/**
	 * The localized description.
	 */
	private final String description;
	/**
	 * The key for the localized units description.
	 */
	private final String unitsKey;
	/**
	 * The localized units description.
	 */
	private final String units;
	/**
	 * An optional array of allowed values.
	 */
	private final String[] validValues;
	/**
	 * Boolean flag that indicates whether or not this property is changeable
	 * without restarting the process that created it. A value of true indicates
	 * that it can be changed. A false value means a restart is required.
	 */
	private final boolean isHot;
	/**
	 * Boolean flag that indicates whether (<code>true</code>) or not
	 * (<code>false</code>) the value is an array.
	 */
	private final boolean isIndexed;
	/**
	 * Boolean flag that indicates whether (<code>true</code>) or not
	 * (<code>false</code>) {@code null} is a valid value.
	 */
	private final boolean isNullValid;
	/**
	 * Lock for final default value access.
	 */
	private final Object defaultValueLock = new Object();
	/**
	 * Lock for final non-default value and initialized variable access.
	 */
	private final Object valueLock = new Object();
	/**
	 * The property's default value as set at construction time or more
	 * recently, by the owner of this property.
	 */
	private Object defaultValue;
	/**
	 * The value that was used for initializing the underlying subject of this
	 * property. May be <code>null</code>.
	 */
	private Object initValue;
	/**
	 * The value of this configuration property.
	 */
	private Object value;
	/**
	 * Boolean flag that indicates whether or not the current value of this
	 * property was taken from its default value.
	 */
	private boolean valueIsDefault;
	/**
	 * Boolean flag that indicates whether or not this property has received an
	 * initial valuation.
	 */
	private boolean initialized = false;
	/**
	 * The next value to which this property should be set.
	 */
	private Object newValue;
	/**
	 * Boolean flag that indicates whether or not the value of this property is
	 * to be set to its default value.
	 */
	private boolean newValueIsDefault;


	/**
	 * Convenience constructor creates an instance of this property which is
	 * hot and may not be null.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// This and every other shorter constructor funnels into the full constructor, so the
		// default is validated in one place. Here the property uses the generic description key,
		// has no units, is hot and rejects null.
		this(
			propertyName,
			defaultPropertyValue,
			null,
			"Hot_Property_Configuration_Property",
			null,
			true,
			false,
			loggerFeedback,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * Convenience constructor creates an instance of this property which is
	 * hot and may not be null.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param propertyDescriptionKey Textual description of this property.  May be <code>null</code>.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		String propertyDescriptionKey,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// A null or empty description key still falls back to the generic description in the full
		// constructor.
		this(
			propertyName,
			defaultPropertyValue,
			null,
			propertyDescriptionKey,
			null,
			true,
			false,
			loggerFeedback,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * Convenience constructor creates an instance of this property which is
	 * hot and may not be null.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param propertyDescriptionKey Textual description of this property.  May be <code>null</code>.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units. May be <code>null</code>.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// No valid-values array is passed, so nothing here limits the allowed values beyond
		// validate().
		this(
			propertyName,
			defaultPropertyValue,
			null,
			propertyDescriptionKey,
			propertyUnitsKey,
			true,
			false,
			loggerFeedback,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * Basic constructor which creates an instance of this property. This
	 * property may be optionally hot and may be null.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param propertyDescriptionKey Textual description of this property. May be <code>null</code>.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units. May be <code>null</code>.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while attached to a running process.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to <code>null</code>.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		boolean propertyHotStatus,
		boolean propertyIsNullValid,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// Resolves to the ten-argument constructor with no valid values, which in turn marks the
		// property as not indexed.
		this(
			propertyName,
			defaultPropertyValue,
			null,
			propertyDescriptionKey,
			propertyUnitsKey,
			propertyHotStatus,
			propertyIsNullValid,
			loggerFeedback,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * Basic constructor which creates an instance of this property. This
	 * property may be optionally hot and may be null.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param propertyDescriptionKey Textual description of this property. May be <code>null</code>.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units. May be <code>null</code>.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while attached to a running process.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to <code>null</code>.
	 * @param isIndexed <code>true</code> if this property can hold an array.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	public ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		boolean propertyHotStatus,
		boolean propertyIsNullValid,
		boolean isIndexed,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		this(
			propertyName,
			defaultPropertyValue,
			null,
			propertyDescriptionKey,
			propertyUnitsKey,
			propertyHotStatus,
			propertyIsNullValid,
			isIndexed,
			loggerFeedback,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * Basic constructor which creates an instance of this property. This
	 * property may be optionally hot and may be null as well as may have an
	 * optional array of valid values.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param propertyValidValues Optional array of valid values.
	 * @param propertyDescriptionKey Textual description of this property. May be <code>null</code>.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units. May be <code>null</code>.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while attached to a running process.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to <code>null</code>.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	protected ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		String[] propertyValidValues,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		boolean propertyHotStatus,
		boolean propertyIsNullValid,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		// Indexed is always false through this constructor.
		this(
			propertyName,
			defaultPropertyValue,
			propertyValidValues,
			propertyDescriptionKey,
			propertyUnitsKey,
			propertyHotStatus,
			propertyIsNullValid,
			false,
			loggerFeedback,
			feedbackModule,
			stringLocalizer);
	}


	/**
	 * Basic constructor which creates an instance of this property. This
	 * property may be optionally hot and may be null as well as may have an
	 * optional array of valid values.
	 * 
	 * @param propertyName The name of this property. Must not be <code>null</code>.
	 * @param defaultPropertyValue The default value for this property. May be null.
	 * @param propertyValidValues Optional array of valid values.
	 * @param propertyDescriptionKey Textual description of this property.
	 * @param propertyUnitsKey Optional textual description of this property's
	 *        units. May be <code>null</code>.
	 * @param propertyHotStatus <code>true</code> if the property can be
	 *        changed while attached to a running process.
	 * @param propertyIsNullValid <code>true</code> if this property's value
	 *        can be set to <code>null</code>.
	 * @param propertyIsIndexed <code>true</code> if this property holds an
	 *        array.
	 * @param loggerFeedback The module feedback channel to be used for logging
	 *        errors and warnings. May be null.
	 * @param feedbackModule The module feedback to which error and warning
	 *        messages will be attached. May be null.
	 * @param stringLocalizer The string localizer used to get localized
	 *        messages. Must not be <code>null</code>.
	 */
	protected ConfigurationProperty(
		String propertyName,
		Object defaultPropertyValue,
		String[] propertyValidValues,
		String propertyDescriptionKey,
		String propertyUnitsKey,
		boolean propertyHotStatus,
		boolean propertyIsNullValid,
		boolean propertyIsIndexed,
		IModuleFeedbackChannel loggerFeedback,
		Module feedbackModule,
		IStringLocalizer stringLocalizer)
	{
		feedback = loggerFeedback;
		module = feedbackModule;
		// The localizer is dereferenced two lines below to build the description, so the check
		// must come before any localized text is made.
		Assertion.wilyAssert(stringLocalizer != null, "Localizer is null");
		localizer = stringLocalizer;
		name = propertyName;
		validValues = propertyValidValues;
		isNullValid = propertyIsNullValid;
		isIndexed = propertyIsIndexed;
		descriptionKey = propertyDescriptionKey;
		// The description is resolved once, here. A null or empty key falls back to the generic
		// description key, so formatted messages always carry some description.
		description = localizer.IStringLocalizer_getLocalizedString(StringUtils.isEmpty(descriptionKey) ?
			"Hot_Property_Configuration_Property" : descriptionKey);
		unitsKey = propertyUnitsKey;
		// Without a units key the units text is the empty string, and that empty string is still
		// passed to the value format in toString(String).
		units = StringUtils.isEmpty(unitsKey) ? "" : localizer.IStringLocalizer_getLocalizedString(unitsKey);
		// Every field read by validateValue (isNullValid, validValues, localizer, feedback) must
		// be assigned before the call below. validate() is overridable and runs here before any
		// subclass constructor body, so an override must not rely on subclass fields.
		isHot = propertyHotStatus;
		// Validate the default value, asserting if it is invalid.
		validateValue(
			defaultPropertyValue,
			"Hot_Property_Invalid_Initial_Default_Message",
			true);
		// The default is stored even if validation failed. The call above only logs, and it
		// asserts only when a feedback channel exists.
		defaultValue = defaultPropertyValue;
	}


	/**
	 * Converts the specified string representation to its object value. This
	 * base implementation returns the specified string itself; derived classes
	 * whose semantics dictate a non-string object representation should
	 * override this method.
	 * 
	 * @param propertyStringValue The string representation to be converted to its
	 *        object value.
	 * @return The object value of the specified string representation.
	 */
	public Object convert(String propertyStringValue)
	{
		// Identity conversion. Subclasses return a typed value instead, e.g.
		// IntegerConfigurationProperty turns " 42 " into 42.
		return propertyStringValue;
	}


	/**
	 * Stores the specified property value to the underlying resource.
	 * This base implementation does nothing.
	 * 
	 * @param propertyValue
	 *        The value of this property to be stored. May be <code>null</code>.
	 */
	public void set(Object propertyValue)
	{
		// no op
	}


	/**
	 * Converts the specified property value to its formatted string
	 * representation, using the value's own <code>toString()</code>.
	 * Derived classes may override this to format their values differently.
	 * 
	 * @param propertyStringValue The object value to be converted to its string representation.
	 */
	public String toString(Object propertyStringValue)
	{
		// Null is passed on as null so toString(String) picks the "null" format key instead of the
		// units format.
		return toString(propertyStringValue == null ? null : propertyStringValue.toString());
	}


	/**
	 * Tests the specified value. This base implementation accepts every value.
	 * 
	 * @param propertyValue The value of this property to validate. May be
	 *        <code>null</code>.
	 * @return True if this value is valid. False if this value is
	 *         invalid.
	 */
	public boolean validate(Object propertyValue)
	{
		// Overrides may return false or throw IllegalArgumentException or NullPointerException;
		// validateValue turns either exception into a logged reason.
		return true;
	}


	/* *********************************************************************
	 * Accessors - "get" methods.
	 **********************************************************************/

	/**
	 * Formats a localized message to include this property's name and
	 * description along with an optional reason message.
	 * 
	 * @param messageKey Indexes the message format from the localizer.
	 * @param reason The reason message. May be <code>null</code>.
	 * @param value String representation of the property value to
	 *        include in the formatted localized string. May be <code>null</code>.
	 * @return Formatted message including name, description, and optional
	 *         reason.
	 */
	public final String formatLocalizedMessage(
		String messageKey,
		String reason,
		String value)
	{
		// A null or empty reason becomes "" so the format never gets null in that slot. The
		// argument order (description, name, value, reason) must match the message formats.
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			messageKey,
			description,
			name,
			value,
			StringUtils.isEmpty(reason) ? "" : reason);
	}


	/**
	 * Formats a localized message to include this property's name and
	 * description along with an optional reason message.
	 * 
	 * @param propertyName The string to use as the property name in the
	 *        format.
	 * @param messageKey Indexes the message format from the localizer.
	 * @param reason The reason message. May be <code>null</code>.
	 * @param value String representation of the property value to
	 *        include in the formatted localized string. May be <code>null</code>.
	 * @return Formatted message including name, description, and optional
	 *         reason.
	 */
	public final String formatLocalizedMessage(
		String propertyName,
		String messageKey,
		String reason,
		String value)
	{
		// Same argument order as the other overload, with the caller's name in place of this
		// property's name.
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			messageKey,
			description,
			propertyName,
			value,
			StringUtils.isEmpty(reason) ? "" : reason);
	}


	/**
	 * @return The current default value of this property.
	 */
	public final Object getDefaultValue()
	{
		// Reads under the lock setDefaultValue writes under, so a reader sees a default change
		// either fully or not at all.
		synchronized (defaultValueLock)
		{
			return defaultValue;
		}
	}


	/**
	 * @return The feedback channel associated with this property.
	 */
	public final IModuleFeedbackChannel getFeedback()
	{
		return feedback;
	}


	/**
	 * @return The localizer associated with this property.
	 */
	public final IStringLocalizer getLocalizer()
	{
		return localizer;
	}


	/**
	 * @return The module associated with this property.
	 */
	public final Module getModule()
	{
		return module;
	}


	/**
	 * @return The name of this property.
	 */
	public final String getName()
	{
		return name;
	}


	/**
	 * @return The value this property will take next.
	 */
	public final Object getNewValue()
	{
		// Read without any lock.
		return newValue;
	}


	/**
	 * @return This property's valid values. May be <code>null</code>.
	 */
	public final String[] getValidValues()
	{
		// The array itself is returned, so a caller that changes it changes later enum conversion
		// and formatting too.
		return validValues;
	}


	/**
	 * @return The value of this property if ConfigurationManager has picked up a
	 *         value from the data source. If not, return default value.
	 */
	public final Object getValue()
	{
		// Before the first setValue, the default is returned instead. The default is read after
		// valueLock is released, so both locks are never held together here.
		synchronized (valueLock)
		{
			if (isInitialized())
			{
				return value;
			}
		}
		return getDefaultValue();
	}


	/**
	 * @return Boolean flag that is true if the property is changeable without
	 *         restart, and false if it is not.
	 */
	public final boolean isHot()
	{
		return isHot;
	}


	/**
	 * @return <code>true</code> if this property has no feedback channel
	 *         and therefore logs nothing.
	 */
	public final boolean isSilent()
	{
		// feedback is fixed at construction, so a property built without a channel stays silent
		// for its whole life.
		if (feedback == null)
		{
			return true;
		}
		return false;
	}


	/**
	 * @return Boolean flag that is true if the property is an array, and false
	 *         if it is not.
	 */
	public boolean isIndexed()
	{
		return isIndexed;
	}


	/**
	 * Tests the valued initialization state of this property.
	 * 
	 * @return <code>true</code> once a value has been set on this property.
	 */
	public final boolean isInitialized()
	{
		synchronized (valueLock)
		{
			return initialized;
		}
	}


	/**
	 * @return Boolean flag that is true if the property can be set to null, and
	 *         false if it cannot.
	 */
	public final boolean isNullValid()
	{
		return isNullValid;
	}


	/**
	 * @return String representation to be used for error logging.
	 */
	@Override
	public final String toString()
	{
		// Goes through getValue, so before initialization this shows the default value.
		Object v = getValue();
		return toString(v);
	}


	/* *********************************************************************
	 * Mutators - "set" and "is" methods that are NOT supposed to be
	 * accessible by the clients.
	 **********************************************************************/

	/**
	 * @param cm The configuration manager which manages this property.
	 * 
	 * @return <code>true</code> if the specified manager reports this
	 *         property as fixed.
	 */
	final boolean isFixed(ConfigurationManager cm)
	{
		// Fixed status is looked up by name on every call, not stored on the property.
		return cm.isFixed(name);
	}


	/**
	 * Sets the default value of the property. Does not apply to a property
	 * that is not hot or is fixed.
	 * 
	 * @param newDefaultValue The default value to which this property should
	 *        be set. This value may be <code>null</code>.
	 * @param cm The configuration manager which manages this property.
	 */
	final void setDefaultValue(Object newDefaultValue, ConfigurationManager cm)
	{
		// A restart-only or fixed property keeps its default; the call returns without logging
		// anything.
		if (!isHot() ||
			isFixed(cm))
		{
			return;
		}

		// Comparison, validation and assignment share one lock so two concurrent changes cannot
		// both pass the check against the same old default.
		synchronized (defaultValueLock)
		{
			// Short circuit if the new default value is the same as the
			// current one.
			if (newDefaultValue != null &&
				newDefaultValue.equals(defaultValue) ||
				newDefaultValue == null &&
				defaultValue == null)
			{
				return;
			}

			// Verify that the new default value is valid.
			if (!validateValue(
				newDefaultValue,
				"Hot_Property_Invalid_New_Default_Message",
				false))
			{
				// An invalid new default has already been logged as an error (without asserting);
				// the old default stays in place.
				return;
			}

			// Accept the new default value:
			defaultValue = newDefaultValue;
		}

		// Log the reset:
		if (!isSilent())
		{
			// Null is logged as an empty string here, whereas validateValue shows it as "null".
			feedback.log(
				SeverityLevel.INFO,
				module,
				formatLocalizedMessage(
					"Hot_Property_Default_Reset_Message",
					null,
					newDefaultValue == null ? "" : toString(newDefaultValue)));
		}

		// If the current value is derived from the default value,
		// then set it to the new default:
		synchronized (valueLock)
		{
			// Only a value that came from the old default follows the new one; an explicitly set
			// value is left alone.
			if (!valueIsDefault)
			{
				return;
			}
		}
		// Staging the default overwrites any newValue staged earlier.
		setNewValueToDefault();
		setValueAndLog();
	}


	/**
	 * Sets the value this property will take next.
	 * 
	 * @param nextNewValue The value this property will take next.
	 */
	final void setNewValue(Object nextNewValue)
	{
		// Clearing the flag makes the next setValue record the value as explicit, so later default
		// changes leave it alone.
		newValue = nextNewValue;
		newValueIsDefault = false;
	}


	/**
	 * Tells the manager to set the new property value to the default value.
	 */
	final void setNewValueToDefault()
	{
		// Snapshot of the default at this moment; a later default change does not update newValue
		// unless this is called again.
		newValue = getDefaultValue();
		newValueIsDefault = true;
	}


	/**
	 * Sets the initialization value to the specified value.
	 * 
	 * @param inObj The object value to set. May be <code>null</code>.
	 */
	final void setInitValue(Object inObj)
	{
		// Only a restart-only property records an init value, and only before its first valuation;
		// later calls are ignored.
		if (isInitialized() || isHot())
		{
			return;
		}
		synchronized (valueLock)
		{
			initValue = inObj;
		}
	}


	/**
	 * Tests whether the specified object equals the initialization value.
	 * 
	 * @param inObj The specified object to test. May be <code>null</code>.
	 * 
	 * @return <code>true</code> when the object is not <code>null</code>
	 *         and equals the initial value of this property.
	 */
	final boolean isInitValue(Object inObj)
	{
		// False before initialization and for null on either side, so null never counts as the
		// init value.
		if (!isInitialized() || initValue == null ||
			inObj == null)
		{
			return false;
		}
		synchronized (valueLock)
		{
			return initValue.equals(inObj);
		}
	}


	/**
	 * Changes the value of this property to newValue, and logs that the
	 * property has been set.
	 */
	final void setValueAndLog()
	{

		// setValue copies newValueIsDefault, so that flag must be staged together with newValue
		// before this call.
		setValue(newValue);

		if (!isSilent())
		{
			String logMessage =
				newValueIsDefault ?
					"Hot_Property_Set_To_Default_Message" :
					"Hot_Property_Set_Message";

			// toString() formats the value just stored, with units.
			feedback
					.log(
						SeverityLevel.INFO,
						formatLocalizedMessage(logMessage, null, toString()));
		}
	}


	/**
	 * Changes the value of this property to newValue, but does not invoke
	 * feedback.
	 */
	final void setValueNoLog()
	{
		setValue(newValue);
	}


	/**
	 * Formats the specified string representation of a value to include
	 * its units.
	 * 
	 * @param valueAsString The specified string version of this property's
	 *        value.
	 * @return The formatted, trimmed string.
	 */
	final String toString(String valueAsString)
	{
		// A null value uses the "null" key and gets no units; otherwise value and units are
		// formatted together. trim() removes any leading or trailing whitespace the format leaves,
		// e.g. when units is empty.
		String formatValueKey = valueAsString == null ?
			"null" :
			"Hot_Property_Value_Units";

		return localizer.IStringLocalizer_getFormattedLocalizedString(
			formatValueKey,
			valueAsString,
			units).trim();
	}


	/**
	 * Performs test for equality between the specified object and the current
	 * value of this property.
	 * 
	 * @param otherValue The value used for comparison. May be null.
	 * @return <code>true</code> if the specified object is equal to this
	 *         property's value.
	 */
	final boolean valueEquals(Object otherValue)
	{
		// Null equals only null; otherwise the current value's equals decides. Before
		// initialization the default is compared.
		Object v = getValue();
		if (v == null)
		{
			if (otherValue == null)
			{
				return true;
			}
			return false;
		}
		else
		{
			return v.equals(otherValue);
		}
	}


	/**
	 * Actually sets the property value to the supplied parameter and marks
	 * this property as initialized.
	 * 
	 * @param v The value to which to set the value of this property.
	 */
	private final void setValue(Object v)
	{
		// Send the data to the subclass override:
		set(v);

		// The subclass hook runs first and outside valueLock; if it throws, value, valueIsDefault
		// and initialized stay unchanged.
		synchronized (valueLock)
		{
			value = v;
			// Records whether this value came from the default, which setDefaultValue checks
			// later.
			valueIsDefault = newValueIsDefault;

			// From here on getValue returns value instead of the default.
			initialized = true;
			// For a restart-only property whose stored value equals the init value, initValue is
			// replaced by the stored instance.
			if (!isHot && initValue != null && initValue.equals(value))
			{
				initValue = value;
			}
		}
	}


	/**
	 * Tests the validity of the specified value by all rules and asserts
	 * appropriate logging of the result.
	 * 
	 * @param value The value for inspection. May be null.
	 * @param errMsgKey The key for formatting an error message to use if the
	 *        value is invalid.
	 * @param assertIfInvalid If true test will assert if the value is invalid.
	 * @return True if the value is valid. False otherwise.
	 */
	final boolean validateValue(
		Object value,
		String errMsgKey,
		boolean assertIfInvalid)
	{
		// valueOK starts false, so an exception from validate leaves the value rejected, with the
		// exception message as the reason.
		boolean valueOK = false;
		String reason = null;

		if (value == null && !isNullValid)
		{
			valueOK = false;
			reason = localizer.IStringLocalizer_getLocalizedString("Hot_Property_Null_Is_Invalid");
		}

		// Only IllegalArgumentException and NullPointerException become a rejection; any other
		// exception propagates to the caller.
		try
		{
			valueOK = validate(value);
		}
		catch (IllegalArgumentException e)
		{
			reason = e.getMessage();
		}
		catch (NullPointerException e)
		{
			reason = e.getMessage();
		}

		// A silent property returns the result without logging or asserting.
		if (!valueOK &&
			!isSilent())
		{
			String errMsg = formatLocalizedMessage(
				errMsgKey,
				reason,
				value == null ? "null" : toString(value));

			feedback.error(module, errMsg);

			if (assertIfInvalid)
			{
				// Only the construction-time check asks for an assertion, and it is reached only
				// when a feedback channel exists.
				Assertion.wilyAssert(errMsg);
			}
		}
		return valueOK;
	}

}
