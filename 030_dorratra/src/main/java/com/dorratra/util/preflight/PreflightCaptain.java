package com.dorratra.util.preflight;

import com.dorratra.util.ApplicationUIHelper;
import com.dorratra.util.preflight.modules.IPreflightModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the checks a program needs to pass before it starts.
 */
public class PreflightCaptain
{
	private PreflightCaptain()
	{
	}

	/**
	 * Makes every check. When any fails, the failures are reported as a launch failure: in a window
	 * when there is a UI, whose closing ends the process, else on the console, and the process ends.
	 *
	 * @return true if a check failed
	 */
	public static boolean performCheckWithExit(IPreflightModule[] modules, boolean ui)
	{
		List<String> errors = new ArrayList<String>();
		for (int i = 0; i < modules.length; i++)
		{
			if (!modules[i].check())
			{
				errors.add(modules[i].getErrorMessage());
			}
		}
		if (errors.isEmpty())
		{
			return false;
		}
		ApplicationUIHelper.handleLaunchFailure(errors.toArray(new String[errors.size()]), ui);
		return true;
	}
}
