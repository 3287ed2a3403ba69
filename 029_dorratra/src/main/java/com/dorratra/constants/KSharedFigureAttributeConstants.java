package com.dorratra.constants;

/**
 * Names of the attributes that dashboard figures share.
 * The classes that implement it name their keys as string literals, so it holds no constant yet.
 */
public interface KSharedFigureAttributeConstants
{
}
