package com.dorratra.localizationservice;

import com.dorratra.util.text.IStringLocalizer;

/**
 * The OSGi service through which bundles localize text: it answers from the string localizers that
 * bundles add to it.
 */
public interface ILocalizationService
{
	/**
	 * @return a localizer that answers from every localizer added
	 */
	public IStringLocalizer getStringLocalizer();

	public void addStringLocalizer(IStringLocalizer localizer);

	public void removeStringLocalizer(IStringLocalizer localizer);
}
