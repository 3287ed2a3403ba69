/*
 * Lets a tree model accept a listener to be called after its initialization.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

public interface IInvestigatorTreeModel {
	 void setPostInitListener(InvestigatorTreeInitializedListener listener);

}
