package com.dorratra.isengard.data;

/**
 * Marks data that a connection sends once and then refers to by number: equal objects written
 * later on the same connection are sent as a reference to the first, until the cache is reset.
 */
public interface IIsengardCachedData {
}
