/*
 * Turns each input data item whose timesliced value carries a non-empty blame stack into a
 * "Called" data item, named from the stack's first component and the original binding URL; items
 * without blame produce no output. Each generated AgentMetric is cached under a key made of the
 * full blame stack and the original metric, so later calls with the same pair reuse it. The static
 * synchronized entry point holds the class lock around the shared singleton and its cache, while
 * the NonSync method leaves locking to the caller.
 */
package com.dorratra.introscope.stat.blame;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.adt.WeakElementArrayHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BlameStackToCalledMetricConverter {

    private static final int kDefaultStringBufferSize = 256;
    private static final String kBlamedPrefixSegment = "|Called ";

    private static final String kNoResourceBlamedPrefix = "Metric";

    private static BlameStackToCalledMetricConverter sSingleton;

    /**
     * Maps BlamedMetricCacheKey to generated AgentMetric; calls through
     * generateBlamedMetricBindings reach it under the class lock.
     */
    private final Map fBlamedMetricCache = new WeakElementArrayHashMap(0, 1);

    private BlameStackToCalledMetricConverter() {
    }

    /**
     * Created lazily under the class lock.
     */
    public static synchronized BlameStackToCalledMetricConverter getInstance() {
        if (sSingleton == null) {
            sSingleton = new BlameStackToCalledMetricConverter();
        }
        return sSingleton;
    }

    /**
     * Output keeps input order but may be shorter; frequency and data value are copied from the
     * original. Example: component "Frontends|Shop" and URL "Servlets:Avg" give the name
     * "Frontends|Shop|Called Servlets:Avg".
     */
    public AgentMetricData[] generateBlamedMetricBindingsNonSync(IModuleFeedbackChannel feedback, AgentMetricData[] original) {
        List<AgentMetricData> results = new ArrayList<AgentMetricData>(original.length);
        // One buffer is reused for every item and cleared with setLength(0) before each name.
        StringBuffer buffer = new StringBuffer(kDefaultStringBufferSize);

        int l = original.length;
        for (int i = 0; i < l; i++) {
            AgentMetricData binding = original[i];
            BlameStackSnapshot blameStack = binding.getTimeslicedValue().getBlameStackSnapshot();
            // A count of 0 means the stack is just the root, so there is nothing to blame.
            if (blameStack != null && blameStack.getComponentCount() > 0) {
                // Construct a metric name.
                try {
                    // Cache the blamed metric, to avoid re-creating it each time.
                    // The key holds the whole blame stack, though only component 0 goes into the
                    // name.
                    BlamedMetricCacheKey cacheKey = new BlamedMetricCacheKey(blameStack, binding.getAgentMetric());

                    AgentMetric blamedMetric = (AgentMetric) fBlamedMetricCache.get(cacheKey);
                    if (blamedMetric == null) {
                        /*
                         * Create the "Called [foo]" metric from the blamed component and binding.
                         *
                         * NOTE: only the first component of the blame stack is used; the rest is ignored.
                         */
                        String component = blameStack.getComponent(0);

                        buffer.setLength(0);
                        buffer.append(component);
                        buffer.append(kBlamedPrefixSegment);
                        addMetricNameToPath(buffer, binding.getBindingURL());

                        // A name that AgentMetric rejects ends in the catch below, which logs it
                        // and skips only this item.
                        blamedMetric = new AgentMetric(buffer.toString(), binding.getAttributeType());
                        fBlamedMetricCache.put(cacheKey, blamedMetric);
                    }

                    AgentMetricData blamedBinding = new AgentMetricData(blamedMetric, binding.getFrequency(), binding.getDataValue());
                    results.add(blamedBinding);
                } catch (BadlyFormedNameException bfne) {
                    // The blame metric could not be constructed.
                    feedback.error(bfne.getInternalMessage(), bfne);
                }
            }
        }
        // The typed zero-length array fixes the element type of the returned array.
        return results.toArray(AgentMetricData.kZeroLengthESETimeslicedBindingArray);
    }

    /**
     * Being static synchronized, it takes the same class lock as getInstance, so cache access
     * through this path is serialized.
     */
    public static synchronized AgentMetricData[] generateBlamedMetricBindings(IModuleFeedbackChannel feedback, AgentMetricData[] original) {
        return getInstance().generateBlamedMetricBindingsNonSync(feedback, original);
    }

    /**
     * Example: "Foo" becomes "Metric:Foo", while "Servlets:Foo" is appended unchanged.
     */
    private static void addMetricNameToPath(StringBuffer buffer, String metricName) {
        // A metric name without ':' gets a default resource segment in front of it.
        if (metricName.indexOf(':') == -1) {
            buffer.append(kNoResourceBlamedPrefix);
            buffer.append(':');
        }
        buffer.append(metricName);
    }

    // Cache key combining a blame stack and a metric.
    private static class BlamedMetricCacheKey {

        private final BlameStackSnapshot fBlameStack;
        private final AgentMetric        fMetric;
        private final int                fHashCode;

        public BlamedMetricCacheKey(BlameStackSnapshot blameStack, AgentMetric metric) {
            fBlameStack = blameStack;
            fMetric = metric;

            fHashCode = calculateHashCode();
        }

        /**
         * Equal only when both the metric and the whole blame stack are equal, so two stacks that
         * share component 0 still get separate cache entries.
         */
        public boolean equals(Object obj) {
            BlamedMetricCacheKey cacheKey = (BlamedMetricCacheKey) obj;
            return cacheKey.fMetric.equals(fMetric) && cacheKey.fBlameStack.equals(fBlameStack);
        }

        public int hashCode() {
            return fHashCode;
        }

        /**
         * Both fields are final, so the hash is computed once in the constructor.
         */
        private int calculateHashCode() {
            int hash = 17;
            hash = HashCodeUtils.accumulateHashCode(hash, fBlameStack.hashCode());
            hash = HashCodeUtils.accumulateHashCode(hash, fMetric.hashCode());
            return hash;
        }
    }
}
