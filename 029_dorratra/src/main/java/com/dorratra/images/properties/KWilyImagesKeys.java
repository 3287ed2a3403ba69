package com.dorratra.images.properties;

/**
 * Keys of the shared user interface images (bundle com.dorratra.images.properties.WilyImages).
 * The classes that implement it name their keys as string literals, so it holds no constant yet.
 */
public interface KWilyImagesKeys
{
}
