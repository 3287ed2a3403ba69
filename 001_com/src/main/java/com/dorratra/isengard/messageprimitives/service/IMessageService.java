package com.dorratra.isengard.messageprimitives.service;

/**
 * Marks an interface whose methods can be called over Isengard messaging. Each method of such an
 * interface must declare ConnectionException.
 */
public interface IMessageService {
}
