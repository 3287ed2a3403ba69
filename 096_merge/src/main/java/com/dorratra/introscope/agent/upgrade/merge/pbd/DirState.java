/*
 * Snapshot of one directory's PBL and PBD file names, taken once at construction and never
 * refreshed. Only regular files directly inside the directory count, matched by a case-sensitive
 * .pbl or .pbd suffix. A missing or unreadable directory makes listFiles return null, which leaves
 * both sets empty.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbd;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DirState {

	private String path;
	private Set<String> pblFiles = new HashSet<String>();
	private Set<String> pbdFiles = new HashSet<String>();

	public DirState(String path) {
		this.path = path;
		File directory = new File(path);
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					String name = file.getName();
					if (name.endsWith(".pbl")) {
						this.pblFiles.add(name);
					} else if (name.endsWith(".pbd")) {
						this.pbdFiles.add(name);
					}
				}
			}
		}
	}

	public boolean hasPBD(String file) {
		return this.pbdFiles.contains(file);
	}

	public boolean hasPBL(String file) {
		return this.pblFiles.contains(file);
	}

	/**
	 * Joins the stored path and a bare name; for example, dir and a.pbd give dir/a.pbd on Unix.
	 */
	public String getFullPath(String file) {
		return new File(this.path, file).getPath();
	}

	/**
	 * Both getters return the internal sets, so changing them alters later hasPBL and hasPBD
	 * answers.
	 */
	public Set<String> getPBLFiles() {
		return this.pblFiles;
	}

	public Set<String> getPBDFiles() {
		return this.pbdFiles;
	}
}
