package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A named group of calculators that the service runs together each timeslice. Sets are built in
 * code or read by Gson from a JSON file of the form
 * {"name": ..., "debug": ..., "calculators": [{"metricPattern": ..., "operations": [...]}]}.
 */
public class CalculatorSet {

    private String name;

    private boolean debug;

    private List<Calculator> calculators = new ArrayList<Calculator>();

    /**
     * The file the set was read from, or null for a set added in code.
     */
    private transient String loadedFromFile;

    private transient CalculatorService service;

    /**
     * Used by Gson.
     */
    private CalculatorSet() {
    }

    public CalculatorSet(String name, Calculator... calculators) {
        this.name = name;
        this.calculators.addAll(Arrays.asList(calculators));
    }

    public String getName() {
        return name;
    }

    public List<Calculator> getCalculators() {
        return calculators;
    }

    public void setLoadedFromFile(String fileName) {
        loadedFromFile = fileName;
    }

    /**
     * @return the file the set was read from, or null
     */
    public String isLoadedFromFile() {
        return loadedFromFile;
    }

    /**
     * Passes the service to every calculator, and the set's debug flag when it is on.
     */
    public CalculatorSet setService(CalculatorService service) {
        this.service = service;
        for (Calculator calc : calculators) {
            calc.setService(service);
            if (debug) {
                calc.setDebug(true);
            }
        }
        return this;
    }

    /**
     * Runs every calculator over the input metrics. With sustainability metrics on, the set's time,
     * calculator count and the number of result metrics it added are reported under its name.
     */
    public void calculate(Map<String, IMetricDataValue> input) {
        boolean report = service != null && service.getSustainability() != null && service.getSustainability().isEnabled();
        long start = report ? System.currentTimeMillis() : 0;
        int outputsBefore = report ? service.getOutputMetrics().size() : 0;
        for (Calculator calc : calculators) {
            calc.calculate(input);
        }
        if (report) {
            service.getSustainability().reportCalculatorSetMetrics(name, (int) (System.currentTimeMillis() - start),
                    calculators.size(), service.getOutputMetrics().size() - outputsBefore);
        }
    }
}
