package com.dorratra.introscope.xml.translation;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

/**
 * This utility interface is used by an IXMLTranslator to look up descriptors.
 */
public interface IDescriptorMapper
{
    /**
     * A convenience method that looks up descriptor utility from the construct ID.
     * May return null if no descriptor can be found.
     *
     * @param id the construct id to query.
     * @return the descriptor corresponding to the construct id.
     */
    public IDescriptor IDescriptorMapper_lookupDescriptor(AESEConstructID id);

    /**
     * A convenience method that looks up domain utility from the construct ID.
     * May return null if no domain can be found.
     *
     * @param id the construct id to query.
     * @return the domain corresponding to the construct id.
     */
    public IDomain IDescriptorMapper_lookupDomain(AESEConstructID id);

    /**
     * A convenience method that looks up bundle descriptor utility from the construct
     * ID. May return null if no bundle can be found.
     *
     * @param id the construct id to query.
     * @return the bundle descriptor corresponding to the construct id.
     */
    public ESEBundleDescriptor IDescriptorMapper_lookupBundle(AESEConstructID id);
}
