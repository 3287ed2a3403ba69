package com.dorratra.introscope.spec.server.type;

/**
 * Marker interface designating an item type that can be contained in another item.
 */
public interface IContainableType
{
    // No methods
}
