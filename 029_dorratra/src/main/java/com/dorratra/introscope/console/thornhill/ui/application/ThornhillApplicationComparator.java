/*
 * Sorts application metric paths first by the declared order of their MetricPathType, then by the
 * source string of their simple-name collation key. The names are compared with String.compareTo,
 * so the order is by character code and case-sensitive: for two paths of the same type, "Alpha"
 * comes before "beta" because 'A' (65) is less than 'b' (98).
 */
package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;

import java.util.Comparator;

public class ThornhillApplicationComparator implements Comparator<ThornhillApplicationMetricPath> {
    public ThornhillApplicationComparator() {
    }

    public int compare(ThornhillApplicationMetricPath o1, ThornhillApplicationMetricPath o2) {
        int comparison = 0;

        ThornhillApplicationMetricPath.MetricPathType type1 = o1.getMetricPathType();
        ThornhillApplicationMetricPath.MetricPathType type2 = o2.getMetricPathType();

        // Any path whose type is declared earlier in the enum sorts first, whatever its name.
        if (type1.ordinal() < type2.ordinal()) {
            comparison = -1;
        } else if (type1.ordinal() == type2.ordinal()) {
            String simpleName1 = o1.getSimpleNameCollationKey().getSourceString();
            String simpleName2 = o2.getSimpleNameCollationKey().getSourceString();

            comparison = simpleName1.compareTo(simpleName2);
        } else {
            comparison = 1;
        }

        return comparison;
    }
}
