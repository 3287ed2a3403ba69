/*
 * Matches incoming metric names against one regular expression and, for each distinct tuple of
 * captured groups, runs every configured operation with those groups as variables. The regex is
 * either given directly through setMetricRegex or converted from a metric pattern, and calculate
 * compiles it lazily when only the string is present. setService and setDebug fan out to the
 * operations, and addOperation hands the current service to each new operation.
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

	public void setDebug(boolean value) {
		this.debug = value;
		// addOperation does not pass on the debug flag, so an operation added after setDebug keeps
		// its own flag until setDebug is called again.
		for (Operation op : operations) {
			op.setDebug(debug);
		}
	}

	public boolean isDebug() {
		return debug;
	}

	private boolean debug;
	private String metricPattern;
	private final List<Operation> operations = new ArrayList<Operation>();

	private String metricRegex;

	private transient Pattern metricRegexPattern;
	private transient CalculatorService service;

	public Calculator setMetricRegex(final String metricRegex) {
		this.metricRegex = metricRegex;
		this.metricRegexPattern = Pattern.compile(metricRegex);
		return this;
	}

	public Calculator setMetricPattern(final String pattern) {
		this.metricPattern = pattern;
		this.metricRegex = MetricPatternUtils.convertPatternToRegex(metricPattern);
		this.metricRegexPattern = Pattern.compile(metricRegex);
		return this;
	}

	public void calculate(final Map<String, IMetricDataValue> input) {
		// setup regexes if necessary
		if (metricRegexPattern == null) {
			if (metricRegex == null) {
				metricRegex = MetricPatternUtils.convertPatternToRegex(metricPattern);
			}
			metricRegexPattern = Pattern.compile(metricRegex);
		}
		// check input metrics
		Set<Variables> variableSet = new HashSet<Variables>();
		for (String metric : input.keySet()) {
			calculate(metric, variableSet);
		}
		
		// Debug output requires that service has been set.
		if(debug && service.getFeedback().isDebugEnabled(CalculatorService.kModule)) {
			service.getFeedback().debug(CalculatorService.kModule, "Calculator pattern: "+(metricPattern!=null ? metricPattern : metricRegex));
			service.getFeedback().debug(CalculatorService.kModule, "Calculator namespace: "+variableSet.toString());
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
		Matcher m = metricRegexPattern.matcher(metric);
		// lookingAt needs only a prefix of the name to match. Example: with regex A\|([^|]+)\|B,
		// the name A|x|B:Count matches and yields vars [x].
		if (m.lookingAt()) {
			int varCount = m.groupCount();
			String[] vars = new String[varCount];
			for (int i = 0; i < varCount; i++) {
				vars[i] = m.group(i + 1);
				// if group can't be derived: break and return
				if(vars[i] == null) {
					return;
				}
			}
			// loop over operations with the found variables, once per distinct variable set
			if(variableSet.add(new Variables(vars))) {
				invokeOperations(vars);
			}
		}
	}

	public Calculator addOperation(Operation op) {
		op.setService(service);
		this.operations.add(op);
		return this;
	}

	/**
	 * calculate the values of all defined operations
	 * 
	 * @param vars the variables found for the metric-pattern
	 */
	public void invokeOperations(String[] vars) {
		for (Operation op : operations) {
			op.invoke(vars);
		}
	}

	public int operationCount() {
		return operations.size();
	}
}
