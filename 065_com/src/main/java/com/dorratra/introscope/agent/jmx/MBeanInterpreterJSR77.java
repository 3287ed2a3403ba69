/*
 * Turns a JSR77 Stats value into one metric group per statistic name, each holding the Long
 * readings of that statistic chosen by its subtype. On a keys-inclusive pass each group also gets
 * a metric path and key names that line up one to one with its values. Availability depends on a
 * static enabled switch and a cached check that the JSR77 statistics classes can be loaded, and
 * both are shared by every instance.
 */
package com.dorratra.introscope.agent.jmx;

import javax.management.j2ee.statistics.BoundaryStatistic;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

class MBeanInterpreterJSR77 implements MBeanInterpreter {

    private static boolean jsr77Enabled = true;

    /**
     * Null means the class-loading check has not run yet; after the first check it holds the
     * cached result.
     */
    private static Boolean jsr77Available = null;

    /**
     * Each key array lists its names in the same order that processStatisticValue reads the
     * matching getters, so keys[i] names values[i].
     */
    private static final String[] keys_BoundaryStatistic = { "LowerBound", "UpperBound" };
    private static final String[] keys_BoundedRangeStatistic = { "LowerBound", "UpperBound", "Current",
            "HighWaterMark", "LowWaterMark" };
    private static final String[] keys_CountStatistic = { "Count" };
    private static final String[] keys_RangeStatistic = { "Current", "HighWaterMark", "LowWaterMark" };
    private static final String[] keys_TimeStatistic = { "Count", "MaxTime", "MinTime", "TotalTime" };

    public boolean isQualified(final String type) {
        return "javax.management.j2ee.statistics.Stats".equals(type);
    }

    public MBeanInterpreter.MetricGroupDefinition[] retrieveValues(Object parentValue, boolean includeKeys) {

        // Anything that is not a Stats, including null, yields null, which tells the caller to
        // stop processing.
        if (parentValue != null && parentValue instanceof Stats) {

            String[] statisticNames = ((Stats) parentValue).getStatisticNames();
            MBeanInterpreter.MetricGroupDefinition[] groupList = new MBeanInterpreter.MetricGroupDefinition[statisticNames.length];
            String statsName = null;

            if (includeKeys) {
                // if this is the first (and keys-inclusive) pass
                statsName = parentValue.getClass().getName();
                // Keeps the simple class name and drops a trailing "Stats"; for example,
                // "a.b.JDBCStats" becomes "JDBCStats" and then "JDBC". A name without a dot is
                // kept whole, since lastIndexOf returns -1.
                statsName = statsName.substring(statsName.lastIndexOf(".") + 1);
                if (statsName.endsWith("Stats")) {
                    statsName = statsName.substring(0, statsName.length() - "Stats".length());
                }
            }

            for (int groupII = 0; groupII < groupList.length; groupII++) {

                groupList[groupII] = new MBeanInterpreter.MetricGroupDefinition();
                Statistic statisticValue = ((Stats) parentValue).getStatistic(statisticNames[groupII]);
                // On later passes metricPath and keys stay null and only values are refreshed, so
                // callers must keep the names from the first pass.
                if (includeKeys) {
                    // handle names / keys
                    groupList[groupII].metricPath = new String[] { statsName, statisticNames[groupII] };
                    // A statistic of an unrecognised type gets null keys here and null values
                    // below.
                    groupList[groupII].keys = processStatisticKey(statisticValue);
                }
                groupList[groupII].values = processStatisticValue(statisticValue);
            }

            return groupList;
        }

        return null;

    }

    /**
     * Returns the metric keys for the given statistic type, or null for an unknown type.
     */
    private static String[] processStatisticKey(Statistic stat) {

        // BoundedRangeStatistic is tested first because in JSR77 it extends both BoundaryStatistic
        // and RangeStatistic, and a later branch would otherwise catch it with fewer values.
        if (stat instanceof BoundedRangeStatistic) {

            return keys_BoundedRangeStatistic;
        } else if (stat instanceof BoundaryStatistic) {

            return keys_BoundaryStatistic;
        } else if (stat instanceof CountStatistic) {

            return keys_CountStatistic;
        } else if (stat instanceof RangeStatistic) {

            return keys_RangeStatistic;
        } else if (stat instanceof TimeStatistic) {

            return keys_TimeStatistic;
        }

        return null;
    }

    private static Object[] processStatisticValue(Statistic stat) {

        if (stat instanceof BoundedRangeStatistic) {

            BoundedRangeStatistic statistic = (BoundedRangeStatistic) stat;
            // The long getters are autoboxed into the Long array in the same order as
            // keys_BoundedRangeStatistic.
            return new Long[] { statistic.getLowerBound(), statistic.getUpperBound(), statistic.getCurrent(),
                    statistic.getHighWaterMark(), statistic.getLowWaterMark() };
        } else if (stat instanceof BoundaryStatistic) {

            BoundaryStatistic statistic = (BoundaryStatistic) stat;
            return new Long[] { statistic.getLowerBound(), statistic.getUpperBound() };
        } else if (stat instanceof CountStatistic) {

            CountStatistic statistic = (CountStatistic) stat;
            return new Long[] { statistic.getCount() };
        } else if (stat instanceof RangeStatistic) {

            RangeStatistic statistic = (RangeStatistic) stat;
            return new Long[] { statistic.getCurrent(), statistic.getHighWaterMark(), statistic.getLowWaterMark() };
        } else if (stat instanceof TimeStatistic) {

            TimeStatistic statistic = (TimeStatistic) stat;
            return new Long[] { statistic.getCount(), Long.valueOf(statistic.getMaxTime()),
                    Long.valueOf(statistic.getMinTime()), Long.valueOf(statistic.getTotalTime()) };
        }

        return null;
    }

    /**
     * The flag is static, so switching it off makes isAvailable return false for every instance.
     */
    public static void setEnabled(boolean enabled) {

        jsr77Enabled = enabled;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.MBeanInterpreter#isAvailable()
     */
    public boolean isAvailable() {

        if (jsr77Enabled && isJsr77Available()) {

            return true;
        }

        return false;
    }

    /**
     * Determines if the JSR77 extensions are available or not.
     * 
     * @return <code>true</code> if the JSR77 extensions are available, and <code>false</code> if they are not available.
     */
    private static boolean isJsr77Available() {

        if (jsr77Available == null) {
            // test if the JSR77 statistics classes can be loaded
            try {
                // If the class cannot be found, the exception is caught and FALSE is cached, so
                // the lookup is attempted only once.
                Class.forName("javax.management.j2ee.statistics.Statistic");
                jsr77Available = Boolean.TRUE;
            } catch (Exception ex) {
                jsr77Available = Boolean.FALSE;
            }
        }

        // The cached Boolean is unboxed; it is never null here, because the branch above always
        // assigns it.
        return jsr77Available;
    }
}
