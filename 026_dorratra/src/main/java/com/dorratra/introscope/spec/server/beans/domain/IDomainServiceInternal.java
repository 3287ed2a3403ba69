/*
 * Empty interface that declares no methods or constants.
 */
package com.dorratra.introscope.spec.server.beans.domain;

public interface IDomainServiceInternal {
}
