package com.dorratra.isengard.postoffice;

/**
 * Told when a post office becomes reachable or stops being reachable.
 */
public interface IPostOfficeNotification {
	public void postOfficeAdded(PostOfficeSpecifier postOffice);

	public void postOfficeRemoved(PostOfficeSpecifier postOffice);
}
