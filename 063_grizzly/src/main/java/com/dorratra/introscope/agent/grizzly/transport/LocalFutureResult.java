package com.dorratra.introscope.agent.grizzly.transport;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The reply of a task that ran on this member, in the form of a remote task's future: already done,
 * never cancelled.
 */
public class LocalFutureResult implements Future<String> {

	private final String response;

	public LocalFutureResult(String response) {
		this.response = response;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isDone() {
		return true;
	}

	public String get() {
		return response;
	}

	public String get(long timeout, TimeUnit unit) {
		return response;
	}
}
