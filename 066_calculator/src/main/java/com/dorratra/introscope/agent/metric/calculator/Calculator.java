/*
 * Matches every input metric name against one regex, built from a metric pattern or given
 * directly, and runs its operations once for each distinct tuple of values captured by the regex
 * groups. setService and setDebug push the service and debug flag down to the operations, and
 * addOperation gives a new operation the current service. The compiled Pattern is transient, so
 * calculate rebuilds it on first use when only the pattern or regex string has been set.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Calculator {
    
    private String metricPattern;
    
    private String metricRegex;
    
    private final List<Operation> operations = new ArrayList<Operation>();
    
    private transient Pattern metricRegexPattern;

    private transient CalculatorService service;

    private boolean debug;
    
    public void setDebug(boolean debug) {
        this.debug = debug;
        // Only operations already added get the flag; operations added later keep their own
        // setting.
        for (Operation op : operations) {
            op.setDebug(this.debug);
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public Calculator setMetricRegex(String metricRegex) {
        this.metricRegex = metricRegex;
        this.metricRegexPattern = Pattern.compile(metricRegex);
        return this;
    }

    public Calculator setMetricPattern(String pattern) {
        metricPattern = pattern;
        metricRegex = MetricPatternUtils.convertPatternToRegex(metricPattern);
        metricRegexPattern = Pattern.compile(metricRegex);
        return this;
    }

    public void calculate(Map<String, IMetricDataValue> input) {
        // Lazily rebuilds the transient Pattern, preferring an explicit regex over converting the
        // pattern.
        if (metricRegexPattern == null) {
            if (metricRegex == null) {
                metricRegex = MetricPatternUtils.convertPatternToRegex(metricPattern);
            }
            metricRegexPattern = Pattern.compile(metricRegex);
        }
        // Shared across all metrics of this call, so that A|x:B and A|x:C, both matching pattern
        // A|{0}, capture the same tuple ("x") and trigger the operations only once.
        Set<Variables> variableSet = new HashSet<Variables>();
        for (String metric : input.keySet()) {
            calculate(metric, variableSet);
        }
        if (debug && service.getFeedback().isDebugEnabled(CalculatorService.kModule)) {
            service.getFeedback().debug(CalculatorService.kModule, "Calculator pattern: " + (metricPattern != null ? metricPattern : metricRegex));
            service.getFeedback().debug(CalculatorService.kModule, "Calculator namespace: " + variableSet.toString());
        }
    }
    
    public Calculator setService(CalculatorService service) {
        this.service = service;
        for (Operation op : operations) {
            op.setService(service);
        }
        return this;
    }

    private void calculate(String metric, Set<Variables> variableSet) {
        final Matcher m = metricRegexPattern.matcher(metric);
        // lookingAt only needs a prefix match, so the metric name may continue past the end of the
        // regex.
        if (m.lookingAt()) {
            final int varCount = m.groupCount();
            final String[] vars = new String[varCount];
            for (int i = 0; i < varCount; i++) {
                vars[i] = m.group(i+1);
                // A group that took no part in the match yields null, and such a metric is skipped
                // entirely.
                if (vars[i] == null) {
                    return;
                }
            }
            if (variableSet.add(new Variables(vars))) {
                invokeOperations(vars);
            }
        }
    }

    public Calculator addOperation(Operation op) {
        op.setService(this.service);
        operations.add(op);
        return this;
    }

    public void invokeOperations(String[] vars) {
        for (Operation op : operations) {
            op.invoke(vars);
        }
    }

    
    public int operationCount() {
        return operations.size();
    }

}
