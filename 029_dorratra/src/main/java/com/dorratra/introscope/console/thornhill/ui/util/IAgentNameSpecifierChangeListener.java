package com.dorratra.introscope.console.thornhill.ui.util;

/**
 * This listener is used to receive AgentNameSpecifier change events
 * (i.e. user changes AgentNameSpecifier in some visual element and ...
 * this causes particular AgentNameSpecifier listener to get notified).
 */
public interface IAgentNameSpecifierChangeListener
{

    /**
     * This method will be called when a listened (by a particular listener) AgentNameSpecifier
     * object is changed.
     */
    public void IAgentNameSpecifierChangeListener_valueChanged();

}
