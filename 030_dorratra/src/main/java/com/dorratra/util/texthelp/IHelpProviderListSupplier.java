package com.dorratra.util.texthelp;

/**
 * Supplies the help providers of the commands to list.
 */
public interface IHelpProviderListSupplier
{
	public ISingleCommandHelpProvider[] ICommandListSupplier_getHelpProviders();
}
