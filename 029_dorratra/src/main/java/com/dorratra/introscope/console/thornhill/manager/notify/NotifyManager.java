/*
 * Registers a console manager under the Notify_Subsystem name and logs its start and its
 * initialization at once, with no other work.
 */
package com.dorratra.introscope.console.thornhill.manager.notify;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;

@Deprecated
public class NotifyManager extends AThornhillConsoleManager
{
	public NotifyManager(ThornhillConsole inConsole, EventPumpManager inEventPumpManager)
	{
		super(inConsole, "Notify_Subsystem"); //$NON-NLS-1$
        // Both log calls run back to back because there is no setup between them.
        infoSubsystemStarting();
        infoSubsystemInitialized();
	}
}
