/*
 * Holds the settings of a top-N or bottom-N metric filter and applies them. The settings are an
 * active flag, a direction, a size, and include and exclude metric lists, each list mirrored in a
 * lookup set. filterMetrics first drops excluded metrics from the caller's map, then sets aside
 * included and string-valued metrics to keep. It groups the remaining numeric metrics by value in
 * a TreeMap ordered by direction and keeps only the first filterSize of them. The lookup sets are
 * rebuilt after both construction and deserialization, so they always follow the current lists.
 * sortMetrics orders an array by the same direction and is independent of the map filtering.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class TopNFilter implements Externalizable
{
    private static final long serialVersionUID = 4214558747187578299L;
    /**
     * When false, filterMetrics leaves the map untouched.
     */
    private boolean fIsActive;
    /**
     * True keeps the largest values and false keeps the smallest; it also flips the direction used
     * by sortMetrics.
     */
    private boolean fIsTop;
    /**
     * Counts only ranked numeric metrics; included and string-valued metrics are kept on top of
     * this number.
     */
    private int fFilterSize;
    private Metric[] fIncludeList;
    private Metric[] fExcludeList;

    /**
     * Derived from fIncludeList and never written out; it is rebuilt from the list whenever the
     * list is assigned.
     */
    private Set fIncludeSet;
    private Set fExcludeSet;

    /**
     * Shared by every filter built with empty or null lists, so it must not be modified.
     */
    public static final Metric[] kEmptyList = new Metric[] {};

    /**
     * Inactive, top-oriented, size 10, with no include or exclude lists.
     */
    public static final TopNFilter kDefaultFilter = new TopNFilter();

    /**
     * The new filter shares the include and exclude arrays of toClone rather than copying them.
     */
    public static TopNFilter getESETopNFilter(TopNFilter toClone)
    {
        return getESETopNFilter(toClone.isActive(), toClone.isTop(), toClone
            .getFilterSize(), toClone.getIncludeList(), toClone
            .getExcludeList());
    }

    public static TopNFilter getESETopNFilter(TopNFilter toClone,
        boolean isActive)
    {
        return getESETopNFilter(isActive, toClone.isTop(), toClone
            .getFilterSize(), toClone.getIncludeList(), toClone
            .getExcludeList());
    }

    public static TopNFilter getESETopNFilter(TopNFilter toClone,
        boolean isActive, boolean isTop, int filterSize)
    {
        return getESETopNFilter(isActive, isTop, filterSize, toClone
            .getIncludeList(), toClone.getExcludeList());
    }

    public static TopNFilter getESETopNFilter(boolean isActive,
        boolean isTop, int filterSize)
    {
        return new TopNFilter(isActive, isTop, filterSize);
    }

    public static TopNFilter getESETopNFilter(boolean isActive,
        boolean isTop, int filterSize, Metric[] includeList,
        Metric[] excludeList)
    {
        return new TopNFilter(isActive, isTop, filterSize, includeList,
            excludeList);
    }

    public TopNFilter()
    {
        // Matches kDefaultFilter: inactive, top, size 10.
        this(false, true, 10);
    }

    private TopNFilter(boolean isActive, boolean isTop, int filterSize)
    {
        this(isActive, isTop, filterSize, kEmptyList, kEmptyList);
    }

    private TopNFilter(boolean isActive, boolean isTop, int filterSize,
        Metric[] includeList, Metric[] excludeList)
    {
        fIsActive = isActive;
        fIsTop = isTop;
        fFilterSize = filterSize;
        // Null lists become kEmptyList here, but readExternal stores whatever it reads, so the
        // lists may still be null after deserialization.
        fIncludeList = (includeList == null) ? kEmptyList : includeList;
        fExcludeList = (excludeList == null) ? kEmptyList : excludeList;
        
        // The set lookups in filterMetrics depend on these being built after the list fields are
        // assigned.
        initializeIncludeSet();
        initializeExcludeSet();
    }

    /**
     * Treats null and zero-length lists alike, so equals and the has-list checks cannot tell them
     * apart.
     */
    private static boolean isEmpty(Metric[] list)
    {
        return (list == null) || (list.length == 0);
    }

    public boolean isActive()
    {
        return fIsActive;
    }

    public boolean isTop()
    {
        return fIsTop;
    }

    public int getFilterSize()
    {
        return fFilterSize;
    }

    public boolean hasIncludeList()
    {
        return !isEmpty(fIncludeList);
    }

    public boolean hasExcludeList()
    {
        return !isEmpty(fExcludeList);
    }

    public Metric[] getIncludeList()
    {
        // Returns the stored array itself, so changes made through it also change the list, but
        // fIncludeSet keeps its earlier contents.
        return fIncludeList;
    }

    public Metric[] getExcludeList()
    {
        return fExcludeList;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof TopNFilter)
        {
            TopNFilter filter = (TopNFilter) obj;
            return (fIsActive == filter.fIsActive)
                && (fIsTop == filter.fIsTop)
                && (fFilterSize == filter.fFilterSize)
                && equalsList(fIncludeList, filter.fIncludeList)
                && equalsList(fExcludeList, filter.fExcludeList);
        }
        return false;
    }

    public int hashCode()
    {
        int result = 17;
        result = 37 * result + (fIsActive ? 1 : 0);
        result = 37 * result + (fIsTop ? 1 : 0);
        result = 37 * result + fFilterSize;
        result = 37 * result + hashCodeList(fIncludeList);
        result = 37 * result + hashCodeList(fExcludeList);
        return result;
    }

    /**
     * A null list equals an empty one; otherwise the lists are compared as sets.
     */
    private boolean equalsList(Metric[] list1, Metric[] list2)
    {
        if (isEmpty(list1))
        {
            return isEmpty(list2);
        }
        if (isEmpty(list2))
        {
            return false;
        }
        return this.equalsIgnoreOrder(list1, list2);
    }

    /**
     * Combines the elements in array order with 37 as the multiplier, counting a null element as
     * 0; a null or empty list gives 0.
     */
    private int hashCodeList(Metric[] list)
    {
        if (isEmpty(list))
        {
            return 0;
        }
        int result = 17;
        Metric[] metrics = list;
        int length = list.length;
        for (int i = 0; i < length; i++)
        {
            Metric element = metrics[i];
            result = 37 * result + (element == null ? 0 : element.hashCode());
        }
        return result;
    }

    /**
     * Compares the lists as sets, so order and duplicates are ignored: [a, a, b] equals [b, a].
     */
    private boolean equalsIgnoreOrder(Metric[] array1, Metric[] array2)
    {
        Set set1 = new HashSet(Arrays.asList(array1));
        Set set2 = new HashSet(Arrays.asList(array2));
        return set1.equals(set2);
    }

    public String toString()
    {
        // Reports only whether each list is present, not what it contains.
        return new StringBuilder("ESETopNFilter: active=").append(
            isActive()).append(", isTop=").append(isTop()).append(
            ", filterSize=").append(getFilterSize()).append(
            ", hasIncludes=").append(hasIncludeList()).append(
            ", hasExcludes=").append(hasExcludeList()).toString();
    }

    /**
     * The field order here must match the read order in readExternal; the lookup sets are not
     * written and are rebuilt on read.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeBoolean(this.fIsActive);
        out.writeBoolean(this.fIsTop);
        out.writeInt(this.fFilterSize);
        out.writeObject(this.fIncludeList);
        out.writeObject(this.fExcludeList);
    }

    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        this.fIsActive = in.readBoolean();
        this.fIsTop = in.readBoolean();
        this.fFilterSize = in.readInt();
        this.fIncludeList = (Metric[]) in.readObject();
        this.fExcludeList = (Metric[]) in.readObject();
        
        // Without this the sets would keep their earlier contents.
        initializeIncludeSet();
        initializeExcludeSet();
    }
    
    private void initializeIncludeSet()
    {
    	if (fIncludeList == null || fIncludeList.length == 0)
    	{
        	// Uses the shared immutable empty set, so there is no per-instance allocation for the
        	// common case.
        	fIncludeSet = Collections.EMPTY_SET;
    	}
    	else
    	{
        	fIncludeSet = Collections.unmodifiableSet(new HashSet(Arrays.asList(fIncludeList)));
    	}
    }

    private void initializeExcludeSet()
    {
    	if (fExcludeList == null || fExcludeList.length == 0)
    	{
        	fExcludeSet =  Collections.EMPTY_SET;
    	}
    	else
    	{
        	fExcludeSet = Collections.unmodifiableSet(new HashSet(Arrays.asList(fExcludeList)));
    	}
    }

    /**
     * Sorts the array in place. Numeric pairs compare by long value and string pairs compare
     * lexically. A string paired with any other value sorts before it, and every other mix puts
     * the first value after. The result is then multiplied by -1 in top mode, so both the values
     * and the string placement are reversed. Example, top: values 5 and 9 give cmp -1, times -1 is
     * 1, so 9 comes before 5.
     */
    public void sortMetrics(MetricData[] metrics)
    {
        final int dir = isTop() ? -1 : 1;
        Arrays.sort(metrics, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                MetricData data0 = (MetricData) o1;
                MetricData data1 = (MetricData) o2;

                IMetricDataValue value0 = data0.getDataValue();
                IMetricDataValue value1 = data1.getDataValue();

                int cmp;
                if (value0 instanceof ANumericalTimeslicedValue
                    && value1 instanceof ANumericalTimeslicedValue)
                {
                    ANumericalTimeslicedValue n0 = (ANumericalTimeslicedValue) value0;
                    ANumericalTimeslicedValue n1 = (ANumericalTimeslicedValue) value1;

                    long v0 = n0.getValueAsLong();
                    long v1 = n1.getValueAsLong();
                    cmp = v0 < v1 ? -1 : (v0 == v1 ? 0 : 1);
                }
                else
                {
                    if ((value0 instanceof StringTimeslicedValue)
                        && (value1 instanceof StringTimeslicedValue))
                    {
                        StringTimeslicedValue s0 = (StringTimeslicedValue) value0;
                        StringTimeslicedValue s1 = (StringTimeslicedValue) value1;

                        cmp = s0.getString().compareTo(s1.getString());
                    }
                    else if ((value0 instanceof StringTimeslicedValue))
                    {
                        cmp = -1;
                    }
                    else
                        cmp = 1;
                }
                return dir * cmp;
            }
        });
    }

    /**
     * Mutates the caller's map. Exclusion runs first, so a metric in both the exclude and the
     * include list is removed.
     */
    public void filterMetrics(Map<Metric, Object> metricDataMap)
    {
        if (!isActive())
            return;

        excludeMetrics(metricDataMap);
        // With nothing left there is nothing to rank, and retainAll would change nothing anyway.
        if (metricDataMap.isEmpty())
        {
            return;
        }

        // Collects the metrics to keep. sortMetricsByValue seeds it with included and
        // string-valued metrics, and the loop below appends the ranked ones.
        List filteredMetrics = new LinkedList();
        SortedMap sortedMetricMap = sortMetricsByValue(metricDataMap,
            filteredMetrics);

        int filterSize = this.fFilterSize;
        Iterator iter = sortedMetricMap.values().iterator();
        int num = 0;
        // Groups of tied values are consumed in order until filterSize metrics are taken. Example,
        // filterSize 2 with groups 100:[a, b] then 50:[c]: a and b raise num to 2, then c makes
        // num 3, which breaks the loop. A tie spanning the cut keeps only part of its group,
        // decided by the map's iteration order. A size of 0 or less ranks nothing.
        while (iter.hasNext() && num <= filterSize)
        {
            MetricSet metricsSet = (MetricSet) iter.next();
            Iterator metrics = metricsSet.getMetrics().iterator();
            while (metrics.hasNext())
            {
                if (++num > filterSize)
                    break;
                filteredMetrics.add(metrics.next());
            }
        }
        // Removing through the key set view removes the matching entries from the map itself.
        metricDataMap.keySet().retainAll(filteredMetrics);
    }

    private void excludeMetrics(Map metricDataMap)
    {
        Iterator excludedMetrics = this.fExcludeSet.iterator();
        while (excludedMetrics.hasNext())
        {
            Metric metric = (Metric) excludedMetrics.next();
            metricDataMap.remove(metric);
        }
    }

    private SortedMap sortMetricsByValue(Map metricDataMap,
        List defaultIncludedMetrics)
    {
        // Keys are ComparableTimeslicedValue, so equal long values map to one key and share a
        // MetricSet.
        SortedMap sortedMetricMap = new TreeMap();

        Iterator entries = metricDataMap.entrySet().iterator();
        Set includeSet = this.fIncludeSet;
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            Metric metric = (Metric) entry.getKey();
            MetricData data = (MetricData) entry.getValue();
            IMetricDataValue value = data.getDataValue();
            // Included metrics and string values skip ranking. Every other value must be an
            // ANumericalTimeslicedValue, or the cast below throws ClassCastException.
            if ((includeSet.contains(metric))
                || ((value instanceof StringTimeslicedValue)))
            {
                defaultIncludedMetrics.add(metric);
            }
            else
            {
                ComparableTimeslicedValue sortKey = new ComparableTimeslicedValue(
                    (ANumericalTimeslicedValue) value, !isTop());
                MetricSet metricsSet = (MetricSet) sortedMetricMap
                    .get(sortKey);
                if (metricsSet == null)
                    metricsSet = new MetricSet();
                metricsSet.addMetric(metric);
                sortedMetricMap.put(sortKey, metricsSet);
            }
        }
        return sortedMetricMap;
    }

    /**
     * A TreeMap key that orders numeric values by their long form, ascending or descending, and
     * treats equal longs as the same key.
     */
    private static class ComparableTimeslicedValue implements Comparable
    {
        private final ANumericalTimeslicedValue fValue;
        private final boolean fIsAscendingOrder;

        private ComparableTimeslicedValue(ANumericalTimeslicedValue value,
            boolean isAscendingOrder)
        {
            this.fValue = value;
            this.fIsAscendingOrder = isAscendingOrder;
        }

        public ANumericalTimeslicedValue getValue()
        {
            return this.fValue;
        }

        public int compareTo(Object obj)
        {
            long anotherVal = ((ComparableTimeslicedValue) obj).getValue()
                .getValueAsLong();
            long thisVal = this.getValue().getValueAsLong();
            int order = thisVal < anotherVal ? -1
                : thisVal == anotherVal ? 0 : 1;
            return this.fIsAscendingOrder ? order : -order;
        }
    }

    /**
     * Holds all metrics that share one value, in the order they were met.
     */
    private static class MetricSet
    {
        private final List fAllMetrics = new LinkedList();

        public MetricSet()
        {
        }

        public void addMetric(Metric metric)
        {
            this.fAllMetrics.add(metric);
        }

        public List getMetrics()
        {
            return this.fAllMetrics;
        }
    }

}
