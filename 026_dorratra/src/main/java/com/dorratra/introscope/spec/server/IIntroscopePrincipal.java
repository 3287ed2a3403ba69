package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.security.Principal;

/**
 * The principal interface for Introscope.
 * Holds the requested domain specifier (externalized
 * identifier for a hierarchical object.)
 */
public interface IIntroscopePrincipal extends Principal
{
    /**
     * Returns the visible domain specifier for this user. It may or may not be
     * the session's domain, depending on the permissions of the related user
     * (which may be different from this one...).
     * @return the visible domain specifier for this user.
     */
    public IDomainSpecifier getVisibleDomainSpecifier();

    /**
     * Returns the session token for this principal.
     * @return the session token for this principal.
     */
    public SessionToken getSessionToken();

    /**
     * Sets a preference property defined as a base String key and value.
     * If a previous correspondence was set for the given property key,
     * then the previous assignment is removed. If the property key was
     * not set before, then a new correspondence is added.
     * @param propertyKey the property key associated to the property value.
     * @param propertyValue the property value. If null, the property
     * is removed from the Session Token.
     * @throws ConnectionException.
     */
    public void setPreferenceProperty(String propertyKey, String propertyValue) throws ConnectionException;

    /**
     * Gets the property associated to the given property key. The
     * {@link #setPreferenceProperty} should be first called with a key equal to
     * the given key. If there was no such call then the function returns null.
     * @param propertyKey the property key.
     * @return the string property associated to the given key.
     * @throws ConnectionException.
     */
    public String getPreferenceProperty(String propertyKey) throws ConnectionException;
}
