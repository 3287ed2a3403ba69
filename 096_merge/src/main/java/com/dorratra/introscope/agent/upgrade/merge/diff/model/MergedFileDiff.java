/*
 * Diff result for one file: its key and its merged property groups.
 */
package com.dorratra.introscope.agent.upgrade.merge.diff.model;

import java.util.LinkedList;

public class MergedFileDiff {
	public String fileKey;
	public LinkedList<PropertiesMerged> propertiesMerged;
}
