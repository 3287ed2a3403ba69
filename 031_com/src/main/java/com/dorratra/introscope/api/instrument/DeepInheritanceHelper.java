/*
 * Maintains, per class loader, a graph of classes keyed by integer IDs from classNameForest, where
 * each entry holds a class's parents, direct subclasses, the root IDs it has been instrumented
 * for, and its annotations. The addClass overloads feed the graph, and initialize seeds it from
 * all loaded classes on a daemon thread. matchForClass and matchForAnnotation answer whether a
 * modeled class descends from a root class or carries or inherits a root annotation, and deep
 * matches record the root on the class. When a root looked up earlier appears later, or a matched
 * class with subclasses gains a new root, a SubtreeRetransformer is queued on the heartbeat to
 * retransform descendants not yet instrumented for that root. initialize must run first, since the
 * addClass and match entry points return early until isInitialized is set.
 */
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

public class DeepInheritanceHelper
{
	/**
	 * Read once from a JVM system property when the class loads; defaults to false.
	 */
	public static boolean onlyDeep = Boolean.parseBoolean(System.getProperty("com.dorratra.introscope.agent.deepinheritance.onlyDeep", "false"));
	/**
	 * Shared name-to-ID table: every set and map below stores these int IDs rather than strings.
	 * addAndGetID allocates an ID when needed, while getIDIfExists only looks one up.
	 */
	public static final StringIndexer classNameForest = new StringIndexer();
	
	public static volatile boolean isDebugOn = false;
	
	/**
	 * Both debug sets are created only when the debug property is on; otherwise they stay null,
	 * and the isDebugOn checks guard every read.
	 */
	public static volatile PrimitiveIntSet debugForClass = null;
	public static volatile PrimitiveIntSet debugForRoot = null;
	
	/**
	 * Per loader, maps a class ID to a four-slot list indexed by the constants below; any slot may
	 * be null.
	 */
	@SuppressWarnings("unchecked")
	private static ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntObjMap<List<PrimitiveIntSet>>> classForest;
	/**
	 * Slot positions in the list that addClass builds with Arrays.asList, which is fixed-size, so
	 * slots are replaced with set and never appended.
	 */
	private static final int PARENTS_INDEX = 0, SUBCLASSES_INDEX = 1, INSTRUMENTED_INDEX = 2, ANNOTATIONS_INDEX = 3;
	/**
	 * Per loader, the union of annotation IDs seen on its classes; doesRootAnnotationExist
	 * searches this instead of classForest.
	 */
	private static ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet> annotationForest;
	/**
	 * Maps a parent loader to its known child loaders. It is built upward by
	 * populateClassLoaderHierarchy so that traversals can walk downward.
	 */
	private static ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, WeakHashSet> classLoaderHierarchy;
	/**
	 * Parent ID to, per loader, the subclass IDs whose parent was not yet in the forest; addClass
	 * drains it when that parent is added.
	 */
	private static PrimitiveIntObjMap<ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet>> parentNotFound;
	/**
	 * Root IDs that a match looked up before they existed; adding a class or annotation with such
	 * an ID later triggers a subtree retransformation.
	 */
	private static PrimitiveIntSet rootNotFound;
	private static PrimitiveIntSet shallowRootNotFound;
	/**
	 * Class ID to the raw loaders (possibly null) whose copy is being retransformed right now;
	 * read and written under retransformationLock.
	 */
	private static PrimitiveIntObjMap<Set<ClassLoader>> classesBeingRetransformed;
	private static Lock retransformationLock;
	private final static Module kModule = new Module("DeepInheritanceHelper");
	private static IModuleFeedbackChannel logger;
	private static IAgent agent;
	private static IClassRedefinitionDelegate instrumentationDelegate;
	
	private static boolean isInitialized = false;
	
	public static IntervalHeartbeat heartbeat;
	
	/**
	 * Used wherever a loader is null, so the boot loader can be a map key and the end point of
	 * every parent-chain walk.
	 */
	private final static ClassLoader bootstrapClassLoader = new FakeClassLoader();
	
	private static IDynamicInstrumentationTransformer transformer;
	
	/**
	 * Heartbeat task that works out which root IDs apply, collects the descendants in every
	 * relevant loader that are not yet instrumented for them, and retransforms those classes.
	 */
	private static final class SubtreeRetransformer implements ITimestampedRunnable
	{
		private int rootClassName;
		private ClassLoader rootClassLoader;
		/**
		 * Zero means no explicit root was given; calculateInstrumentFor then relies only on the
		 * not-found sets.
		 */
		private int instrumentFor;
		boolean skipRoot;
		/**
		 * When true, only the root and its direct subclasses are handled and nothing is recorded
		 * as instrumented; calculateInstrumentFor may switch it on.
		 */
		private boolean shallowRetransformation;
		
		SubtreeRetransformer(int rootClassName, ClassLoader rootClassLoader, boolean skipRoot)
		{
			this.rootClassName = rootClassName;
			// A null loader is mapped to bootstrapClassLoader here, as in every constructor, so
			// forest lookups by this loader work.
			this.rootClassLoader = rootClassLoader == null ? bootstrapClassLoader : rootClassLoader;
			this.skipRoot = skipRoot;
			instrumentFor = 0;
			shallowRetransformation = false;
		}
		
		public SubtreeRetransformer(int rootClassName, ClassLoader rootClassLoader, boolean skipRoot, int instrumentFor)
		{
			this.rootClassName = rootClassName;
			this.rootClassLoader = rootClassLoader == null ? bootstrapClassLoader : rootClassLoader;
			this.skipRoot = skipRoot;
			this.instrumentFor = instrumentFor;
			shallowRetransformation = false;
		}
		
		public SubtreeRetransformer(int rootClassName, ClassLoader rootClassLoader, boolean skipRoot, int instrumentFor, boolean shallowRetransformation)
		{
			this.rootClassName = rootClassName;
			this.rootClassLoader = rootClassLoader == null ? bootstrapClassLoader : rootClassLoader;
			this.skipRoot = skipRoot;
			this.instrumentFor = instrumentFor;
			this.shallowRetransformation = shallowRetransformation;
		}
		
		/**
		 * Collects the root IDs to instrument for: the explicit root, the root class itself if it
		 * was reported missing, and its annotations that were reported missing in a deep match.
		 * Only when that set is empty does it fall back to annotations missing from shallow
		 * matches, switching to shallow mode. Example: instrumentFor 0, root not missing,
		 * annotation X only in shallowRootNotFound, so the result is {X} and
		 * shallowRetransformation becomes true.
		 */
		private PrimitiveIntSet calculateInstrumentFor()
		{
			PrimitiveIntSet instrumentFor = new IntHashSet();
			if(this.instrumentFor != 0)
				instrumentFor.add(this.instrumentFor);
			
			if(rootNotFound.contains(rootClassName))
				instrumentFor.add(rootClassName);
			
			PrimitiveIntSet annotationsToConsider = new IntHashSet();
			// Assumes the root is present under rootClassLoader; if it is not, the exception ends
			// the run through the catch in ITimestampedRunnable_execute.
			boolean hasAnnotations = classForest.getWeak(rootClassLoader).get(rootClassName).get(ANNOTATIONS_INDEX) != null;
			if(hasAnnotations)
			{
				for(IntSetEntry entry : classForest.getWeak(rootClassLoader).get(rootClassName).get(ANNOTATIONS_INDEX))
				{
					int annotation = entry.getValue();
					if(rootNotFound.contains(annotation))
						annotationsToConsider.add(annotation);
				}
			}
			
			for(IntSetEntry entry : annotationsToConsider)
			{
				instrumentFor.add(entry.getValue());
			}
			
			if(hasAnnotations && instrumentFor.size() == 0)
			{
				for(IntSetEntry entry : classForest.getWeak(rootClassLoader).get(rootClassName).get(ANNOTATIONS_INDEX))
				{
					int annotation = entry.getValue();
					if(shallowRootNotFound.contains(annotation))
						annotationsToConsider.add(annotation);
				}
				if(annotationsToConsider.size() > 0)
				{
					for(IntSetEntry entry : annotationsToConsider)
					{
						instrumentFor.add(entry.getValue());
					}
					shallowRetransformation = true;
				}
			}
			
			return instrumentFor;
		}
		
		/**
		 * Gathers loader1 and all its ancestors up to and including null, then climbs from loader2
		 * until it reaches one of them. Example: loaders A and B both children of App give App. A
		 * null result is mapped to bootstrapClassLoader before normalizing.
		 */
		private ClassLoader getCommonAncestor(ClassLoader loader1, ClassLoader loader2)
		{
			if(loader1 == loader2)
				return loader1;
			
			Set<ClassLoader> possbileMatches = new HashSet<ClassLoader>();
			
			while(true)
			{
				possbileMatches.add(loader1);
				
				if(loader1 == null)
				{
					while(true)
					{
						if(possbileMatches.contains(loader2))
							break;
						
						loader2 = loader2.getParent();
					} 
					
					ClassLoader returnLoader = loader2;
					if(returnLoader == null)
						returnLoader = bootstrapClassLoader;
					
					return AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(returnLoader);
				}
				
				loader1 = loader1.getParent();
			}
		}
		
		/**
		 * Depth-first walk over class names using Pair entries of (name, expected parent, starting
		 * loader). For each name it searches the starting loader and all its descendant loaders.
		 * The LinkedHashMap keeps discovery order, so a class is listed before the subclasses
		 * reached through it, and its Class values are filled in later by execute.
		 */
		private LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>> calculateClassesToInstrument(PrimitiveIntSet instrumentFor)
		{
			LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>> classesToInstrument = new LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>>();
			
			if(instrumentFor.size() == 0)
			{
				return classesToInstrument;
			}
			
			Stack<Pair> nameStack = new Stack<Pair>();
			if(!skipRoot)
				nameStack.push(new Pair(rootClassName, 0, rootClassLoader));
			
			if((skipRoot || shallowRetransformation) && classForest.getWeak(rootClassLoader).get(rootClassName).get(SUBCLASSES_INDEX) != null)
			{
				for(IntSetEntry subclassEntry : classForest.getWeak(rootClassLoader).get(rootClassName).get(SUBCLASSES_INDEX))
				{
					nameStack.push(new Pair(subclassEntry.getValue(), rootClassName, rootClassLoader));
				}
			}
			
			while(!nameStack.empty())
			{
				Pair root = nameStack.pop();
				int name = root.className;
				int parentName = root.parentClassName;
				ClassLoader rootLoader = root.startingPoint;
				Stack<ClassLoader> loaderStack = new Stack<ClassLoader>();
				loaderStack.push(rootLoader);
				
				int classesToBeInstrumented = 0;
				ClassLoader nextStartingPoint = null;
				// Subclass IDs are merged across every loader holding this name, so the next level
				// covers all of them.
				PrimitiveIntSet subclassIds = new IntHashSet(0, (float) 1);
				while(!loaderStack.empty())
				{
					ClassLoader loader = loaderStack.pop();
					
					if(classForest.containsWeakKey(loader) && classForest.getWeak(loader).containsKey(name))
					{
						// Parent 0 marks the root, which matches in any loader. Otherwise the
						// entry must list the expected parent, which filters out a same-named
						// class in another loader that extends something else.
						if(parentName == 0 || (classForest.getWeak(loader).get(name).get(PARENTS_INDEX) != null && classForest.getWeak(loader).get(name).get(PARENTS_INDEX).contains(parentName)))
						{	
							// The common ancestor of all matching loaders becomes the search start
							// for the subclasses, so loaders below any of the matches are covered.
							if(nextStartingPoint == null)
								nextStartingPoint = loader;
							else
								nextStartingPoint = getCommonAncestor(nextStartingPoint, loader);
							if(classForest.getWeak(loader).get(name).get(SUBCLASSES_INDEX) != null)
							{
								for(IntSetEntry entry : classForest.getWeak(loader).get(name).get(SUBCLASSES_INDEX))
								{
									subclassIds.add(entry.getValue());
								}
							}
							
							// Works on a copy and compares sizes: the class needs work only if
							// instrumentFor adds a new root. Example: the recorded set is {5} and
							// instrumentFor is {5, 9}, so the size goes from 1 to 2 and the class
							// is queued; with {5} alone nothing changes.
							PrimitiveIntSet instrumentedFor = new IntHashSet(0, (float) 1);
							if(classForest.getWeak(loader).get(name).get(INSTRUMENTED_INDEX) != null)
							{
								for(IntSetEntry entry : classForest.getWeak(loader).get(name).get(INSTRUMENTED_INDEX))
								{
									instrumentedFor.add(entry.getValue());
								}
							}
							else
							{
								// Creates the slot now so that the add in the loop below has a set
								// to write into.
								classForest.getWeak(loader).get(name).set(INSTRUMENTED_INDEX, new IntHashSet(0, (float)1));
							}
							
							int origSize = instrumentedFor.size();
							for(IntSetEntry entry : instrumentFor)
							{
								instrumentedFor.add(entry.getValue());
							}
							
							if(instrumentedFor.size() > origSize)
							{
								if(!classesToInstrument.containsKey(name))
									classesToInstrument.put(name, new WeakHashMap<ClassLoader, Class<?>>());
								
								classesToInstrument.get(name).put(loader, null);
								classesToBeInstrumented++;
								
								// Shallow passes leave the recorded set untouched, so a later deep
								// match still treats these classes as needing work.
								if(!shallowRetransformation)
								{
									for(IntSetEntry entry : instrumentedFor)
									{
										classForest.getWeak(loader).get(name).get(INSTRUMENTED_INDEX).add(entry.getValue());
									}
								}
							}
						}
					}
					
					// Queues the child loaders so that the same name is also looked up in every
					// loader below this one.
					if(classLoaderHierarchy.containsWeakKey(loader))
					{
						WeakHashSet subClassLoaders = classLoaderHierarchy.getWeak(loader);
						if(subClassLoaders != null)
						{
							loaderStack.addAll(subClassLoaders.keySet());
						}
					}
				}
				
				// Descends only when some copy of this class was newly queued, which prunes
				// subtrees already instrumented for these roots.
				if(classesToBeInstrumented != 0 && !shallowRetransformation)
				{
					try 
					{
						for(IntSetEntry subclassEntry : subclassIds)
						{
							nameStack.push(new Pair(subclassEntry.getValue(), name, nextStartingPoint));
						}
					} 
					catch (NullPointerException e) 
					{ 
						// Class no longer present in the forest; its subclasses are skipped
					}
				}
			}
			
			return classesToInstrument;
		}

		/**
		 * Resolves the queued names to Class objects by scanning all loaded classes and matching
		 * both the name ID and the normalized loader. Entries left null are dropped. Each
		 * remaining class is marked in classesBeingRetransformed, retransformed if the transformer
		 * agrees, and then unmarked, with the map touched only under the lock.
		 */
		@Override
		public void ITimestampedRunnable_execute(long timestamp)
		{
			try
			{
				LinkedHashMap<Integer, WeakHashMap<ClassLoader, Class<?>>> classesToInstrument = calculateClassesToInstrument(calculateInstrumentFor());
				
				if(classesToInstrument.size() == 0) return;
				
				for (Class<?> c : instrumentationDelegate.getAllLoadedClasses()) 
				{
					if (classesToInstrument.containsKey(classNameForest.getIDIfExists(c.getName())))
					{
						ClassLoader loader = c.getClassLoader() == null ? bootstrapClassLoader : c.getClassLoader();
						
						loader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(loader);
						
						if(classesToInstrument.get(classNameForest.getIDIfExists(c.getName())).containsKey(loader))
							classesToInstrument.get(classNameForest.getIDIfExists(c.getName())).put(loader, c);
					}
				}
				
				List<Class<?>> optimizedClassesToInstrument = new ArrayList<Class<?>>();
				
				for(WeakHashMap<ClassLoader, Class<?>> map : classesToInstrument.values())
				{
					for(Class<?> c : map.values())
						if(c != null)
							optimizedClassesToInstrument.add(c);
				}
				
				for(Class<?> c : optimizedClassesToInstrument)
				{
					// The mark is keyed by the raw loader, the same value the checks in addClass
					// and updateInstrumentedFor compare against, so they do not queue another task
					// for this class meanwhile.
					retransformationLock.lock();
					if(!classesBeingRetransformed.containsKey(classNameForest.getIDIfExists(c.getName())))
						classesBeingRetransformed.put(classNameForest.getIDIfExists(c.getName()), new HashSet<ClassLoader>());
					
					classesBeingRetransformed.get(classNameForest.getIDIfExists(c.getName())).add(c.getClassLoader());
					retransformationLock.unlock();
					
					if(transformer.shouldRetransform(c))
						instrumentationDelegate.retransformClasses(kModule, c);
					else
						logger.debug(kModule, "Class " + c.getName() + " is being skipped");
					
					retransformationLock.lock();
					classesBeingRetransformed.get(classNameForest.getIDIfExists(c.getName())).remove(c.getClassLoader());
					
					// The entry is removed once its last loader finishes, so containsKey means a
					// retransformation is really in progress.
					if(classesBeingRetransformed.get(classNameForest.getIDIfExists(c.getName())).size() == 0)
						classesBeingRetransformed.remove(classNameForest.getIDIfExists(c.getName()));
					retransformationLock.unlock();
				}
			} 
			catch (Throwable t)
			{
				// Any failure, including lookups of entries no longer in the forest, is logged at
				// trace level and ends this run.
				logger.trace(kModule, "Retransfroming sub tree for class " + rootClassName + " in classloader " + rootClassLoader.getClass().getName() + " failed.", t);
			}
		}
	}
	
	/**
	 * Takes the collaborators from the agent, builds the debug sets if enabled, then creates the
	 * shared structures. It sets isInitialized before starting the seeding thread, so the addClass
	 * calls made by initForest are not dropped.
	 */
	public static void initialize(IAgent ag)
	{
		agent = ag;
		
		transformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
		
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		
		isDebugOn = Boolean.parseBoolean(props.getProperty("com.dorratra.introscope.agent.deepinheritance.debugOn", "false"));
		
		if(isDebugOn)
		{
			debugForClass = new IntHashSet(0, 1);
			debugForRoot = new IntHashSet(0, 1);
			
			// Debug names are comma-separated and trimmed, blank items are skipped, and IDs are
			// allocated now so they compare with later lookups.
			for(String className : props.getProperty("com.dorratra.introscope.agent.deepinheritance.debugClasses", "").split(","))
			{
				className = className.trim();
				
				if(className.length() > 0)
					debugForClass.add(classNameForest.addAndGetID(className));
			}
			
			for(String rootName : props.getProperty("com.dorratra.introscope.agent.deepinheritance.debugRoots", "").split(","))
			{
				rootName = rootName.trim();
				
				if(rootName.length() > 0)
					debugForRoot.add(classNameForest.addAndGetID(rootName));
			}
		}
		
		instrumentationDelegate = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getClassRedefinitionDelegate();
		heartbeat = agent.IAgent_getAsyncInstrumentationHeartbeat();
		
		logger = agent.IAgent_getModuleFeedback();
		
		classForest = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntObjMap<List<PrimitiveIntSet>>>(heartbeat, logger, false, 15000);
		annotationForest = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet>(heartbeat, logger, false, 15000);
		classLoaderHierarchy = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, WeakHashSet>(heartbeat, logger, false, 15000);
		parentNotFound = Synchronizer.synchronizedPrimitiveIntObjMap(new IntObjHashMap<ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet>>());
		rootNotFound = Synchronizer.synchronizedPrimitiveIntSet(new IntHashSet(0, 1));
		shallowRootNotFound = Synchronizer.synchronizedPrimitiveIntSet(new IntHashSet(0, 1));
		classesBeingRetransformed = Synchronizer.synchronizedPrimitiveIntObjMap(new IntObjHashMap<Set<ClassLoader>>());
		retransformationLock = new ReentrantLock();
		
		AgentFactoryThread initForestThread = new AgentFactoryThread(null, new Runnable() {
			@Override
			public void run() {
				initForest();
			}
		}, "Agent: DeepInheritanceInitializer");
		
		// A daemon thread, so seeding does not keep the JVM alive.
		initForestThread.setDaemon(true);
		
		isInitialized = true;
		
		initForestThread.start();
	}
	
	/**
	 * Climbs from the given loader and records each loader as a child of its normalized parent,
	 * using bootstrapClassLoader for null. It stops at the boot loader, or as soon as a link is
	 * already known, since everything above it was registered then. Example: W with parent App
	 * registers W under App, then finds App already under its parent and stops.
	 */
	private static void populateClassLoaderHierarchy(ClassLoader classLoader)
	{
		while(classLoader != null && classLoader != bootstrapClassLoader)
		{
			classLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(classLoader);
			ClassLoader parent = classLoader.getParent();
			parent = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(parent);
			
			if(parent == null)
				parent = bootstrapClassLoader;
			
			WeakHashSet temp = classLoaderHierarchy.getWeak(parent);
			if(temp == null)
			{
				temp = new WeakHashSet();
				classLoaderHierarchy.putWeak(parent, temp);
			}
			if(temp.contains(classLoader))
				break;
			else
				temp.add(classLoader);
			
			if(parent == bootstrapClassLoader)
				break;
			
			classLoader = parent;
		}
	}
	
	/**
	 * Breadth-first walk down classLoaderHierarchy that returns the starting loader and all its
	 * known descendants; a null start is treated as the boot loader.
	 */
	private static Set<ClassLoader> getAllPossibleSubclassClassLoaders(ClassLoader parentClassClassLoader)
	{
		if(parentClassClassLoader == null)
			parentClassClassLoader = bootstrapClassLoader;
		Set<ClassLoader> returnSet = new HashSet<ClassLoader>();
		
		Queue<ClassLoader> children = new LinkedList<ClassLoader>();
		children.add(parentClassClassLoader);
		
		while(children.peek() != null)
		{
			ClassLoader child = children.poll();
			
			returnSet.add(child);
			
			WeakHashSet directChildren = classLoaderHierarchy.getWeak(child);
			
			if(directChildren != null)
				children.addAll(directChildren.keySet());
		}
		
		return returnSet;
	}
	
	/**
	 * Climbs the parent chain from startingPoint and returns the first loader whose forest holds
	 * the class, or null if no loader up to the boot loader holds it.
	 */
	private static ClassLoader getRelevantClassLoaderForParentClass(int className, ClassLoader startingPoint)
	{
		while(true)
		{
			startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(startingPoint);
			
			if(startingPoint == null)
				startingPoint = bootstrapClassLoader;
			
			PrimitiveIntObjMap<List<PrimitiveIntSet>> map = classForest.getWeak(startingPoint);
			
			if(map != null && map.containsKey(className))
				return startingPoint;
			
			if(startingPoint == bootstrapClassLoader)
				return null;
			
			startingPoint = startingPoint.getParent();
		}
	}
	
	/**
	 * True when any of the given annotations was reported missing by a deep or a shallow
	 * annotation match; null or empty input gives false.
	 */
	private static boolean shouldProcessForAnnotations(PrimitiveIntSet annotations)
	{
		if(annotations == null || annotations.size() == 0)
			return false;
		
		PrimitiveIntSet temp = new IntHashSet();
		
		for(IntSetEntry entry : annotations)
		{
			int anno = entry.getValue();
			if(rootNotFound.contains(anno) || shallowRootNotFound.contains(anno))
			{
				temp.add(anno);
			}
		}
		
		return temp.size() > 0;
	}
	
	/**
	 * Synchronized on the class, so forest updates from the seeding thread and from load-time
	 * calls do not interleave. It registers the loader chain, stores the entry, indexes
	 * annotations, links the class to its parents or parks it, adopts parked subclasses, and may
	 * schedule a retransformation.
	 */
	private synchronized static void addClass(int thisClassName, ClassLoader thisClassLoader, PrimitiveIntSet parents, PrimitiveIntSet directSubclasses, PrimitiveIntSet instrumentedFor, PrimitiveIntSet annotations, boolean isClassBeingLoaded)
	{
			ClassLoader realClassLoader = thisClassLoader;
			
			if(thisClassLoader == null)
				thisClassLoader = bootstrapClassLoader;

			thisClassLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(thisClassLoader);
			// Registers the loader chain first, so that getAllPossibleSubclassClassLoaders below
			// can see this loader.
			populateClassLoaderHierarchy(thisClassLoader);
			
			PrimitiveIntObjMap<List<PrimitiveIntSet>> classMap = classForest.getWeak(thisClassLoader);
			if(classMap == null)
			{
				classMap = Synchronizer.synchronizedPrimitiveIntObjMap(new IntObjHashMap<List<PrimitiveIntSet>>());
				classForest.putWeak(thisClassLoader, classMap);
			}
			
			synchronized (classMap)
			{
				// Re-adding a class keeps the subclasses already linked to it but replaces its
				// parents, instrumented and annotation slots with the values passed in.
				List<PrimitiveIntSet> tempList = classMap.get(thisClassName);
				if(tempList != null && tempList.get(SUBCLASSES_INDEX) != null)
				{
					if(directSubclasses == null)
						directSubclasses = new IntHashSet(tempList.get(SUBCLASSES_INDEX).size(), (float)1);
					
					for(IntSetEntry entry : tempList.get(SUBCLASSES_INDEX))
					{
						directSubclasses.add(entry.getValue());
					}
				}
				
				classMap.put(thisClassName, Arrays.asList(parents, directSubclasses, instrumentedFor, annotations));
			}
			
			if(annotations != null && annotations.size() > 0)
			{
				PrimitiveIntSet tempSet = annotationForest.getWeak(thisClassLoader);
				if(tempSet == null)
				{
					tempSet = new IntHashSet(0, (float) 1);
					annotationForest.putWeak(thisClassLoader, tempSet);
				}
				
				for(IntSetEntry entry : annotations)
				{
					tempSet.add(entry.getValue());
				}
			}
			
			if(parents != null)
			{
				for(IntSetEntry entry : parents)
				{
					int name = entry.getValue();
					// Example: B in loader W extends A. If A is found in App, an ancestor of W,
					// then A's entry in App gains B. If A is not found anywhere in W's chain, B is
					// parked under parentNotFound[A][W].
					ClassLoader loader = getRelevantClassLoaderForParentClass(name, thisClassLoader);
					if(loader == null)
					{
						ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet> map;
						
						synchronized (parentNotFound)
						{
							map = parentNotFound.get(name);
							if(map == null)
							{
								map = new ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet>(heartbeat, logger, false, 15000);
								parentNotFound.put(name, map);
							}
						}
						
						
						PrimitiveIntSet subclasses = map.getWeak(thisClassLoader);
						if(subclasses == null)
						{
							subclasses = new IntHashSet(0, (float)1);
							map.putWeak(thisClassLoader, subclasses);
						}
						
						subclasses.add(thisClassName);
					}
					else
					{
						PrimitiveIntSet subclasses = classForest.getWeak(loader).get(name).get(SUBCLASSES_INDEX);
						if(subclasses == null)
						{
							subclasses = new IntHashSet(0, (float)1);
							classForest.getWeak(loader).get(name).set(SUBCLASSES_INDEX, subclasses);
						}
						
						subclasses.add(thisClassName);
					}
				}
			}
			
			// Subclasses parked for this ID are adopted only from this loader and its descendants,
			// the loaders whose classes can resolve this one as a parent. Adopted loader entries
			// are removed, and the whole entry goes once none remain.
			if(parentNotFound.containsKey(thisClassName))
			{
				PrimitiveIntSet subclasses = classForest.getWeak(thisClassLoader).get(thisClassName).get(SUBCLASSES_INDEX);
				if(subclasses == null)
				{
					subclasses = new IntHashSet(0, (float)1);
					classForest.getWeak(thisClassLoader).get(thisClassName).set(SUBCLASSES_INDEX, subclasses);
				}
				
				ConcurrentWeakIdentityThreadLocalHashMap<ClassLoader, PrimitiveIntSet> possibleSubclasses = parentNotFound.get(thisClassName);
				for(ClassLoader loader : getAllPossibleSubclassClassLoaders(thisClassLoader))
				{
					if(possibleSubclasses.containsWeakKey(loader))
					{
						for(IntSetEntry entry : possibleSubclasses.getWeak(loader))
						{
							subclasses.add(entry.getValue());
						}
						
						possibleSubclasses.removeWeak(loader);
					}
				}
				
				if(possibleSubclasses.size() == 0)
				{
					parentNotFound.remove(thisClassName);
					possibleSubclasses.markForGC();
				}
			}
			
			// Only calls from the Class overload can schedule work; calls for a class still being
			// loaded pass true and skip this step.
			if(!isClassBeingLoaded)
			{
				// Held across the check and the scheduling, so it cannot interleave with the
				// marking done in ITimestampedRunnable_execute.
				retransformationLock.lock();
				
				if(rootNotFound.contains(thisClassName) || shouldProcessForAnnotations(annotations))
				{
					if(instrumentationDelegate.isClassRetransformationSupported())
						if(!classesBeingRetransformed.containsKey(thisClassName) || !classesBeingRetransformed.get(thisClassName).contains(realClassLoader))
						{
							SubtreeRetransformer retransformClasses = new SubtreeRetransformer(thisClassName, thisClassLoader, false);
							heartbeat.addBehavior(retransformClasses, "Retransforming Classes for Deep Inheritance", true, 2000, false, 1);
						}
				}
				
				retransformationLock.unlock();
			}
	}
	
	/**
	 * Builds parents from the superclass, excluding java.lang.Object, plus the directly declared
	 * interfaces, and annotations from the declared annotations, then records the class as already
	 * loaded.
	 */
	public static void addClass(Class<?> c)
	{
		if(!isInitialized)
			return;
		
		if(c == null)
			return;
		
		ClassLoader thisClassLoader = c.getClassLoader();
		int thisClassName = classNameForest.addAndGetID(c.getName());
				
		PrimitiveIntSet parents = null;
		PrimitiveIntSet directSubclasses = null;
		PrimitiveIntSet instrumentedFor = null;
		PrimitiveIntSet annotations = null;
		
		Class<?> parent = c.getSuperclass();
		if(parent != null)
		{
			String name = parent.getName();
			if(!name.equals("java.lang.Object"))
			{
				parents = new IntHashSet(c.getInterfaces().length + 1, (float)1);
				parents.add(classNameForest.addAndGetID(name));
			}
		}
		// With no interfaces the loop below does nothing, so parents stays null for a class whose
		// only parent is Object.
		if(c.getInterfaces().length > 0 && parents == null)
			parents = new IntHashSet(c.getInterfaces().length, (float)1);
		for(Class<?> clazz : c.getInterfaces())
		{
			parents.add(classNameForest.addAndGetID(clazz.getName()));
		}
		try
		{
			// Reading annotations can throw when an annotation type cannot be resolved; the catch
			// keeps whatever was collected before the failure.
			if(c.getDeclaredAnnotations().length > 0)
				annotations = new IntHashSet(c.getDeclaredAnnotations().length, (float) 1);
			
			for(Annotation annotation : c.getDeclaredAnnotations())
			{
				annotations.add(classNameForest.addAndGetID(annotation.annotationType().getName()));
			}
		}
		catch(Throwable t) { }
		
		addClass(thisClassName, thisClassLoader, parents, directSubclasses, instrumentedFor, annotations, false);
	}
	
	/**
	 * Same as the Class overload but reads names from the modeled class. A NullPointerException
	 * while reading the class name keeps the placeholder ID, one while reading the superclass
	 * leaves it out, and the class is recorded as still being loaded.
	 */
	public static void addClass(IModeledClass c)
	{
		if(!isInitialized)
			return;
		
		if(c == null)
			return;
		
		ClassLoader thisClassloader = c.getClassLoader();
		// Placeholder name used when the modeled class has no name
		int thisClassName = classNameForest.addAndGetID("Unnamed Class");
		try
		{
			thisClassName = classNameForest.addAndGetID(c.getClassName().getReflectionFriendlyQualifiedNameString());
		} catch (NullPointerException e)
		{
		}
		PrimitiveIntSet parents = null;
		PrimitiveIntSet directSubclasses = null;
		PrimitiveIntSet instrumentedFor = null;
		PrimitiveIntSet annotations = null;
		
		String superClassName = null;
		try
		{
			superClassName = c.getSuperClassName().getReflectionFriendlyQualifiedNameString();
		}catch (NullPointerException e)
		{
		}
		if(superClassName != null && !superClassName.equals("java.lang.Object"))
		{
			parents = new IntHashSet(c.getAllImplementedInterfaceNames().size() + 1, (float)1);
			parents.add(classNameForest.addAndGetID(superClassName));
		}
		
		if(c.getAllImplementedInterfaceNames().size() > 0)
		{
			if(parents == null)
				parents = new IntHashSet(c.getAllImplementedInterfaceNames().size(), (float)1);
			
			for(String interfaceName : c.getAllImplementedInterfaceNames())
			{
				parents.add(classNameForest.addAndGetID(interfaceName));
			}
		}
		
		if(c.getAllDeclaredAnnotationNames().size() > 0)
		{
			annotations = new IntHashSet(c.getAllDeclaredAnnotationNames().size(), (float)1);
			for(String annotationName : c.getAllDeclaredAnnotationNames())
			{
				annotations.add(classNameForest.addAndGetID(annotationName));
			}
		}
		
		addClass(thisClassName, thisClassloader, parents, directSubclasses, instrumentedFor, annotations, true);
	}
	
	/**
	 * Seeds the forest with every class already loaded; runs on the daemon thread started by
	 * initialize.
	 */
	private static void initForest()
	{
		for (Class<?> c : instrumentationDelegate.getAllLoadedClasses()) 
		{
			addClass(c);
	    }
	}
	
	/**
	 * Adds the root to the class's instrumented set. When that is new and the class has
	 * subclasses, it queues a SubtreeRetransformer with skipRoot set and the root as explicit
	 * target, so only descendants are retransformed. A missing loader map or entry is caught.
	 */
	private static void updateInstrumentedFor(ClassLoader loader, int className, int rootName)
	{
		ClassLoader realLoader = loader;
		
		if(loader == null)
			loader = bootstrapClassLoader;
		
		loader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(loader);
		
		try
		{
			PrimitiveIntSet instrumentedFor = classForest.getWeak(loader).get(className).get(INSTRUMENTED_INDEX);
			
			if(instrumentedFor == null)
			{
				instrumentedFor = new IntHashSet(0, (float)1);
				classForest.getWeak(loader).get(className).set(INSTRUMENTED_INDEX, instrumentedFor);
			}
			
			int origSize = instrumentedFor.size();
			instrumentedFor.add(rootName);
			
			boolean changeInInstrumentation = origSize != instrumentedFor.size();
			
			if(changeInInstrumentation)
			{
				if(classForest.getWeak(loader).get(className).get(SUBCLASSES_INDEX) != null)
				{
					if(classForest.getWeak(loader).get(className).get(SUBCLASSES_INDEX).size() > 0)
					{
						if(!classesBeingRetransformed.containsKey(className) || !classesBeingRetransformed.get(className).contains(realLoader))
						{
							SubtreeRetransformer retransformClasses = new SubtreeRetransformer(className, loader, true, rootName);
							heartbeat.addBehavior(retransformClasses, "Retransforming Classes for Deep Inheritance", true, 2000, false, 1);
						}
					}
				}
			}
		}
		catch(NullPointerException e)
		{
			// Class not present in the forest; nothing to update
		}
	}
	
	/**
	 * Checks the class itself, then its ancestors breadth-first. The queue mixes class IDs with
	 * loader markers: a loader queued before a class's parents makes the following IDs resolve
	 * from that loader upward. Example, deep: C extends B extends A with root A: the queue holds
	 * B; B is found in L without A recorded; L and A are queued; L becomes the start and A equals
	 * the root, giving true.
	 */
	private static boolean runMatch(int rootName, IModeledClass classToMatch, boolean shouldMatchShallow, boolean isRootAnAnnotation)
	{	
		int thisClassName = classNameForest.addAndGetID(classToMatch.getClassName().getReflectionFriendlyQualifiedNameString());
		ClassLoader thisClassLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(classToMatch.getClassLoader());
		if(thisClassLoader == null)
			thisClassLoader = bootstrapClassLoader;
		
		if(isRootAnAnnotation)
		{
			if(classForest.getWeak(thisClassLoader).get(thisClassName).get(ANNOTATIONS_INDEX) != null)
			{
				if(classForest.getWeak(thisClassLoader).get(thisClassName).get(ANNOTATIONS_INDEX).contains(rootName))
				{
					// In a shallow annotation match, a directly annotated class with subclasses
					// also queues a shallow pass for those subclasses.
					if(shouldMatchShallow && classForest.getWeak(thisClassLoader).get(thisClassName).get(SUBCLASSES_INDEX) != null && classForest.getWeak(thisClassLoader).get(thisClassName).get(SUBCLASSES_INDEX).size() > 0)
					{
						SubtreeRetransformer shallowRetransform = new SubtreeRetransformer(thisClassName, thisClassLoader, true, rootName, true);
						
						heartbeat.addBehavior(shallowRetransform, "Shallow Retransformation for annotations", true, 2000, false, 1);
					}
					return true;
				}
			}
		}
		else
		{
			if(thisClassName == rootName)
			{
				// A shallow class match accepts only a strict subclass, so the root itself gives
				// false.
				if(shouldMatchShallow)
					return false;
				return true;
			}
		}
		
		if(classForest.getWeak(thisClassLoader).get(thisClassName).get(PARENTS_INDEX) != null)
		{
			Queue<Object> levelOrderTraversalQ = new LinkedList<Object>();
			
			for(IntSetEntry entry : classForest.getWeak(thisClassLoader).get(thisClassName).get(PARENTS_INDEX))
			{
				levelOrderTraversalQ.add(entry.getValue());
			}
			
			ClassLoader startingPoint = thisClassLoader;
			
			while(levelOrderTraversalQ.peek() != null)
			{
				Object item = levelOrderTraversalQ.poll();
				
				if(item instanceof ClassLoader)
				{
					startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded((ClassLoader) item);
				}
				else
				{
					int parentClassName = (Integer) item;
					
					if(isRootAnAnnotation == false)
					{
						if(parentClassName == rootName)
							return true;
						
						// Shallow class matching compares only the direct parents and never climbs
						// further.
						if(shouldMatchShallow)
							continue;
					}
					
					// Every loader from startingPoint to the boot loader that holds this parent ID
					// is checked, not just the first one found.
					ClassLoader traversalLoader = startingPoint;
					
					while(true) 
					{
						if(traversalLoader == null)
							traversalLoader = bootstrapClassLoader;
						
						traversalLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(traversalLoader);
						
						if(classForest.containsWeakKey(traversalLoader) && classForest.getWeak(traversalLoader).containsKey(parentClassName))
						{
							if(isRootAnAnnotation && classForest.getWeak(traversalLoader).get(parentClassName).get(ANNOTATIONS_INDEX) != null && classForest.getWeak(traversalLoader).get(parentClassName).get(ANNOTATIONS_INDEX).contains(rootName))
								return true;
							
							if(!shouldMatchShallow)
							{
								// An ancestor already recorded as instrumented for this root
								// settles the match without walking further up.
								if(classForest.getWeak(traversalLoader).get(parentClassName).get(INSTRUMENTED_INDEX) != null && classForest.getWeak(traversalLoader).get(parentClassName).get(INSTRUMENTED_INDEX).contains(rootName))
									return true;
								
								levelOrderTraversalQ.offer(traversalLoader);
								if(classForest.getWeak(traversalLoader).get(parentClassName).get(PARENTS_INDEX) != null)
								{
									for(IntSetEntry entry : classForest.getWeak(traversalLoader).get(parentClassName).get(PARENTS_INDEX))
									{
										levelOrderTraversalQ.add(entry.getValue());
									}
								}
							}
						}
						
						if(traversalLoader == bootstrapClassLoader)
							break;
						
						traversalLoader = traversalLoader.getParent();
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Cheap pre-check with no traversal: for an annotation root, the class carries it; otherwise
	 * the class is the root or lists it as a direct parent.
	 */
	private static boolean isDirectMatchPossible(int rootName, IModeledClass cls, boolean isRootAnAnnotation)
	{
		int thisClassName = classNameForest.getIDIfExists(cls.getClassName().getReflectionFriendlyQualifiedNameString());
		ClassLoader thisClassLoader = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(cls.getClassLoader());
		if(thisClassLoader == null)
			thisClassLoader = bootstrapClassLoader;
		
		if(isRootAnAnnotation)
		{
			if(classForest.getWeak(thisClassLoader).get(thisClassName).get(ANNOTATIONS_INDEX) != null)
			{
				if(classForest.getWeak(thisClassLoader).get(thisClassName).get(ANNOTATIONS_INDEX).contains(rootName))
					return true;
			}
		}
		else
		{
			if(thisClassName == rootName)
				return true;
			
			if(classForest.getWeak(thisClassLoader).get(thisClassName).get(PARENTS_INDEX) != null)
			{
				if(classForest.getWeak(thisClassLoader).get(thisClassName).get(PARENTS_INDEX).contains(rootName))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Climbs the parent chain looking for the root class. If nothing is found up to the boot
	 * loader, it records the root in rootNotFound so that a later addClass of that ID schedules
	 * retransformation.
	 */
	private synchronized static boolean doesRootClassExist(int rootClassName, ClassLoader startingPoint)
	{
		while(true)
		{
			if(startingPoint == null)
				startingPoint = bootstrapClassLoader;
			
			startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(startingPoint);
			
			if(classForest.containsWeakKey(startingPoint) && classForest.getWeak(startingPoint).containsKey(rootClassName))
				return true;
			
			if(startingPoint == bootstrapClassLoader)
			{
				rootNotFound.add(rootClassName);
				return false;
			}
			
			startingPoint = startingPoint.getParent();
		}
	}
	
	/**
	 * The short-circuit order matters: doesRootClassExist runs, and may mark the root missing,
	 * only when neither a direct match nor shallow mode applies. Only deep matches record the root
	 * on the class.
	 */
	public static boolean matchForClass(int rootClassName, IModeledClass classToMatch, boolean shouldMatchShallow)
	{
		if(!isInitialized)
			return false;
		
		if(isDebugOn && debugForRoot.contains(rootClassName))
		{
			System.out.print("");
		}
		
		if(isDirectMatchPossible(rootClassName, classToMatch, false) || shouldMatchShallow || doesRootClassExist(rootClassName, classToMatch.getClassLoader()))
		{
			if(runMatch(rootClassName, classToMatch, shouldMatchShallow, false))
			{
				if(!shouldMatchShallow)
					updateInstrumentedFor(classToMatch.getClassLoader(), classNameForest.getIDIfExists(classToMatch.getClassName().getReflectionFriendlyQualifiedNameString()), rootClassName);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches annotationForest up the chain. On a miss, a shallow lookup adds to
	 * shallowRootNotFound unless the ID is already deep-missing, while a deep lookup moves it from
	 * the shallow set to rootNotFound, so this method never leaves an ID in both sets.
	 */
	private synchronized static boolean doesRootAnnotationExist(int rootAnnotationName, ClassLoader startingPoint, boolean isForShallowMatch)
	{
		while(true)
		{
			if(startingPoint == null)
				startingPoint = bootstrapClassLoader;
			
			startingPoint = AggregateClassLoader.substituteAggregateClassLoaderIfNeeded(startingPoint);
			
			if(annotationForest.containsWeakKey(startingPoint) && annotationForest.getWeak(startingPoint).contains(rootAnnotationName))
				return true;
			
			if(startingPoint == bootstrapClassLoader)
			{
				if(isForShallowMatch)
				{
					if(!rootNotFound.contains(rootAnnotationName))
						shallowRootNotFound.add(rootAnnotationName);
				}
				else
				{
					shallowRootNotFound.remove(rootAnnotationName);
					rootNotFound.add(rootAnnotationName);
				}
				
				return false;
			}
			
			startingPoint = startingPoint.getParent();
		}
	}
	
	public static boolean matchForAnnotation(int rootAnnotationName, IModeledClass classToMatch, boolean shouldMatchShallow)
	{
		if(!isInitialized)
			return false;
		
		if(isDebugOn && debugForRoot.contains(rootAnnotationName))
		{
			System.out.print("");
		}
		
		// Unlike matchForClass, shallow mode does not bypass the existence check here; it only
		// chooses which not-found set a miss lands in.
		if(isDirectMatchPossible(rootAnnotationName, classToMatch, true) || doesRootAnnotationExist(rootAnnotationName, classToMatch.getClassLoader(), shouldMatchShallow))
		{
			if(runMatch(rootAnnotationName, classToMatch, shouldMatchShallow, true))
			{
				if(!shouldMatchShallow)
					updateInstrumentedFor(classToMatch.getClassLoader(), classNameForest.getIDIfExists(classToMatch.getClassName().getReflectionFriendlyQualifiedNameString()), rootAnnotationName);
				
				return true;
			}
		}
		return false;
	}
}
