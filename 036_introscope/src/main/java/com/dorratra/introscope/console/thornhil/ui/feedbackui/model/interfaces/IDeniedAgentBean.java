/*
 * Read-only record of a denied agent and its denial time.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

import java.util.Date;

public interface IDeniedAgentBean {
	public String getAgentName();
	public Date getAgentDeniedTime();
	
}
