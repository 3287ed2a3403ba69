package com.dorratra.util.texthelp;

import java.io.PrintWriter;

/**
 * Prints the help of a list of commands as text: each command's argument prompt, if it has one,
 * on a line, and its help text indented below. Suppressed commands are left out.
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
			if (providers[i].ISingleCommandHelpProvider_shouldSuppress())
			{
				continue;
			}
			String prompt = providers[i].ISingleCommandHelpProvider_getArgumentPrompt();
			if (prompt != null)
			{
				out.println(prompt);
			}
			out.println("    " + providers[i].ISingleCommandHelpProvider_getHelpText());
		}
	}
}
