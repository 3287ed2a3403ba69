package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentFactoryThread;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.StringIndexer;
import com.dorratra.util.adt.ConcurrentWeakIdentityThreadLocalHashMap;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.adt.primitive.IntHashSet;
import com.dorratra.util.adt.primitive.IntObjHashMap;
import com.dorratra.util.adt.primitive.IntSetEntry;
import com.dorratra.util.adt.primitive.PrimitiveIntObjMap;
import com.dorratra.util.adt.primitive.PrimitiveIntSet;
import com.dorratra.util.adt.primitive.Synchronizer;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.extension.EagerAllPermissionsClassLoader;
import com.dorratra.util.extension.JarExtension;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DeepInheritanceHelper 
 * DeepInheritanceHelper is a class whose methods can be used to perform deep inheritance instrumentation
 * 
 */
public class DeepInheritanceHelper { 
    /**
     * Read from the system property com.dorratra.introscope.agent.deepinheritance.onlyDeep
     */
    public static boolean onlyDeep = Boolean.parseBoolean(System.getProperty("com.dorratra.introscope.agent.deepinheritance.onlyDeep", "false"));  
    
    public static final StringIndexer classNameForest = new StringIndexer();
        
    /**
     * Is Debugging turned on. Default is false
     */
    public static volatile boolean isDebugOn = false;
    
    /**
     * Class name's that will print out debugging info.
     * Each entry is class name that you want to debug
     */
    public static volatile PrimitiveIntSet debugForClass = null;
    
    /**
     * Root names that will print out debugging info.
     * Each entry is a root node name that would match the root being tested for
     */
    public static volatile PrimitiveIntSet debugForRoot = null;
        
    /**
     * Cached result of whether debug logging is enabled for this module
     */
    public static volatile boolean isDebugLog = false;
		
    /**
     * Intialized is false by default. When initialize is called and set up is finished, then this is set to true
     */
	private static boolean isInitialized = false;
	
	/**
	 * classForest - the forest of all classes and super classes
	 * 
	 * ClassLoader -> (classId -> [parents, direct subclasses, instrumentedFor root ids, annotations])
	 */
	private static ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntObjMap<List<PrimitiveIntSet>>> classForest;

	/**
	 * Positions in the fixed-size list built by Arrays.asList in addClass. Entries may be replaced
	 * with set(), but the list cannot grow or shrink, and any entry may be null.
	 */
	private static final int PARENTS_INDEX = 0;
	private static final int SUBCLASSES_INDEX = 1;
	private static final int INSTRUMENTED_INDEX = 2;
	private static final int ANNOTATIONS_INDEX = 3;


	/**
	 * Stores annotations for each classloader.
	 * ClassLoader -> Set<Annotations>
	 * This is populated when a new class is added (after it is added to the cache).
	 */
	private static ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet> annotationForest;
	
	/**
	 * Stores class loader hierarchy
	 * parentCL_1 --> [CL_A, CL_B, CL_C,..]
	 *    |
	 *    -CL_A --> [CL_X,CL_Y,CL_Z,....]
	 *       |
	 *       --CL_X-->[CL_M, CL_N,]
	 */
	private static ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, WeakHashSet> classLoaderHierarchy;
	
	/**
	 * parentNotFound
	 * parent classId -> (class loader of the subclass -> subclass ids)
	 */
	private static PrimitiveIntObjMap<ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet>> parentNotFound;
		
	/**
	 * rootNotFound - roots that were not found in the cache when a match was attempted
	 */
	private static PrimitiveIntSet rootNotFound;
	private static PrimitiveIntSet shallowRootNotFound;
		
	/**
	 * classesBeingReTransformed - Set of classes that are already going through retransformation are kept track of here.
	 * 								This is just to ensure that when ever the subtree of an already retransformed class is being retransformed we don't have a infinite loop.
	 * 
	 * Hashmap of ClassId -> SetOfClassLoaders
	 */
	private static PrimitiveIntObjMap<Set<ClassLoader>> classesBeingRetransformed;
	
	private static Lock retransformationLock;
	
	private static final Module kModule = new Module("DeepInheritanceHelper");
	private static IModuleFeedbackChannel logger;
	private static IAgent agent;
	private static IClassRedefinitionDelegate instrumentationDelegate;
	public static IntervalHeartbeat heartbeat;

	private static final ClassLoader bootstrapClassLoader = new FakeClassLoader();
	private static IDynamicInstrumentationTransformer transformer;
	
	/**
	 * Heartbeat task that retransforms the loaded classes in a root's subclass tree that are not
	 * yet marked for the roots chosen by calculateInstrumentFor.
	 */
	private static final class SubtreeRetransformer implements ITimestampedRunnable {
		private int rootClassName;
		private ClassLoader rootClassLoader;
		
		private int instrumentFor;
		boolean skipRoot;

		private boolean shallowRetransformation;

		SubtreeRetransformer(int rootClassName, ClassLoader rootClassLoader, boolean skipRoot) {
			this.rootClassName = rootClassName;
			this.rootClassLoader = (rootClassLoader == null) ? bootstrapClassLoader : rootClassLoader;
			this.skipRoot = skipRoot;
			this.instrumentFor = 0;
			this.shallowRetransformation = false;
		}

		public SubtreeRetransformer(int rootClassName, ClassLoader rootClassLoader, boolean skipRoot, int instrumentFor) {
			this.rootClassName = rootClassName;
			this.rootClassLoader = (rootClassLoader == null) ? bootstrapClassLoader : rootClassLoader;
			this.skipRoot = skipRoot;
			this.instrumentFor = instrumentFor;
			this.shallowRetransformation = false;
		}
		
		public SubtreeRetransformer(int rootClassName, ClassLoader rootClassLoader, boolean skipRoot, int instrumentFor, boolean shallowRetransformation) {
			this.rootClassName = rootClassName;
			this.rootClassLoader = (rootClassLoader == null) ? bootstrapClassLoader : rootClassLoader;
			this.skipRoot = skipRoot;
			this.instrumentFor = instrumentFor;
			this.shallowRetransformation = shallowRetransformation;
		}
		
		/**
		 * Collects the root ids this pass instruments for: the explicit id (0 means none), the
		 * root class itself when it was once looked for and not found, and any of the root's
		 * annotations recorded in rootNotFound. The root must be cached under rootClassLoader;
		 * otherwise the lookup throws and execute only logs it.
		 */
		private PrimitiveIntSet calculateInstrumentFor() {
			PrimitiveIntSet instrumentFor = new IntHashSet();
			
			if(this.instrumentFor != 0) {
				instrumentFor.add(this.instrumentFor);
			}
			if (rootNotFound.contains(this.rootClassName)) {
				instrumentFor.add(rootClassName);
			}
			PrimitiveIntSet annotationsToConsider = new IntHashSet();

			// Check the annotation's in classForest
			boolean hasAnnotations = classForest.getWeak(rootClassLoader).get(rootClassName).get(ANNOTATIONS_INDEX) != null;
			if (hasAnnotations) {
				for (IntSetEntry entry : classForest.getWeak(rootClassLoader).get(rootClassName).get(ANNOTATIONS_INDEX)) {
					int annotation = entry.getValue();
					if (rootNotFound.contains(annotation)) {
						annotationsToConsider.add(annotation);
					}
				}
			}
			for(IntSetEntry entry : annotationsToConsider) {
				instrumentFor.add(entry.getValue());
			}
			// Ensuring we try at least shallow match incase if all the annotations were neither shallowRootNotFound nor rootNotFound
			if (hasAnnotations && instrumentFor.size() == 0) {
				for (IntSetEntry entry : classForest.getWeak(rootClassLoader).get(rootClassName).get(ANNOTATIONS_INDEX)) {
					int annotation = entry.getValue();
					if (shallowRootNotFound.contains(annotation)) {
						annotationsToConsider.add(annotation);
					}
				}
				if (annotationsToConsider.size() > 0) {
					for(IntSetEntry entry : annotationsToConsider) {
						instrumentFor.add(entry.getValue());
					}
					// Switching to shallow makes calculateClassesToInstrument visit only the root
					// and its direct subclasses, and record nothing in INSTRUMENTED_INDEX.
					this.shallowRetransformation = true;
				}
			}
			return instrumentFor;
		}

		/**
		 * Finds the nearest loader that is an ancestor of (or equal to) both loaders
		 */
		private ClassLoader getCommonAncestor(ClassLoader loader1, ClassLoader loader2) {
			if(loader1 == loader2) {
				return loader1;
			}
			//finding the common anscestor
			Set<ClassLoader> possbileMatches = new HashSet<ClassLoader>();
			while(loader1 != null) {
				possbileMatches.add(loader1);
				loader1 = loader1.getParent();
			}
			// the null (bootstrap) parent is shared by every chain
			possbileMatches.add(null);
			while(!possbileMatches.contains(loader2)) {
				loader2 = loader2.getParent();
			}
			ClassLoader returnLoader = loader2;
			if (returnLoader == null) returnLoader = bootstrapClassLoader;
			return AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(returnLoader);
		}
		
		/**
		 * Walks the subclass tree depth first. Each stack entry is (class id, expected parent id,
		 * starting loader). The class is looked for in the starting loader and in every loader
		 * below it in classLoaderHierarchy, and it counts only where its cached parents contain
		 * the expected parent; 0 means no parent check and is used for the root. Returns class id
		 * -> loaders, with null values that ITimestampedRunnable_execute fills in. A class is
		 * inserted before any subclass first reached through it.
		 */
		private LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>> calculateClassesToInstrument(PrimitiveIntSet instrumentFor) {
			LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>> classesToInstrument = new LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>>();
			if(instrumentFor.size() == 0) return classesToInstrument;
			
			Stack<Pair> nameStack = new Stack<Pair>();
			// With skipRoot set, the root is already instrumented and only its direct subclasses
			// are pushed. A shallow pass also pushes the direct subclasses, but since it never
			// descends further, nothing deeper is visited.
			if(!skipRoot) nameStack.push(new Pair(rootClassName, 0, rootClassLoader));
			if (skipRoot || shallowRetransformation) {
				if (classForest.getWeak(rootClassLoader).get(rootClassName).get(SUBCLASSES_INDEX) != null) {
					for(IntSetEntry subclassEntry : classForest.getWeak(rootClassLoader).get(rootClassName).get(SUBCLASSES_INDEX)) {
						nameStack.push(new Pair(subclassEntry.getValue(), rootClassName, rootClassLoader));
					}
				}
			}
			
			while(!nameStack.empty()) {
				Pair root = nameStack.pop();
				int name = root.className;
				int parentName = root.parentClassName;
				ClassLoader rootLoader = root.startingPoint;
				Stack<ClassLoader> loaderStack = new Stack<ClassLoader>();
				loaderStack.push(rootLoader);
				int classesToBeInstrumented = 0;
				ClassLoader nextStartingPoint = null;
				PrimitiveIntSet subclassIds = new IntHashSet(0, 1);
				
				//Per class loader
				while(!loaderStack.empty()) {
					ClassLoader loader = loaderStack.pop();
					
					//if the class is in the forest under the expected parent
					if (classForest.containsWeakKey(loader) && classForest.getWeak(loader).containsKey(name)
							&& (parentName == 0
							|| classForest.getWeak(loader).get(name).get(PARENTS_INDEX) != null
							&& classForest.getWeak(loader).get(name).get(PARENTS_INDEX).contains(parentName))) {

						// The next level is searched from the nearest common ancestor of every
						// loader that holds this class. Example: the class is found in loaders B
						// and C, both children of A, so its subclasses are searched from A down.
						if(nextStartingPoint == null) {
							nextStartingPoint = loader;
						} else {
							ClassLoader newNextStartingPoint = getCommonAncestor(nextStartingPoint, loader);
							nextStartingPoint = newNextStartingPoint;
						}
						if (classForest.getWeak(loader).get(name).get(SUBCLASSES_INDEX) != null) {
							for(IntSetEntry entry : classForest.getWeak(loader).get(name).get(SUBCLASSES_INDEX)) {
								subclassIds.add(entry.getValue());
							}
						}

						PrimitiveIntSet instrumentedFor = new IntHashSet(0, 1);
						if (classForest.getWeak(loader).get(name).get(INSTRUMENTED_INDEX) != null) {
							for(IntSetEntry entry : classForest.getWeak(loader).get(name).get(INSTRUMENTED_INDEX)) {
								instrumentedFor.add(entry.getValue());
							}
						} else {
							classForest.getWeak(loader).get(name).set(INSTRUMENTED_INDEX, new IntHashSet(0, 1));
						}
						
						// Instrumentation is needed only when instrumentFor contributes a root id
						// not already recorded for this class in this loader.
						int origSize = instrumentedFor.size();
						//adding the rootids to instrumented for
						for(IntSetEntry entry : instrumentFor) {
							instrumentedFor.add(entry.getValue());
						}
						//determining whether instrumentation is needed
						if(instrumentedFor.size() > origSize) {
							if(!classesToInstrument.containsKey(name)) classesToInstrument.put(name, new WeakHashMap<ClassLoader, Class<?>>());
							classesToInstrument.get(name).put(loader, null);
							
							classesToBeInstrumented++;
							
							// Shallow passes leave no mark, so a later deep pass still treats the
							// class as not yet instrumented for the root.
							if (!shallowRetransformation) {
								//marking it as will be instrumented
								for(IntSetEntry entry : instrumentedFor) {
									classForest.getWeak(loader).get(name).get(INSTRUMENTED_INDEX).add(entry.getValue());
								}
							}
						}
					}
					
					if (classLoaderHierarchy.containsWeakKey(loader)) {
						WeakHashSet subClassLoaders = classLoaderHierarchy.getWeak(loader);
						if(subClassLoaders != null) loaderStack.addAll(subClassLoaders.keySet());
					}
				}

				// Descend only in a deep pass, and only when some copy of this class needed work;
				// if every copy was already marked for these roots, the walk stops here. Subclass
				// ids are gathered from every loader where this class was found under the expected
				// parent.
				if(classesToBeInstrumented != 0 && !shallowRetransformation) {
					//go to the next level of subclasses
					try {
						for(IntSetEntry subclassEntry : subclassIds) {
							nameStack.push(new Pair(subclassEntry.getValue(), name, nextStartingPoint));
						}
					} catch (NullPointerException e) {}
				}
			}
			return classesToInstrument;
		}
	
		@Override
		public void ITimestampedRunnable_execute(long timestamp) {
			try {
				LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>> classesToInstrument = calculateClassesToInstrument(calculateInstrumentFor());
				if(classesToInstrument.size() == 0) return;
				
				// Loaded classes are paired by name id and by the same loader substitution used
				// when caching. An entry with no loaded class keeps a null value and is dropped
				// below. Names unknown to classNameForest give id 0 and are ignored.
				for(Class<?> c : instrumentationDelegate.getAllLoadedClasses()) {
					int classId = classNameForest.getIDIfExists(c.getName());
					if(classId != 0 && classesToInstrument.containsKey(classId)) {
						ClassLoader loader = (c.getClassLoader() == null) ? bootstrapClassLoader : c.getClassLoader(); 
						loader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(loader);
						if(classesToInstrument.get(classId).containsKey(loader)) {
							classesToInstrument.get(classId).put(loader,c);
						}
					}
				}
				
				List<Class<?>> optimizedClassesToInstrument = new ArrayList<Class<?>>();
				for(WeakHashMap<ClassLoader,Class<?>> map : classesToInstrument.values()) {
					for(Class<?> c : map.values()) {
						if(c != null) {
							optimizedClassesToInstrument.add(c);
						}
					}
				}
							
				for (Class<?> c : optimizedClassesToInstrument) {
					retransformationLock.lock();
					if(!classesBeingRetransformed.containsKey(classNameForest.getIDIfExists(c.getName()))) {
						classesBeingRetransformed.put(classNameForest.getIDIfExists(c.getName()), new HashSet<ClassLoader>());
					}
					classesBeingRetransformed.get(classNameForest.getIDIfExists(c.getName())).add(c.getClassLoader());
					retransformationLock.unlock();
					if(transformer.shouldRetransform(c))
						instrumentationDelegate.retransformClasses(kModule, c);
					else
						logger.debug(kModule, "Class " + c.getName() + " is being skipped");
					
					retransformationLock.lock();
					classesBeingRetransformed.get(classNameForest.getIDIfExists(c.getName())).remove(c.getClassLoader());
					if(classesBeingRetransformed.get(classNameForest.getIDIfExists(c.getName())).size() == 0) {
						classesBeingRetransformed.remove(classNameForest.getIDIfExists(c.getName()));
					}
					retransformationLock.unlock();
				}
			} catch (Throwable t) {
				// Any failure, including a missing cache entry, ends this pass with only a trace
				// log.
				logger.trace(kModule, "Retransfroming sub tree for class " + rootClassName + " in classloader " + rootClassLoader.getClass().getName() + " failed.", t);
			}
		}
	}
	
    /**
     * Deep Inheritance Helper initialize
     */
    public static void initialize(IAgent anAgent){
		agent = anAgent;
		transformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		isDebugOn = Boolean.parseBoolean(props.getProperty("com.dorratra.introscope.agent.deepinheritance.debugOn", "false"));
		if(isDebugOn) {
			debugForClass = new IntHashSet(0, 1);
			debugForRoot = new IntHashSet(0,1);
			// Comma separated, trimmed and with blanks skipped; names are stored as ids.
			String[] debugNames = props.getProperty("com.dorratra.introscope.agent.deepinheritance.debugClasses", "").split(",");
			for(String className : debugNames) {
				className = className.trim();
				if(className.length() > 0) {
					debugForClass.add(classNameForest.addAndGetID(className));
				}
			}
			String[] rootNames = props.getProperty("com.dorratra.introscope.agent.deepinheritance.debugRoots", "").split(",");
			for(String rootName : rootNames) {
				rootName = rootName.trim();
				if(rootName.length() > 0) {
					debugForRoot.add(classNameForest.addAndGetID(rootName));
				}
			}
		}
		instrumentationDelegate = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getClassRedefinitionDelegate();
		heartbeat = agent.IAgent_getAsyncInstrumentationHeartbeat();
		logger = agent.IAgent_getModuleFeedback();
		isDebugLog = logger.isDebugEnabled(kModule);
	
		// Weak identity keys let class loaders and their cached classes be collected.
		classForest = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader,PrimitiveIntObjMap<List<PrimitiveIntSet>>>(heartbeat, logger, false, 15000);
		annotationForest = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader,PrimitiveIntSet>(heartbeat, logger, false, 15000);
		classLoaderHierarchy = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, WeakHashSet>(heartbeat, logger, false, 15000);
		// Wrapped because the heartbeat tasks and the addClass and match callers all read and
		// write these.
		parentNotFound = Synchronizer.synchronizedPrimitiveIntObjMap(new IntObjHashMap());
		rootNotFound = Synchronizer.synchronizedPrimitiveIntSet(new IntHashSet(0,1));
		shallowRootNotFound = Synchronizer.synchronizedPrimitiveIntSet(new IntHashSet(0,1));
		classesBeingRetransformed = Synchronizer.synchronizedPrimitiveIntObjMap(new IntObjHashMap());
		retransformationLock = new ReentrantLock();
		
		// Set only after every cache exists; public entry points do nothing before this.
		isInitialized = true;
		
		//Initializing deep forest of classes for Deep Inheritance
		AgentFactoryThread initForestThread = new AgentFactoryThread(null, new Runnable() {
			@Override
			public void run() {
				initForest();
			}
		}, "Agent: DeepInheritanceInitializer");
		initForestThread.setDaemon(true);
		initForestThread.start();
		
    }
    
    private static void populateClassLoaderHierarchy(ClassLoader classLoader) {
    	while (classLoader != null && classLoader != bootstrapClassLoader) {
    		classLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(classLoader);
    		ClassLoader parent = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(classLoader.getParent());
    		if (parent == null) parent = bootstrapClassLoader;
    		
    		WeakHashSet temp = classLoaderHierarchy.getWeak(parent);
    		if(temp == null) {
    			temp = new WeakHashSet();
    			classLoaderHierarchy.putWeak(parent, temp);
    		}
    		if (temp.contains(classLoader)) break;
    		temp.add(classLoader);
    		classLoader = parent;
    		if(classLoader == bootstrapClassLoader) break;
    	}
    }
    
    /**
     * This method is used to get all possible loaders that a subclass could reside in
     */
    private static Set<ClassLoader> getAllPossibleSubclassClassLoaders(ClassLoader parentClassClassLoader) {
    	if (parentClassClassLoader == null) parentClassClassLoader = bootstrapClassLoader;
    	Set<ClassLoader> returnSet = new HashSet<ClassLoader>();
    	
    	Queue<ClassLoader> children = new LinkedList<ClassLoader>();
    	children.add(parentClassClassLoader);
    	while(children.peek() != null) {
    		ClassLoader child = children.poll();
    		returnSet.add(child);
    		//Add all the direct childern to the set and continue on BFS
    		WeakHashSet directChildren = classLoaderHierarchy.getWeak(child);
    		if(directChildren != null) children.addAll(directChildren.keySet());
    	} 
    	return returnSet;
    }

    /**
     * Starting from the given loader, walks up the class loader parents until a loader whose cache
     * contains the given class is found. Returns null if no loader up to the bootstrap loader has it.
     */
    private static ClassLoader getRelevantClassLoaderForParentClass(int className, ClassLoader startingPoint) {
    	while(true) {
    		startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(startingPoint);
	    	if (startingPoint == null) startingPoint = bootstrapClassLoader;
	    	PrimitiveIntObjMap<List<PrimitiveIntSet>> map = classForest.getWeak(startingPoint);
	    	if(map != null && map.containsKey(className)) {
	    		return startingPoint;
	    	}
	    	if(startingPoint == bootstrapClassLoader) break;
	    	startingPoint = startingPoint.getParent();
    	}
    	return null;
    }

    /**
     * True only when at least one annotation is a root recorded as not found, deep or shallow.
     */
    private static boolean shouldProcessForAnnotations(PrimitiveIntSet annotations) {
    	if(annotations == null || annotations.size() == 0) return false;
    	PrimitiveIntSet temp = new IntHashSet();
		for(IntSetEntry entry : annotations) {
			int anno = entry.getValue();
			if(rootNotFound.contains(anno) || shallowRootNotFound.contains(anno)) {
				temp.add(anno);
			}
    	}
    	return temp.size() > 0;
    }

 	/**
 	 * All cache updates take this one static lock. Parents, instrumentedFor and annotations are
 	 * replaced by the passed values; both public callers pass null for instrumentedFor, so
 	 * re-adding a class clears its recorded roots. Only known subclasses are carried over.
 	 */
 	private static synchronized void addClass(int thisClassName, ClassLoader thisClassLoader, PrimitiveIntSet parents, PrimitiveIntSet directSubclasses, PrimitiveIntSet instrumentedFor, PrimitiveIntSet annotations, boolean isClassBeingLoaded) {
 		ClassLoader realClassLoader = thisClassLoader;
 		if (thisClassLoader == null) thisClassLoader = bootstrapClassLoader;
 		thisClassLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(thisClassLoader);
 		populateClassLoaderHierarchy(thisClassLoader);
 		PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap = classForest.getWeak(thisClassLoader);
 		if(classMap == null) {
 			classMap = Synchronizer.synchronizedPrimitiveIntObjMap(new IntObjHashMap());
 			classForest.putWeak(thisClassLoader, classMap);
 		}
 		
 		synchronized(classMap) {
 			//keep the subclasses already known for this class
 			List<PrimitiveIntSet> tempList = classMap.get(thisClassName);
 			if(tempList != null && tempList.get(SUBCLASSES_INDEX) != null) {
 				if(directSubclasses == null) directSubclasses = new IntHashSet(tempList.get(SUBCLASSES_INDEX).size(),1);
 				for(IntSetEntry entry : tempList.get(SUBCLASSES_INDEX)) {
 					directSubclasses.add(entry.getValue());
 				}
 			}
 			// The order must match PARENTS_INDEX through ANNOTATIONS_INDEX.
 			classMap.put(thisClassName, Arrays.asList(parents, directSubclasses, instrumentedFor, annotations));
 		}
 		if (annotations != null && annotations.size() > 0)
 		{
 			// WE HAVE annotations so add to the annotation tree
 			PrimitiveIntSet tempSet = annotationForest.getWeak(thisClassLoader);
 			if (tempSet == null)
 			{
 				tempSet = new IntHashSet(0, 1);
 				annotationForest.putWeak(thisClassLoader, tempSet);
 			}
 			for (IntSetEntry entry : annotations)
 			{
 				int anno = entry.getValue();
 				tempSet.add(anno);
 			}
 		}
 		//register this class as a subclass of each of its parents
 		if (parents != null) {
 			for(IntSetEntry entry : parents) {
 				int name = entry.getValue();
 				ClassLoader loader = getRelevantClassLoaderForParentClass(name, thisClassLoader);
 				if(loader == null) { //if cannot find a parent, should not map it directly to thisClassLoader
 					//put the class in the parent not found cache for all it's parents
 					//parentNotFound.classId == < classLoader --> subclassId's>
 					ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet> map;
 					// Lookup and creation of the per-parent map share one lock, so subclasses of
 					// the same missing parent end up in one map.
 					synchronized (parentNotFound) {
 						map = parentNotFound.get(name);
 						if (map == null) {
 							map = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet>(heartbeat, logger, false, 15000);
 							parentNotFound.put(name, map);
 						}
 					}
 					PrimitiveIntSet subclasses = map.getWeak(thisClassLoader);
 					if(subclasses == null) {
 						subclasses = new IntHashSet(0,1);
 						map.putWeak(thisClassLoader, subclasses);
 					}
 					subclasses.add(thisClassName);
 				} else {
 					//adding it to parent immediately
 					PrimitiveIntSet subclasses = classForest.getWeak(loader).get(name).get(SUBCLASSES_INDEX);
 					//first time subclass added
 					if(subclasses == null) {
 						subclasses = new IntHashSet(0,1);
 						classForest.getWeak(loader).get(name).set(SUBCLASSES_INDEX, subclasses);
 					}
 					subclasses.add(thisClassName);
 				}		
 			}
 			
 		}
 		//if the class is a parent, add it's subclassing elements
 		if(parentNotFound.containsKey(thisClassName)) {
 			PrimitiveIntSet subclasses = classForest.getWeak(thisClassLoader).get(thisClassName).get(SUBCLASSES_INDEX);
 			if(subclasses == null) {
 				subclasses = new IntHashSet(0,1);
 				classForest.getWeak(thisClassLoader).get(thisClassName).set(SUBCLASSES_INDEX, subclasses);
 			}
 			
 			ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet> possibleSubclasses = parentNotFound.get(thisClassName);
 			// Only subclasses parked in this class's loader or a loader below it are adopted;
 			// entries parked in other loaders stay until their parent appears there.
 			Set<ClassLoader> possibleLoaders = getAllPossibleSubclassClassLoaders(thisClassLoader);
 			for(ClassLoader loader : possibleLoaders)
 			{
 				if(possibleSubclasses.containsWeakKey(loader)) {
 					for(IntSetEntry entry : possibleSubclasses.getWeak(loader)) {
 						subclasses.add(entry.getValue());
 					}
 					possibleSubclasses.removeWeak(loader);
  				}
 			}
 			
 			//garbage collect if no possible new subclass roots are in this loader
 			if(possibleSubclasses.size() == 0) {
 				parentNotFound.remove(thisClassName);
 				possibleSubclasses.markForGC();
 			}
 		}
 		
 		// Only the Class path passes false; for a class still being loaded, the cache is updated
 		// but no retransformation is scheduled.
 		if(!isClassBeingLoaded) {
 			//re-instrument portion of classtree for Deep Inheritance based on the current class
 	 		retransformationLock.lock();
 			// Schedules a subtree pass only when this class is a root that was once not found, or
 			// carries an annotation root that was not found. Retransformation must also be
 			// supported, and this class in this real loader must not already be in flight.
 			if ( (rootNotFound.contains(thisClassName) || shouldProcessForAnnotations(annotations)) && 
 					instrumentationDelegate.isClassRetransformationSupported() &&
 					(!classesBeingRetransformed.containsKey(thisClassName) || !classesBeingRetransformed.get(thisClassName).contains(realClassLoader))) {
 				SubtreeRetransformer retransformClasses = new SubtreeRetransformer(thisClassName, thisClassLoader, false); 
 				heartbeat.addBehavior(retransformClasses, "Retransforming Classes for Deep Inheritance", true, 2000, false, 1);			
 			}
 	 		retransformationLock.unlock();
 		}
 	}
    
    /**
     * Entry point for already loaded classes; it does nothing until initialize has finished.
     * java.lang.Object is never stored as a parent, so it never collects every class as a
     * subclass.
     */
    public static void addClass(Class<?> c) {
    	if(!isInitialized) {
    		return;
    	}
    	if(c == null) {
    		return;
    	}
    	ClassLoader thisClassLoader = c.getClassLoader();
    	int thisClassName = classNameForest.addAndGetID(c.getName());
     	
    	PrimitiveIntSet parents = null;
    	PrimitiveIntSet directSubclasses = null;
    	PrimitiveIntSet instrumentedFor = null;
    	PrimitiveIntSet annotations = null;
    	
    	Class<?> parent = c.getSuperclass();
    	if(parent != null){
    		String name = parent.getName();
    		if(!name.equals("java.lang.Object")) {
    			parents = new IntHashSet(c.getInterfaces().length + 1,1);
    			parents.add(classNameForest.addAndGetID(name));
    		}
    	}
    	
    	if(c.getInterfaces().length > 0 && parents == null) {
    		parents = new IntHashSet(c.getInterfaces().length,1);
    	}
    	
    	// With no interfaces the loop body never runs, so parents may stay null.
    	for(Class<?> clazz : c.getInterfaces()) {
    		parents.add(classNameForest.addAndGetID(clazz.getName()));
    	}
		// A failure while reading annotations leaves the class cached with the annotation ids read
		// before it, or with none.
		try {
	    	if(c.getDeclaredAnnotations().length > 0)
	    	{
	    		annotations = new IntHashSet(c.getDeclaredAnnotations().length,1);
	    	}
	    	for (Annotation annotation: c.getDeclaredAnnotations())
	    	{
	    		annotations.add(classNameForest.addAndGetID(annotation.annotationType().getName()));
	    	}
		} catch (Throwable e) {}
    	
    	addClass(thisClassName, thisClassLoader, parents, directSubclasses, instrumentedFor, annotations, false);
    }
    
    /**
     * Adds a class described by its modeled form, used while the class is being loaded
     */
    public static void addClass(IModeledClass c) {
     	if(!isInitialized) {
    		return;
    	}
    	if(c == null) {
    		return;
    	}
    	ClassLoader thisClassloader = c.getClassLoader();
    	// Classes whose name cannot be read all share the id of "Unnamed Class".
    	int thisClassName = classNameForest.addAndGetID("Unnamed Class");
    	try {
    		thisClassName = classNameForest.addAndGetID(c.getClassName().getReflectionFriendlyQualifiedNameString());
    	} catch (NullPointerException e) {}
    	PrimitiveIntSet parents = null;
    	PrimitiveIntSet directSubclasses = null;
    	PrimitiveIntSet instrumentedFor = null;
    	PrimitiveIntSet annotations = null;
    	
    	String superClassName = null;
    	try {
    		superClassName = c.getSuperClassName().getReflectionFriendlyQualifiedNameString();
    	} catch(NullPointerException e) {}
    	if(superClassName != null) {
    		if(!superClassName.equals("java.lang.Object")) {
    			parents = new IntHashSet(c.getAllImplementedInterfaceNames().size() + 1,1);
    			parents.add(classNameForest.addAndGetID(superClassName));
    		}
    	}
    	
    	if(c.getAllImplementedInterfaceNames().size() > 0) {
    		if(parents == null) parents = new IntHashSet(c.getAllImplementedInterfaceNames().size(),1);
    		for(String interfaceName : c.getAllImplementedInterfaceNames()) {
    			parents.add(classNameForest.addAndGetID(interfaceName));
    		}
    	}
    	
    	if (c.getAllDeclaredAnnotationNames().size() > 0) {
			annotations = new IntHashSet(c.getAllDeclaredAnnotationNames().size(), 1);
			for (String annotationName : c.getAllDeclaredAnnotationNames()) {
				annotations.add(classNameForest.addAndGetID(annotationName));
			}
    	}

    	// The modeled-class path only fills the cache and never schedules retransformation.
    	addClass(thisClassName, thisClassloader, parents, directSubclasses, instrumentedFor, annotations, true);
    }
    
    /**
     * Runs on the daemon initializer thread and seeds the cache with every loaded class.
     */
    private static void initForest() {
    	for (Class<?> c : instrumentationDelegate.getAllLoadedClasses()) {
    		addClass(c);
    	}
    }
    
    /**
     * Marks the class as instrumented for the given root in the cache and, if this is new and the class
     * has subclasses, schedules a retransformation of its subtree.
     * @param loader
     * @param classId
     * @param rootName
     */
    private static void updateInstrumentedFor(ClassLoader loader, int classId, int rootName) {
    	ClassLoader realLoader = loader;
    	if(loader == null) loader = bootstrapClassLoader;
    	try {
    		PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap = classForest.getWeak(loader);
    		if(classMap == null) return;
    		List<PrimitiveIntSet> classInfo = classMap.get(classId);
    		if(classInfo == null) {
    		    logger.debug(kModule, "Class with Id " + classId + "is missing from map during instrumentation.");
    			return;
    		}
    		
    		PrimitiveIntSet instrumentedFor = classInfo.get(INSTRUMENTED_INDEX);
    		if(instrumentedFor == null) {
    			instrumentedFor = new IntHashSet(0, 1);
    			classInfo.set(INSTRUMENTED_INDEX, instrumentedFor);
    		}
    		int origSize = instrumentedFor.size();
    		instrumentedFor.add(rootName);
    		boolean changeInInstrumentation = origSize != instrumentedFor.size();
    		
    		// A pass is scheduled only when this root is new for the class and the class has known
    		// subclasses. skipRoot is set because the class itself is the one being matched now.
    		if (changeInInstrumentation && classInfo.get(SUBCLASSES_INDEX) != null && classInfo.get(SUBCLASSES_INDEX).size() > 0) {
    			if (!classesBeingRetransformed.containsKey(classId) || !classesBeingRetransformed.get(classId).contains(realLoader)) {
    				SubtreeRetransformer retransformClasses = new SubtreeRetransformer(classId, loader, true, rootName);
    				heartbeat.addBehavior(retransformClasses, "Retransforming Classes for Deep Inheritance", true, 2000, false, 1);				
    			}
    		}
    	}
    	catch (NullPointerException e) {
    	}
    }
    
    /**
     * The primary matching algorithm: walks the cached parents of the class level by level,
     * following the class loader hierarchy, looking for the root.
     * @return matchFound
     */
    private static boolean runMatch(int rootId, ClassLoader loader, String className, IModeledClass classToMatch, PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap, boolean shouldMatchShallow, boolean isRootAnAnnotation, boolean isDebug) {
    	int thisClassId = classNameForest.addAndGetID(className);
		List<PrimitiveIntSet> classInfo = classMap.get(thisClassId);
		if (classInfo == null) {
			if(isDebug) logger.debug(kModule, "runMatch() failed to find class info in cache for " + className + " with class Id " + thisClassId);
			return false;
		}
		if (isRootAnAnnotation) {
			if(classInfo.get(ANNOTATIONS_INDEX) != null && classInfo.get(ANNOTATIONS_INDEX).contains(rootId)) {
				
				// A class matched shallowly by annotation also schedules a shallow pass over its
				// direct subclasses.
				if (shouldMatchShallow && classInfo.get(SUBCLASSES_INDEX) != null && classInfo.get(SUBCLASSES_INDEX).size() > 0) {
					SubtreeRetransformer shallowRetransform = new SubtreeRetransformer(thisClassId, loader, true, rootId, true);
					heartbeat.addBehavior(shallowRetransform, "Shallow Retransformation for annotations", true, 2000, false, 1);
				}
				return true;
			}
		} else if (thisClassId == rootId){
			// For class roots, a shallow match needs the root among the direct parents; the class
			// being the root itself does not count.
			if(shouldMatchShallow) return false;
			else return true;
		}
		if (classInfo.get(PARENTS_INDEX) != null) {
			PrimitiveIntSet parents = classInfo.get(PARENTS_INDEX);
			// The queue mixes parent ids with ClassLoader markers. A marker queued before a
			// class's parents makes those parents be resolved from the loader where that class was
			// found, not from the matched class's own loader.
			Queue<Object> levelOrderTraversalQ = new LinkedList<Object>();
			for(IntSetEntry entry : parents) {
				levelOrderTraversalQ.add(entry.getValue());
			}
			ClassLoader startingPoint = loader;
			while(levelOrderTraversalQ.peek() != null) {
				Object item = levelOrderTraversalQ.poll();
				// a loader in the queue marks where the following parents are looked up from
				if( item instanceof ClassLoader ) {
					startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded((ClassLoader) item);
					continue;
				}
				int parentClassId = (Integer) item;
				if(!isRootAnAnnotation) {
					if(parentClassId == rootId) {
						return true;
					}
					// Shallow class matches compare direct parent ids only and never look them up.
					if (shouldMatchShallow)
					{
						continue;
					}
				}

				ClassLoader traversalLoader = startingPoint;
				while(true) {
					if(traversalLoader == null) traversalLoader = bootstrapClassLoader;
					traversalLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(traversalLoader);
					PrimitiveIntObjMap<List<PrimitiveIntSet>> traversalClassMap = classForest.getWeak(traversalLoader);
					if(traversalClassMap != null && traversalClassMap.containsKey(parentClassId)) {
						List<PrimitiveIntSet> parentClassInfo = traversalClassMap.get(parentClassId);
						if (isRootAnAnnotation && parentClassInfo.get(ANNOTATIONS_INDEX) != null && parentClassInfo.get(ANNOTATIONS_INDEX).contains(rootId)) {
							return true;
						}
						// Shallow annotation matches check the annotations of direct parents but
						// queue nothing further.
						if (!shouldMatchShallow) {
							// An early match relies on INSTRUMENTED_INDEX being set only by deep
							// matches (updateInstrumentedFor and deep subtree passes). A parent
							// marked for this root is therefore already known to descend from it,
							// and its ancestors need not be walked.
							if (parentClassInfo.get(INSTRUMENTED_INDEX) != null && parentClassInfo.get(INSTRUMENTED_INDEX).contains(rootId)) {
								//early match
								return true;
							} else { //add this classes parents to the traversal queue
								levelOrderTraversalQ.offer(traversalLoader);
								if(parentClassInfo.get(PARENTS_INDEX) != null) {
									for(IntSetEntry entry : parentClassInfo.get(PARENTS_INDEX)) {
										levelOrderTraversalQ.add(entry.getValue());
									}
								}
							}
						}
					}
					if(traversalLoader == bootstrapClassLoader) break;
					traversalLoader = traversalLoader.getParent();
				}
			}
		}
    	return false;
    }
    
    /**
     * Classes in the agent's own extension loaders are never matched.
     */
    private static boolean isAgentClassLoader(ClassLoader loader) {
    	if(loader instanceof JarExtension.AllPermissionsClassLoader) return true;
    	if(loader instanceof JarExtension.AllPermissionsClassLoaderChildFirst) return true;
    	if(loader instanceof EagerAllPermissionsClassLoader) return true;
    	return false;
    }
    
    private static PrimitiveIntObjMap<List<PrimitiveIntSet>> bootstrapClassLoaderMap;
    private static PrimitiveIntObjMap<List<PrimitiveIntSet>> getClassMapForLoader(ClassLoader loader) {
		if(loader == null || loader == bootstrapClassLoader) {
			if(bootstrapClassLoaderMap == null) {
				bootstrapClassLoaderMap = classForest.getWeak(bootstrapClassLoader);
			}
			return bootstrapClassLoaderMap;
		} else {
			return classForest.getWeak(loader);
		}
	}
    
    /**
     * A name without an id (0) is added through its modeled form, which schedules no
     * retransformation. A direct match means the class is the root, lists the root as a direct
     * parent, or directly carries the annotation root.
     */
    private static boolean isDirectMatchPossible(int rootId, String className, IModeledClass cls, PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap, boolean isRootAnAnnotation, boolean isDebug) {
    	int thisClassId = classNameForest.getIDIfExists(className);
    	if (thisClassId == 0) {
    		if(isDebug) logger.debug(kModule, "Class info cache miss for " + className);
    		addClass(cls);
    		thisClassId = classNameForest.getIDIfExists(className);
    		if (thisClassId == 0) {
    			if(isDebug) logger.debug(kModule, "Failed to add class info to cache for " + className);
        		return false;
    		}
    	}
    	
    	//if it happens to be the same thing
    	if(!isRootAnAnnotation && thisClassId == rootId) {
    		return true;
    	}
    	
    	List<PrimitiveIntSet> classInfo = classMap.get(thisClassId);
    	if (classInfo == null) {
    		if(isDebug) logger.debug(kModule, "Failed to find class info in cache for " + className + " with class Id " + thisClassId);
    		return false;
    	}
    	if (isRootAnAnnotation) {
    		if (classInfo.get(ANNOTATIONS_INDEX) != null && classInfo.get(ANNOTATIONS_INDEX).contains(rootId)) {
    			return true;
    		}
    	} else {
    		if (classInfo.get(PARENTS_INDEX) != null && classInfo.get(PARENTS_INDEX).contains(rootId)) {
        		return true;
        	}
    	}
    	
    	return false;
    }
    
    /**
     * doesRootClassExist
     * Checks whether the root class is cached in the given loader or one of its parents;
     * if not, the root is added to rootNotFound
     */
    private static synchronized boolean doesRootClassExist(int rootClassName, ClassLoader startingPoint) {
    	while(true) {
    		if (startingPoint == null) startingPoint = bootstrapClassLoader;
    		startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(startingPoint);
    		if(classForest.containsWeakKey(startingPoint) && classForest.getWeak(startingPoint).containsKey(rootClassName)) return true;
    		if(startingPoint == bootstrapClassLoader) {
    			rootNotFound.add(rootClassName);
    			return false;
    		}
    		startingPoint = startingPoint.getParent();
    	}
    }
    
    /**
     * Matches the class against the given root class.
     * shouldMatchShallow = true means only the direct parents of classToMatch are considered
     */
    public static boolean matchForClass(int rootClassId, IModeledClass classToMatch, boolean shouldMatchShallow) {
    	  	
		if(!isInitialized) {
			return false;
		}
		if(isDebugOn && debugForRoot.contains(rootClassId)) {
			System.out.print("");
		}
		ClassLoader thisClassLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(classToMatch.getClassLoader());
		if (thisClassLoader == null) { 
			thisClassLoader = bootstrapClassLoader;
		}
		if(isAgentClassLoader(thisClassLoader)) return false;
		String qualifiedClassName = classToMatch.getClassName().getReflectionFriendlyQualifiedNameString();
		 
		PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap = getClassMapForLoader(thisClassLoader);
		if(classMap == null) {
			if(isDebugLog) logger.debug(kModule, "Failed to find class map for class loader of " + qualifiedClassName);
			return false;
		}
		// 1. Check if we have an immediate match in the cache, adding the class to the cache if it is missing
		if(!isDirectMatchPossible(rootClassId, qualifiedClassName, classToMatch, classMap, false, isDebugLog) && !shouldMatchShallow) {
			// if a root was not found initially, could it have been introduced since then?
			if (!doesRootClassExist(rootClassId, thisClassLoader)) return false;
		}
		
		if(runMatch(rootClassId, thisClassLoader, qualifiedClassName, classToMatch, classMap, shouldMatchShallow, false, isDebugLog)) {
			// Shallow matches are not recorded, so they never serve as early matches for deep
			// walks.
			if (!shouldMatchShallow) {
				int classId = classNameForest.getIDIfExists(qualifiedClassName);
	    		if(classId == 0) return true;
				updateInstrumentedFor(thisClassLoader, classId, rootClassId);
			}
			return true;
		}
		return false;
	}

    // Does Root annotation exist; if it is not found, record it in rootNotFound (or shallowRootNotFound for shallow matches)
    private static synchronized boolean doesRootAnnotationExist(int rootAnnotationId, ClassLoader startingPoint, boolean isForShallowMatch) {
    	while(true) {
    		if (startingPoint == null) startingPoint = bootstrapClassLoader;
    		startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(startingPoint);
    		if(annotationForest.containsWeakKey(startingPoint) && annotationForest.getWeak(startingPoint).contains(rootAnnotationId)) return true;
    		if(startingPoint == bootstrapClassLoader) {
    			if (isForShallowMatch)
    			{
    				if (!rootNotFound.contains(rootAnnotationId))
    				{
    					shallowRootNotFound.add(rootAnnotationId);
    				}
    			}
    			else 
    			{
    				shallowRootNotFound.remove(rootAnnotationId);
    				rootNotFound.add(rootAnnotationId);
    			}
    			return false;
    		}
    		startingPoint = startingPoint.getParent();
    	}
    }
    
    /**
     * matchForAnnotation(int rootAnnotationId, IModeledClass classToMatch, boolean shouldMatchShallow) 
     * Match this class to the root annotation,
     * shouldMatchShallow = true means it needs to match the annotation for classToMatch explicitly
    */
    public static boolean matchForAnnotation(int rootAnnotationId, IModeledClass classToMatch, boolean shouldMatchShallow) {
    	
		if(!isInitialized) {
			return false;
		}
		if (isDebugOn && debugForRoot.contains(rootAnnotationId)) {
			System.out.print("");
		}
		
		ClassLoader thisClassLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(classToMatch.getClassLoader());
		if (thisClassLoader == null) {
			thisClassLoader = bootstrapClassLoader;
		}
		if(isAgentClassLoader(thisClassLoader))
			return false;
		
		String qualifiedClassName = classToMatch.getClassName().getReflectionFriendlyQualifiedNameString();
		 
		PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap = getClassMapForLoader(thisClassLoader);
		if(classMap == null) {
			if(isDebugLog) logger.debug(kModule, "Failed to find class map for class loader of " + qualifiedClassName);
			return false;
		}
		// 1. Check if we have an immediate match in the cache, adding the class to the cache if it is missing
		if(!isDirectMatchPossible(rootAnnotationId, qualifiedClassName, classToMatch, classMap, true, isDebugLog) && !doesRootAnnotationExist(rootAnnotationId, thisClassLoader, shouldMatchShallow)) {
			return false;
		}
		
		
		if(runMatch(rootAnnotationId, thisClassLoader, qualifiedClassName, classToMatch, classMap, shouldMatchShallow, true, isDebugLog)) {
			if (!shouldMatchShallow) {
				int classId = classNameForest.getIDIfExists(qualifiedClassName);
	    		if(classId == 0) return true;
				updateInstrumentedFor(thisClassLoader, classId, rootAnnotationId);
			}
			return true;
		}
		return false;
	}

}
