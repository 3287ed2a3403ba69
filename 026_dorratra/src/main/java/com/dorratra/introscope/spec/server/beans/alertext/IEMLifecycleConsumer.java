/*
 * Callback for Enterprise Manager down, up and available events, each carrying its EMConfig.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

public interface IEMLifecycleConsumer {

	void emDown(EMConfig emConfig);
	void emUp(EMConfig emConfig);
	void emAvailable(EMConfig emConfig);

}
