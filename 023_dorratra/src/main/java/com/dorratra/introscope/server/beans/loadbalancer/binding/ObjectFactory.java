/*
 * Lets JAXB build the load-balancing binding objects and declares the "loadbalancing" root
 * element. That declaration is needed because LoadbalancingType itself carries no XmlRootElement.
 */
package com.dorratra.introscope.server.beans.loadbalancer.binding;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Loadbalancing_QNAME = new QName("", "loadbalancing");

    public ObjectFactory() {
    }

    public LoadbalancingType createLoadbalancingType() {
        return new LoadbalancingType();
    }

    public IncludeOrExcludeType createIncludeOrExcludeType() {
        return new IncludeOrExcludeType();
    }

    public AgentCollectorType createAgentCollectorType() {
        return new AgentCollectorType();
    }

    public CollectorType createCollectorType() {
        return new CollectorType();
    }

    @XmlElementDecl(namespace = "", name = "loadbalancing")
    public JAXBElement<LoadbalancingType> createLoadbalancing(LoadbalancingType value) {
        // A null scope makes "loadbalancing" a global element. Wrap a LoadbalancingType with this
        // method before marshalling it as a document.
        return new JAXBElement<LoadbalancingType>(_Loadbalancing_QNAME, LoadbalancingType.class, null, value);
    }

}
