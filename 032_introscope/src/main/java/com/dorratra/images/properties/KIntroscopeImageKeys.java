package com.dorratra.images.properties;

/**
 * Keys of the product's images (bundle com.dorratra.images.properties.IntroscopeImages).
 * The classes that implement it name their keys as string literals, so it holds no constant yet.
 */
public interface KIntroscopeImageKeys
{
}
