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

	private final SafetyNetService fService;

	private final IAgent fAgent;

	private final IModuleFeedbackChannel fFeedback;

	private final Module kModule;

	private final IResource fBundlePropFile;
	
	private int fConsecutiveFailues;
	
	/**
	 * Once this many write calls in a row fail to get the lock, later writes are dropped.
	 */
	private static final int kConsecutiveFailuresThreshold = 10;
	
	private boolean fIsConsecutiveFailureMessageLogged;
	
	private static final int kTryLockAttemptsThreshold = 20;
	
	private static final int kTryLockIntervalMilliSecondsThreshold = 1000;
	
	/**
	 * The platform line separator, so written files use the host's line ending.
	 */
	private static final String newLine = System.getProperty("line.separator");
	

	public ProfileWriter(SafetyNetService service) {
		this.fService = service;
		this.fAgent = fService.getAgent();
		fFeedback = fService.getFeedback();
		kModule = SafetyNetService.getModule();
		fBundlePropFile = fAgent.IAgent_getExtensionAdministrator().getExensionProfileAdministrator()
			.getExtensionProfileByAbsolutePath(SafetyNetService.getExtensionAbsolutePath());
		
		fConsecutiveFailues = 0;
		fIsConsecutiveFailureMessageLogged = false;
		
	}

	
	public void write(String property, String value) {
		
		// Once the threshold is reached, write returns before trying the lock, so
		// resetConsecutiveFailures is not reached again. Only one warning is logged for all
		// dropped writes.
		if (isConsecutiveFailureThreasholdReached()) {
			if (!fIsConsecutiveFailureMessageLogged) {
				fFeedback.warn(
						kModule,
						"Failed to aquire exclusive lock on the " + SafetyNetService.gePropFileName()
								+ "of " + SafetyNetService.getServiceName()
								+ " extension for " + kConsecutiveFailuresThreshold + "times."
								+ " Hence the property: " + property
								+ " with value: " + value
								+ " cannot be persisted.");
				fIsConsecutiveFailureMessageLogged = true;
			}
			return;
		}
		
		try {

			// Initialize the lock objects
			if (!fService.getProfileLock().initializeProfileLock()) {
				return;
			}

			// Try to acquire the exclusive lock a limited number of times.
			fService.getProfileLock().tryExclusiveLock(kTryLockAttemptsThreshold, kTryLockIntervalMilliSecondsThreshold);
			
			//If we could not retrieve a lock after 20 tries, we will avoid writing to the bundle properties file
			//and just print a warning message
			if (!fService.getProfileLock().hasLock() || 
				!fService.getProfileLock().isLockValid()
			   ) {
				fFeedback.warn(kModule, "Cannot aquire lock on the " + SafetyNetService.gePropFileName()
						  + "of " + SafetyNetService.getServiceName()
						  + " extension hence property: " + property
				   		  + " with value: " + value
				   		  + " cannot be persisted. Try adding it manually.");
				incrementConsecutiveFailures();
				return;
			}
			//Lock aquired successfully. So reset the consecutive failure 
			resetConsecutiveFailures();
			
			//We have exclusive lock. Read from the file and modify the properties
			List<String> lines = serializeWithModifiedValue(property, value);
			if (lines == null) {
				return;
			}

			RandomAccessFile raf = fService.getProfileLock().seekStartAndGetRandomAccessFile();

			try {

				String line;
				int size = lines.size();

				//File truncation is required before writing to Cater for 
				//the cases where the file size having higher number of bytes 
				//previously, is being overwritten with lesser number of bytes.
				//Otherwise the more number of bytes written last will persist.
				raf.setLength(0);
								
				for (int i = 0; i < size; i++) {
					line = lines.get(i);
					// writeBytes keeps only the low byte of each char, matching the
					// one-byte-per-char decoding of readLine, so characters above U+00FF do not
					// survive.
					raf.writeBytes(line + newLine);
				}

				if (fFeedback.isDebugEnabled()) {
					fFeedback.debug(kModule, "Property " + property
											+ " with value = " + value
											+ " persisted in "
											+ SafetyNetService.gePropFileName() + " of "
											+ SafetyNetService.getServiceName());
				}
			} catch (IOException ex) {
				fFeedback.error(kModule,
								"Cannot write the profile file : "
								+ SafetyNetService.gePropFileName() + " : "
								+ ex.getMessage());
				if (fFeedback.isDebugEnabled(kModule)) {
					fFeedback.debug(kModule,
									"Cannot write the profile file : ", ex);
				}
			}
		} catch (Exception ex) {
			fFeedback.error(kModule,
							"Cannot write the profile file : "
							+ SafetyNetService.gePropFileName() + " : "
							+ ex.getMessage());
			if (fFeedback.isDebugEnabled(kModule)) {
				fFeedback.debug(kModule,
								"Cannot write the profile file in", ex);
			}
		} finally {

			//Do minimal cleanup required for the profile file.
			fService.getProfileLock().releaseLock();
			fService.getProfileLock().closeLock();
		}
	}


	
	private List<String> serializeWithModifiedValue(String property, String value) {
		
		LinkedList<String> lines = new LinkedList<String>();
		String line = null;
		boolean isPropertyFound = false;
		try {

			// We need to load modify our property in bundle.properties 

			try {
				
				if (fService.getProfileLock().hasLock()) {

					RandomAccessFile raf = fService.getProfileLock().seekStartAndGetRandomAccessFile();

					while ((line = raf.readLine()) != null) {
						line = line.trim();
						// Matching is by key on the trimmed line, the key ending at '=', ':' or
						// whitespace: "a=1" becomes "a=" plus the value, and every matching line is
						// replaced. Other lines are kept, trimmed.
						if (line.startsWith(property)
								&& (line.length() == property.length()
									|| "=: \t".indexOf(line.charAt(property.length())) >= 0)) {
							isPropertyFound = true;
							line = property + "=" + value;
						}
						lines.add(line);
					}

					// Appended only when no line matched, for example when the file is empty.
					if (!isPropertyFound) {
						lines.add(property + "=" + value);
					}
				}
			} catch (Exception ex) {
				fFeedback
				.error(kModule,
						"Cannot read the profile file : "
								+ SafetyNetService.gePropFileName() + " : "
								+ ex.getMessage());
				if (fFeedback.isDebugEnabled(kModule)) {
					fFeedback.debug(kModule,
							"Cannot read the profile file in", ex);
				}
				return null;
			}
		} catch (Throwable e) {
		}
							
		
		// Reached with no lines when no lock is held; the result is then a
		// single property line.
		if (lines.size() == 0) {
			lines.add(property + "=" + value);
		}
		
		return lines;
	}

	
	public IResource getBundlePropFile() {
		return fBundlePropFile;
	}
	
	
	public boolean isBundlePropFileValid() {
		return (fBundlePropFile != null && fBundlePropFile.IResource_isFileResource())? true: false;
	}
	
	
	private void resetConsecutiveFailures() {
		fConsecutiveFailues = 0;
		fIsConsecutiveFailureMessageLogged = false;
	}
	
	private void incrementConsecutiveFailures() {
		fConsecutiveFailues++;
	}
	
	private boolean isConsecutiveFailureThreasholdReached() {
		return (fConsecutiveFailues >= kConsecutiveFailuresThreshold)?true: false;
	}
}
