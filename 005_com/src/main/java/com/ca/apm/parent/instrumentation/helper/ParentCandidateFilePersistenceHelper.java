/*
 * Periodically moves JMS receive parent candidate methods collected by ParentInstrumentationHelper
 * into the JMSParentMethodPersist.pbd directive file in the hotdeploy directory. Each run first
 * refreshes the status bits in FilePersistenceServiceStatusHelper for lock setup, trace clamp,
 * queue clamp and unpersisted data. Then, if the file lock helper is initialized, persistToFile
 * takes the lock, reads the existing TraceOneMethodOfClass lines, drains pending candidates into
 * filteredMethods, keeps only new "instrument" entries under the clamp, merges them with the
 * existing entries and rewrites the whole file. The static counter tracks how many instrument
 * directives the file holds.
 */
package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.diagnos.cmp.directives.apply.ParentPersistenceFileLockHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.probebuilder.intelligent.util.ClassMethodInfo;
import com.dorratra.introscope.probebuilder.intelligent.util.MethodInfo;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ParentCandidateFilePersistenceHelper implements ITimestampedRunnable {

	private IAgent agent;
	private IModuleFeedbackChannel feedback;
	private static final Module module = new Module(
			"ParentCandidateFilePersistenceHelper");

	/**
	 * Both flags make the permission and invalid-path errors log once per instance; nothing resets
	 * them.
	 */
	private boolean logPermissionMessageFlag;
	private boolean logInvalidPathMessageFlag;

	/**
	 * Holds the full content of the next rewrite: accepted new entries plus every entry already in
	 * the pbd, keyed by class name.
	 */
	private HashMap<String, ClassMethodInfo> finalMethodListToWrite;
	/**
	 * Candidates drained from ParentInstrumentationHelper, keyed by reflection-friendly class
	 * name; if it is still non-empty at the start of a run, a previous run drained data without
	 * finishing the merge.
	 */
	private HashMap<String, ClassMethodInfo> filteredMethods;
	/**
	 * Static, so shared by all instances; reset to the file's directive count on each read and
	 * incremented per accepted entry, which lets the clamp check in mergeAllLists see entries
	 * added in the same pass.
	 */
	private static AtomicInteger instrumentedMethodsCountInPbd = new AtomicInteger(0);
	/**
	 * Records which warnings were already logged, so each warning fires once per occurrence of its
	 * condition.
	 */
	private int logBitMask = 0;
	/**
	 * These bits serve both logBitMask and the entry point bit mask in
	 * FilePersistenceServiceStatusHelper.
	 */
	int lockFileBitMask = 0x1;
	int traceClampBitMask = 0x2;
	int queueSizeClampBitMask = 0x8;
	int notPersistedBitMask = 0x10;

	public ParentCandidateFilePersistenceHelper(IAgent agent) {
		this.agent = agent;
		this.feedback = agent.IAgent_getModuleFeedback();
		this.logPermissionMessageFlag = false;
		this.logInvalidPathMessageFlag = false;
		this.finalMethodListToWrite = new HashMap<String, ClassMethodInfo>();
		this.filteredMethods = new HashMap<String, ClassMethodInfo>();
	}

	@Override
	public void ITimestampedRunnable_execute(long milliseconds) {

		try {
			checkClampBitMasks();

			if (!ParentPersistenceFileLockHelper.initializeSuccessful) {
				return;
			}
			persistToFile();

		} catch (Exception e) {

			feedback.error(module, "Unexpected exception in persistancy service ", e);

		}

	}

	/**
	 * fileLockCheck goes first because it may initialize the lock helper, letting the guard in the
	 * execute method pass on the same run.
	 */
	private void checkClampBitMasks() {

		fileLockCheck(lockFileBitMask);
		instrumentedMethodCountCheck(traceClampBitMask);
		queueClampCheck(queueSizeClampBitMask);
		filePersistenceCheck(notPersistedBitMask);

	}

	/**
	 * The bit is set on the run that attempts initialization even if it succeeds; it is cleared on
	 * the next run that finds initialization done.
	 */
	private void fileLockCheck(int lockFileBitMask) {

		if (!ParentPersistenceFileLockHelper.initializeSuccessful) {
			ParentPersistenceFileLockHelper.initialize(agent);
			FilePersistenceServiceStatusHelper.setEntryPointBitMask(lockFileBitMask);
		} else {
			FilePersistenceServiceStatusHelper.clearEntryPointBitMask(lockFileBitMask);
		}

	}

	/**
	 * Example: logBitMask 0 and clamp reached sets status bit 0x2, warns once and records 0x2;
	 * later runs skip the warning until the clamp clears, which drops the bit so a new clamp warns
	 * again.
	 */
	private void instrumentedMethodCountCheck(int traceClampBitMask) {

		if (ParentInstrumentationHelper.getTraceClampStatus()) {
			FilePersistenceServiceStatusHelper.setEntryPointBitMask(traceClampBitMask);

			if ((this.logBitMask & traceClampBitMask) == 0) {
				this.feedback
				.warn(module,
						"No new JMS Receive Parent candidates will be discovered, because number of entries in the PBD has reached a clamp value of "
								+ ParentInstrumentationConfig.getPersistenceTraceDirectivesClampSize()
								+ ",  as defined in "
								+ "jms.receive.parent.methods.count.max");
				setLogBitMask(traceClampBitMask);
			}

		} else {

			FilePersistenceServiceStatusHelper.clearEntryPointBitMask(traceClampBitMask);
			clearLogBitMask(traceClampBitMask);

		}

	}

	private void queueClampCheck(int queueSizeClampBitMask) {
		if (ParentInstrumentationHelper.getQueueClampStatus()) {

			FilePersistenceServiceStatusHelper.setEntryPointBitMask(queueSizeClampBitMask);

			if ((this.logBitMask & queueSizeClampBitMask) == 0) {
				this.feedback.warn(module,
						"No new JMS Receive Parent candidates will be discovered, because persistence queue clamp "
								+ "jms.receive.parent.identification.persistent.queue.size" + " reached max value of "
								+ ParentInstrumentationConfig.getPersistenceQueueClampSize());
				setLogBitMask(queueSizeClampBitMask);
			}
		} else {
			FilePersistenceServiceStatusHelper.clearEntryPointBitMask(queueSizeClampBitMask);
			clearLogBitMask(queueSizeClampBitMask);

		}

	}

	/**
	 * Sets the not-persisted bit while drained candidates are still waiting from an earlier run.
	 */
	private void filePersistenceCheck(int notPersistedBitMask) {
		if (!filteredMethods.isEmpty()) {

			FilePersistenceServiceStatusHelper.setEntryPointBitMask(notPersistedBitMask);

			if ((this.logBitMask & notPersistedBitMask) == 0) {
				this.feedback.warn(module,
						"No new JMS Receive Parent candidates will be discovered, because entry point persistence has failed");
				setLogBitMask(notPersistedBitMask);
			}

		} else {

			FilePersistenceServiceStatusHelper.clearEntryPointBitMask(notPersistedBitMask);
			clearLogBitMask(notPersistedBitMask);

		}

	}

	/**
	 * Each value array is read as class name, method name, descriptor and directive type, in that
	 * order.
	 */
	private void populateToPersistMethodsMap() {

		Set<String> keys = ParentInstrumentationHelper.getParentInstAllKeys();
		Iterator<String> it = keys.iterator();
		IClassName iclass = null;
		String tempKey;
		String[] tempValue;
		ArrayList<String> keysReadAlready = new ArrayList<String>();

		while (it.hasNext()) {
			tempKey = it.next();
			tempValue = ParentInstrumentationHelper.getParentInstValue(tempKey);
			// The key is recorded before parsing, so an entry with an invalid class name is logged
			// and still removed.
			keysReadAlready.add(tempKey);

			try {
				iclass = ClassName.getClassName(tempValue[0]);
				String className = iclass.getReflectionFriendlyQualifiedNameString();
				ClassMethodInfo classInfo = this.filteredMethods.get(className);
				if (classInfo == null) {
					classInfo = new ClassMethodInfo(className);
					this.filteredMethods.put(className, classInfo);
				}
				classInfo.addMethodWithDirectiveType(tempValue[1], tempValue[2], tempValue[3]);
			} catch (InvalidClassNameException e) {
				feedback.error(module, "Could not get the class name.", e);
			}

		}

		// Only keys visited by this loop are removed, rather than clearing the whole collection.
		ParentInstrumentationHelper.clearParentInstEntries(keysReadAlready);
	}

	@SuppressWarnings("rawtypes")
	private void mergeLists(HashMap<String, ClassMethodInfo> finalList, HashMap<String, ClassMethodInfo> pbdList){

		Set keyset = pbdList.keySet();
		Iterator<String> pbdListIterator = keyset.iterator();
		while (pbdListIterator.hasNext()) {
			String className = pbdListIterator.next();
			ClassMethodInfo classInfo = pbdList.get(className);

			Set signatures = classInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = signatures.iterator();
			while (signatureIterator.hasNext()) {
				String methodSignature = signatureIterator.next();
				MethodInfo methodInfo = (MethodInfo) classInfo.methodsWithGap.get(methodSignature);

				ClassMethodInfo filtered = finalList.get(className);
				if (filtered == null) {
					filtered = new ClassMethodInfo(className);
					finalList.put(className, filtered);
				}
				filtered.addMethodWithDirectiveType(methodInfo.methodName, methodInfo.methodDesciptor, methodInfo.directiveType);
			}
		}

	}

	/**
	 * Only lines whose first token is "TraceOneMethodOfClass:" (case-insensitive) are kept.
	 * Example: "TraceOneMethodOfClass: a.B onMessage(Ljavax/jms/Message;)V ..." yields class a.B,
	 * name onMessage and descriptor "(Ljavax/jms/Message;)V". Returns null on any read error or
	 * when the trace clamp is already hit, which makes persistToFile stop.
	 */
	private HashMap readPbdAndCopy(String fullPath, File file) {
		HashMap pbdList = new HashMap();

		BufferedReader bufferedReader = null;
		try {
			if (fullPath != null) {
				int tempCount = 0;

				// Uses the agent's default encoding property when it is set, otherwise the
				// platform default, matching the writer in persistToFile.
				String encoding = System.getProperty("com.dorratra.introscope.default.encoding");
				InputStream in = new FileInputStream(file);
				if (encoding != null) {
					bufferedReader = new BufferedReader(new InputStreamReader(in, encoding));
				} else {
					bufferedReader = new BufferedReader(new InputStreamReader(in));
				}

				String line = null;
				String methName = null;
				String methDesc = null;
				while ((line = bufferedReader.readLine()) != null) {

					String[] args = line.split(" ");
					//can store null.
					String directiveType = null;

					if (args[0].equalsIgnoreCase("TraceOneMethodOfClass:")) {
						directiveType = "instrument";
						tempCount++;

						String className = args[1];
						String methSignature = args[2];
						int separator = methSignature.indexOf('(');
						if (separator != -1) {
							methName = methSignature.substring(0, separator);
							methDesc = methSignature.substring(separator);
						}

						ClassMethodInfo clMethInfo = (ClassMethodInfo) pbdList.get(className);
						if (clMethInfo == null) {	
							clMethInfo = new ClassMethodInfo(className);
							pbdList.put(className, clMethInfo);
						}
						clMethInfo.addMethodWithDirectiveType(methName, methDesc, directiveType);

					}

				}

				// Overwrites rather than adds, so the counter reflects the file as read, counting
				// every matching line.
				instrumentedMethodsCountInPbd.set(tempCount);
			}

		} catch (Exception e) {
			feedback.error(module, "Error reading from pbd "
					+ "JMSParentMethodPersist.pbd", e);
			return null;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e1) {
				}
			}

		}

		// With the clamp reached nothing new could be accepted, so all pending candidates are
		// discarded and the caller returns without writing.
		if (ParentInstrumentationHelper.getTraceClampStatus()) {
			instrumentedMethodCountCheck(traceClampBitMask);
			feedback.warn("JMSParentMethodPersist.pbd" + " : "
					+ "Tracer entries clamp hit , discarding the current data.");
			ParentInstrumentationHelper.clearAllParentInstEntries();
			return null;
		}

		return pbdList;
	}

	/**
	 * Returns false only when the class is already in the pbd and already has this signature.
	 */
	private boolean isNew(HashMap pbdList, String methodSignature, String className, boolean isSkipped) {
		ClassMethodInfo classInfo = (ClassMethodInfo) pbdList.get(className);
		if (classInfo != null && classInfo.contains(methodSignature)) {			
			return false;		
		}
		return true;
	}

	private void addMethodToList(String className, MethodInfo mInfo) {
		ClassMethodInfo clMethInfo = this.finalMethodListToWrite.get(className);
		if (clMethInfo == null) {			
			clMethInfo = new ClassMethodInfo(className);
			this.finalMethodListToWrite.put(className, clMethInfo);
		}
		clMethInfo.addMethodWithDirectiveType(mInfo.methodName, mInfo.methodDesciptor, mInfo.directiveType);
	}
	
	@SuppressWarnings("rawtypes")
	private int mergeAllLists(HashMap filteredList, HashMap pbdList) {

		Set keyset = filteredList.keySet();
		Iterator<String> filteredListIterator = keyset.iterator();
		int traceDirectivesClamp = ParentInstrumentationConfig.getPersistenceTraceDirectivesClampSize();
		int newEntriesCount = 0;
		while (filteredListIterator.hasNext()) {
			String className = filteredListIterator.next();
			ClassMethodInfo classInfo = (ClassMethodInfo) filteredList.get(className);
			boolean classExists = pbdList.containsKey(className);

			Set signatures = classInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = signatures.iterator();
			while (signatureIterator.hasNext()) {

				String methodSignature = signatureIterator.next();
				MethodInfo mInfo = (MethodInfo) classInfo.methodsWithGap.get(methodSignature);
				if ((mInfo.directiveType).equalsIgnoreCase("instrument")) {
					if (instrumentedMethodsCountInPbd.get() < traceDirectivesClamp) {

						if (classExists) {
							if (isNew(pbdList, methodSignature, className, false)) {
								addMethodToList(className, mInfo);
								instrumentedMethodsCountInPbd.getAndIncrement();
								newEntriesCount++;
							}
						} else {

							addMethodToList(className, mInfo);
							instrumentedMethodsCountInPbd.getAndIncrement();
							newEntriesCount++;
						}
					}

				}
			}
		}

		if (newEntriesCount > 0){
			mergeLists(this.finalMethodListToWrite, pbdList);
		}
		return newEntriesCount;
	}

	@SuppressWarnings("rawtypes")
	private void writeToBuffer(StringBuilder fileContentsToWrite, String type) throws Exception {
		int count = 0;
		Set keyset = this.finalMethodListToWrite.keySet();
		Iterator<String> classNameIterator = keyset.iterator();
		while (classNameIterator.hasNext()) {
			String className = classNameIterator.next();
			ClassMethodInfo classInfo = this.finalMethodListToWrite.get(className);
			Set signatures = classInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = signatures.iterator();
			while (signatureIterator.hasNext()) {
				String methodSignature = signatureIterator.next();
				MethodInfo methodInfo = (MethodInfo) classInfo.methodsWithGap.get(methodSignature);
				if (type.equalsIgnoreCase("instrument")) {
					if (type.equalsIgnoreCase(methodInfo.directiveType)) {
						fileContentsToWrite.append(String.format(
								"TraceOneMethodOfClass: " + className + " " + methodSignature
								+ " " + "JMSReceiveParentTracer" + " \""
								+ "JMSParentInstrumentation" + "\"%n"));
					}
				}

			}
		}

	}


	/**
	 * Lock, read and merge steps must stay in this order; every path through the try reaches the
	 * finally block that releases the lock and closes the writer.
	 */
	private void persistToFile() {


		// Nothing has been collected, so the lock and file are not touched.
		if (ParentInstrumentationHelper.getDataCount() == 0) {
			//Collection is empty no point doing anything
			return;
		}

		boolean lockAcquired = true;



		BufferedWriter bufferedWriter = null;
		String fullPath = null;

		try {
			FileOutputStream out = null;
			String fileName = "JMSParentMethodPersist.pbd";


			IDynamicInstrumentationTransformer transformer = agent.IAgent_getTransformerAdministrator()
					.getDynamicInstrumentationTransformer();

			String path = getHotdeployInstallationPath();
			String encoding = System.getProperty("com.dorratra.introscope.default.encoding");
			if(path!=null) {
				fullPath = path + "/" + fileName;





				File persistFile = new File(fullPath);

				int count = 0;
				int retryTimeout = 500;
				int retryAttempts = 3;

				// Sleeps 500 ms per attempt for at most three attempts; because of
				// short-circuiting, tryExclusiveLock is only called when the first test is false.
				// The loop ends early once the condition is false.
				while (count < retryAttempts
						&& ((ParentPersistenceFileLockHelper.hasLock() && ParentPersistenceFileLockHelper.isLockValid()) || ParentPersistenceFileLockHelper.tryExclusiveLock() == null)) {
					Thread.sleep(retryTimeout);
					count = count + 1;
				}

				// Setting lockAcquired to false keeps the finally block from releasing a lock this
				// run does not hold.
				if (count == retryAttempts) {
					lockAcquired = false;
					this.feedback.debug(module, "Skipping the write to " + fullPath + " since the filelock is acquired by another thread/process");
					return;

				}


				// A file newer than the transformer's most recent load time has not been read by
				// the agent yet, so writing now would overwrite those edits.
				if (persistFile.exists() && persistFile.lastModified() > transformer.getMostRecentLoadTimeStamp()) {
					this.feedback.debug(module, "Skipping the write to " + fullPath + " because the file has been modified since it was last read");

					return;

				}

				// A new file is created and opened at once; reading it next yields no entries and
				// a count of zero.
				if (!persistFile.exists()) {
					persistFile.createNewFile();
					AgentFileUtil.fixGroupPermissionsAndOwner(persistFile);
					out = new FileOutputStream(fullPath, false);
					if (encoding != null) {
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, encoding));
					} else {
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(out));
					}
				}



				if (persistFile.canWrite()) {
					HashMap pbdList = readPbdAndCopy(fullPath, persistFile);
					if (pbdList == null) {
						return;
					}
					// Candidates are drained only after the pbd was read successfully, so a failed
					// read leaves them in ParentInstrumentationHelper.
					this.populateToPersistMethodsMap();


					int newEntriesCount = 0;
					newEntriesCount = mergeAllLists(this.filteredMethods, pbdList);
					// For an existing file the writer is opened only here, after reading, because
					// a FileOutputStream with append false truncates the file.
					if (newEntriesCount > 0) {

						//we know there's data to persisted, now we should try to persist

						if ( out == null || bufferedWriter == null) {
							//happens when the pbd file already existed
							out = new FileOutputStream(fullPath, false);
							if (encoding != null) {
								bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, encoding));
							} else {
								bufferedWriter = new BufferedWriter(new OutputStreamWriter(out));
							}
						}

						// The file is rewritten whole: header, tracer mapping, then every
						// directive in finalMethodListToWrite, existing ones included.
						StringBuilder fileContentsToWrite = new StringBuilder();
						fileContentsToWrite.append(JMSInstrumentationConstants.FILE_HEADER_STRING);
						fileContentsToWrite.append(JMSInstrumentationConstants.SET_TRACER_CLASS_MAPPING);

						writeToBuffer(fileContentsToWrite, "instrument");


						bufferedWriter.write(fileContentsToWrite.toString());
						this.feedback.info(module, newEntriesCount + " new entries were persisted in " +  fullPath);
					}
					// Cleared whether or not anything was new, so candidates rejected by the clamp
					// or already present are dropped.
					this.finalMethodListToWrite.clear();
					this.filteredMethods.clear();
					//Close bufferWriter
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}


				} else {

					// Logs once; the drained candidates are left in filteredMethods, which sets
					// the not-persisted bit on the next run.
					if (!this.logPermissionMessageFlag) {
						this.feedback.error(module, "Cannot write to the persistence file " + fullPath
								+ ". Please enable write permissions");
						this.logPermissionMessageFlag = true;
					}

				}
			} else {
				if (!this.logInvalidPathMessageFlag) {
					this.feedback.error(module,
							"Cannot write to the persistence file "
									+ "JMSParentMethodPersist.pbd"
									+ " since the path to hotdeploy is invalid");
					this.logInvalidPathMessageFlag = true;
				}
			}

		} catch (FileNotFoundException e) {

			// Thrown when a FileOutputStream cannot open the path, for example when permissions
			// forbid writing.
			this.feedback.error(module, "Error writing to pbd " + fullPath + ". Please enable write permissions.");

		} catch (Exception e) {

			this.feedback.error(module, "Error writing to pbd " + fullPath + " " + e.getMessage());

		} finally {

			// Releases the lock on every exit except when the retry loop gave up; closing the
			// writer again after the close above has no effect.
			try {
				if (lockAcquired){
					ParentPersistenceFileLockHelper.releaseLock();
					lockAcquired = false;
				}

				if(bufferedWriter != null){
					bufferedWriter.close();
				}

			} catch (IOException e) {
				this.feedback.error(module,
						"Error releasing lock after writing to "
								+ "JMSParentMethodPersist.pbd",
								e);
			}
		}

	}



	private void setLogBitMask(int mask) {

		// Example: logBitMask 0x08 with mask 0x02 becomes 0x0A.
		this.logBitMask = this.logBitMask | mask;
	}

	private void clearLogBitMask(int mask) {
		// Example: logBitMask 0x0A with mask 0x02 becomes 0x08.
		this.logBitMask = this.logBitMask & ~mask;

	}

	public static int getInstrumentedMethodsCountInPbd() {
		return instrumentedMethodsCountInPbd.get();
	}
	
	/**
	 * Returns the first directives entry ending with "hotdeploy", or null when none does, which
	 * makes persistToFile log the invalid-path error once.
	 */
	private String getHotdeployInstallationPath() {
		String [] directivesList = AutoProbeTransformer.getDirectivesFileList();
		for (int i = 0; i < directivesList.length; i++) {
			if (directivesList[i].endsWith("hotdeploy")) {
				return directivesList[i];
			}
		}
		return null;
	}
}
