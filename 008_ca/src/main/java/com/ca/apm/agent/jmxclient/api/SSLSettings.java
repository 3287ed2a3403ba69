/*
 * Mutable holder of the four SSL store settings, with paths and passwords as plain strings. Any of
 * them may be null, whether through the no-argument constructor or a setter. equals and hashCode
 * cover all four fields, so two settings match only when every store path and password text is
 * identical.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.Objects;

/**
 * The trust and key stores (and their passwords, possibly encrypted) of a JMX connection over SSL.
 */
public class SSLSettings {

    private String trustStore;
    /**
     * Stored as given, which may be encrypted text; nothing here decrypts it.
     */
    private String trustStorePassword;
    private String keyStore;
    private String keyStorePassword;

    public SSLSettings() {
    }

    public SSLSettings(String trustStore, String trustStorePassword, String keyStore, String keyStorePassword) {
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SSLSettings other = (SSLSettings) o;
        // Objects.equals treats two null fields as equal, so two empty settings compare equal.
        return Objects.equals(trustStore, other.trustStore) && Objects.equals(trustStorePassword, other.trustStorePassword)
            && Objects.equals(keyStore, other.keyStore) && Objects.equals(keyStorePassword, other.keyStorePassword);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals. There is no toString override, so printing an
        // instance shows the class name and hash, not the passwords.
        return Objects.hash(trustStore, trustStorePassword, keyStore, keyStorePassword);
    }
}
