/*
 * Forwards the indexed-properties finder's feedback onto a module feedback channel, fixed at
 * construction: status and success messages are logged as info, failures as warnings.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.finder.IIndexedPropertiesFinderFeedback;
import com.dorratra.wilyassert.Assertion;

final class AgentProfileFeedbackChannel implements IIndexedPropertiesFinderFeedback
{
	private final IModuleFeedbackChannel fFeedback;
	public AgentProfileFeedbackChannel( IModuleFeedbackChannel feedback )
	{
		Assertion.wilyAssert(( feedback != null ));
		
		fFeedback = feedback;
	}

	@Override
	public void IIndexedPropertiesFinderFeedback_feedbackStatus(String message) {
		fFeedback.info(message);
		
	}
	@Override
	public void IIndexedPropertiesFinderFeedback_feedbackFailure(String message) {
		// Failures are the only messages logged above info level.
		fFeedback.warn(message);
	}
	
	@Override
	public void IIndexedPropertiesFinderFeedback_feedbackSuccess(String message) {
		fFeedback.info(message);
	}
}
