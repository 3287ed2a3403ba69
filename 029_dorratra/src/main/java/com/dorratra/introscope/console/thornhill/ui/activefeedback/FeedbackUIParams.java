/*
 * Bundles the three models the feedback UI needs into one immutable holder that is filled through
 * the nested Builder. The status model is required by the Builder constructor. The event data and
 * denied agent models are optional and stay null unless their add methods are called before build.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModel;

public class FeedbackUIParams {

	public static class Builder{
		
		private IDeniedAgentModel fAgentModel;
		private IEventDataModel fEDataModel;
		private APMStatusModel fStatusModel;
		
		/**
		 * The status model is the only value taken up front; callers chain the add methods and
		 * finish with build.
		 */
		public Builder(APMStatusModel apmStatusModel) {
			fStatusModel = apmStatusModel;
		}
		
		public Builder addEventDataModel(final IEventDataModel eventDataModel){
			fEDataModel = eventDataModel;
			return this;
		}
		
		public Builder addDeniedAgentDataModel(final IDeniedAgentModel agentModel){
			fAgentModel = agentModel;
			return this;
		}
		
		/**
		 * Each call creates a new holder that copies the builder's current references, so later
		 * changes to the builder do not alter params already built.
		 */
		public FeedbackUIParams build(){
			return new FeedbackUIParams(this);
		}
	}

	private IDeniedAgentModel fDeniedAgentModel;
	private IEventDataModel fEventDataModel;
	private APMStatusModel fAPMStatusModel;
	
	/**
	 * Private, so instances come only from Builder.build.
	 */
	private FeedbackUIParams(Builder builder){
		fDeniedAgentModel = builder.fAgentModel;
		fEventDataModel = builder.fEDataModel;
		fAPMStatusModel  = builder.fStatusModel;
	}

	/**
	 * @return the fDeniedAgentModel
	 */
	public IDeniedAgentModel getDeniedAgentModel() {
		return fDeniedAgentModel;
	}

	/**
	 * @return the fEventDataModel
	 */
	public IEventDataModel getEventDataModel() {
		return fEventDataModel;
	}


	
	/**
	 * @return the fAPMStatusModel
	 */
	public APMStatusModel getAPMStatusModel() {
		return fAPMStatusModel;
	}

	@Override
	public String toString() {
		// Unset optional models print as null, e.g. FeedbackUIParams [DeniedAgentModel=null,
		// EventDataModel=null, APMStatusModel=...].
		final StringBuilder toStringOutput = new StringBuilder();
		toStringOutput.append("FeedbackUIParams [");
		toStringOutput.append("DeniedAgentModel=");
		toStringOutput.append(fDeniedAgentModel);
		toStringOutput.append(", ");
		toStringOutput.append("EventDataModel=");
		toStringOutput.append(fEventDataModel);
		toStringOutput.append(", ");
		toStringOutput.append("APMStatusModel=");
		toStringOutput.append(fAPMStatusModel);
		toStringOutput.append("]");
		return toStringOutput.toString();
	}
	
	
	
}
