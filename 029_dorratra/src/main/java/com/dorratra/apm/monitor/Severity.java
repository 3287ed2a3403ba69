package com.dorratra.apm.monitor;

/**
 * How serious a monitor event is.
 */
public enum Severity
{
	NORMAL, WARN, DANGER
}
