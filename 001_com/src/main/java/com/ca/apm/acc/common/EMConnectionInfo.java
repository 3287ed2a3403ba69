package com.ca.apm.acc.common;

/**
 * Holds the base URI of an EM and the Authorization header value used for
 * REST API calls against it.
 */
public class EMConnectionInfo {

    /// base uri of the EM
    private String emBaseUri;
    // authorisation header value
    private String emAuthHeaderValue;

    private final static String EM_TOKEN_BEARER_FORMATTER = "Bearer %s";

    public EMConnectionInfo() {
    }

    public EMConnectionInfo(String emBaseUri, String emAuthHeaderValue) {
        this.emBaseUri = emBaseUri;
        // The given token is wrapped as a bearer value: "abc" becomes "Bearer abc", and null
        // becomes "Bearer null". The no-argument constructor leaves this field null.
        this.emAuthHeaderValue = String.format(EM_TOKEN_BEARER_FORMATTER, emAuthHeaderValue);
    }

    public String getEmBaseUri() {
        return emBaseUri;
    }

    public String getEmAuthHeaderValue() {
        return emAuthHeaderValue;
    }

    /**
     * Equality uses only the base URI, so two instances for the same EM with different tokens are
     * equal. A null URI makes equals and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EMConnectionInfo that = (EMConnectionInfo) o;

        return emBaseUri.equals(that.emBaseUri);

    }

    @Override
    public int hashCode() {
        return emBaseUri.hashCode();
    }

    /**
     * The auth header value is left out of the string.
     */
    @Override
    public String toString() {
        return "EMConnectionInfo{" +
                "emBaseUri='" + emBaseUri + '\'' +
                '}';
    }
}
