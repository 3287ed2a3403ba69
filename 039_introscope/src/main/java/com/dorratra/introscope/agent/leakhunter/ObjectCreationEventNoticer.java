/*
 * Passes object-creation probe events to LeakHunter. Only events coded Object_Created with
 * non-null data are handled, and only while new references are tracked; the probe class, method
 * name and descriptor go to the matching tracked reference.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.wilyassert.Assertion;

public final class ObjectCreationEventNoticer extends ALeakHunterEventNoticer {

	public ObjectCreationEventNoticer(IAgent aAgent) {
		super(aAgent);
	}

	public void IEventNoticer_noticeEvent(String aProbeClassName, String aMethodName, String aMethodDesc, String aEventCode, Object aData, String aModuleName, String aMfKey) {
		if (aEventCode != "Object_Created" || aData == null || !shouldTrackNewReferences()) { //$NON-NLS-1$
			return;
		}
		
		// Objects without a tracked reference are skipped.
		ITrackedLeakReference reference = findLeakReference(aData);
		if (reference != null) {
		  reference.ITrackedLeakReference_noticeObjectCreation(aProbeClassName, aMethodName, aMethodDesc);
		}		
	}

}
