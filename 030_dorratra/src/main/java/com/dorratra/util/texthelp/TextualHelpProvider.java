package com.dorratra.util.texthelp;

import java.io.PrintWriter;

/**
 * Prints the help of a list of commands as text: each command's syntax on a line, its
 * description indented on the next.
 */
public class TextualHelpProvider
{
	private final IHelpProviderListSupplier fSupplier;

	public TextualHelpProvider(IHelpProviderListSupplier supplier)
	{
		fSupplier = supplier;
	}

	public void printHelp(PrintWriter out)
	{
		ISingleCommandHelpProvider[] providers = fSupplier.ICommandListSupplier_getHelpProviders();
		for (int i = 0; i < providers.length; i++)
		{
			out.println(providers[i].ISingleCommandHelpProvider_getSyntax());
			out.println("    " + providers[i].ISingleCommandHelpProvider_getDescription());
		}
	}
}
