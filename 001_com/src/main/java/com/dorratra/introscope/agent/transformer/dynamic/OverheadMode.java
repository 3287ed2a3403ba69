package com.dorratra.introscope.agent.transformer.dynamic;

public enum OverheadMode {

	/**
	 * Each constant builds its OverheadSettings once, when the enum is initialised, and every user
	 * of that mode shares it, so list edits affect all of them.
	 */
	ABSOLUTE_LOW(OverheadSettings.of(OverheadSettings.ABSOLUTE_LOW_MODE)),
	LOW_WITH_ONLY_FRONTEND_BACKEND(OverheadSettings.of(OverheadSettings.LOW_WITH_ONLY_FRONTEND_BACKEND)),
	DEFAULT(OverheadSettings.of(OverheadSettings.DEFAULT_MODE));
	
	private final OverheadSettings overheadSettings;

	
	OverheadMode(OverheadSettings settings) {
		this.overheadSettings = settings;
	}
	
	public OverheadSettings getOverheadSettings() {
		return overheadSettings;
	}

}
