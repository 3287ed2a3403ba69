/*
 * Wraps a vertex type name; equality, hashing and the printed form use the name alone. A null name
 * is allowed, equals only another null-named type and hashes to 0.
 */
package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IApmVertexType;

import java.util.Objects;

/**
 * A vertex type of the APM model, by name.
 */
public class VertexType implements IApmVertexType {

    private static final long serialVersionUID = 1L;

    private final String fName;

    public VertexType(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VertexType && Objects.equals(fName, ((VertexType) other).fName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fName);
    }

    @Override
    public String toString() {
        return fName;
    }
}
