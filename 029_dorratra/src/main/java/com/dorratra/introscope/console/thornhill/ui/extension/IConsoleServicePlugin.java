/*
 * Service lifecycle: start may throw UnresolvedExtensionException to be retried later; stop runs
 * when services are unloaded.
 */
package com.dorratra.introscope.console.thornhill.ui.extension;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.util.extension.UnresolvedExtensionException;

public interface IConsoleServicePlugin {
	
    void start(ThornhillUserInterface controller) throws UnresolvedExtensionException;
	
	void stop();	
}
