package com.dorratra.localizationservice;

import com.dorratra.util.text.AStringLocalizer;
import com.dorratra.util.text.IStringLocalizer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The localization service of the workstation's framework: the string localizers that the bundles
 * add (each for its message bundles) act as one, the most recently added asked first. A key that
 * none of them knows comes back as the key.
 */
public class LocalizationService
	implements ILocalizationService
{
	private final List<IStringLocalizer> fLocalizers = new CopyOnWriteArrayList<IStringLocalizer>();

	private final IStringLocalizer fCombinedLocalizer = new AStringLocalizer()
	{
		protected String getLocalizedString(String key)
		{
			return getLocalizedString(Locale.getDefault(), key);
		}

		protected String getLocalizedString(Locale locale, String key)
		{
			for (int i = fLocalizers.size() - 1; i >= 0; i--)
			{
				String value = fLocalizers.get(i).IStringLocalizer_getLocalizedString(locale, key);
				if ((value != null) && !value.equals(key))
				{
					return value;
				}
			}
			return key;
		}
	};

	public IStringLocalizer getStringLocalizer()
	{
		return fCombinedLocalizer;
	}

	public void addStringLocalizer(IStringLocalizer localizer)
	{
		fLocalizers.add(localizer);
	}

	public void removeStringLocalizer(IStringLocalizer localizer)
	{
		fLocalizers.remove(localizer);
	}
}
