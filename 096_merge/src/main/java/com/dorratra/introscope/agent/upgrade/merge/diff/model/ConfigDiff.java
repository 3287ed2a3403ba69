package com.dorratra.introscope.agent.upgrade.merge.diff.model;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The class contains the serialized snapshot of the merge results.
 */
public class ConfigDiff {
	/**
	 * Plain data holder with no defaults, so mergedFiles is null until assigned.
	 */
	public UUID id;
	public long timeStamp;
	public String fromRelease;
	public String toRelease;
	public LinkedList<MergedFileDiff> mergedFiles;

	public void serialize(Object path) {

	}
}
