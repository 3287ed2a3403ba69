package com.dorratra.util.properties;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.utilities.properties.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties with typed getters, indexed keys and a record of where each value came from.
 * <p>
 * <b>Indexed keys.</b> A list is written as <code>prefix.0</code>, <code>prefix.1</code>, ...;
 * {@link #getIndexedProperties(String)} reads from index 0 up to the first missing index, while
 * {@link #getAndCondenseAllTrimmedIndexedProperties(String)} takes every numeric index in order and
 * drops the empty values.
 * <p>
 * <b>Overrides.</b> A Java system property or an <code>apmenv_</code> environment variable (see
 * {@link EnvironmentPropertiesHandler}) with the same key overrides the value held here, in that
 * order, for {@link #getProperty(String)} and every getter built on it. Such values are fixed: a
 * change of the held value does not show. The map methods (get, entrySet, ...) see only the values
 * held here.
 * <p>
 * <b>Sources.</b> Values merged in with {@link #putAll(IndexedProperties, String)} or
 * {@link #put(String, String, String)} remember the name of their source, such as a profile;
 * {@link #getPropertySource(String)} tells it.
 */
public class IndexedProperties extends java.util.Properties
{
	private static final long serialVersionUID = -2914519652317725870L;

	/** Separates a prefix from its index: prefix.0, prefix.1, ... */
	private static final char kIndexSeparator = '.';

	private static final String kEncryptedPasswordPrefix = "ENC(";

	/** Where a value comes from; fixed values cannot be changed by editing the profile. */
	public enum PropertySourceType
	{
		SystemProperty("System Property", true),
		EnvironmentVariable("Environment Variable", true),
		Profile("Profile", false),
		Default("Default", false),
		Undefined("Undefined", false);

		public final String text;
		public final boolean fixed;

		private PropertySourceType(String text, boolean fixed)
		{
			this.text = text;
			this.fixed = fixed;
		}

		public String toString()
		{
			return text;
		}
	}

	/** How a key differs between two configurations; ignored changes are hidden by an override. */
	public enum DifferenceType
	{
		Added("Added", false),
		Modified("Modified", false),
		Deleted("Deleted", false),
		AdditionIgnored("Addition ignored", true),
		ModificationIgnored("Modification ignored", true),
		DeletionIgnored("Deletion ignored", true);

		public final String text;
		public final boolean ignored;

		private DifferenceType(String text, boolean ignored)
		{
			this.text = text;
			this.ignored = ignored;
		}

		public String toString()
		{
			return text;
		}
	}

	/** One key whose held value differs between two configurations. */
	public static final class Difference
	{
		public final String property;
		public final DifferenceType type;

		public Difference(String property, DifferenceType type)
		{
			this.property = property;
			this.type = type;
		}

		public String toString()
		{
			return type + " " + property;
		}
	}

	/** Source name of each key that was given one. */
	private final Map<String, String> fSources = Collections.synchronizedMap(new HashMap<String, String>());

	public IndexedProperties()
	{
	}

	/**
	 * Holds a copy of the entries of the map.
	 */
	public IndexedProperties(Map map)
	{
		putAll(map);
	}

	/**
	 * @return a copy holding the same values, sources and defaults
	 */
	public static IndexedProperties newInstance(IndexedProperties original)
	{
		IndexedProperties copy = new IndexedProperties();
		synchronized (original)
		{
			copy.putAll(original);
			copy.fSources.putAll(original.fSources);
			copy.defaults = original.defaults;
		}
		return copy;
	}

	// ===========================================================
	// Values and their sources
	// ===========================================================

	/**
	 * @return the system property, else the environment variable, else the value held here or
	 *         among the defaults
	 */
	public String getProperty(String key)
	{
		String value = getOverride(key);
		return value != null ? value : super.getProperty(key);
	}

	private static String getOverride(String key)
	{
		String value = System.getProperty(key);
		if (value == null)
		{
			value = EnvironmentPropertiesHandler.getInstance().getProperty(key);
		}
		return value;
	}

	/**
	 * Sets the value and the name of its source.
	 */
	public synchronized Object put(String key, String value, String source)
	{
		Object previous = put(key, value);
		setSource(key, source);
		return previous;
	}

	/**
	 * Copies the entries held by the other properties here, all with the given source name.
	 */
	public synchronized void putAll(IndexedProperties other, String source)
	{
		List<Map.Entry<Object, Object>> entries;
		synchronized (other)
		{
			entries = new ArrayList<Map.Entry<Object, Object>>(other.entrySet());
		}
		for (Map.Entry<Object, Object> entry : entries)
		{
			put(entry.getKey(), entry.getValue());
			if (entry.getKey() instanceof String)
			{
				setSource((String) entry.getKey(), source);
			}
		}
	}

	private void setSource(String key, String source)
	{
		if (source == null)
		{
			fSources.remove(key);
		}
		else
		{
			fSources.put(key, source);
		}
	}

	public synchronized Object remove(Object key)
	{
		fSources.remove(key);
		return super.remove(key);
	}

	public synchronized void clear()
	{
		fSources.clear();
		super.clear();
	}

	public PropertySourceType getPropertySourceType(String key)
	{
		if (System.getProperty(key) != null)
		{
			return PropertySourceType.SystemProperty;
		}
		if (EnvironmentPropertiesHandler.getInstance().getProperty(key) != null)
		{
			return PropertySourceType.EnvironmentVariable;
		}
		if (containsKey(key))
		{
			return PropertySourceType.Profile;
		}
		if (super.getProperty(key) != null)
		{
			return PropertySourceType.Default;
		}
		return PropertySourceType.Undefined;
	}

	/**
	 * @return the name of the source the value came from: the name it was given, else the text of
	 *         its {@link PropertySourceType}
	 */
	public String getPropertySource(String key)
	{
		PropertySourceType type = getPropertySourceType(key);
		if (type == PropertySourceType.Profile)
		{
			String source = fSources.get(key);
			if (source != null)
			{
				return source;
			}
		}
		return type.text;
	}

	/**
	 * @return the keys held here, without the defaults
	 */
	public Set<Object> ownKeySet()
	{
		synchronized (this)
		{
			return new HashSet<Object>(keySet());
		}
	}

	/**
	 * @return the string keys held here and among the defaults
	 */
	public Set<String> getAllKeys()
	{
		return stringPropertyNames();
	}

	/**
	 * Lists the keys whose held value was added, changed or removed from the old configuration to
	 * the new one, sorted by key. A change to a key that a system property or an environment
	 * variable overrides is marked ignored.
	 */
	public static List<Difference> diff(IndexedProperties oldProperties, IndexedProperties newProperties)
	{
		Set<String> keys = new TreeSet<String>(oldProperties.getAllKeys());
		keys.addAll(newProperties.getAllKeys());
		List<Difference> result = new ArrayList<Difference>();
		for (String key : keys)
		{
			String oldValue = oldProperties.getHeldProperty(key);
			String newValue = newProperties.getHeldProperty(key);
			boolean fixed = newProperties.getPropertySourceType(key).fixed;
			DifferenceType type = null;
			if (oldValue == null && newValue != null)
			{
				type = fixed ? DifferenceType.AdditionIgnored : DifferenceType.Added;
			}
			else if (oldValue != null && newValue == null)
			{
				type = fixed ? DifferenceType.DeletionIgnored : DifferenceType.Deleted;
			}
			else if (oldValue != null && !oldValue.equals(newValue))
			{
				type = fixed ? DifferenceType.ModificationIgnored : DifferenceType.Modified;
			}
			if (type != null)
			{
				result.add(new Difference(key, type));
			}
		}
		return result;
	}

	/** The value held here or among the defaults, without overrides. */
	private String getHeldProperty(String key)
	{
		return super.getProperty(key);
	}

	// ===========================================================
	// Typed getters
	// ===========================================================

	/**
	 * @return the value without leading and trailing white space, or null if there is none
	 */
	public String getTrimmedProperty(String key)
	{
		String value = getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * @return the trimmed value, or the default if there is none
	 */
	public String getTrimmedProperty(String key, String defaultValue)
	{
		String value = getTrimmedProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * @return true only if the value is "true" in any case; false if there is none
	 */
	public boolean getBooleanProperty(String key)
	{
		return getBooleanProperty(key, false);
	}

	/**
	 * @return true if the value is "true" in any case, the default if there is none, else false
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String value = getTrimmedProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * @return the value as an int, or 0 if there is none
	 * @throws NumberFormatException if the value is no int
	 */
	public int getIntProperty(String key)
	{
		return getIntProperty(key, 0);
	}

	/**
	 * @return the value as an int, or the default if there is none
	 * @throws NumberFormatException if the value is no int
	 */
	public int getIntProperty(String key, int defaultValue)
	{
		String value = getTrimmedProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * @return the value as a long, or 0 if there is none
	 * @throws NumberFormatException if the value is no long
	 */
	public long getLongProperty(String key)
	{
		return getLongProperty(key, 0L);
	}

	/**
	 * @return the value as a long, or the default if there is none
	 * @throws NumberFormatException if the value is no long
	 */
	public long getLongProperty(String key, long defaultValue)
	{
		String value = getTrimmedProperty(key);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	/**
	 * @return the value, decrypted if it was written by the password encryption of
	 *         {@link PropertiesUtils}, or null if there is none
	 */
	public String getPasswordProperty(String key)
	{
		String value = getTrimmedProperty(key);
		if (value == null)
		{
			return null;
		}
		if (value.startsWith(kEncryptedPasswordPrefix))
		{
			return PropertiesUtils.decryptPasswordWithPrefix(value);
		}
		return PropertiesUtils.decryptPassword(value);
	}

	// ===========================================================
	// Getters that fall back on the default with a warning
	// ===========================================================

	/**
	 * @return the value if it is "true" or "false" in any case, else false; a value that is
	 *         neither is reported as a warning
	 */
	public boolean safeGetBooleanProperty(String key, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		return safeGetBooleanProperty(key, false, feedback, localizer);
	}

	/**
	 * @return the value if it is "true" or "false" in any case, else the default; a value that is
	 *         neither is reported as a warning
	 */
	public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		String value = getTrimmedProperty(key);
		if (value == null)
		{
			return defaultValue;
		}
		if (value.equalsIgnoreCase("true"))
		{
			return true;
		}
		if (value.equalsIgnoreCase("false"))
		{
			return false;
		}
		warnInvalid(feedback, key, value, String.valueOf(defaultValue));
		return defaultValue;
	}

	/**
	 * @return the value as an int, or the default if there is none or it is no int (reported as a
	 *         warning)
	 */
	public int safeGetIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		return safeGetIntProperty(key, defaultValue, Integer.MIN_VALUE, feedback);
	}

	/**
	 * @return the value as an int above 0, else the default (a wrong value is reported as a
	 *         warning)
	 */
	public int safeGetPositiveIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		return safeGetIntProperty(key, defaultValue, 1, feedback);
	}

	/**
	 * @return the value as an int of 0 or more, else the default (a wrong value is reported as a
	 *         warning)
	 */
	public int safeGetNonNegativeIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		return safeGetIntProperty(key, defaultValue, 0, feedback);
	}

	private int safeGetIntProperty(String key, int defaultValue, int minimum, IModuleFeedbackChannel feedback)
	{
		String value = getTrimmedProperty(key);
		if (value == null)
		{
			return defaultValue;
		}
		try
		{
			int result = Integer.parseInt(value);
			if (result >= minimum)
			{
				return result;
			}
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		warnInvalid(feedback, key, value, String.valueOf(defaultValue));
		return defaultValue;
	}

	private static void warnInvalid(IModuleFeedbackChannel feedback, String key, String value, String defaultValue)
	{
		if (feedback != null)
		{
			feedback.warn(MessageFormat.format(Messages.getString("IndexedProperties.InvalidValueWarning_Log"), key, value, defaultValue));
		}
	}

	/**
	 * @return the value split at each character of the separator, the parts trimmed and empty
	 *         parts dropped; null if there is no value
	 */
	public String[] safeGetSeparatedProperty(String key, String separator)
	{
		return StringUtils.parseAndTrimList(getProperty(key), separator);
	}

	/**
	 * @return the value split as {@link #safeGetSeparatedProperty(String, String)} does, or the
	 *         default if there is no value
	 */
	public String[] safeGetSeparatedProperty(String key, String separator, String[] defaultValue)
	{
		String[] result = safeGetSeparatedProperty(key, separator);
		return result == null ? defaultValue : result;
	}

	// ===========================================================
	// Indexed keys
	// ===========================================================

	private static String indexedKey(String prefix, int index)
	{
		return prefix + kIndexSeparator + index;
	}

	/**
	 * @return the value of the key made of the prefix and the name, or null; a null name has none
	 */
	public String getNamedProperty(String prefix, String name)
	{
		return name == null ? null : getProperty(prefix + name);
	}

	/**
	 * @return the value of prefix.index, or null
	 */
	public String getIndexedProperty(String prefix, int index)
	{
		return getProperty(indexedKey(prefix, index));
	}

	/**
	 * @return the values of prefix.0, prefix.1, ... up to the first index without a value
	 */
	public String[] getIndexedProperties(String prefix)
	{
		List<String> values = new ArrayList<String>();
		String value;
		while ((value = getIndexedProperty(prefix, values.size())) != null)
		{
			values.add(value);
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * @return the values of prefix.0, prefix.1, ... up to the first missing index, trimmed
	 */
	public String[] getTrimmedIndexedProperties(String prefix)
	{
		String[] values = getIndexedProperties(prefix);
		for (int i = 0; i < values.length; i++)
		{
			values[i] = values[i].trim();
		}
		return values;
	}

	/**
	 * @return the values of every key prefix.N with a number N, in the order of N, trimmed, with
	 *         the empty ones left out; gaps in the numbering do not end the list
	 */
	public String[] getAndCondenseAllTrimmedIndexedProperties(String prefix)
	{
		String keyPrefix = prefix + kIndexSeparator;
		TreeMap<Integer, String> byIndex = new TreeMap<Integer, String>();
		for (String key : getAllKeys())
		{
			if (!key.startsWith(keyPrefix))
			{
				continue;
			}
			int index;
			try
			{
				index = Integer.parseInt(key.substring(keyPrefix.length()));
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			String value = getTrimmedProperty(key);
			if (index >= 0 && value != null && value.length() > 0)
			{
				byIndex.put(Integer.valueOf(index), value);
			}
		}
		return byIndex.values().toArray(new String[byIndex.size()]);
	}

	/**
	 * Makes the values the list of the prefix: prefix.0 ... prefix.N-1 are set to them and the
	 * entries that followed are removed.
	 */
	public synchronized void putIndexedProperties(String prefix, String[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			setProperty(indexedKey(prefix, i), values[i]);
		}
		for (int i = values.length; containsKey(indexedKey(prefix, i)); i++)
		{
			remove(indexedKey(prefix, i));
		}
	}

	/**
	 * Adds the value at the first free index of the list: after prefix.0 ... prefix.N-1 it
	 * becomes prefix.N.
	 */
	public synchronized void addIndexedProperty(String prefix, String value)
	{
		setProperty(indexedKey(prefix, getIndexedProperties(prefix).length), value);
	}
}
