/*
 * Abstract base holding the settable key of the file a diff describes.
 */
package com.dorratra.introscope.agent.upgrade.merge.diff;

public abstract class AFileMergeDiff {
	private String fileKey;

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public String getFileKey() {
		return this.fileKey;
	}
}
