package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;

import java.util.HashMap;

/**
 * A blame stack that records the application map: the components of a transaction and the calls
 * between them.
 */
public interface IAppMapStack {

	/**
	 * Removes the map component; the callback adds the parameters it ends with.
	 */
	void removeMapComponent(IStackType type, String component, IComponentParameterCallback callback);

	/**
	 * True if the last map component of the type was added for this component.
	 */
	boolean peekLastMapComponentWasMe(IStackType type, String component);

	/**
	 * Adds a map component outside the stack order, such as a managed socket.
	 */
	void directAddMapComponent(String component, HashMap parameters);

	void directAddMapComponent(String component, HashMap parameters,
			IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError);

	void directRemoveMapComponent(String component, IComponentParameterCallback callback);

	void directRemoveMapComponent(String component, IComponentParameterCallback callback,
			IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError);
}
