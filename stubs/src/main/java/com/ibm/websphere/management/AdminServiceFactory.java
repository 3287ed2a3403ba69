/*
 * Stand-in for WebSphere's admin service factory (com.ibm.websphere.management.AdminServiceFactory): the server
 * hands it its admin service as it starts; code running in the server gets it from here.
 */
package com.ibm.websphere.management;

public class AdminServiceFactory {

	private static volatile AdminService sAdminService;

	/**
	 * The server's start: its admin service.
	 */
	public static void initialize(AdminService adminService) {
		sAdminService = adminService;
	}

	/**
	 * @return the server's admin service, null before the server initialized it
	 */
	public static AdminService getAdminService() {
		return sAdminService;
	}
}
