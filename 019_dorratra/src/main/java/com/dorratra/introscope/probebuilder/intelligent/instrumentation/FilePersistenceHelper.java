/*
 * Moves the method directives queued in FilePersistenceService into the hotdeploy file
 * AutoPersist.pbd, and keeps static counts of the trace and skip lines that file holds. Each run
 * first updates the entry-point clamp bits, then drains the queue into per-class ClassMethodInfo
 * maps and filters them. It then rewrites the whole file under a file lock, as its old entries
 * merged with the new ones. A batch that cannot be written stays in filteredMethods and is
 * filtered again on the next run. When nothing is pending, the file is re-read to recount only the
 * first time and after notifyDirectivesLoaded sets pbdStateChanged.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.diagnos.cmp.directives.apply.PersistenceFileLockHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.probebuilder.extension.instrument.intelligent.IntelligentInstrumentationService;
import com.dorratra.introscope.probebuilder.intelligent.util.ClassMethodInfo;
import com.dorratra.introscope.probebuilder.intelligent.util.ClassUtil;
import com.dorratra.introscope.probebuilder.intelligent.util.MethodInfo;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.SeverityLevel;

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

public class FilePersistenceHelper implements Runnable, IDirectiveLoadListener
{
	private IAgent fAgent;
	private boolean logPermissionMessageFlag;
	private boolean logInvalidPathMessageFlag;
	/**
	 * Read once from system properties in the static block. When it is null, persistToFile uses
	 * its defaults of 500 ms and 3 attempts. The value is parsed on every write, so a non-numeric
	 * value makes each write end in the generic catch.
	 */
	private static String retryTimeoutString;
	private static String retryAttemptsString;
	/**
	 * Rebuilt during each write as the new entries plus every entry already in the file, then
	 * cleared once the file is written.
	 */
	private HashMap<String,ClassMethodInfo> finalMethodListToWrite;
	/**
	 * Pending methods keyed by reflection-friendly class name. They survive across runs until a
	 * write succeeds, and while non-empty at the start of run they set the not-persisted clamp
	 * bit.
	 */
	private HashMap<String,ClassMethodInfo> filteredMethods;
	/**
	 * Static, so all instances share these counts. They are recounted from the file, adjusted as
	 * entries are merged, and compared with the configured maximums by the clamp checks.
	 */
	private static AtomicInteger instrumentedMethodsCountInPbd = new AtomicInteger(0);
	private static AtomicInteger skippedMethodsCountInPbd = new AtomicInteger(0);
	/**
	 * One bit per clamp warning already logged, using the same values as the entry-point bits, so
	 * each warning is logged once per entry into its clamped state.
	 */
	private int logBitMask = 0;
	/**
	 * Set the first time run finds nothing pending, right after the initial recount from the file.
	 */
	private boolean agentStartFlag = false;

	/**
	 * Volatile so the write from notifyDirectivesLoaded is visible to the thread executing run,
	 * which recounts and then resets it.
	 */
	private volatile boolean pbdStateChanged = false;


	static 
	{
		retryTimeoutString = System.getProperty("introscope.agent.deep.persistence.retry.timeout");
		retryAttemptsString = System.getProperty("introscope.agent.deep.persistence.retry.attempts.writer");
	}


	public FilePersistenceHelper(IAgent Agent)
	{
		this.fAgent = Agent;
		logPermissionMessageFlag = false;
		logInvalidPathMessageFlag = false;
		finalMethodListToWrite = new HashMap<String,ClassMethodInfo>();
		filteredMethods = new HashMap<String,ClassMethodInfo>();
		// Registration is the last step, so every field is set before the transformer can call
		// back.
		fAgent.IAgent_getTransformerAdministrator().
			getDynamicInstrumentationTransformer().registerDirectiveLoadListener(this);
	}

	@Override
	public void run()
	{
		try{
			checkClampBitMasks();
			
			// checkClampBitMasks may just have tried to initialize the lock helper; if that did
			// not succeed, nothing is read or written this round.
			if(!PersistenceFileLockHelper.initializeSuccessful){ return;}
			
			//getting set of all unique methods from the persistence store
			if(filteredMethods.isEmpty()){
				// The queue is drained only when no earlier batch is pending. The drained entries
				// are resolved against the VM and filtered, and filterMethodsToPersist clears the
				// temporary map.
				HashMap listToFilter = populateToPersistMethodsMap();
				if(!listToFilter.isEmpty()){
					listToFilter = ClassUtil.getJavaClassFromVM(listToFilter, false, fAgent);
					filteredMethods = filterMethodsToPersist(listToFilter, true);
				}
			}else{
				// A batch left over from a failed write is filtered again without clearing.
				// filteredMethods itself is the input, and the return value replaces it.
				filteredMethods = filterMethodsToPersist(filteredMethods, false);
			}
			
			
			if(!filteredMethods.isEmpty())
			{
				// persistToFile resets the counters just before its full read of the file, because
				// readPbdAndCopy increments them once per trace or skip line it reads.
				persistToFile();
			}else{
				// With nothing to write, the counters are rebuilt from the file only on the first
				// such pass and after a directive reload, rather than on every run.
				if(!agentStartFlag)
				{
					instrumentedMethodsCountInPbd.set(0);
					skippedMethodsCountInPbd.set(0);
					readPbdAndCopy();
					agentStartFlag = true;
				}
				if(pbdStateChanged)
				{
					instrumentedMethodsCountInPbd.set(0);
					skippedMethodsCountInPbd.set(0);
					readPbdAndCopy();
					pbdStateChanged = false;
				}
			}
			// Counts are reported on every pass that gets past the lock initialization check,
			// whether or not a write happened.
			SustainabilityMetricsHelper.reportInstrumentedMethodsPersisted(getInstrumentedMethodsCountInPbd());
			SustainabilityMetricsHelper.reportSkippedMethodsPersisted(getSkippedMethodsCountInPbd());
		}
		catch(Exception e)
		{
			Logger.logException("Unexpected exception in persistancy service ", e);
		}
	}
	
	/**
	 * Sets or clears one entry-point bit per blocking condition: 1 when the lock helper is not
	 * initialized, 2 when the trace count is at its clamp, 4 when the skip count is at its clamp,
	 * 8 when the queue size is at its clamp, and 16 when a batch is left unwritten. Each warning
	 * is logged only while its logBitMask bit is clear, and that bit is cleared when the condition
	 * ends, so re-entering a clamp logs again.
	 */
	private void checkClampBitMasks()
	{
		final int lockFileBitMask = 1;
		final int traceClampBitMask = 2;
		final int blackListClampBitMask = 4;
		final int queueSizeClampBitMask = 8;
		final int notPersistedBitMask = 16;
		
		
		if(!PersistenceFileLockHelper.initializeSuccessful)
		{
			// When initialization is needed, bit 1 is set and the other bits keep their previous
			// values until a later run gets past this point.
			PersistenceFileLockHelper.initialize(fAgent);
			IntelligentInstrumentationService.setEntryPointBitMask(lockFileBitMask);
			return;
		}
		else
		{
			IntelligentInstrumentationService.clearEntryPointBitMask(lockFileBitMask);
		}
		
		// The test is >=, so with a clamp of 100 the bit is set once the count reaches exactly
		// 100.
		if(getInstrumentedMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize().intValue())
		{
			IntelligentInstrumentationService.setEntryPointBitMask(traceClampBitMask);
			if((logBitMask & traceClampBitMask) ==0)
			{
				Logger.logWarningMessage("No new entry points will be discovered, because number of entry points has reached a clamp value of " +
					IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize() + ",  as defined in " + "introscope.agent.deep.entrypoint.count.max");
				setLogBitMask(traceClampBitMask);
			}
		}else
		{
			IntelligentInstrumentationService.clearEntryPointBitMask(traceClampBitMask);
			clearLogBitMask(traceClampBitMask);
		}
		if(getSkippedMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize().intValue())
		{
			IntelligentInstrumentationService.setEntryPointBitMask(blackListClampBitMask);
			if((logBitMask & blackListClampBitMask) ==0)
			{
				Logger.logWarningMessage("No new entry points will be discovered, because Blacklist clamp "+
						"introscope.agent.deep.entrypoint.blacklist.count.max reached max value of " + 
						IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize());
				setLogBitMask(blackListClampBitMask);
			}
		}else
		{
			IntelligentInstrumentationService.clearEntryPointBitMask(blackListClampBitMask);
			clearLogBitMask(blackListClampBitMask);
		}
		if(FilePersistenceService.getQueueSize() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceQueueClampSize().intValue())
		{
			IntelligentInstrumentationService.setEntryPointBitMask(queueSizeClampBitMask);
			if((logBitMask & queueSizeClampBitMask) ==0)
			{
				Logger.logWarningMessage("No new entry points will be discovered, because persistence queue clamp "+
						"introscope.agent.deep.persistence.queue.size reached max value of " + 
						IntelligentInstrumentationConfig.INSTANCE.getPersistenceQueueClampSize());
				setLogBitMask(queueSizeClampBitMask);
			}
		}else
		{
			IntelligentInstrumentationService.clearEntryPointBitMask(queueSizeClampBitMask);
			clearLogBitMask(queueSizeClampBitMask);
		}
		// filteredMethods is non-empty here only when the previous run left a batch unwritten,
		// because a successful write clears it.
		if(!filteredMethods.isEmpty())
		{
			IntelligentInstrumentationService.setEntryPointBitMask(notPersistedBitMask);
			if((logBitMask & notPersistedBitMask) ==0)
			{
				Logger.logWarningMessage("No new entry points will be discovered, because entry point persistence has failed");
				setLogBitMask(notPersistedBitMask);
			}
		}else
		{
			IntelligentInstrumentationService.clearEntryPointBitMask(notPersistedBitMask);
			clearLogBitMask(notPersistedBitMask);
		}
	}


	/**
	 * Groups every queued value by reflection-friendly class name. Index 0 is the class name, and
	 * indexes 1 to 3 are passed on as method name, descriptor and directive type.
	 */
	private HashMap populateToPersistMethodsMap()
	{
		Set<String> keys = FilePersistenceService.getAllKeys();
		Iterator<String> it = keys.iterator();
		ClassMethodInfo cMInfo;
		IClassName iclass = null;
		String tempKey;
		String[] tempValue;
		ArrayList<String> keysReadAlready = new ArrayList<String>();
		HashMap<String,ClassMethodInfo> listToPersist = new HashMap<String,ClassMethodInfo>();
		String className;
		while(it.hasNext()){
			tempKey = it.next();
			tempValue = FilePersistenceService.getValue(tempKey);
			// The key is recorded before parsing, so an entry with an invalid class name is logged
			// and still removed from the queue along with the rest.
			keysReadAlready.add(tempKey);
			try{
				iclass = ClassName.getClassName(tempValue[0]);
				className = iclass.getReflectionFriendlyQualifiedNameString();
				cMInfo = listToPersist.get(className);
				if(cMInfo == null){
					cMInfo = new ClassMethodInfo(className);
					listToPersist.put(className, cMInfo);
				}
				cMInfo.addMethodWithDirectiveType(tempValue[1], tempValue[2], tempValue[3]);
			}catch(InvalidClassNameException e){
				Logger.logException("Could not get the class name.", e);
			}
		}
		FilePersistenceService.clearEntries(keysReadAlready);
		return listToPersist;
	}
	
	/**
	 * Splits the entries by directive type, ignoring case, and drops entries whose type is neither
	 * skip nor instrument. Only the instrument map goes through the two ClassUtil calls; the skip
	 * entries are merged in afterwards, so nothing here filters them out.
	 */
	private HashMap filterMethodsToPersist(HashMap<String,ClassMethodInfo> listToFilter, boolean shouldClear)
	{
		HashMap<String,ClassMethodInfo> skippedClassMethodMap = new HashMap<String,ClassMethodInfo>();
		HashMap<String,ClassMethodInfo> instrumentedClassMethodMap = new HashMap<String,ClassMethodInfo>();
		Set keys = listToFilter.keySet();
		Iterator<String> itListToFilter = keys.iterator();
		String className;
		ClassMethodInfo classMethodInfo;
		
		//filling the gap list in ClassMethodInfo objects so that gap list contains methods of interest
		while(itListToFilter.hasNext()){
			className = itListToFilter.next();
			classMethodInfo = listToFilter.get(className);
			Set methodSignatures = classMethodInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = methodSignatures.iterator();
			ClassMethodInfo gapFiller;
			while(signatureIterator.hasNext()){
				String MethodSignature = signatureIterator.next();
				MethodInfo meth = (MethodInfo)classMethodInfo.methodsWithGap.get(MethodSignature);
				String directiveType = meth.directiveType;
				if(directiveType.equalsIgnoreCase("skip")){
					gapFiller = skippedClassMethodMap.get(className);
					if(gapFiller == null){
						gapFiller = new ClassMethodInfo(className);
						skippedClassMethodMap.put(className, gapFiller);
					}
					gapFiller.addMethodWithDirectiveType(meth.methodName, meth.methodDesciptor, meth.directiveType);					
				}else if (directiveType.equalsIgnoreCase("instrument")){
					gapFiller = instrumentedClassMethodMap.get(className);
					if(gapFiller == null){
						gapFiller = new ClassMethodInfo(className);
						instrumentedClassMethodMap.put(className, gapFiller);
					}
					gapFiller.addMethodWithDirectiveType(meth.methodName, meth.methodDesciptor, meth.directiveType);					
				}
				
			}
		}
		
		instrumentedClassMethodMap = ClassUtil.getJavaClassFromVM(instrumentedClassMethodMap, false, fAgent);
		
		//removing methods that are already instrumented
		instrumentedClassMethodMap = ClassUtil.filterInstrumentedMethods(fAgent, instrumentedClassMethodMap);
		//merging the two lists into final list
		mergeLists(instrumentedClassMethodMap, skippedClassMethodMap);
		
		// Clearing is requested only for the freshly drained map. run passes false when the input
		// is filteredMethods itself.
		if(shouldClear){
			listToFilter.clear();
		}
		return instrumentedClassMethodMap;
	}

	/**
	 * Copies every method of sourceList into targetList, creating a ClassMethodInfo for each class
	 * the target lacks; sourceList is left unchanged.
	 */
	private void mergeLists(HashMap<String,ClassMethodInfo> targetList, HashMap<String,ClassMethodInfo> sourceList)
	{
		Set classNames = sourceList.keySet();
		Iterator<String> classNameIterator = classNames.iterator();
		String className;
		while(classNameIterator.hasNext()){
			className = classNameIterator.next();
			ClassMethodInfo classMethodInfo = sourceList.get(className);
			Set methodSignatures = classMethodInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = methodSignatures.iterator();
			ClassMethodInfo filtered;
			while(signatureIterator.hasNext()){
				String MethodSignature = signatureIterator.next();
				MethodInfo meth = (MethodInfo)classMethodInfo.methodsWithGap.get(MethodSignature);
				filtered = targetList.get(className);
				if(filtered == null){
					filtered = new ClassMethodInfo(className);
					targetList.put(className, filtered);
				}
				filtered.addMethodWithDirectiveType(meth.methodName, meth.methodDesciptor, meth.directiveType);
			}
		}
	}
	/**
	 * Parses AutoPersist.pbd into per-class maps. As a side effect it adds one to the matching
	 * static counter for each trace or skip line, so callers reset both counters first to get a
	 * full recount.
	 */
	private HashMap readPbdAndCopy()
	{
		HashMap pbdList = new HashMap();
		String fullPath = null;
		try
		{
			String path = getHotdeployInstallationPath();
			if (path != null)   
			{
				fullPath = path + "/" + "AutoPersist.pbd";
				File f = new File(fullPath);
				BufferedReader bufferedReader;
				// When this property is unset the platform default charset is used, and the writer
				// in persistToFile makes the same choice.
				String encoding = java.lang.System.getProperty("com.dorratra.introscope.default.encoding");
				if(f.exists()){
					InputStream in = new FileInputStream(f);
					if(encoding != null){
						bufferedReader = new BufferedReader(new InputStreamReader(in, encoding));
					}else{
						bufferedReader = new BufferedReader(new InputStreamReader(in));
					}

					String line = null;
					String methName = null; 
					String methDesc = null;
					while ((line = bufferedReader.readLine()) != null) {
						// Only the first three space-separated tokens are used, so the tracer name
						// and the quoted metric text after the signature do not affect parsing.
						// For "TraceOneMethodOfClass: com.a.Foo bar(I)V AutoPersistTracer ..." the
						// class is com.a.Foo, the name is bar and the descriptor is (I)V.
						String args[] = line.split(" ");
						String directiveType = null;
						if(args[0].equalsIgnoreCase("TraceOneMethodOfClass:"))
						{
							directiveType = "instrument";
							instrumentedMethodsCountInPbd.getAndIncrement();
						}
						else if(args[0].equalsIgnoreCase("SkipMethodForClass:"))
						{
							directiveType = "skip";
							skippedMethodsCountInPbd.getAndIncrement();
						}
						else
						{
							// Lines with any other first token are ignored and not counted.
							continue;
						}

						// A recognized line with fewer than three tokens throws
						// ArrayIndexOutOfBoundsException, which ends the read with null.
						String className  = args[1];
						String methSignature = args[2];
						int separator = methSignature.indexOf('(');
						if(separator != -1)
						{
							methName = methSignature.substring(0, separator);
							methDesc = methSignature.substring(separator);
						}
						ClassMethodInfo clMethInfo = (ClassMethodInfo)pbdList.get(className);
						if(clMethInfo == null){
							clMethInfo = new ClassMethodInfo(className);
							pbdList.put(className, clMethInfo);
						}	

						clMethInfo.addMethodWithDirectiveType(methName, methDesc, directiveType);
					}
					bufferedReader.close();
					return pbdList;
				}

			} 
			else if(!logInvalidPathMessageFlag)
			{
				// log a message saying that hotdeploy location is invalid
				Logger.logMessage("Cannot read the persistence file AutoPersist.pbd since the path to hotdeploy is invalid",SeverityLevel.ERROR);
				logInvalidPathMessageFlag = true;
			}
		}
		catch(Exception e)
		{
			Logger.logException("Error reading from pbd " + "AutoPersist.pbd",e);
			pbdList = null;
		}
		// An empty map is returned when the path is unknown or the file is missing, and null
		// when reading fails.
		return pbdList;
	}

	/**
	 * Looks for the signature in the first class of pbdList that contains it. With isSkipped false
	 * it returns true only when no class contains it. With isSkipped true it also returns true
	 * when the entry found is a skip, so it is false only when the signature is present with
	 * another directive type.
	 */
	private boolean isNew(HashMap pbdList, String MethodSignature, boolean isSkipped){
		Set keyset = pbdList.keySet();
		Iterator<String> itClassNames = keyset.iterator();
		String className; 
		ClassMethodInfo cmvg;
		while(itClassNames.hasNext())
		{
			className = itClassNames.next();
			cmvg = (ClassMethodInfo)pbdList.get(className);
			if(cmvg.contains(MethodSignature)){	
				if(isSkipped){
					if(cmvg.getDirectiveType(MethodSignature).equalsIgnoreCase("skip")){
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds one method to finalMethodListToWrite under its class, creating the class entry on first
	 * use.
	 */
	private void addMethodToList(String className, MethodInfo mInfo)
	{
		ClassMethodInfo clMethInfo;
		clMethInfo = (ClassMethodInfo)finalMethodListToWrite.get(className);
		if(clMethInfo == null){
			clMethInfo = new ClassMethodInfo(className);
			finalMethodListToWrite.put(className, clMethInfo);
		}
		clMethInfo.addMethodWithDirectiveType(mInfo.methodName, mInfo.methodDesciptor, mInfo.directiveType);
	}
	
	/**
	 * Builds finalMethodListToWrite from the filtered batch and the file contents, and returns how
	 * many batch entries it added. Each lookup is limited to the same class by passing isNew a map
	 * that holds only this class's file entry.
	 */
	private int mergeAllLists(HashMap filteredList, HashMap pbdList){
		Set keyset = filteredList.keySet();
		Iterator<String> itSkipped = keyset.iterator();
		String className;
		ClassMethodInfo classMethodInfo;
		MethodInfo mInfo;
		int traceDirectivesClamp = IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize();
		int blacklistClamp = IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize();
		int newEntriesCount = 0;
		
		while(itSkipped.hasNext())
		{
			className = itSkipped.next();
			classMethodInfo = (ClassMethodInfo)filteredList.get(className);
			HashMap classPbdList = new HashMap();
			if(pbdList.containsKey(className)){
				classPbdList.put(className, pbdList.get(className));
			}
			Set methodSignatures = classMethodInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = methodSignatures.iterator();
			while(signatureIterator.hasNext()){
				String MethodSignature = signatureIterator.next();
				mInfo = (MethodInfo)classMethodInfo.methodsWithGap.get(MethodSignature);
				if(mInfo.directiveType.equalsIgnoreCase("skip")){
					// A skip absent from the file is added while the skip count is below the
					// blacklist clamp. A skip whose method is in the file with another directive
					// type is a conversion: the trace count drops by one and the skip count rises
					// by one. A skip already present as a skip is ignored.
					if(isNew(classPbdList, MethodSignature, false)){ 
						if(skippedMethodsCountInPbd.get() < blacklistClamp){
							addMethodToList(className, mInfo);
							skippedMethodsCountInPbd.getAndIncrement();
							newEntriesCount++;
						}
					}else if (!isNew(classPbdList, MethodSignature, true)){
						if(skippedMethodsCountInPbd.get() < blacklistClamp){
							addMethodToList(className, mInfo);
							instrumentedMethodsCountInPbd.getAndDecrement();
							skippedMethodsCountInPbd.getAndIncrement();
							newEntriesCount++;
						}
					}
				}else if (mInfo.directiveType.equalsIgnoreCase("instrument") && instrumentedMethodsCountInPbd.get() < traceDirectivesClamp){
					if(isNew(classPbdList, MethodSignature, false)){
						addMethodToList(className, mInfo);
						instrumentedMethodsCountInPbd.getAndIncrement();
						newEntriesCount++;
					}
				}
			}
			
		}
		// The file's own entries are merged in last because the file is rewritten from scratch and
		// would otherwise lose them.
		mergeLists(finalMethodListToWrite, pbdList);
		return newEntriesCount;

	}

	/**
	 * Appends one line per method of finalMethodListToWrite whose directive type equals type,
	 * ignoring case. persistToFile calls it with instrument and then skip, so every trace line
	 * comes before every skip line. String.format turns %n into the platform line separator.
	 */
	private void writeToBuffer(StringBuffer fileContentsToWrite, String type) throws Exception 
	{
		Set keyset = finalMethodListToWrite.keySet();
		Iterator<String> itSkipped = keyset.iterator();
		String className;
		ClassMethodInfo classMethodInfo;
		MethodInfo meth;
		while(itSkipped.hasNext()){
			className = itSkipped.next();
			classMethodInfo = (ClassMethodInfo)finalMethodListToWrite.get(className);
			Set methodSignatures = classMethodInfo.methodsWithGap.keySet();
			Iterator<String> signatureIterator = methodSignatures.iterator();
			while(signatureIterator.hasNext()){
				String MethodSignature = signatureIterator.next();
				meth = (MethodInfo)classMethodInfo.methodsWithGap.get(MethodSignature);
				if(type.equalsIgnoreCase("instrument") && type.equalsIgnoreCase(meth.directiveType)){
					// Tokens are written in the order readPbdAndCopy parses them back: directive,
					// class, then signature.
					fileContentsToWrite.append(String.format("TraceOneMethodOfClass: " + className + " " + MethodSignature +
							" " + "AutoPersistTracer" + " "+ '"' +
							"Automatic Entry Points|{classname}|{method}" + '"' +"%n"));

				}else if (type.equalsIgnoreCase("skip") && type.equalsIgnoreCase(meth.directiveType)){
					fileContentsToWrite.append(String.format("SkipMethodForClass: " + className + " " + MethodSignature + "%n"));
				}
			}
		}
	}
	
	
	/**
	 * Rewrites AutoPersist.pbd as its current entries plus the new ones. This happens only when
	 * the file lock is obtained and the file has not been modified since the last directive load.
	 * On every other outcome filteredMethods keeps the batch for the next run.
	 */
	private void persistToFile()
	{
		String fullPath = null;
		FileOutputStream out = null;
		BufferedWriter bufferedWriter = null;  
		boolean lockAcquired = true;
		try
		{
			final String fileName = "AutoPersist.pbd";
			IDynamicInstrumentationTransformer dit = fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();

			String path = getHotdeployInstallationPath();
			String encoding = java.lang.System.getProperty("com.dorratra.introscope.default.encoding");

			if (path != null)   
			{
				fullPath = path + "/" + fileName;
				File f = new File(fullPath);
				int count = 0;
				// With neither property set, up to 3 waits of 500 ms are made, at most 1.5
				// seconds.
				int retryTimeout = (retryTimeoutString == null) ? 500 : Integer.parseInt(retryTimeoutString);
				int retryAttempts = (retryAttemptsString == null) ? 3 : Integer.parseInt(retryAttemptsString);
				boolean lockBusy = true;
				// && binds tighter than ||, so tryExclusiveLock runs only when hasLock and
				// isLockValid are not both true. lockBusy is assigned before the count test, so
				// with 3 attempts the condition is evaluated four times and lockBusy keeps the
				// last result.
				while((lockBusy = (PersistenceFileLockHelper.hasLock() && PersistenceFileLockHelper.isLockValid() ||
						PersistenceFileLockHelper.tryExclusiveLock() == null)) && (count<retryAttempts)){
						Thread.sleep(retryTimeout);
					count++;
				}

				// The last attempt did not get the lock, so the lock is not ours and the finally
				// block must not release it.
				if(lockBusy)
				{
					lockAcquired = false;
					Logger.logDebugMessage("Skipping the write to " + fullPath + " since the filelock is acquired by another thread/process");
				}
				else if(f.exists() && f.lastModified() > dit.getMostRecentLoadTimeStamp())
				{
					// A file whose modification time is later than the most recent directive load
					// timestamp is left untouched, and the batch stays pending for a later run.
					Logger.logDebugMessage("Skipping the write to " + fullPath + " because the file has been modified since it was last read");
				}
				else
				{
					// Creating the file first matters because File.canWrite returns false for a
					// file that does not exist. The new empty file then reads back as an empty map
					// with both counts at zero.
					if(!f.exists())
					{
						out = new FileOutputStream(fullPath,false);
						if(encoding != null)
						{
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(out,encoding));
						}
						else
						{
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(out));
						}
					}
					if(f.canWrite())
					{
						// Read the existing file before reopening it below: opening with append
						// false truncates it, so reading afterwards would lose every entry already
						// persisted. This read also recounts both static counters, which are
						// reset to zero just before calling here.
						instrumentedMethodsCountInPbd.set(0);
						skippedMethodsCountInPbd.set(0);
						HashMap pbdList = readPbdAndCopy();
						// An existing file has not been opened for writing yet, so throwing here
						// leaves it intact and the batch pending.
						if(pbdList == null)
						{
							throw new IOException("Could not read " + fullPath);
						}
						// Only an existing file reaches this point with no writer open.
						if(out == null || bufferedWriter == null)
						{
							out = new FileOutputStream(fullPath,false); // do not append
							if(encoding != null)
							{
								bufferedWriter = new BufferedWriter(new OutputStreamWriter(out,encoding));
							}
							else
							{
								bufferedWriter = new BufferedWriter(new OutputStreamWriter(out));
							}
						}
						int newEntriesCount = mergeAllLists(filteredMethods, pbdList);
						StringBuffer fileContentsToWrite = new StringBuffer();

						fileContentsToWrite.append(IntelligentInstrumentationExtensionConstants.FILE_HEADER_STRING);
						fileContentsToWrite.append(IntelligentInstrumentationExtensionConstants.SET_TRACER_CLASS_MAPPING);

						writeToBuffer(fileContentsToWrite,"instrument");	
						writeToBuffer(fileContentsToWrite,"skip");					

						// All content is built in memory first and written in one call after the
						// truncating open.
						bufferedWriter.write(fileContentsToWrite.toString());
						// Both maps are cleared only after the write returns, so a failure above
						// leaves the batch pending.
						finalMethodListToWrite.clear();
						filteredMethods.clear();
						bufferedWriter.close();
						if(newEntriesCount > 0)
						{
							Logger.logInfoMessage(newEntriesCount + " new entries were persisted in " + fullPath);
						}
					}
					else if(!logPermissionMessageFlag)
					{
						// Logged once per instance; later permission failures are silent.
						Logger.logMessage("Cannot write to the persistence file " + fullPath +". Please enable write permissions",SeverityLevel.ERROR);
						logPermissionMessageFlag = true;
					}
				}
			} 
			else if(!logInvalidPathMessageFlag)
			{
				// log a message saying that hotdeploy location is invalid
				Logger.logMessage("Cannot write to the persistence file AutoPersist.pbd since the path to hotdeploy is invalid",SeverityLevel.ERROR);
				logInvalidPathMessageFlag = true;
			}
		}
		catch(FileNotFoundException e)
		{
			// FileOutputStream signals a file it cannot open or create with this exception.
			Logger.logMessage("Error writing to pbd " + fullPath +". Please enable write permissions.",SeverityLevel.ERROR);
		}
		catch(Exception e)
		{
			Logger.logMessage("Error writing to pbd " + fullPath +" " + e.getMessage(),SeverityLevel.ERROR);
		}
		finally
		{
			try {
				// lockAcquired is false only when the retry loop ended without the lock.
				if(lockAcquired)
				{
					PersistenceFileLockHelper.releaseLock();
					lockAcquired = false;
				}
				if(bufferedWriter != null)
				{
					// This close covers paths where an exception came before the normal close;
					// closing a BufferedWriter that is already closed has no effect.
					bufferedWriter.close();
				}
			} catch (IOException e) {
				Logger.logException("Error releasing lock after writing to AutoPersist.pbd", e);
			}
		}
	}
	
	private void setLogBitMask(int mask){
		logBitMask |= mask;
	}
	
	private void clearLogBitMask(int mask){
		//clearing the bit using complement
		logBitMask &= (~mask);
	}

	public static int getInstrumentedMethodsCountInPbd() {
		return instrumentedMethodsCountInPbd.get();
	}

	public static int getSkippedMethodsCountInPbd() {
		return skippedMethodsCountInPbd.get();
	}

	/**
	 * Returns the first directives list entry ending in hotdeploy, or null when there is none.
	 * Both file methods treat null as an invalid path and log it once between them, since they
	 * share logInvalidPathMessageFlag.
	 */
	private String getHotdeployInstallationPath()
	{
		String[] directivesList = AutoProbeTransformer.getDirectivesFileList();
		for(int i = 0; i<directivesList.length; i++)
		{
			if(directivesList[i].endsWith("hotdeploy"))
			{
				return directivesList[i];
			}
		}
		return null;
	}

	@Override
	public void notifyDirectivesLoaded()
	{
		// Only records the event; the recount happens on the next run that has nothing pending.
		pbdStateChanged = true;

	}

	@Override
	public void notifyRedefinitionComplete()
	{
		// No-op
	}
}
