/*
 * Value object for one MBean operation call: its name, argument values and signature type names.
 * equals and hashCode cover all three, so it can serve as a key in maps and sets.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.Arrays;
import java.util.Objects;

/**
 * An MBean operation invocation: its name, parameters and signature (parameter type names).
 */
public class Operation {

    private final String operationName;
    private final Object[] operationParams;
    private final String[] operationSig;

    public Operation(String operationName, Object[] operationParams, String[] operationSig) {
        this.operationName = operationName;
        // Arrays are stored as given, not copied, so changing them afterwards changes equals and
        // hashCode.
        this.operationParams = operationParams;
        this.operationSig = operationSig;
    }

    public String getOperationName() {
        return operationName;
    }

    public Object[] getOperationParams() {
        return operationParams;
    }

    public String[] getOperationSig() {
        return operationSig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Operation other = (Operation) o;
        // deepEquals compares nested parameter arrays by content; the signature is a flat String
        // array.
        return Objects.equals(operationName, other.operationName)
            && Arrays.deepEquals(operationParams, other.operationParams)
            && Arrays.equals(operationSig, other.operationSig);
    }

    @Override
    public int hashCode() {
        // Folds the three hashes with multiplier 31 over the same parts equals compares, so equal
        // operations hash alike.
        return 31 * (31 * Objects.hashCode(operationName) + Arrays.deepHashCode(operationParams))
            + Arrays.hashCode(operationSig);
    }

    @Override
    public String toString() {
        // Parameters 1 and a nested array {a, b} under name getStats print as getStats[1, [a, b]];
        // the signature is not shown.
        return operationName + Arrays.deepToString(operationParams);
    }
}
