package com.dorratra.apm.model.data.types;

/**
 * The level a vertex's parent stands on. value() is the level's name in the app map (see
 * AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel).
 */
public enum HierarchyLevel {
    METHOD_CLASS("MethodClass"),
    CLASS("Class"),
    PROCESS("Process"),
    JVM("JVM"),
    CLUSTER("Cluster"),
    CUSTOM("Custom");

    private final String fValue;

    private HierarchyLevel(String value) {
        fValue = value;
    }

    public String value() {
        return fValue;
    }
}
