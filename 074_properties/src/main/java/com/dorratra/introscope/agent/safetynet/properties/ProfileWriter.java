/*
 * Persists one property into the extension's bundle properties file by taking an exclusive lock
 * through the service's ProfileLock, reading every line, replacing or appending the key, then
 * truncating and rewriting the file. Each write runs a full cycle of open, lock, read, rewrite,
 * release and close, with release and close in a finally block. A count of consecutive failed lock
 * rounds is kept across calls; once it reaches ten, write logs one warning and returns before any
 * file access.
 */
package com.dorratra.introscope.agent.safetynet.properties;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.resource.IResource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

public class ProfileWriter {
	private final SafetyNetService		fService;
	private final IAgent							fAgent;
	private final IModuleFeedbackChannel	fFeedback;
	private final Module							kModule;
	/**
	 * Resolved once from the extension profile administrator by the extension's absolute path; may
	 * be null, which isBundlePropFileValid reports to ProfileLock.
	 */
	private final IResource						fBundlePropFile;

	//Variables to control success failure of lock 
	private int											fConsecutiveFailues;
	/**
	 * Number of failed lock rounds in a row after which write stops trying.
	 */
	private static final int						kConsecutiveFailuresThreshold				= 10;
	/**
	 * Limits the give-up warning to a single log entry.
	 */
	private boolean									fIsConsecutiveFailureMessageLogged;

	//Variables to control retries
	private static final int						kTryLockAttemptsThreshold						= 20;
	/**
	 * Together with the attempts threshold, one write waits up to about 20 seconds for the lock:
	 * 20 tries 1000 ms apart.
	 */
	private static final int						kTryLockIntervalMilliSecondsThreshold	= 1000;
	/**
	 * Platform line separator, so the rewritten file gets the host's line endings whatever it used
	 * before.
	 */
	private static final String					newLine															= System.getProperty("line.separator");

	public ProfileWriter(SafetyNetService service) {
		fService = service;
		fAgent = fService.getAgent();
		fFeedback = fService.getFeedback();
		kModule = SafetyNetService.getModule();
		fBundlePropFile = fAgent.IAgent_getExtensionAdministrator().getExensionProfileAdministrator().getExtensionProfileByAbsolutePath(SafetyNetService.getExtensionAbsolutePath());

		//initialize the consecutive failures tracker
		fConsecutiveFailues = 0;
		fIsConsecutiveFailureMessageLogged = false;
	}

	public void write(String property, String value) {
		// Only a successful lock resets the count, and this return comes before any locking, so
		// once ten failures are reached later calls keep returning here.
		if (isConsecutiveFailureThreasholdReached()) {
			if (!fIsConsecutiveFailureMessageLogged) {
				fFeedback.warn(kModule, new StringBuilder("Failed to aquire exclusive lock on the ").append(SafetyNetService.gePropFileName()).append(
						"of ").append(SafetyNetService.getServiceName()).append(" extension for ").append(kConsecutiveFailuresThreshold).append(
						"times. Hence the property: ").append(property).append(" with value: ").append(value).append(" cannot be persisted.").toString());

				fIsConsecutiveFailureMessageLogged = true;
			}

			return;
		}

		try {
			// False when the file could not be opened; the finally block still releases and
			// closes.
			if (!fService.getProfileLock().initializeProfileLock()) {
				return;
			}

			fService.getProfileLock().tryExclusiveLock(kTryLockAttemptsThreshold, kTryLockIntervalMilliSecondsThreshold);
			// The retry call leaves a null or invalid lock when all attempts fail, and only that
			// case counts as a failure.
			if (fService.getProfileLock().hasLock() && fService.getProfileLock().isLockValid()) {
				resetConsecutiveFailures();
			} else {
				fFeedback.warn(kModule, "Cannot aquire lock on the " + SafetyNetService.gePropFileName() + "of " + SafetyNetService.getServiceName()
						+ " extension hence property: " + property + " with value: " + value + " cannot be persisted. Try adding it manually.");
				incrementConsecutiveFailures();
				return;
			}

			//All is well serialize the lines with the modified value
			List<String> lines = serializeWithModifiedValue(property, value);
			// Null means reading failed and was logged; nothing is written, so the file keeps its
			// old content.
			if (lines == null)
				return;
			RandomAccessFile raf = fService.getProfileLock().seekStartAndGetRandomAccessFile();
			try {
				int size = lines.size();
				// Truncates first so a shorter result leaves no trailing bytes of the old content.
				raf.setLength(0);
				for (int i = 0; i < size; i++) {
					String line = lines.get(i);
					// writeBytes keeps only the low eight bits of each char, matching readLine,
					// which turns each byte into one char.
					raf.writeBytes(line + newLine);
				}

				if (fFeedback.isDebugEnabled()) {
					fFeedback.debug(kModule, "Property " + property + " with value = " + value + " persisted in "
							+ SafetyNetService.gePropFileName() + " of " + SafetyNetService.getServiceName());
				}
			} catch (IOException e) {
				fFeedback.error(kModule, "Cannot write the profile file : " + SafetyNetService.gePropFileName() + " : " + e.getMessage());
				if (fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Cannot write the profile file : ", e);
			}
		} catch (Exception ex) {
			fFeedback.error(kModule, "Cannot write the profile file : " + SafetyNetService.gePropFileName() + " : " + ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot write the profile file in", ex);
		} finally {
			// Runs after every path inside the try, including its early returns, so the lock is
			// dropped and the file closed before write returns.
			fService.getProfileLock().releaseLock();
			fService.getProfileLock().closeLock();
		}
	}

	private List<String> serializeWithModifiedValue(String property, String value) {
		LinkedList<String> lines = new LinkedList<String>();
		String line = null;
		boolean isPropertyFound = false;
		try {
			if (fService.getProfileLock().hasLock()) {
				RandomAccessFile raf = fService.getProfileLock().seekStartAndGetRandomAccessFile();
				// Each line is trimmed, so leading and trailing spaces are lost from every line
				// when the file is rewritten.
				while ((line = raf.readLine()) != null) {
					line = line.trim();
					// Matches whole keys only: for property a.b, the lines "a.b = 1" and "a.b"
					// match, while "a.bc=1" and "#a.b=1" do not; every matching line is replaced,
					// so duplicates all get the new value.
					if (line.startsWith(property)
							&& (line.length() == property.length() || "=: \t\f".indexOf(line.charAt(property.length())) >= 0)) {
						isPropertyFound = true;
						// Rewritten as key=value with no spaces, whatever separator the old line
						// used.
						line = property + "=" + value;
					}
					lines.add(line);
				}

				//The property wasn't found hence just add it.
				if (!isPropertyFound) {
					lines.add(property + "=" + value);
				}
			}
		} catch (Exception ex) {
			fFeedback.error(kModule, "Cannot read the profile file : " + SafetyNetService.gePropFileName() + " : " + ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot read the profile file in", ex);
			// Null tells write to skip the rewrite.
			lines = null;
		} finally {
			//if no lock is held just add the property to the file; on a read failure nothing is written.
			if (lines != null && lines.size() == 0) {
				lines.add(property + "=" + value);
			}
			return lines;
		}
	}

	public IResource getBundlePropFile() {
		return fBundlePropFile;
	}

	public boolean isBundlePropFileValid() {
		// True only when the profile was found and is a file resource, which ProfileLock needs to
		// build its lock file.
		return fBundlePropFile != null && fBundlePropFile.IResource_isFileResource();
	}

	private void resetConsecutiveFailures() {
		fConsecutiveFailues = 0;
		fIsConsecutiveFailureMessageLogged = false;
	}

	private void incrementConsecutiveFailures() {
		fConsecutiveFailues++;
	}

	private boolean isConsecutiveFailureThreasholdReached() {
		return fConsecutiveFailues >= kConsecutiveFailuresThreshold;
	}
}
