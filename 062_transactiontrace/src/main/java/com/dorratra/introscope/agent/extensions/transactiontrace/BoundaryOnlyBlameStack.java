/*
 * Tracks nested component calls on a thread and reports boundary dependency edges to a
 * transaction-trace listener as bundled transactions, reporting an edge only the first time it is
 * seen within a per-thread cache window. handleAdd pushes a TransactionStackElement onto an
 * internal doubly linked list and links it under the previous tail. When that parent→child edge is
 * newly seen, it is added to fDependencyArray. handleRemove pops elements, and when the stack
 * empties it reports either the root node alone or the collected edges, but only when the shared
 * cross-process data cache has its dependency propagation flag at 1. Uniqueness lives in
 * thread-local hash sets, which are replaced when a new stack is built after the flush frequency
 * has elapsed; IBlameStack_tearDown resets the per-stack list, array and flags.
 */
package com.dorratra.introscope.agent.extensions.transactiontrace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.BoundaryOnlyTransactionData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Blame stack that records boundary dependency edges and reports the
 * unique ones as bundled transactions.
 */
public class BoundaryOnlyBlameStack implements IBlameStack 
{
    /**
     * Identity token for this stack: addMapComponent and removeMapComponent act only when they are
     * passed this exact instance, compared with ==.
     */
    public static final IStackType kStackType = new IStackType() {};
    /**
     * Set by handleAdd when a new, non-self parent→child dependency is recorded. At the final pop
     * it chooses between reporting the root alone and reporting the dependency array.
     */
    private boolean fTouchedBackend = false; 
    /**
     * Set when evaluateCrossProcessUniqueness records a new caller+component edge. At the final
     * pop it makes the root's data carry caller parameters and be offered as an edge too.
     */
    private boolean fFoundUniqueCrossProcessEdge = false; 
    /**
     * Set when evaluateDependencyUniqueness records a new key; cleared together with the other
     * flags in IBlameStack_tearDown.
     */
    private boolean fFoundUniqueDependency = false; 
    
	/**
	 * Head is the first component pushed (the root); tail is the innermost component currently
	 * executing.
	 */
	private StackLinkedList fComponentStack;
	private ITransactionTraceListener fListener;
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
    private int fBundledTraceClampSize; 
    /**
     * Milliseconds that must pass since this thread's last flush before the uniqueness sets are
     * replaced.
     */
    private long fCacheFlushFrequency; 
    /**
     * Raw list of BoundaryOnlyTransactionData edges collected by this stack until reported. It is
     * bounded through sDependencyArrayMaxSize and emptied by tearDown.
     */
    private ArrayList fDependencyArray; 

    private static final String kDependencyArrayMaxSizeProperty = 
        "com.dorratra.soa.dependencyarray.maxsize"; 
    private static final int kDefaultDependencyArrayMaxSize = 1000; 
    /**
     * Volatile so that a value written by the hot configuration property's set is seen by stacks
     * on other threads. A value of zero or below turns the size bound off.
     */
    private static volatile int sDependencyArrayMaxSize = kDefaultDependencyArrayMaxSize; 
    private static IAgent agent;
  
    /**
     * Runs once per class load: it obtains the agent and registers the max-size property. Any
     * exception is swallowed, which leaves the default of 1000 in effect.
     */
    static 
    {
        agent = null; 
        try { 
            agent = AgentShim.getAgent();  
            agent.IAgent_getConfigurationManager().add( 
                                       new DependencyArrayMaxSizeProperty( agent, agent.IAgent_getModuleFeedback() ), true );  
        } 
        // registration failures are ignored
        catch ( Exception ex ) { } 
    }
    
    /**
     * Each thread's first read yields the current time, so a new thread does not flush until
     * fCacheFlushFrequency milliseconds later. The value is an autoboxed Long, which
     * flushCacheIfNeccessary casts back.
     */
    private static ThreadLocal fTimeOfLastCacheFlush = new ThreadLocal() { 
                                                                                          protected Object initialValue() { 
                                                                                            return System.currentTimeMillis(); 
                                                                                        }
                                                                                    }; 
    /**
     * Per-thread set of edge keys. It is shared by the cross-process check (incoming caller id +
     * component) and the logical check (LogicalCaller + resource), so an identical string from
     * either path counts only once.
     */
    private static ThreadLocal fCrossProcessEdgeMap = new ThreadLocal() { 
                                                                                      protected Object initialValue() { 
                                                                                        return new HashSet(); 
                                                                                    }
                                                                                }; 
    /**
     * Per-thread set of dependency keys: root component names, or the strings built by
     * getStringRepresentation for edges.
     */
    private static ThreadLocal fNoticedDependenciesMap = new ThreadLocal() { 
                                                                                                 protected Object initialValue() { 
                                                                                            return new HashSet(); 
                                                                                    }
                                                                                }; 
    
    /**
     * Hot-reloadable integer property whose set stores the new value straight into the static
     * bound, with no range check. The cast requires an Integer value.
     */
    public static class DependencyArrayMaxSizeProperty extends IntegerConfigurationProperty
    {
        private DependencyArrayMaxSizeProperty( IAgent agent, IModuleFeedbackChannel feedback )  
        {
            super( kDependencyArrayMaxSizeProperty, kDefaultDependencyArrayMaxSize, feedback, null, 
                   agent.IAgent_getStringLocalizer() ); 
        }
        
        public void set( Object newValue) 
        {
            sDependencyArrayMaxSize = ((Integer)newValue).intValue();
        }
    }

    /**
     * Once the array holds more than the bound, it is emptied before the new entry is added, so it
     * never exceeds bound+1 entries. Example with bound 1000: 1001 entries are present, so the
     * next call clears them and leaves size 1. The dropped edges are never reported.
     */
    private void addToDependencyArray(  BoundaryOnlyTransactionData dependencyData ) { 
        if ( fFeedback.isTraceEnabled() )  { 
            fFeedback.trace( "[" + Thread.currentThread() + "] addToDependencyArray: dependencyData=" + 
                             getStringRepresentation( dependencyData ) ); 
        }
        
        if ( sDependencyArrayMaxSize > 0  && fDependencyArray.size() > sDependencyArrayMaxSize ) { 
            if ( fFeedback.isTraceEnabled() )  { 
                // The full dump, including both per-thread sets, is written only when trace
                // logging is on, just before the entries are discarded.
                dumpDependencyArray(); 
            }
            clearDependencyArray(); 
        }
        fDependencyArray.add( dependencyData ); 
    }
    private void clearDependencyArray() { 
        // The trace line is skipped for an already empty array, so repeated clears do not log.
        if ( !fDependencyArray.isEmpty() ) { 
            if ( fFeedback.isTraceEnabled() )  { 
                fFeedback.trace( "[" + Thread.currentThread() + "] clearDependencyArray" ); 
            }
            fDependencyArray.clear(); 
        }
    }
    /**
     * Writes at info level although its only caller invokes it under trace. It covers this stack
     * and the current thread's timestamp and uniqueness sets.
     */
    private void dumpDependencyArray() { 
        String debugPrefix = "[" + Thread.currentThread() + "] "; 
        fFeedback.info( debugPrefix + 
                        "dumpDependencyArray, sDependencyArrayMaxSize=" + sDependencyArrayMaxSize ); 
        fFeedback.info( debugPrefix + "this: " + this ); 
        fFeedback.info( debugPrefix + 
                        "fDependencyArray[" + fDependencyArray.size() + "]: " );
        
        for ( int i = 0; i < fDependencyArray.size(); i++ ) { 
            fFeedback.info( debugPrefix + 
                            "[" + i + "] " + 
                            getStringRepresentation( (BoundaryOnlyTransactionData) fDependencyArray.get(i) ) ); 
        }
        fFeedback.info( debugPrefix + "fTimeOfLastCacheFlush: " + fTimeOfLastCacheFlush.get() ); 
        
        // Copies the thread's set into an array so it can be listed by index.
        Object [] map = ((HashSet) fCrossProcessEdgeMap.get()).toArray(); 
        fFeedback.info( debugPrefix	+ 
                        "fCrossProcessEdgeMap[" + map.length + "]: " ); 
        for ( int i = 0; i < map.length; i++ ) { 
            fFeedback.info( debugPrefix	+ 
                            "[" + i + "] " + map[i] ); 
        }
        map = ((HashSet) fNoticedDependenciesMap.get()).toArray(); 
        fFeedback.info( debugPrefix	+ 
                        "fNoticedDependenciesMap[" + map.length + "]: " ); 
        for ( int i = 0; i < map.length; i++ ) { 
            fFeedback.info( debugPrefix	+ 
                            "[" + i + "] " + map[i] ); 
        }
    }
	/**
	 * Wraps the feedback channel with a module named SOA so that all later messages are tagged.
	 * This is the only place the per-thread caches may be flushed, so uniqueness windows advance
	 * only when new stacks are built. The Integer and Long arguments are unboxed, so null
	 * arguments throw.
	 */
	public BoundaryOnlyBlameStack(
		IModuleFeedbackChannel feedback,
		IStringLocalizer localizer,
		ITransactionTraceListener listener,
        Integer bundledTraceClampSize, 
        Long cacheFlushFrequency )  
    {
		fComponentStack = new StackLinkedList();
		fListener = listener;
		fFeedback = new DelegatingFeedbackChannel(feedback, new Module("SOA"));
		fLocalizer = localizer;
        fBundledTraceClampSize = bundledTraceClampSize.intValue(); 
        fCacheFlushFrequency = cacheFlushFrequency.longValue(); 
        fDependencyArray = new ArrayList(); 
        try { 
            // A failure here leaves the thread's sets and timestamp as they were, and construction
            // still succeeds.
            flushCacheIfNeccessary(); 
        } catch(Exception ex) { 
            /*
             * Failures while flushing the cache are ignored.
             */
        }
	}
    /**
     * Boundary hooks and the plain IBlameStack add/remove calls do nothing. Components enter only
     * through the addMapComponent overloads.
     */
    public void setEndBoundary( String component ) { }
	public void setFrontBoundary(String component) { }
	public void endBoundaryPopped(String component) { }
	public void frontBoundaryPopped(String component) { }
	public void IBlameStack_addComponent(String component) { }
	public void IBlameStack_addComponent(String component, String paramName, String paramValue) { }
	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) { }

	/**
	 * Stores the specified parameters for the current component.
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
		// Targets the innermost component; on an empty stack the parameter is silently dropped.
		TransactionStackElement top = peek();
		if (top != null) {
			top.addCallbackParams(paramName, paramValue);
		}
	}

	/**
	 * Add a root parameter before remove is called
	 */
	public void addRootParameter(String key, String value) {
		if (fComponentStack != null) {
			// The head is the root element, so the parameter is emitted when the root's finish
			// runs at the final pop.
			TransactionStackElement root = fComponentStack.getHead();
            if (root != null) {
            	root.addCallbackParams(key, value);
            }
		}
	}

	/**
	 * Used by markDependency() and finish() of the stack elements.
	 */
	private void addCallbackParameters(
		IComponentParameterCallback callback,
		HashMap map) { 
		/*
			 * prevent bad component code from breaking Introscope
			 */
		try {
			// A null callback leaves the map untouched. ThreadDeath is rethrown so that stopping a
			// thread still works; every other throwable is logged verbosely and swallowed, and a
			// failure while logging is swallowed too.
			if (callback != null)
				callback.IComponentParameterCallback_addParameters(map);
			// catch standard errors thrown by all the methods we call.
		} catch (ThreadDeath threadDeath) { 
			throw threadDeath;
		} catch (Throwable t) { 
			try {
				// log an error for the failure
				fFeedback.verbose(
					AgentShim
						.getAgent()
						.IAgent_getStringLocalizer()
						.IStringLocalizer_getLocalizedString(
						"Agent_Transaction_Trace_Error_Accessing_Parameters"));
				// log the throwable generating the error
				fFeedback.verbose(t);
			} catch (ThreadDeath innerThreadDeath) { 
				throw innerThreadDeath;
			} catch (Throwable ex) { 
			}
		}
	}

    /**
     * Builds the key by plain concatenation with no separator, e.g. caller "nodeA" and component
     * "Svc" give "nodeASvc". The first time the key is seen in the thread's window, it raises the
     * propagation flag to 1 and sets fFoundUniqueCrossProcessEdge. With no cache or no incoming
     * caller, nothing is recorded.
     */
    private void evaluateCrossProcessUniqueness(String component) { 
        String crossProcessEdge = null; 
        // At this point the correlation could still be null. That is ok. 
        // We evaluate the uniqueness of the correlated edge only at this juncture.
        SharedCrossProcessData cache =  agent.IAgent_getComponentTracer().getCrossProcessDataCache(); 
        if ( cache != null ) { 
            // Its possible for the incoming caller to be not there. 
            String calledByNodeId = cache.getIncomingCalledByNodeId(); 
            if ( calledByNodeId != null ) { 
                crossProcessEdge = calledByNodeId + component;
                HashSet edgeMap = ((HashSet) fCrossProcessEdgeMap.get()); 
                if ( edgeMap.add( crossProcessEdge ) ) { 
                    cache.setDependencyPropagationFlag( 1 ); 
                    fFoundUniqueCrossProcessEdge = true; 
                    if ( fFeedback.isDebugEnabled() ) { 
                        fFeedback.debug("BoundaryOnlyBlameStack: evalXProcessUniqueness passd " + crossProcessEdge );  
                    }
                } 
            } 
        } 
    }
    /**
     * Returns true only when a cache exists and the key is new to this thread's set. Without a
     * cache it returns false and records nothing, so the key counts as new later.
     */
    private boolean evaluateDependencyUniqueness( String component ) { 
        SharedCrossProcessData cache =  agent.IAgent_getComponentTracer().getCrossProcessDataCache(); 
        if ( cache != null ) { 
            HashSet noticedDependencies = ((HashSet) fNoticedDependenciesMap.get()); 
            if ( noticedDependencies.add( component ) ) { 
                cache.setDependencyPropagationFlag( 1 ); 
                fFoundUniqueDependency = true; 
                if ( fFeedback.isDebugEnabled() ) { 
                    fFeedback.debug("BoundaryOnlyBlameStack: evalDependencyUniqueness passd " + component );  
                } 
                return true; 
            } else { 
                if ( fFeedback.isDebugEnabled() ) { 
                    fFeedback.debug("BoundaryOnlyBlameStack: evalDependencyUniqueness failed " + component );  
                }
                return false; 
            }
        }
        return false; 
    }
    /**
     * Unlike the other two checks, this one needs no cache and leaves the propagation flag alone.
     * It only reports whether the key was added.
     */
    private boolean evaluateLogicalEdgeUniqueness( String logicalEdge ) { 
        HashSet edgeMap = ((HashSet) fCrossProcessEdgeMap.get()); 
        if ( edgeMap.add( logicalEdge ) ) { 
            if ( fFeedback.isDebugEnabled() ) { 
                fFeedback.debug("BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness passd " + logicalEdge );  
            }
            return true;  
        } else { 
            if ( fFeedback.isDebugEnabled() ) { 
                fFeedback.debug("BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness failed " + logicalEdge );  
            }
            return false; 
        }
    }
    private void flushCacheIfNeccessary() { 
        // Flush the edge and dependency caches of this thread once the flush frequency has elapsed.
        long lastCacheFlush = ((Long) fTimeOfLastCacheFlush.get()).longValue(); 
        long currentTime = System.currentTimeMillis(); 
        // Uses strict greater-than on elapsed milliseconds. New sets replace the old ones rather
        // than being cleared, and the timestamp moves to now.
        if ( ( currentTime - lastCacheFlush ) > fCacheFlushFrequency ) { 
            fCrossProcessEdgeMap.set( new HashSet() ); 
            fNoticedDependenciesMap.set( new HashSet() ); 
            fTimeOfLastCacheFlush.set( currentTime ); 
            if ( fFeedback.isDebugEnabled() ) { 
                fFeedback.debug( "Flushing the cache since " + fCacheFlushFrequency + 
                        " millisecs have passed after last cache flush " );  
            }
        }
    }
	/**
	 * Adds the specified component string into the stack.
	 */
	private boolean handleAdd(String component, IComponentParameterCallback callback, String outgoingNode) {
		// save the current top of the stack for linking
		TransactionStackElement parent = peek();
        // The outgoing node id, which may be null, is kept in the element's own parameter map. The
        // tail's value is read back in handleRemove.
        TransactionStackElement curEle = new TransactionStackElement(this, component, callback); 
        curEle.getParameters().put( KIntroscopeExtensionConstants.kOutgoingNode, outgoingNode ); 
        
		// make a new blame stack element and push it onto the stack
		push(curEle); 
        
        // Runs after the push so that peek returns the new element.
        doLogicalEdgeProcessing(); 
        // No parent means this is the root, so no edge exists yet; only the root's uniqueness
        // against the thread's sets is evaluated.
        if (parent == null) { 
            // first component on the stack: only evaluate uniqueness
            evaluateCrossProcessUniqueness( component ); 
            evaluateDependencyUniqueness( component ); 
        } else {
            // Snapshot of the new element. It has no sub-elements yet, and its callback is run to
            // fill the parameters.
            BoundaryOnlyTransactionData current = peek().markDependency(false); 
	
            // have a new transaction data node to add
            // add it to the parent element 
	    parent.addSubElement(current);
            // Passing true clears the parent's list after the snapshot. The snapshot therefore
            // holds exactly the child just added, and the next child of the same parent produces a
            // separate edge.
            BoundaryOnlyTransactionData tcdata = parent.markDependency(true); 
            // a component calling itself is not reported as an edge
            if ( tcdata.getResource().equals( current.getResource() ) ) { 
                if ( fFeedback.isDebugEnabled() ) { 
                    fFeedback.debug( "BoundaryOnlyBlameStack: found chained implementation " +
                    		" where a component/node calls iteself." + 
                                     "Not reporting this edge for component " + tcdata.getResource() ); 
                }
            } else {
                // Example: parent "Front" with child "Back" gives the key "frontback". Only the
                // first such edge in the thread's window marks the backend as touched and is
                // queued.
                if ( evaluateDependencyUniqueness( getStringRepresentation( tcdata ) ) ) {
                    fTouchedBackend = true; 
                    addToDependencyArray( tcdata ); 
                } 
            } 
        }
        // Always returns true.
        return true;
	}

    /**
     * Reads LogicalCaller from the parameters produced by the new tail's callback; without it
     * nothing happens. A new LogicalCaller+resource key is reported at once as a one-element
     * bundle, copying LogicalCaller and LogicalCallerNodeType into CallerName and CallerNodeType,
     * whatever the propagation flag.
     */
    private void doLogicalEdgeProcessing() { 
        String logicalEdge = null; 
        BoundaryOnlyTransactionData currentNode = peek().markDependency(false);
        String logicalCaller = currentNode.getParameterValue( "LogicalCaller" ); 
        String logicalCallerNodeType = currentNode.getParameterValue( "LogicalCallerNodeType" ); 
        if ( logicalCaller == null ) { 
            return; // no-op. 
        }
        logicalEdge = logicalCaller + currentNode.getResource(); 
        if ( evaluateLogicalEdgeUniqueness( logicalEdge ) ) { 
            Map parameters = currentNode.getParameters(); 
            // report as a standalone transaction with the LogicalCaller values as caller parameters
            parameters.put( "CallerName", logicalCaller ); 
            parameters.put( "CallerNodeType", logicalCallerNodeType ); 
            
            if ( fFeedback.isDebugEnabled() ) { 
                fFeedback.debug( "BoundaryOnlyBlameStack: reporting logical edge " + 
                        currentNode.getResource() ); 
            }
            // Send the transactions to the tracelistener here 
            reportTransactions( new BoundaryOnlyTransactionData[] { currentNode  } ); 
        } 
    }
    
	/**
	 * Removal goes through removeMapComponent to handleRemove.
	 */
	public void IBlameStack_removeComponent(String component) { }
	/**
	 * The component argument is never compared with the popped element; whatever is at the tail is
	 * removed.
	 */
	public void handleRemove(String component) {
		Assertion.wilyAssert( false ) ;
		// if the stack becomes empty, we hit the final cleanup code
		if (!fComponentStack.isEmpty() ) { // this may be false at the end
			TransactionStackElement element = pop(); // logically pop
			
			Assertion.wilyAssert( false ) ;

            // An empty stack after the pop means the element just removed was the root.
            boolean empty = fComponentStack.isEmpty(); 
			// Unlike markDependency, this snapshot keeps all sub-elements still held by the
			// element and runs its callback again.
			BoundaryOnlyTransactionData data = element.finish(empty); 
           	if (data != null) { 
                if ( empty ) { 
                    // No new dependency edge was seen, so only the root is reported, and only if
                    // the propagation flag is 1.
                    if ( !fTouchedBackend ) { 
                        // no dependency edge was noticed, only the head node is reported
                        includeCorParams( data.getParameters() ); 
                        // We want Callouts rendered and to do so we need both component correlation and 
                        // caller ids to calculate ID Value Blocks and stamp correlation. 
                        addHeadNodeToReportingQueue( data );
                    } else { 
                        Map extraParameters = new HashMap(); 
                        // The root's data gets caller parameters and is queued as an edge under
                        // its own key, e.g. root "Web" with first child "Db" gives "webdb".
                        if ( fFoundUniqueCrossProcessEdge ) { 
                            // append any correlation id before we flush the cache. 
                            includeCorParams( data.getParameters() ); 
                            if ( evaluateDependencyUniqueness( getStringRepresentation( data ) ) )
                            { 
                                addToDependencyArray( data ); 
                            }
                            if ( fFeedback.isDebugEnabled() ) { 
                                fFeedback.debug( "BoundaryOnlyBlameStack: adding correlation " + 
                                        "parameters to the first noticed edge " + 
                                        getStringRepresentation( data ) );      
                            }
                        }
                        // Reports every queued edge in one bundle when the flag is 1. The array is
                        // not cleared here; tearDown or the size bound does that.
                        addDependencyEdgesToReportingQueue( fDependencyArray );
                    }
                } else {
                    // find the tail output and record it for future correlation
                    TransactionStackElement tail = fComponentStack.getTail();
                    if (tail != null) {
                        String outgoingNode = 
                        	(String) tail.getParameters().get( KIntroscopeExtensionConstants.kOutgoingNode ); 
                        SharedCrossProcessData cache = 
                        	agent.IAgent_getComponentTracer().getCrossProcessDataCache(); 
                        // A null outgoing node id is stored as is.
                        if ( cache != null ) cache.setOutgoingCallerNodeId( outgoingNode );
                    }
                }
            }
            
		}
	}

    /**
     * Wraps the given edges as sub-nodes of one synthetic node carrying a Trace Type parameter.
     * The listener receives a single bundle per call.
     */
    private void reportTransactions( BoundaryOnlyTransactionData [] data ) { 
        if ( fFeedback.isDebugEnabled() && data != null ) { 
            for ( int i = 0; i < data.length; i++ ) {
                fFeedback.debug( "BoundaryOnlyBlameStack: reporting edge " +
                                 getStringRepresentation( data[i] ) );      
            }
        }
        // for debug purposes, we need some way to flag this as a bundled transaction
        HashMap params = new HashMap(); 
        params.put( "Trace Type", "BundledTrace"); 
        BoundaryOnlyTransactionData finalTBatch = new BoundaryOnlyTransactionData( data, params ); 
        if ( fFeedback.isTraceEnabled() ) { 
            fFeedback.trace( 
                debug_formatBlameStacks( finalTBatch ) );
        }
        fListener.ITransactionTraceListener_reportTransaction(finalTBatch);
    }
    
	/**
	 * For each bundle entry, follows the first-child chain depth first. Example: an entry A whose
	 * first child is B yields "Blame Stack 1: [A]…[B]…End Blame Stack 1".
	 */
	private String debug_formatBlameStacks(IEventDataNode root) {
        String s = "Start of Transaction Bundle: \n";  

        int count = root.getSubNodeCount();
        for (int i=0; i<count; i++) { 
            s += "Blame Stack " + (i + 1) + ": "; 

            // get the sub element of the root node
            IEventDataNode node = root.getSubNode(i);

            s += debug_formatBlamStackNode(node);

            // get the first subnode of each node while walking the tree depth first (only one element in the nodes)
            while (node.getSubNodeCount() >= 1) { 
                node = node.getSubNode(0);
                s += debug_formatBlamStackNode(node);
            }
            s += "End Blame Stack " + (i + 1) + "\n"; 
        }

        s += "End of Transaction Bundle";  

        return s;
    }

    /**
     * Writes one line per parameter, in HashMap iteration order, which is unspecified.
     */
    private String debug_formatBlamStackNode(IEventDataNode node) {

        String operationName = node.getResource();
        String s = "[" + operationName + "]\n"; 

        // add the parameters in the hash map
        Map params = node.getParameters();
        Object ary[] = params.entrySet().toArray();
        for (int i=0; i<ary.length; i++) { 
            Map.Entry mapEntry = (Map.Entry)ary[i];
            s += "  [" + mapEntry.getKey() + "=" + mapEntry.getValue() + "]\n"; 
        }

        return s;
    }
    
    private void addDependencyEdgesToReportingQueue( List edgeArray ) { 
        SharedCrossProcessData cache =  
            agent.IAgent_getComponentTracer().getCrossProcessDataCache(); 
        // Nothing is reported unless the cache exists and a uniqueness check on this thread has
        // set the flag to 1.
        if ( cache != null && cache.getDependencyPropagationFlag() == 1 ) { 
            Iterator iter = edgeArray.iterator();
            // An empty list still gives a zero-length array, so a bundle with no sub-nodes goes to
            // the listener.
            int arrayLen = edgeArray.size();
            BoundaryOnlyTransactionData[] btDataArray = 
                new BoundaryOnlyTransactionData[ arrayLen ]; 
            int i = 0; 
            while ( iter.hasNext() ) { 
                BoundaryOnlyTransactionData data = 
                    (BoundaryOnlyTransactionData) iter.next();
                btDataArray[i] = data; 
                i++; 
            }
            if ( fFeedback.isDebugEnabled() ) { 
                fFeedback.debug( "BoundaryOnlyBlameStack: depPropFlag was 1, reporting Txns" );     
            }
            reportTransactions( btDataArray ); 
        }
    }
    
    private void addHeadNodeToReportingQueue( BoundaryOnlyTransactionData data ) { 
        SharedCrossProcessData cache =  
            agent.IAgent_getComponentTracer().getCrossProcessDataCache(); 
        // Uses the same propagation gate as the edge path, but reports only the root node.
        if ( cache != null && cache.getDependencyPropagationFlag() == 1 ) {
            if ( fFeedback.isDebugEnabled() ) { 
                fFeedback.debug( "BoundaryOnlyBlameStack: " + 
                        "depPropFlag was 1, reporting Txns" + getStringRepresentation( data ) );     }
            reportTransactions( new BoundaryOnlyTransactionData[] { data } ); 
        }
    }
    /**
     * Gives the key for an edge: the node's resource plus its first child's resource, lowercased
     * and trimmed, e.g. "Web" and "DB " give "webdb". A node without sub-nodes, or with a null
     * first child, returns its resource unchanged, with case and spaces kept.
     */
    private String getStringRepresentation( BoundaryOnlyTransactionData data ) { 
        String stringData = "";
        if ( data.getSubNodeCount() > 0 ) { 
            StringBuilder buf = new StringBuilder( data.getResource() ); 
            if ( data.getSubNode(0) != null ) { 
                buf.append( data.getSubNode(0).getResource() );
                if (buf!= null) { 
                    stringData = buf.toString();
                    stringData = stringData.toLowerCase().trim(); 
                }
                return stringData; 
            } else { 
                return data.getResource(); 
            }
        } else { 
            return data.getResource(); 
        }
    }
	/**
	 * Always returns the empty blame stack snapshot.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
	
    /**
     * True when no component is being tracked.
     */
    public boolean IBlameStack_isEmpty() {
			return fComponentStack.isEmpty();
    }

	
	/**
	 * Resets only per-stack state. The thread-local sets survive, so edges already reported on
	 * this thread stay suppressed in later transactions until a flush.
	 */
	public void IBlameStack_tearDown() {
		fComponentStack.clear();
        clearDependencyArray();
        fTouchedBackend = false; 
        fFoundUniqueCrossProcessEdge = false; 
        fFoundUniqueDependency = false; 
	}
	
    /**
     * Always returns false.
     */
    public boolean noteBoundaryError() { 
            return false;
    }
    /**
     * Examines, but does not remove, the tail element.
     */
    private TransactionStackElement peek() {  
        return fComponentStack.getTail();
    }

    /**
	 * Pushes the specified component onto the stack.
	 * Returns true if the stack was empty before.
	 */
	private boolean push(TransactionStackElement component) { 
		boolean result = fComponentStack.isEmpty();
    	boolean doAdd = true;
    	if (doAdd) { 
            fComponentStack.add(component);
    	}
    	return result;
	}

	/**
	 * Pops the tail element off the blame stack and returns it.
	 */
	private TransactionStackElement pop() {
		Assertion.wilyAssert( false );
			return fComponentStack.removeLast();
	}
	

	/** Element of the blame stack. */
    protected static class TransactionStackElement 
    {
        /**
         * Owning stack, through which callbacks run with its error guard.
         */
        private final BoundaryOnlyBlameStack fParent;
        final String fComponent;
	
        /**
         * Created lazily; holds snapshots of child elements until markDependency(true) clears
         * them.
         */
        private List fSubElements;
        /**
         * Replaced by a compound callback once extra parameters are added.
         */
        public IComponentParameterCallback fCallback;
        public ParameterGatheringCallback fParamCallback;
        /**
         * Created lazily by getParameters; holds the outgoing node id. It is separate from the map
         * that callbacks fill for reported data.
         */
        HashMap fParams;
    
        /**
         * Both links are maintained by StackLinkedList; fPrevious is what removeLast follows.
         */
        TransactionStackElement fPrevious;
        TransactionStackElement fNext;

        /**
         * Creates an new element on the blame stack for the specified component string.
         */
		public TransactionStackElement(BoundaryOnlyBlameStack parent, String component,
			IComponentParameterCallback callback) {
			fParent = parent;
			fComponent = component;
			fCallback = callback;
			fParamCallback = null;
			fSubElements = null;
			fNext = null;
			fPrevious = null;
        }

        /**
         * Sets the hash map of parameters for this component. 
         */
        public void setParameters(HashMap parameters) { 
            fParams = parameters;
        }
        public HashMap getParameters() { 
            if ( fParams == null ) { 
                fParams = new HashMap(); 
            }
            return fParams; 
        }
        
        public String getComponent() {
            return fComponent;
        }

		public void addSubElement(BoundaryOnlyTransactionData elementData) {
			if (fSubElements == null) {
					fSubElements = new ArrayList();
			}
			fSubElements.add(elementData);
		}

        /**
         * Adds this stack element into the stack after the specified TransactionStackElement.
         */
        void addAfter(TransactionStackElement oldTail) { 
            // Links this element after the old tail; the list itself updates its tail pointer and
            // size.
            oldTail.fNext = this;
            fPrevious = oldTail;
            fNext = null;
        }
    
        /**
         * Returns the previous TransactionStackElement (or null).
         */
        TransactionStackElement getPrevious() {
            return fPrevious;
        }

        /**
         * Creates a BoundaryOnlyTransactionData object corresponding to the current element and its sub elements.
         */
        public BoundaryOnlyTransactionData markDependency( boolean resetSubElements )
        { 
    	    // Copies the current child snapshots into an array, or null when there are none. Each
    	    // call reruns the callback into a fresh map, so the map is rebuilt on every snapshot.
    	    BoundaryOnlyTransactionData[] subElements = null;
    		if (fSubElements != null) { 
    			subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
                subElements = (BoundaryOnlyTransactionData[])fSubElements.toArray(subElements);
            }
    		if ( resetSubElements ) { 
    			fSubElements = null;        
            }
            /*
             * Currently not perturbing the dependency map 
             * gathering callbacks. They need to be idempotent. 
             */
	        HashMap parameters = new HashMap(3); 
	        fParent.addCallbackParameters(fCallback, parameters); 
            return new BoundaryOnlyTransactionData(fComponent, parameters, subElements);  
        }
        /**
         * Creates a BoundaryOnlyTransactionData object corresponding to the current element and its sub elements.
         */
        public BoundaryOnlyTransactionData finish( boolean shouldIncludeOneTimeParams )
        { 
            // Same snapshot as markDependency but never clears the sub-element list.
            BoundaryOnlyTransactionData[] subElements = null;
            if (fSubElements != null) {
                subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
                subElements = (BoundaryOnlyTransactionData[])fSubElements.toArray(subElements);
            }
            /*
             * Currently not perturbing the dependency map 
             * gathering callbacks. They need to be idempotent. 
             */
            HashMap parameters = new HashMap(3); 
            fParent.addCallbackParameters(fCallback, parameters);
            return new BoundaryOnlyTransactionData(fComponent, parameters, subElements);    
        }
        
        
        /**
         * Adds the specified parameter to the parameters gathered by this element's callback.
         */
        public void addCallbackParams(String paramName, String paramValue) 
        {
            // The first extra parameter wraps the existing callback so that both its parameters
            // and the gathered ones are emitted. Later parameters reuse the same gatherer.
            if (fParamCallback == null) {
                fParamCallback = new ParameterGatheringCallback();
			fCallback = new CompoundComponentParameterCallback(fCallback, fParamCallback);
            }
            fParamCallback.addParameter(paramName, paramValue);
        }
    }

	/**
	 * Does nothing.
	 */
	public void debug_reportTransactions(BoundaryOnlyTransactionData data) { 
    }

	/**
	 * Default backend components are not supported by this stack; returns null.
	 */
	public String[] getDefaultBackendData() {
		// Always returns null.
		return null;
	}
    public void setDefaultBackendComponent(String componentToReplace, String backendComponent) { }
    /**
     * Always returns the empty snapshot.
     */
    public BlameStackSnapshot getDefaultBackendSnapshot() {
    	return BlameStackSnapshot.kEmptyBlameStackSnapshot;    			
    }

	public int getSize() {
		// Number of elements currently pushed.
		return fComponentStack.getSize();
	}

    /**
     * Doubly linked list used as a stack: head is the root, tail is the top. Every accessor
     * asserts that head, tail and size are either all empty or all set.
     */
    private static class StackLinkedList 
    {
        private TransactionStackElement head;
        private TransactionStackElement tail;
        private int size;

        StackLinkedList() { 
            init();
        }
    
        private void init() { 
            tail = null;
            head = null;
            size = 0;
        }

        void clear() { 
            init();
        }
    
        void add( TransactionStackElement e ) { 
            Assertion.wilyAssert( head == null && tail == null && size == 0 || 
                                  ( head != null && tail != null && size > 0) );
            // The first element becomes both head and tail; later ones are linked after the
            // current tail.
            if ( tail == null ) { 
                // empty list
                tail = e;
                head = e;
            } else { 
                e.addAfter( tail );
            }
            // The tail moves to the new element in both branches.
            tail = e;
            size++;
        }

        TransactionStackElement getHead() {
            return head;
        }

        TransactionStackElement getTail() {
            Assertion.wilyAssert( head == null && tail == null && size == 0 || 
                                  ( head != null && tail != null && size > 0) );
            return tail;
        }

		public int getSize() {
			return size;
		}
        /**
         * Unlinks the tail and steps back to its predecessor. Removing the last element also
         * clears head, and on an empty list it returns null without changing size.
         */
        TransactionStackElement removeLast() {
            Assertion.wilyAssert( head == null && tail == null && size == 0 || 
                                  ( head != null && tail != null && size > 0) );
            TransactionStackElement result = tail;
            if ( result != null ) {
                tail = result.fPrevious;
                if (tail != null) {
                    tail.fNext = null; 
                }
                else {
                    head = null;
                }
                size--;
            }
            return result;
        }

        boolean isEmpty() {
            Assertion.wilyAssert( head == null && tail == null && size == 0 || 
                                  ( head != null && tail != null && size > 0) );
            if ( size == 0 )        
                return true;
            return false;
        }
        int size() {
            Assertion.wilyAssert( head == null && tail == null && size == 0 || 
                                  ( head != null && tail != null && size > 0) );
            return size;
        }
    }

	/**
     * Removes the specified component if the stack type is this stack's type.
     */
    public void removeMapComponent(IStackType type, String component) {
        // Handles the call only when the type is this stack's token instance.
        if (type == getStackType()) {
			handleRemove(component);
		}
    }

    /**
     * Adds the specified component if the stack type is this stack's type.
     */
	public void addMapComponent(IStackType type, String component) {
		if (type == getStackType()) {
			// Pushes with no callback and no outgoing node.
			handleAdd(component, null, null);
		}
    }
    
	/**
     * Adds the specified component with a single parameter if the stack type
     * is this stack's type.
     */
	public void addMapComponent(IStackType type, String component, String paramName, String paramVal) {
		if (type == getStackType()) {
			// Wraps the single name/value pair so that it is emitted whenever the element is
			// snapshotted.
			handleAdd(component, new PreformedCallback(paramName, paramVal), null);
		}
    }


    /**
     * Head filtering is not used by this stack; always returns false.
     */
    public boolean getHeadFilteringStatus() { 
	return false;
    }
    

    /** 
	 * This stack never forces propagation of the current trace; always returns false.
     */
    public boolean shouldCurrentTraceBePropagated() 
    { 
	return false;
    }

    /**
     * Adds the incoming caller id and node type to the parameters when a
     * correlation id is present.
     */
    private void includeCorParams(  Map parameters ) 
    { 
         // Adds caller fields only when a correlation id is present. The caller id and node type
         // may still be null and are stored as is.
         SharedCrossProcessData cache =  agent.IAgent_getComponentTracer().getCrossProcessDataCache(); 
         if ( cache != null ) { 
             String corid = cache.getCorrelationID(); 
             if ( corid != null ) { 
                 String calledByNodeId = cache.getIncomingCalledByNodeId(); 
                 String calledByNodeType = cache.getIncomingCalledByNodeType(); 
                 parameters.put( "CallerName", calledByNodeId ); 
                 parameters.put( "CallerNodeType", calledByNodeType ); 
             }
         }
    }

	/**
	 * The outgoing node entry is removed from the caller's map before the type check, so the map
	 * changes even when the call is ignored. The remaining entries become the element's
	 * parameters.
	 */
	public void addMapComponent(IStackType type, String component, HashMap params) {
		// pop it out of the params
		String currentOutgoingNode = 
			(String) params.remove( KIntroscopeExtensionConstants.kOutgoingNode ); 
		if ( type == getStackType() ) { 
			// pass the currentOutgoingNode into the TransactionStackElement
			handleAdd(component, new PreformedCallback(params), currentOutgoingNode );
		}
	}
	
    /**
     * Always returns kStackType.
     */
    public static final IStackType getStackType() {
        return kStackType;
    }


	/**
	 * This stack has no middleware boundary; always returns false.
	 **/
	public boolean hasFrontBoundary() { 
		// Always returns false.
		return false;  
	}
	

    /**
     * Does nothing; removal goes through removeMapComponent.
     */
    public void popMapComponent(IStackType stackType, String component)
    {
    }


    
    public String toString()
    {
	// Prints null for head and tail when the stack is empty.
	String head = null;
	String tail = null;
	TransactionStackElement headEle = fComponentStack.getHead();
	TransactionStackElement tailEle = fComponentStack.getTail();
	
	if (headEle != null) head = headEle.getComponent();
	if (tailEle != null) tail = tailEle.getComponent();
	  return "[DependencyMapStack: head=" + head + ", tail=" + tail + "]";
    }


}
