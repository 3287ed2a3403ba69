package com.dorratra.introscope.util.attributetree;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixChildrenSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MatchExactMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.descriptor.AESEUniqueExternalizableObject;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per-agent tree with two indexes: agent metric to metric chunk and agent metric prefix to path
 * chunk. Every path chunk in fPathMap is reached from the root through its prefixes. Changes to
 * either map are made while holding getTreeLock().
 */
public abstract class AAgentChunkTree extends ChunkTree {
    private final IModuleFeedbackChannel fFeedback;
    private Map<AgentMetric, AMetricChunk> fMetricMap;
    private Map<AgentMetricPrefix, APathChunk> fPathMap;

    public AAgentChunkTree(IModuleFeedbackChannel feedback) {
        fFeedback = feedback;
        initialize();
    }

    /**
     * Replaces both maps with new empty ones rather than clearing them. Iterators obtained from
     * the old maps keep walking the old contents.
     */
    private void initialize() {
        fMetricMap = new HashMap<AgentMetric, AMetricChunk>();
        fPathMap = new HashMap<AgentMetricPrefix, APathChunk>();
    }

    /**
     * Tree-level lock implementation.
     *
     * @return an object suitable to be used as a lock
     */
    protected abstract Object getTreeLock();

    public abstract boolean hasESEAgentIntrinsics();

    public abstract ESEAgentIntrinsics getESEAgentIntrinsics();

    public IModuleFeedbackChannel getModuleFeedback() {
        return fFeedback;
    }

    public APathChunk getRootPathChunk() {
        return (APathChunk) getRoot();
    }

    public boolean isDataAvailable() {
        return getRootPathChunk().IAgentChunk_isDataAvailable();
    }

    public boolean isEffectivelyRecordingToDatabase() {
        return getRootPathChunk().IAgentChunk_isEffectivelyRecordingToDatabase();
    }

    /**
     * Takes no lock and returns null when the attribute has no chunk. Frontend type variants are
     * not checked here.
     */
    public AMetricChunk lookupAttributeChunk(AgentMetric attribute) {
        return fMetricMap.get(attribute);
    }

    /**
     * Get a brand-new MetricIntrinsics whose attributes are suitable for describing an attribute that
     * does not exist anywhere.
     */
    public MetricIntrinsics getDefaultIntrinsicsForMetric(AgentMetric attribute) {
        return new MetricIntrinsics(getAgentName(), attribute,
                ESEMetricReportingStateEnumeration.kDoesNotExistState, false);
    }

    /**
     * Get a brand-new ESEResourceIntrinsics whose attributes are suitable for describing a resource
     * that does not exist anywhere.
     */
    public ESEResourceIntrinsics getDefaultIntrinsicsForResource(AgentMetricPrefix path) {
        return new ESEResourceIntrinsics(getAgentName(), path,
                ESEResourceReportingStateEnumeration.kDoesNotExistState, false,
                false, false);
    }

    /**
     * Update the intrinsics of the chunk for the given attribute in place, without changing its
     * position in the tree.  If a chunk for that attribute does not yet exist, create one.
     */
    public AMetricChunk createOrUpdateAttributeChunk(MetricIntrinsics intrinsics) {
        return addAttributeChunk(intrinsics, true /* overwrite existing chunk, possible change state in place */);
    }

    /**
     * Return the attribute chunk associated with the given metric URL. If none exists
     * already, create one with default intrinsics.
     */
    public AMetricChunk getAttributeChunk(AgentMetric attribute) {
        AMetricChunk result = lookupAttributeChunk(attribute);

        // A frontend attribute may replace a chunk filed under the same URL with the underlying
        // type. That chunk is torn down first, so one URL is never kept under both types. If the
        // name is badly formed, no removal happens and a new chunk is still added.
        if (result == null) {
            // on the off chance that we have a frontend metric of an unexpected type, compare to existing chunk with same path and underlying type
            if (TypeInquisitor.isFrontend(attribute.getAttributeType())) {
                try {
                    AgentMetric legacyMetric = AgentMetric.getAgentMetric(attribute.getAttributeURL(), TypeInquisitor.getUnderlyingFrontendType(attribute.getAttributeType()));
                    result = lookupAttributeChunk(legacyMetric);
                    if (result != null) {
                        synchronized (getTreeLock()) {
                            // there is a chunk with the same path and underlying type already
                            // thus we want to delete existing chunk
                            removeAttributeChunk(result, true /* dead chunk cleanup */);
                        }
                    }
                }
                catch (BadlyFormedNameException e) {
                    // this should never happen since attribute.getAttributeURL() should return legal path
                }
            }
            // Adds a chunk with default intrinsics and no overwrite. If another thread added the
            // same attribute in the meantime, that chunk is returned unchanged.
            result = addAttributeChunk(attribute);
        }

        return result;
    }

    /**
     * Return the attribute chunk associated with the given metric URL. If none exists
     * already, throw an exception.
     * <p/>
     * Also looks for an existing chunk with the same URL and the switched frontend type.
     */
    protected AMetricChunk findAttributeChunk(AgentMetric attribute) throws MetricNotFoundException {
        AMetricChunk result = lookupAttributeChunk(attribute);
        // On a miss, the same URL is tried with the switched frontend type. Only when both lookups
        // miss is the exception thrown, and it names the URL that was asked for.
        if (result == null) {
            // on the off chance that we have a frontend metric of an expected type, compare to existing chunk with same path and alternative type
            try {
                AgentMetric alternativeMetric = AgentMetric.getAgentMetric(attribute.getAttributeURL(), TypeInquisitor.switchFrontendType(attribute.getAttributeType()));
                result = lookupAttributeChunk(alternativeMetric);
                if (result != null) {
                    return result;
                }
            }
            catch (BadlyFormedNameException e) {
                // this should never happen since attribute.getAttributeURL() should return legal path
            }

            throw new MetricNotFoundException(attribute.getAttributeURL());
        }
        return result;
    }

    public APathChunk createOrUpdatePathChunk(ESEResourceIntrinsics intrinsics) {
        return addPathChunk(intrinsics, true /* overwrite existing chunk, possibly change state in place */);
    }

    public APathChunk lookupPathChunk(AgentMetricPrefix path) {
        return fPathMap.get(path);
    }

    public APathChunk getPathChunk(AgentMetricPrefix path) {
        // The lookup and the add run under one lock hold, so two callers cannot create separate
        // chunks for the same prefix.
        synchronized (getTreeLock()) {
            APathChunk result = lookupPathChunk(path);

            if (result == null) {
                result = addPathChunk(path);
            }

            return result;
        }
    }

    public APathChunk findPathChunk(AgentMetricPrefix path) throws MetricPathNotFoundException {
        APathChunk result = lookupPathChunk(path);

        if (result == null) {
            throw new MetricPathNotFoundException();
        }

        return result;
    }

    /**
     * Get the number of chunks for attributes built at the current time;
     * note that this does NOT include PathChunks.
     */
    public int getMetricChunkCount() {
        synchronized (getTreeLock()) {
            return fMetricMap.size();
        }
    }

    /**
     * Get the number of chunks for attributes built at the current time;
     * note that this does NOT include PathChunks.
     * Does not take the tree lock.
     */
    protected int getSizeNonSync() {
        // Callers must hold the tree lock themselves or accept a count that may already be stale.
        return fMetricMap.size();
    }

    /**
     * Create a brand-new chunk for this attribute, with default intrinsics.
     */
    private AMetricChunk addAttributeChunk(AgentMetric attribute) {
        return addAttributeChunk(getDefaultIntrinsicsForMetric(attribute), false /* no overwriting */);
    }

    /**
     * Create a brand-new chunk for this attribute, with the given intrinsics,
     * or alter the chunk for this attribute in place.
     *
     * @param intrinsics          the MetricIntrinsics that will become the intrinsics of the chunk
     * @param forceIntrinsics     if false, an already existing chunk for this attribute is returned
     *                            unchanged; if true, the existing chunk will have its intrinsics
     *                            changed in place; note that the chunk object will NOT be replaced
     *                            but rather altered, and the chunk object itself will remain the same.
     * @return AMetricChunk added to the tree
     */
    private AMetricChunk addAttributeChunk(MetricIntrinsics intrinsics, boolean forceIntrinsics) {
        // The path chunk, with any missing ancestors, is created before the metric chunk so that
        // the new chunk has a parent. The map entry is stored before the notice, so the subclass
        // hook can already find the chunk by lookup. getPathChunk takes the tree lock again, which
        // Java monitors allow on the same thread.
        AMetricChunk result = null;

        synchronized (getTreeLock()) {
            result = lookupAttributeChunk(intrinsics.getAgentMetric());

            if (result == null) {
                APathChunk pathChunk = getPathChunk(intrinsics.getAgentMetric().getAgentMetricPrefix());

                result = allocateNewAttributeChunk(this, pathChunk, intrinsics);
                fMetricMap.put(intrinsics.getAgentMetric(), result);
                noticeNewAttributeAvailable(result);
            } else if (forceIntrinsics) {
                // giving an existing chunk an updated MetricIntrinsics
                result.changeESEMetricIntrinsics(intrinsics);
            }
        }

        return result;
    }

    /**
     * The chunk is torn down before its map entry is removed, and it is expected to be present in
     * the map. This method takes no lock itself; both callers in this class already hold the tree
     * lock.
     */
    protected void removeAttributeChunk(AMetricChunk chunk, boolean entireTreeRemoval) {
        chunk.tearDownMetricChunk(entireTreeRemoval);

        Object result = fMetricMap.remove(chunk.getAgentMetric());
        Assertion.wilyAssert(result != null);
    }

    /**
     * Create an APathChunk for the metric path in the current agent; this may force the automatic
     * creation of numerous parents for the chunk.
     */
    private APathChunk addPathChunk(AgentMetricPrefix path) {
        return addPathChunk(getDefaultIntrinsicsForResource(path), false /* no overwriting */);
    }

    /**
     * Walks from the root through each prefix of the path and creates only the levels that are
     * missing. Each new chunk's parent is the level above it. For a path of three segments, levels
     * 0 and 1 get default intrinsics when absent, and level 2 gets the given intrinsics. With zero
     * segments the loop is skipped and the root is returned, with nothing added to the map. An
     * existing intermediate level is reused as is, and its intrinsics are left unchanged.
     */
    private APathChunk addPathChunk(ESEResourceIntrinsics intrinsics, boolean forceIntrinsics) {
        APathChunk result = null;

        synchronized (getTreeLock()) {
            result = lookupPathChunk(intrinsics.getResource());

            if (result == null) {
                result = getRootPathChunk();

                // Add every node in the chain from the root metric to new metric;
                // ignore the root
                int segmentCount = intrinsics.getResource().getSegmentCount();

                for (int i = 0; i < segmentCount; i++) {
                    AgentMetricPrefix prefixPath = intrinsics.getResource().getPrefixPathIncludingSegmentN(i);
                    APathChunk prefixPathChunk = lookupPathChunk(prefixPath);

                    if (prefixPathChunk == null) {
                        ESEResourceIntrinsics currentIntrinsics = null;

                        if (i == segmentCount - 1) {
                            // Only use new intrinsics for the lowest-level chunk
                            currentIntrinsics = intrinsics;
                        } else {
                            currentIntrinsics = getDefaultIntrinsicsForResource(prefixPath);
                        }
                        prefixPathChunk = allocateNewPathChunk(this, result, currentIntrinsics);
                        fPathMap.put(prefixPath, prefixPathChunk);
                        noticeNewPathAvailable(prefixPathChunk);
                    }
                    // Moves down one level, so the next new chunk hangs under this one.
                    result = prefixPathChunk;
                }
            } else if (forceIntrinsics) {
                // giving an existing chunk an updated ESEResourceIntrinsics
                result.changeESEResourceIntrinsics(intrinsics);
            }
        }
        return result;
    }

    /**
     * Same order as removeAttributeChunk: tear down first, then drop the map entry. The assertion
     * message is built only when the entry was missing.
     */
    protected void removePathChunk(APathChunk chunk, boolean entireTreeRemoval) {
        chunk.tearDownResourceChunk(entireTreeRemoval);

        Object result = fPathMap.remove(chunk.getAgentMetricPrefix());

        if (result == null) {
            Assertion.wilyAssert(result != null, chunk.getAgentMetricPrefix().toString() + " in agent " + chunk.getAgentName().toString());
        }
    }

    public abstract AgentName getAgentName();

    // NB : must create a brand new chunk of the type specific to this AgentChunkTree subtype.
    // It must also be a new child of its Tree but it doesn't necessarily have its child
    // relationship established with that tree yet.  For notices on the tree to make sense,
    // the latter must be true.  The tree should also be locked while this operation happens,
    // for the same reason.
    protected abstract AMetricChunk allocateNewAttributeChunk(AAgentChunkTree newOwningTree, APathChunk newParent,
                                                              MetricIntrinsics intrinsics);

    /**
     * Starts at the root so that every path and metric chunk can re-evaluate its shutoff state.
     */
    public void notifyTreeOfAgentShutoffChange() {
        getRootPathChunk().notifyChildrenOfPossibleEffectiveShutoffChange();
    }

    // "Notice" methods.  These should guarantee their function in ways that the do* methods don't.

    protected final void noticeNewAttributeAvailable(AMetricChunk newChunk) {
        // Marking the chunk as existing in the tree always happens before the subclass hook runs.
        // Subclasses cannot skip this step because the method is final.
        newChunk.noticeExistsInTree();
        doNoticeNewAttributeAvailable(newChunk);
    }

    protected void doNoticeNewAttributeAvailable(AMetricChunk newChunk) {
        // Subclass responsibility
    }

    protected final void noticeAttributeUnavailable(AMetricChunk newChunk, boolean entireTreeRemoval) {
        doNoticeAttributeUnavailable(newChunk, entireTreeRemoval);
    }

    protected void doNoticeAttributeUnavailable(AMetricChunk newChunk, boolean entireTreeRemoval) {
        // Subclass responsibility
    }

    protected final void noticeMetricIntrinsicsChanged(AMetricChunk chunk, MetricIntrinsics newIntrinsics,
                                                       MetricIntrinsics oldIntrinsics, boolean entireTreeRemoval) {
        doNoticeMetricIntrinsicsChanged(chunk, newIntrinsics, oldIntrinsics, entireTreeRemoval);
    }

    protected void doNoticeMetricIntrinsicsChanged(AMetricChunk chunk, MetricIntrinsics newIntrinsics,
                                                   MetricIntrinsics oldIntrinsics, boolean entireTreeRemoval) {
        // Subclass responsibility
    }

    public void doNoticeDataAvailableChange(boolean shouldBeAvailable) {
        // Subclass responsibility
    }

    public void doNoticeEffectivelyRecordingToDatabaseChange(boolean recordingToDatabase) {
        // Subclass responsibility
    }

    protected abstract APathChunk allocateNewPathChunk(AAgentChunkTree newOwningTree, APathChunk newParent,
                                                       ESEResourceIntrinsics intrinsics);

    protected final void noticeNewPathAvailable(APathChunk newPathChunk) {
        // The shutoff, data-available and known-to-agent states are pushed into the new chunk
        // before the subclass hook. The hook therefore sees a chunk whose state already matches
        // its intrinsics.
        newPathChunk.IAgentChunk_handlePossibleEffectiveShutoffChange();
        newPathChunk.handlePossibleDataAvailableChange(newPathChunk.getResourceIntrinsics().isDataAvailable());
        newPathChunk.handlePossibleKnownToAgentChange(newPathChunk.getResourceIntrinsics().isKnownToCurrentAgent());
        doNoticeNewPathAvailable(newPathChunk);
    }

    protected void doNoticeNewPathAvailable(APathChunk newPathChunk) {
        // Subclass responsibility
    }

    protected final void noticePathUnavailable(APathChunk newChunk, boolean entireTreeRemoval) {
        doNoticePathUnavailable(newChunk, entireTreeRemoval);
    }

    protected void doNoticePathUnavailable(APathChunk newChunk, boolean entireTreeRemoval) {
        // Subclass responsibility
    }

    protected final void noticeResourceIntrinsicsChanged(APathChunk chunk, ESEResourceIntrinsics newIntrinsics,
                                                         ESEResourceIntrinsics oldIntrinsics, boolean entireTreeRemoval) {
        doNoticeResourceIntrinsicsChanged(chunk, newIntrinsics, oldIntrinsics, entireTreeRemoval);
    }

    protected void doNoticeResourceIntrinsicsChanged(APathChunk chunk, ESEResourceIntrinsics newIntrinsics,
                                                     ESEResourceIntrinsics oldIntrinsics, boolean entireTreeRemoval) {
        // Subclass responsibility
    }

    /*------------------------------------------------------------
     * Retrieving chunk headers
     * ----------------------------------------------------------*/

    public Iterator getAllAttributesIterator() {
        // Iterates the live key set without the lock. Use getAllMetrics for a copy that is not
        // affected by later changes.
        return fMetricMap.keySet().iterator();
    }

    /**
     * Return an array of Metrics included in the tree at the time of the call.
     * <p/>
     * Returns a copy of all keys in the metric map for thread-safe enumeration
     *
     * @return all metric objects contained in the tree at the time of the call
     */
    public AgentMetric[] getAllMetrics() {
        synchronized (getTreeLock()) {
            // Copies under the lock, so the array stays fixed after later changes to the tree.
            return fMetricMap.keySet().toArray((new AgentMetric[fMetricMap.size()]));
        }
    }

    public Iterator<AMetricChunk> getAllAttributeChunksIterator() {
        // Live view without the lock; getAllAttributeChunksArray returns a copy.
        return fMetricMap.values().iterator();
    }

    /**
     * Return an array of Metric chunks included in the tree at the time of the call.
     * <p/>
     * Returns a copy of all elements in the metric map for thread-safe enumeration
     *
     * @return all metric chunk objects contained in the tree at the time of the call
     */
    public AMetricChunk[] getAllAttributeChunksArray() {
        synchronized (getTreeLock()) {
            return fMetricMap.values().toArray((new AMetricChunk[fMetricMap.size()]));
        }
    }

    public Iterator getAllPathChunksIterator() {
        // Live view of path chunks without the lock.
        return fPathMap.values().iterator();
    }

    public IAgentMetricTreeItem[] getMatchingItems(IMetricTreeItemSpecifier specifier) {
        List<AESEUniqueExternalizableObject> results = new ArrayList<AESEUniqueExternalizableObject>();

        // An agent name mismatch returns an empty array before the tree lock is taken.
        if (!specifier.matchesAgentName(getAgentName())) {
            return new IAgentMetricTreeItem[0];
        }

        synchronized (getTreeLock()) {
            // optimization options
            if (specifier instanceof MatchExactMetricPrefixSpecifier) {
                // simply return the one item matching an exact metric prefix
                MatchExactMetricPrefixSpecifier exactSpec = (MatchExactMetricPrefixSpecifier) specifier;
                MetricPrefix metricPrefix = exactSpec.getMetricPrefix();
                // A prefix with no segments stands for the root, which is not looked up through
                // fPathMap.
                if (metricPrefix.getAgentMetricPrefix().getSegmentCount() == 0) {
                    return new IAgentMetricTreeItem[]{getRootPathChunk().getResourceIntrinsics()};
                }

                APathChunk chunk = lookupPathChunk(metricPrefix.getAgentMetricPrefix());
                if (chunk == null) {
                    return new IAgentMetricTreeItem[0];
                }
                return new IAgentMetricTreeItem[]{chunk.getResourceIntrinsics()};
            } else if (specifier instanceof MatchExactMetricPrefixChildrenSpecifier) {
                MatchExactMetricPrefixChildrenSpecifier childrenSpec = (MatchExactMetricPrefixChildrenSpecifier) specifier;
                AgentMetricPrefix agentMetricPrefix = childrenSpec.getAgentMetricPrefix();
                APathChunk parentChunk;
                // Zero segments selects the root. An unknown prefix gives an empty result, not an
                // exception.
                if (agentMetricPrefix.getSegmentCount() == 0) {
                    parentChunk = getRootPathChunk();
                } else {
                    parentChunk = lookupPathChunk(agentMetricPrefix);
                }
                if (parentChunk == null) {
                    return new ESEResourceIntrinsics[0];
                }
                IChunk[] chunks = parentChunk.IChunk_getChildrenArray();
                if (chunks.length == 0) {
                    return new ESEResourceIntrinsics[0];
                }
                // Path children are always added, while metric children must pass the specifier.
                // Any other chunk type is skipped.
                for (IChunk element : chunks) {
                    if (element instanceof APathChunk) {
                        APathChunk chunk = (APathChunk) element;
                        results.add(chunk.getResourceIntrinsics());
                    } else if (element instanceof AMetricChunk) {
                        AMetricChunk chunk = (AMetricChunk) element;
                        if (specifier.matchesItem(chunk.getMetricIntrinsics())) {
                            results.add(chunk.getMetricIntrinsics());
                        }
                    }
                }
            } else {
                // Full scan of both maps. Path intrinsics come before metric intrinsics in the
                // result.
                Iterator pathEnumeration = fPathMap.values().iterator();
                while (pathEnumeration.hasNext()) {
                    APathChunk chunk = (APathChunk) pathEnumeration.next();
                    if (specifier.matchesItem(chunk.getResourceIntrinsics())) {
                        results.add(chunk.getResourceIntrinsics());
                    }
                }

                Iterator metricEnumeration = fMetricMap.values().iterator();
                while (metricEnumeration.hasNext()) {
                    AMetricChunk chunk = (AMetricChunk) metricEnumeration.next();
                    if (specifier.matchesItem(chunk.getMetricIntrinsics())) {
                        results.add(chunk.getMetricIntrinsics());
                    }
                }
            }
        }

        return results.toArray(new IAgentMetricTreeItem[results.size()]);
    }

    /**
     * Tear down the AAgentChunkTree to get rid of all of the MetricChunks associated with
     * it, such that the AAgentChunkTree is ready to rebuild.
     */
    public void tearDownChunkTree() {
        synchronized (getTreeLock()) {
            // Iterates a copied array because removeAttributeChunk deletes from fMetricMap, and
            // iterating the live map during removal would fail. Path chunks are not torn down one
            // by one here; initialize() discards fPathMap along with them.
            for (AMetricChunk element : getAllAttributeChunksArray()) {
                removeAttributeChunk(element, true /* the whole tree is getting blown away */);
            }

            // Get rid of all of the internal state, so the empty AAgentChunkTree is ready to restart
            // with a fresh new tree.
            initialize();
        }
    }
}
