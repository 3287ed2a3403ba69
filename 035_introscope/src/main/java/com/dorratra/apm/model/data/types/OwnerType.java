package com.dorratra.apm.model.data.types;

/**
 * The kind of an edge's owner.
 */
public enum OwnerType {
    APPLICATION,
    BIZTRANSACTIONCOMPONENT
}
