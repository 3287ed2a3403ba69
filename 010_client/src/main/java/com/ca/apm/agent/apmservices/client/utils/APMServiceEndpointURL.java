package com.ca.apm.agent.apmservices.client.utils;

import okhttp3.MediaType;

/**
 * Media types of the APM Services endpoints' request bodies.
 */
public final class APMServiceEndpointURL {

    /**
     * JSON body in UTF-8, as the metadata, NASS and event endpoints take it.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private APMServiceEndpointURL() {
    }
}
