/*
 * Declares a checked exception with only the implicit no-argument constructor, so it carries no
 * message or cause.
 */
package com.dorratra.introscope.console.thornhill.manager.nexus;

public class NoHomeDashboardException extends Exception {
	private static final long serialVersionUID = -8956046086634482688L;
}
