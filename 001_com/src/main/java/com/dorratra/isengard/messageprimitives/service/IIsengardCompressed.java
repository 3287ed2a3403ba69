package com.dorratra.isengard.messageprimitives.service;

/**
 * Marks a service or pipe interface whose call parameters and results are sent compressed.
 */
public interface IIsengardCompressed {
}
