package com.dorratra.properties;

/**
 * Keys of the core's common strings (bundle com.dorratra.properties.CoreCommonStrings).
 * The classes that implement it name their keys as string literals, so it holds no constant yet.
 */
public interface KCoreCommonStringsKeys
{
}
