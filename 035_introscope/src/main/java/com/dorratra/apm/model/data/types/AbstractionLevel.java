package com.dorratra.apm.model.data.types;

/**
 * Whether a vertex stands for a physical component or a logical one (e.g. a business
 * transaction).
 */
public enum AbstractionLevel {
    PHYSICAL,
    LOGICAL
}
