/*
 * One merged property group: old entries in from, new entries in to.
 */
package com.dorratra.introscope.agent.upgrade.merge.diff.model;

import java.util.ArrayList;

public class PropertiesMerged {
	public ArrayList<Config> from;
	public ArrayList<Config> to;
}
