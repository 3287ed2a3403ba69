/*
 * Builds one plugin's view of an extension manifest: the constructor copies the attributes whose
 * keys begin with the plugin's prefix, ignoring case, under their prefix-stripped names, plus the
 * extension location key. It then reads Name, Type, Version and Entry-Point-Class from that copy.
 * A missing value, or a version that is not an integer, aborts construction with
 * InvalidExtensionException naming the owning extension. Callbacks registered through
 * IPlugin_setCallback run in registration order on each load and unload call.
 */
package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.AttributesStringDictionaryReader;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

/**
 * Represents a plugin inside an extension.
 *
 */
class Plugin implements IPlugin {

	private final String fLabel;
	private final Attributes fAttributeMap;
	private final IExtension fOwningExtension;
	private final String fName;
	private final String fType;
	private final int fVersion;
	private final String fEntryPointClassName;
	private final IStringDictionaryReader fAttributesReader;
	/**
	 * Grows with every setCallback call; a callback added twice is called twice.
	 */
	private List/*<IPlugin.IPluginCallback>*/ fCallbacks;

	public Plugin(IExtension owningExtension, Attributes attributeMap, String label) throws InvalidExtensionException {

		// Label, attribute map and owner are set before buildAttributes and any error message run,
		// since both read them through this object.
		fLabel = label;
		fAttributeMap = attributeMap;
		fOwningExtension = owningExtension;
		fAttributesReader = new AttributesStringDictionaryReader(buildAttributes());
		
		fCallbacks = new ArrayList();


		// The name is read first so a later version error can include it in its message.
		fName = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginNameKeySuffix);
		fType = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginTypeKeySuffix);
		fVersion = loadVersion();
		fEntryPointClassName = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginEntryPointClassKeySuffix);
	}

	private int loadVersion() throws InvalidExtensionException {

		final String value = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginVersionKeySuffix);

		try {
			// "2" yields 2; "1.0" or an empty value throws NumberFormatException, which becomes
			// InvalidExtensionException.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new InvalidExtensionException(
				"invalid plug-in version: " + value, // not localized 
				new FormattedLocalizableMessage("Extension_Invalid_Plugin_Version_Message",//$NON-NLS-1$
					IPlugin_getOwningExtension().IExtension_getSource(), IPlugin_getOwningExtension().IExtension_getName(), IPlugin_getName(), value));
		}
	}


	private String getLabel() {
		return fLabel;
	}


	private String getName() {
		return fName;
	}


	private String getType() {
		return fType;
	}


	private int getVersion() {
		return fVersion;
	}


	private String getEntryPointClassName() {
		return fEntryPointClassName;
	}

	private IStringDictionaryReader getAttributesReader() {
		Assertion.wilyAssert(fAttributesReader != null);
		return fAttributesReader;
	}

	/**
	 * With label Foo, com-wily-Extension-Plugin-Foo-Type becomes Type, and
	 * COM-WILY-EXTENSION-PLUGIN-FOO-Type matches too since both sides are lower-cased. Keys for a
	 * label continuing Foo with a dash, such as Foo-Bar, also start with the prefix and come
	 * through as Bar-Type.
	 */
	private Attributes buildAttributes() {

		final String lowerCasePrefix = KExtensionConstants.buildPluginAttributeKeyPrefix(this).toLowerCase(Locale.US);
		Attributes result = new Attributes();

		Set entrySet = fAttributeMap.entrySet();
		for (Iterator entries = entrySet.iterator(); entries.hasNext();) {

			Map.Entry current = (Map.Entry)entries.next();
			String currentKey = current.getKey().toString();
			String lowerCaseKey = currentKey.toLowerCase(Locale.US);

			if (lowerCaseKey.startsWith(lowerCasePrefix)) {
				// The name is cut from the original key so it keeps its case; the lower-cased
				// prefix has the same length because manifest names are limited to ASCII letters,
				// digits, dash and underscore.
				Attributes.Name internalKey = new Attributes.Name(currentKey.substring(lowerCasePrefix.length()));
				result.put(internalKey, current.getValue());
			}
			
			// The location key is copied with its exact name and case, so the plugin's attribute
			// reader can also see the extension location.
			if (currentKey.equals(KExtensionConstants.kExtensionLocationKey))
			{
				result.put(current.getKey(), current.getValue());
			}
		}

		return result;
	}


	private String getPluginAttributeValue(final String key) {
		return StringUtils.trim( getAttributesReader().getValue(key) );
	}


	/**
	 * Only a null result counts as missing; the message carries both the short key and the full
	 * manifest key built from the prefix.
	 */
	private String getPluginAttributeValueOrThrow( final String key) throws InvalidExtensionException {

		String result = getPluginAttributeValue( key);
		if ( result == null ) {
			throw new InvalidExtensionException(
				"missing manifest attribute: " + key, // not localized
				new FormattedLocalizableMessage("Extension_Missing_Plugin_Manifest_Attribute_Message", //$NON-NLS-1$
					IPlugin_getOwningExtension().IExtension_getSource(), 
					IPlugin_getOwningExtension().IExtension_getName(),
					key, KExtensionConstants.buildPluginAttributeKeyPrefix(this) + key));
		}
		return result;
	}

	// -------------------------//
	// --- IPlugin methods ---//
	// -------------------------//

	public String IPlugin_getName() {
		return getName();
	}

	public IExtension IPlugin_getOwningExtension() {
		return fOwningExtension;
	}

	public String IPlugin_getType() {
		return getType();
	}

	public String IPlugin_getEntryPointClassName() {
		return getEntryPointClassName();
	}

	public IStringDictionaryReader IPlugin_getAttributes() {
		return getAttributesReader();
	}

	public String IPlugin_getLabel() {
		return getLabel();
	}
	
	public int IPlugin_getVersion() {
		return getVersion();
	}
	
	@Override
	public String toString() {
		// Integer.toString keeps MessageFormat from grouping digits, so version 1000 prints as
		// 1000, not 1,000.
		return MessageFormat.format(
			"Plugin[Name=\"{0}\", Type=\"{1}\", Version={2}, EntryPointClassName=\"{3}\"]",
			 getName(), getType(), Integer.toString(getVersion()), getEntryPointClassName());
	}

	public void IPlugin_setCallback(IPluginCallback cb)
	{
		fCallbacks.add(cb);
	}

	public void IPlugin_load()
	{
		// Iterates over a snapshot, so a callback that registers another one does not disturb this
		// pass; the new callback runs from the next call.
		Object[] callbacks = fCallbacks.toArray();
		for (int i = 0; i < callbacks.length; i++)
		{
			IPlugin.IPluginCallback cb = (IPluginCallback) callbacks[i];
			cb.onLoad(this);
		}
	}
	public void IPlugin_unload()
	{
		Object[] callbacks = fCallbacks.toArray();
		for (int i = 0; i < callbacks.length; i++)
		{
			IPlugin.IPluginCallback cb = (IPluginCallback) callbacks[i];
			cb.onUnload(this);
		}
	}
}
