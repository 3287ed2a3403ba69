package com.dorratra.images.properties;

/**
 * Keys of the console's images (bundle com.dorratra.images.properties.ThornhillConsoleImages, read by the image broker).
 * The classes that implement it name their keys as string literals, so it holds no constant yet.
 */
public interface KThornhillConsoleImagesKeys
{
}
